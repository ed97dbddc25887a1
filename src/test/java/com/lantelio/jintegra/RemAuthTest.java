package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** NTLM client authentication, against a stand-in that refuses unauthenticated binds. */
class RemAuthTest {

  @Test
  void anAuthenticatedCallerIsKnownByDomainAndUser() throws Exception {
    try (StandIn standIn = new StandIn("-auth")) {
      AuthInfo authInfo = new AuthInfo("TESTDOMAIN", "tester", "secret");
      StandIn.IProbeProxy probe = new StandIn.IProbeProxy(StandIn.CLSID, standIn.host, authInfo);
      assertEquals(3, probe.sum(2, new int[] { 1, 2 }));
      // The regex's doubled backslash matches the single backslash between domain and user, so
      // this only passes when the caller was authenticated.
      standIn.await("Caller is TESTDOMAIN\\\\tester");
      Cleaner.release(probe);
    }
  }
}
