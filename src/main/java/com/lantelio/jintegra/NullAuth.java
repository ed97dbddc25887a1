package com.lantelio.jintegra;

/**
 * No authentication: binds carry no auth verifier, so no NTLM message is ever asked of it.
 */
final class NullAuth extends Auth {

  public boolean equals(Object o) {
    // All NullAuth instances are equal
    return o instanceof NullAuth;
  }

  public int hashCode() {
    // A constant, so the hash agrees with equals, which makes every NullAuth equal.
    return "nullauth".hashCode();
  }

  void readChallengeMessage(NDRInputStream in) {
    // Reaching any NTLM message method means a NullAuth was used where authentication was
    // negotiated.
    throw new RuntimeException(Strings.INVALID_USE_OF_NULL_AUTH);
  }

  public String toString() {
    return Strings.NO_AUTHENTICATION;
  }

  void writeAuthenticateMessage(NDROutputStream out) {
    throw new RuntimeException(Strings.INVALID_USE_OF_NULL_AUTH);
  }

  void writeNegociateMessage(NDROutputStream out) {
    throw new RuntimeException(Strings.INVALID_USE_OF_NULL_AUTH);
  }
}
