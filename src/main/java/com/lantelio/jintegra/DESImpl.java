package com.lantelio.jintegra;

import com.lantelio.spi.DES;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES for NTLM through javax.crypto. The schedule array only carries the 8 key bytes from
 * setKey to ecbEncrypt; javax.crypto builds the real key schedule.
 */
public class DESImpl implements DES {

  public void ecbEncrypt(byte[] in, byte[] out, int[] key) {
    byte[] keyBytes = new byte[8];
    // Only the low 8 bits of each of the first 8 entries are used; setKey stored them as values
    // from 0 to 255.
    for (int i = 0; i < keyBytes.length; i++)
      keyBytes[i] = (byte)key[i];
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
      // Encrypts exactly one 8-byte block from the start of in, with no padding.
      cipher.doFinal(in, 0, 8, out, 0);
    }
    catch (GeneralSecurityException e) {
      // Wrapped unchecked because the DES interface declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  public void setKey(byte[] key, int[] schedule) {
    for (int i = 0; i < 8; i++)
      schedule[i] = key[i] & 0xff;
  }
}
