package com.lantelio.jintegra;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * Credentials for calls to a DCOM server: a Windows domain, user and password.
 */
public class AuthInfo {

  /** RPC_C_IMP_LEVEL_IDENTIFY */
  static final int DEFAULT_IMP_LEVEL = 2;

  /** The text DES-encrypted with each half of the LM key */
  private static final byte[] LM_MAGIC = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);

  private String domain;
  private String user;
  private String password;

  public AuthInfo(String domain, String user, String password) {
    this.domain = domain;
    this.user = user;
    this.password = password;
  }

  String getDomain() {
    return domain;
  }

  String getUser() {
    return user;
  }

  int getImpLevel() {
    return DEFAULT_IMP_LEVEL;
  }

  /**
   * The LAN Manager hash: the upper-cased password in 14 bytes (cut or zero-padded), each 7-byte
   * half used as a DES key to encrypt "KGS!@#$%". Null without a password.
   */
  byte[] getLmPasswordHash() {
    if (password == null)
      return null;
    byte[] key = new byte[14];
    // Characters outside ISO-8859-1 become '?' in getBytes, so such passwords hash as if they held
    // '?'.
    byte[] upper = password.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.ISO_8859_1);
    // Longer passwords are cut to 14 bytes; shorter ones leave zeros, e.g. "abc" gives "ABC" then
    // 11 zero bytes.
    System.arraycopy(upper, 0, key, 0, Math.min(upper.length, key.length));

    byte[] hash = new byte[16];
    // Bytes 0-6 key the first DES block and bytes 7-13 the second; each 8-byte result fills half
    // of the 16-byte hash.
    System.arraycopy(PureAuth.desEncrypt(LM_MAGIC, key, 0), 0, hash, 0, 8);
    System.arraycopy(PureAuth.desEncrypt(LM_MAGIC, key, 7), 0, hash, 8, 8);
    return hash;
  }

  /**
   * The NT hash: MD4 of the password in UTF-16LE. Null without a password.
   */
  byte[] getNtPasswordHash() {
    if (password == null)
      return null;
    // Two bytes per character, e.g. "ab" gives 4 bytes to hash.
    byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
    MD4Digest md4 = new MD4Digest();
    md4.update(unicode, 0, unicode.length);
    // MD4 gives 16 bytes.
    byte[] hash = new byte[md4.getDigestSize()];
    md4.doFinal(hash, 0);
    return hash;
  }

  /**
   * The workstation name sent in NTLM and NetBIOS messages: JINTEGRA_WS_NAME if set, otherwise
   * the name of the local host.
   */
  static String getLocalHost() throws UnknownHostException {
    String host = Properties.getHost();
    // The property, when set, overrides the host's own name.
    if (host != null)
      return host;
    try {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e) {
      Log.logError(Strings.translate(Strings.CANNOT_GET_LOCAL_HOST, e));
      // Rethrown after logging, so the caller still sees the failure.
      throw e;
    }
  }

  /**
   * All three fields take part, so credentials that differ only in password are different keys.
   */
  public boolean equals(Object o) {
    if (!(o instanceof AuthInfo))
      return false;
    AuthInfo other = (AuthInfo)o;
    return Objects.equals(domain, other.domain) && Objects.equals(user, other.user)
      && Objects.equals(password, other.password);
  }

  public int hashCode() {
    // Equal fields give equal strings, so this agrees with equals; a null field adds "null" to the
    // string.
    return (domain + "\\" + user + ":" + password).hashCode();
  }

  /**
   * domain\\user; the password is never shown.
   */
  public String toString() {
    return domain + "\\" + user;
  }
}
