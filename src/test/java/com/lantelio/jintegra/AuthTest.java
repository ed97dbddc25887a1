package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * NTLM values are the published test vectors for the password "SecREt01" and the server
 * challenge 0x0123456789abcdef.
 */
class AuthTest {

  /**
   * The 8-byte server challenge.
   */
  private static final byte[] CHALLENGE = bytes("0123456789abcdef");

  private static byte[] bytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    // Two hex digits make one byte. A trailing odd digit is ignored.
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++)
      sb.append(String.format("%02x", b[i] & 0xff));
    return sb.toString();
  }

  @Test
  void getAuthGivesNullAuthWithoutCredentialsAndPureAuthWithThem() {
    assertTrue(Auth.getAuth(null) instanceof NullAuth);
    // Without credentials every call gives an equal NullAuth.
    assertEquals(Auth.getAuth(null), Auth.getAuth(null));

    Auth auth = Auth.getAuth(new AuthInfo("DOMAIN", "user", "SecREt01"));
    assertTrue(auth instanceof PureAuth);
    // connection handlers are kept per Auth in a Hashtable
    Auth same = Auth.getAuth(new AuthInfo("DOMAIN", "user", "SecREt01"));
    // Equal credentials must give equal Auths with equal hash codes, or each connection would get
    // its own handler entry.
    assertEquals(auth, same);
    assertEquals(auth.hashCode(), same.hashCode());
    assertNotEquals(auth, Auth.getAuth(new AuthInfo("DOMAIN", "user", "other")));
  }

  @Test
  void challengeResponsesAreTheLmAndNtlmResponses() {
    PureAuth auth = new PureAuth(new AuthInfo("DOMAIN", "user", "SecREt01"));
    // Each response is 24 bytes, written as 48 hex digits.
    assertEquals("c337cd5cbd44fc9782a667af6d427c6de67c20c2d3e77c56",
      hex(auth.lmResponseForChallenge(CHALLENGE)));
    assertEquals("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6",
      hex(auth.ntResponseForChallenge(CHALLENGE)));
  }
}
