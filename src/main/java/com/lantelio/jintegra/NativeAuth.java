package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Authentication whose negotiate and authenticate messages are produced by
 * the native ntvauth library.
 */
public final class NativeAuth extends Auth {

  public long context;

  private byte[] challengeData;

  private static boolean initialiseSuceeded = false;

  private static boolean initialised = false;

  public boolean equals(Object obj) {
    // All native auth instances are equal
    return (obj instanceof NativeAuth);
  }

  native byte[] getAuthenticateMessage(byte[] challenge);

  native byte[] getNegociateMessage();

  public int hashCode() {
    // All native auth instances share one hash code
    return ("nativecodeauth".hashCode());
  }

  /**
   * Attempts once to load the ntvauth native library.
   * @return <code>true</code> if the library was loaded
   */
  static synchronized boolean initalise() {
    if (!initialised) {
      initialised = true;
      try {
        System.loadLibrary("ntvauth");
        Log.log(3, "Sucessfully loaded native code authentication library");
        initialiseSuceeded = true;
      }
      catch(Throwable t) {
        Log.log(1, Strings.translate(Strings.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY, t));
      }
    }
    return initialiseSuceeded;
  }

  void readChallengeMessage(NDRInputStream is) throws IOException {
    challengeData = new byte[is.available()];
    is.readFully(challengeData, "challengeData");
  }

  native void release();

  public String toString() {
    return ("INTERACTIVE_USER (native)");
  }

  void writeAuthenticateMessage(NDROutputStream out) throws IOException {
    out.begin("Authenticate generated from native code");
    byte[] msgData = getAuthenticateMessage(challengeData);
    if (msgData == null) {
      throw new RuntimeException(Strings.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
    }
    out.write(msgData, 0, msgData.length, "Authenticate Message");
    out.end();
  }

  void writeNegociateMessage(NDROutputStream out) throws IOException {
    out.begin("Negociate generated from native code");
    byte[] msgData = getNegociateMessage();
    if (msgData == null) {
      throw new RuntimeException(Strings.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
    }
    out.write(msgData, 0, msgData.length, "Negociate Message");
    out.end();
  }
}
