package com.lantelio.spi;

/**
 * DES cipher, used for client authentication.
 */
public interface DES {

  /** 
   * Does DES encryption block by block.
   */
  public void ecbEncrypt(byte[] in, byte[] out, int[] key);

  /** 
   * Initialise the key schedule from the key.
   */
  public void setKey(byte[] key, int[] schedule);
}
