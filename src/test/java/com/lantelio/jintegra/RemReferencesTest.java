package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** References to an object in the stand-in's JVM, as its server counts them. */
class RemReferencesTest {

  @Test
  void referencesReachTheServersCounts() throws Throwable {
    try (StandIn standIn = new StandIn()) {
      StandIn.IProbeProxy probe = new StandIn.IProbeProxy(StandIn.CLSID, standIn.host, null);
      StdObjRef ref = probe.getObjRef();
      int base = probe.refs();

      // A proxy made from another interface's proxy asks the object for its own (RemQueryInterface)
      Cleaner.trackObjectsInCurrentThread();
      // Created after tracking starts, so its references are among those that
      // releaseAllInCurrentThread releases.
      StandIn.IProbeProxy again = new StandIn.IProbeProxy(new Dispatch(probe));
      assertEquals(3, again.sum(2, new int[] { 1, 2 }));
      // The new proxy's references add 10 to the server's count, and releasing them restores base.
      assertEquals(base + 10, probe.refs());
      Cleaner.releaseAllInCurrentThread(); // RemRelease
      assertEquals(base, probe.refs());

      // Serialized and moniker references carry no references: the reader adds its own (RemAddRef)
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(probe);
      StandIn.IProbeProxy copy = (StandIn.IProbeProxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      assertEquals(3, copy.sum(2, new int[] { 1, 2 }));
      NDROutputStream objref = new NDROutputStream(true, null);
      ref.writeMeowForObjrefMoniker(objref, ref.getIid());
      String moniker = "objref:" + Base64.getEncoder().encodeToString(objref.toByteArray()) + ":";
      StandIn.IProbeProxy named = new StandIn.IProbeProxy(moniker);
      // At this point copy and named each hold 5. Releasing named leaves base + 5, which copy
      // keeps until its objref is finalized below.
      assertEquals(base + 10, named.refs());
      Cleaner.release(named);
      assertEquals(base + 5, probe.refs());
      // Without its leading "o" the string is not an objref moniker and must be refused.
      assertThrows(AutomationException.class, () -> new StandIn.IProbeProxy(moniker.substring(1)));

      // A collected reference's release is batched, and sent when the resolver runs
      copy.getObjRef().finalize();
      RemOXIDResolver resolver = RemOXIDResolver.forBinding(ref.getORBinding(), null);
      // Polls for at most 100 × 50 ms, or 5 s, because the batched release only goes out on a
      // later execute.
      for (int i = 0; i < 100 && probe.refs() != base; i++) {
        Thread.sleep(50);
        resolver.execute();
      }
      assertEquals(base, probe.refs());

      // Zeroing lastPing makes a ping due on the next execute.
      resolver.lastPing = 0;
      resolver.execute(); // pings the set of OIDs, created by a ComplexPing
      String set = standIn.await("ComplexPing created set with id: (\\d+)");
      resolver.lastPing = 0;
      resolver.execute(); // with nothing changed, a SimplePing
      standIn.await("SimplePing request received on set id: " + set);
      Cleaner.release(probe);
    }
  }

  @Test
  void anExporterGivenItsRemUnknownAndBindingQueriesWithoutResolving() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample()); // served by this JVM, on loopback
    RemObjectExporter roe = RemOXIDResolver.forBinding(ref.getORBinding(), null)
        .forOxid(ref.getOxid(), ObjectExporter.getIpid(), ref.getORBinding());
    assertNotNull(roe.queryInterface(ref.getIpid(), Constant.IID_IDISPATCH, null));
  }
}
