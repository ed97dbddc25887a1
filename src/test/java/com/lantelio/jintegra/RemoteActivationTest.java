package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Activation through IRemoteActivation against the stand-in in another JVM. */
class RemoteActivationTest {

  @Test
  void activatesTheClassNamedByItsClsidAndRefusesAnUnknownOne() throws Exception {
    try (StandIn standIn = new StandIn()) {
      StandIn.IProbeProxy probe = new StandIn.IProbeProxy(StandIn.CLSID, standIn.host, null);
      // A freshly activated proxy holds 5 references on the server.
      assertEquals(5, probe.refs());
      AutomationException e = assertThrows(AutomationException.class,
          () -> new StandIn.IProbeProxy("6a1e3c52-8b7d-4f21-a3c4-5d6e7f8091ff", standIn.host, null));
      assertEquals(0x80040154L, e.getCode()); // REGDB_E_CLASSNOTREG
      Cleaner.release(probe);
    }
  }

  @Test
  void aRefusedBindIsAnAutomationException() throws Exception {
    try (StandIn standIn = new StandIn("-auth")) {
      assertThrows(AutomationException.class, () -> new StandIn.IProbeProxy(StandIn.CLSID, standIn.host, null));
      // Shows the failure came from the refused bind and not from some other error.
      standIn.await("Refusing an unauthenticated bind");
    }
  }
}
