package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Calls by opnum through a generated-style proxy on an object in the stand-in's JVM. */
class RemCallsTest {

  @Test
  void callsPassParametersErrorsAndCallbacks() throws Exception {
    try (StandIn standIn = new StandIn()) {
      StandIn.IProbeProxy probe = new StandIn.IProbeProxy(StandIn.CLSID, standIn.host, null);
      assertEquals(10, probe.sum(4, new int[] { 1, 2, 3, 4 }));

      StandIn.Point p = new StandIn.Point();
      p.x = 1;
      p.y = 2;
      int[] dx = { 4 };
      // dx is in/out, so the server's negation must come back in the caller's array: 4 becomes -4.
      StandIn.Point moved = probe.move(p, dx);
      assertEquals(5, moved.x);
      assertEquals(6, moved.y);
      assertEquals(-4, dx[0]);

      AutomationException e = assertThrows(AutomationException.class, () -> probe.fail("out of range"));
      assertEquals("out of range", e.getDescription());

      StandIn.Probe local = new StandIn.Probe();
      // The server calls back into this JVM's Probe, which sums 1 + 2 + 3 = 6. Its counter
      // reaching 1 shows the local object ran the call.
      assertEquals(6, probe.callBack(local, 3, new int[] { 1, 2, 3 }));
      assertEquals(1, local.calls);
      Cleaner.release(probe);
    }
  }
}
