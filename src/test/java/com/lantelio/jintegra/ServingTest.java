package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Java objects exported with ObjectExporter.toStdObjRef, served by the runtime's
 * listener on loopback and driven by the late-bound client stand-in (ComClient).
 */
@Timeout(60)
class ServingTest {

  /** Bind, alter context, fragmented request and reply, fault for an unknown IPID */
  @Test
  void rpcHandshake() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample());
    ComClient c = new ComClient(ref, null);
    // 9000 characters make the request and the reply large enough to be sent in fragments.
    char[] big = new char[9000];
    Arrays.fill(big, 'x');
    String s = new String(big);
    assertEquals(s, c.callMethod(ref.getIpid(), "echo", s));

    StdObjRef errorInfo = c.queryInterface(ref.getIpid(), Constant.IID_ISUPPORT_ERROR_INFO);
    // A call on a second interface needs its own presentation context. haveContextIdFor shows the
    // alter context added one.
    c.call(errorInfo.getIpid(), Constant.IID_ISUPPORT_ERROR_INFO, 3, o -> o.write(Served.CALC, "riid"));
    assertTrue(c.connection.haveContextIdFor(Constant.IID_ISUPPORT_ERROR_INFO));

    // A fresh Uuid names no exported object.
    AutomationException e = assertThrows(AutomationException.class, () -> c.callMethod(new Uuid(), "echo", s));
    assertEquals(0x80010113L, e.getCode()); // RPC_E_INVALID_OBJECT
  }

  /** ResolveOxid2, ServerAlive, ComplexPing and SimplePing keeping the object pinged */
  @Test
  void oxidResolver() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample());
    ComClient c = new ComClient(ref, null);
    ResolveOxid r = c.resolveOxid2();
    assertEquals(ObjectExporter.getIpid(), r.getIpidRemUnknown());
    assertEquals(ref.getORBinding(), r.getBinding());
    assertEquals(0, c.serverAlive());

    DCOMObjectProxy proxy = ObjectExporter.forOid(new Long(ref.getOid()));
    long before = proxy.getLastPing();
    // The sleeps keep the millisecond ping times strictly increasing.
    Thread.sleep(5);
    // Set id 0 asks for a new set holding this OID; no OIDs are removed.
    long set = c.complexPing(0, new Vector(Arrays.asList(new Long(ref.getOid()))), new Vector());
    assertNotEquals(0, set);
    long pinged = proxy.getLastPing();
    assertTrue(pinged > before);
    Thread.sleep(5);
    assertEquals(0, c.simplePing(set));
    assertTrue(proxy.getLastPing() > pinged);
    // An unknown set id is answered with 1 instead of 0.
    assertEquals(1, c.simplePing(set + 1));
  }

  /** QueryInterface for each interface served and E_NOINTERFACE; AddRef, Release to zero */
  @Test
  void remUnknown() throws Exception {
    Served.Sample sample = new Served.Sample();
    StdObjRef ref = Served.export(sample);
    ComClient c = new ComClient(ref, null);
    Uuid[] iids = { Constant.IID_IDISPATCH, Constant.IID_IUNKNOWN, Constant.IID_ICONNECTION_POINT_CONTAINER,
      Constant.IID_ISUPPORT_ERROR_INFO };
    for (int i = 0; i < iids.length; i++) {
      assertEquals(ref.getOid(), c.queryInterface(ref.getIpid(), iids[i]).getOid());
    }
    // Sample does not implement Calc.
    assertNull(c.queryInterface(ref.getIpid(), Served.CALC));
    // described by CalcProxy, which findWrapper loads
    assertNotNull(c.queryInterface(Served.export(new Served.CalcImpl()).getIpid(), Served.CALC));

    DCOMObjectProxy proxy = ObjectExporter.forIpid(ref.getIpid());
    long count = proxy.refCount;
    // If count is n, adding 2 gives n + 2. Releasing n + 1 leaves 1, and releasing that last 1
    // unreferences sample and unexports it.
    c.addRef(ref.getIpid(), 2);
    assertEquals(count + 2, proxy.refCount);
    c.release(ref.getIpid(), (int) count + 1);
    assertFalse(sample.unreferenced);
    c.release(ref.getIpid(), 1);
    assertTrue(sample.unreferenced);
    assertNull(ObjectExporter.forIpid(ref.getIpid()));
  }

  /** IDispatch on a Java object */
  @Test
  void dispatch() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample());
    Uuid ipid = ref.getIpid();
    ComClient c = new ComClient(ref, null);
    // 10000 days after the epoch.
    java.util.Date date = new java.util.Date(86400000L * 10000);
    // Method names are matched regardless of case.
    Object result = c.callMethod(ipid, "DESCRIBE", 7, 2.5, true, "s", (short) 3, date);
    assertEquals("7 2.5 true s 3 " + date.getTime(), result);

    // A put passes its value as the named DISPID_PROPERTYPUT argument.
    int[] put = { ComClient.DISPID_PROPERTYPUT };
    int name = c.getIDOfName(ipid, "name");
    // name is a property through getName and setName; count below is one through its public field.
    c.invoke(ipid, name, ComClient.PROPERTYPUT, new Object[] { "abc" }, put, null);
    assertEquals("abc", c.invoke(ipid, name, ComClient.PROPERTYGET, new Object[0], null, null));
    int count = c.getIDOfName(ipid, "count");
    c.invoke(ipid, count, ComClient.PROPERTYPUT, new Object[] { 4 }, put, null);
    assertEquals(4, c.invoke(ipid, count, ComClient.PROPERTYGET, new Object[0], null, null));
    Uuid named = Served.export(new Served.Named()).getIpid();
    // Named's get and put share dispid 1, so the invoke flag alone picks the member.
    c.invoke(named, 1, ComClient.PROPERTYPUT, new Object[] { "n" }, put, null);
    assertEquals("n", c.invoke(named, 1, ComClient.PROPERTYGET, new Object[0], null, null));

    Object[] value = { 21 };
    // The last array marks argument 0 as by-reference, so twice's doubling comes back in value: 21
    // becomes 42.
    c.invoke(ipid, c.getIDOfName(ipid, "twice"), ComClient.METHOD, value, null, new int[] { 0 });
    assertEquals(42, value[0]);
    assertEquals("ba", c.invoke(ipid, c.getIDOfName(ipid, "join"), ComClient.METHOD, new Object[] { "b", "a" },
        new int[] { 1 }, null)); // join("b", second:="a")

    AutomationException e = assertThrows(AutomationException.class, () -> c.callMethod(ipid, "fail", "boom"));
    assertEquals(0x80020009L, e.getCode());
    assertEquals("boom", e.getDescription());
    // The interceptor replaces the code and description. It is cleared in finally so later calls
    // see plain results.
    AutomationException.setExceptionInterceptor(t -> new AutomationException(0x80040201L, "", "re" + t.getMessage()));
    try {
      e = assertThrows(AutomationException.class, () -> c.callMethod(ipid, "fail", "boom"));
    } finally {
      AutomationException.setExceptionInterceptor(null);
    }
    assertEquals(0x80040201L, e.getCode());
    assertEquals("reboom", e.getDescription());

    // Exporting Barred is refused, so make(true)'s result cannot be returned.
    ObjectExporter.setObjectExportListener(o -> !(o instanceof Served.Barred));
    assertTrue(c.callMethod(ipid, "make", false) instanceof StdObjRef);
    assertThrows(AutomationException.class, () -> c.callMethod(ipid, "make", true));

    assertEquals(0x80004001L, assertThrows(AutomationException.class, () -> c.getTypeInfoCount(ipid)).getCode());
  }

  /** A custom interface called by opnum with in/out, array and struct parameters */
  @Test
  void customInterface() throws Exception {
    StdObjRef ref = Served.export(new Served.CalcImpl());
    ComClient c = new ComClient(ref, null);
    Uuid ipid = c.queryInterface(ref.getIpid(), Served.CALC).getIpid();
    Served.Point p = new Served.Point();
    p.x = 3;
    p.y = 2.5;
    int[] total = { 10 };
    Served.Point[] moved = new Served.Point[1];
    int[] result = new int[1];
    int[] values = { 1, 2, 3 };
    // 1 + 2 + 3 = 6, so total is 10 + 6 = 16 and the result is 6 × p.x 3 = 18. moved.x is 3 + 6 =
    // 9, and y is kept.
    assertEquals(0, c.callByOpnum(ipid, Served.CALC, 3, new Object[] { 3, values, p, total, moved, result }));
    assertEquals(16, total[0]);
    assertEquals(18, result[0]);
    assertEquals(9, moved[0].x);
    assertEquals(2.5, moved[0].y);

    // values {-1} sums to a negative number, so CalcImpl throws; its message arrives as the
    // description.
    AutomationException e = assertThrows(AutomationException.class,
        () -> c.callByOpnum(ipid, Served.CALC, 3, new Object[] { 1, new int[] { -1 }, p, total, moved, result }));
    assertEquals(0x80020005L, e.getCode());
    assertEquals("negative", e.getDescription());
  }

  /** Advise, an event reaching the client's sink, EnumConnections, Unadvise */
  @Test
  void connectionPoints() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample());
    Served.Sink sink = new Served.Sink();
    ComClient c = new ComClient(ref, null);
    Uuid container = c.queryInterface(ref.getIpid(), Constant.IID_ICONNECTION_POINT_CONTAINER).getIpid();
    Uuid cp = c.findConnectionPoint(container, Served.TICK).getIpid();
    // The cookie identifies this connection for enumConnections and unadvise.
    long cookie = c.advise(cp, sink, Served.TICK);
    c.callMethod(ref.getIpid(), "fire", 7);
    assertEquals(Arrays.asList(7), sink.ticks);
    // Asks for up to 5 connections; only the advised one is there.
    assertEquals(Arrays.asList(cookie), c.enumConnections(cp, 5));
    c.unadvise(cp, cookie);
    c.callMethod(ref.getIpid(), "fire", 8);
    // After unadvise, firing 8 must not reach the sink.
    assertEquals(Arrays.asList(7), sink.ticks);
    assertEquals(0, c.enumConnections(cp, 5).size());
    // Releasing every reference unexports the object.
    c.release(ref.getIpid(), (int) ObjectExporter.forIpid(ref.getIpid()).refCount);
    assertNull(ObjectExporter.forIpid(cp)); // the connection point goes with its object
  }

  /** _NewEnum on a Vector, IEnumVARIANT Next/Skip/Reset; the VB collection on a Vector */
  @Test
  void collections() throws Exception {
    Vector v = new Vector(Arrays.asList("a", "b", "c"));
    StdObjRef ref = Served.export(v);
    ComClient c = new ComClient(ref, null);
    // Dispid -4, invoked as both method and property get, gives the enumerator's IUnknown.
    StdObjRef unknown = (StdObjRef) c.invoke(ref.getIpid(), -4, ComClient.METHOD | ComClient.PROPERTYGET,
        new Object[0], null, null);
    Uuid e = c.queryInterface(unknown.getIpid(), Constant.IID_IENUM_VARIANT).getIpid();
    Object[][] got = new Object[1][];
    int[] fetched = new int[1];
    // Opnum 3 fetches, so 2 items give "a" and "b".
    assertEquals(0, c.callByOpnum(e, Constant.IID_IENUM_VARIANT, 3, new Object[] { 2, got, fetched, null }));
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(got[0]));
    // Opnum 4 skips one, which is "c".
    assertEquals(0, c.callByOpnum(e, Constant.IID_IENUM_VARIANT, 4, new Object[] { 1, null }));
    // Nothing is left, so the call returns 1 (fewer than asked) and fetched is 0.
    assertEquals(1, c.callByOpnum(e, Constant.IID_IENUM_VARIANT, 3, new Object[] { 1, got, fetched, null }));
    assertEquals(0, fetched[0]);
    // Opnum 5 resets, so fetching 3 gives the whole Vector.
    c.callByOpnum(e, Constant.IID_IENUM_VARIANT, 5, new Object[] { null });
    c.callByOpnum(e, Constant.IID_IENUM_VARIANT, 3, new Object[] { 3, got, fetched, null });
    assertEquals(v, Arrays.asList(got[0]));

    Uuid col = c.queryInterface(ref.getIpid(), Constant.IID_VB_COLLECTION).getIpid();
    // Opnum 8 adds "d" to the exported Vector itself, not to a copy.
    c.callByOpnum(col, Constant.IID_VB_COLLECTION, 8, new Object[] { "d", null, null, null, null });
    int[] n = new int[1];
    c.callByOpnum(col, Constant.IID_VB_COLLECTION, 9, new Object[] { n });
    assertEquals(4, n[0]);
    Object[] item = new Object[1];
    // Indexes start at 1: item 4 is "d", and removing 1 drops "a".
    c.callByOpnum(col, Constant.IID_VB_COLLECTION, 7, new Object[] { 4, item });
    assertEquals("d", item[0]);
    c.callByOpnum(col, Constant.IID_VB_COLLECTION, 10, new Object[] { 1, null });
    assertEquals(Arrays.asList("b", "c", "d"), v);
  }

  /** A request refused when every request handler is busy; an unpinged object released */
  @Test
  void lifetime() throws Exception {
    StdObjRef ref = Served.export(new Served.Sample());
    Served.Sample.gate = new CountDownLatch(1);
    int max = Properties.getMaxRequestHandlers();
    ExecutorService pool = Executors.newFixedThreadPool(max + 1);
    try {
      CompletionService calls = new ExecutorCompletionService(pool);
      // All max + 1 callers wait at the gate except one, which is refused because every handler is
      // busy. So the first call to complete is the refused one.
      for (int i = 0; i <= max; i++) {
        calls.submit(() -> new ComClient(ref, null).callMethod(ref.getIpid(), "pass"));
      }
      // the others wait at the gate
      ExecutionException e = assertThrows(ExecutionException.class, () -> calls.take().get());
      assertEquals(0x80010001L, ((AutomationException) e.getCause()).getCode());
    } finally {
      // The gate is opened in finally so blocked handlers finish even if the assertion fails.
      Served.Sample.gate.countDown();
      pool.shutdown();
      pool.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
    }
    // the handlers go idle just after their replies: wait until one is free for the other tests
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      try {
        // The gate is already counted down, so pass returns at once; only a busy refusal is
        // retried.
        new ComClient(ref, null).callMethod(ref.getIpid(), "pass");
        break;
      } catch (AutomationException busy) {
      }
    }
    Served.Sample sample = new Served.Sample();
    StdObjRef pinged = Served.export(sample);
    DCOMObjectProxy proxy = ObjectExporter.forIpid(pinged.getIpid());
    // The orphan limit lies between 359 and 361 s after the last ping.
    proxy.checkIfOrphaned(proxy.getLastPing() + 359000);
    assertFalse(sample.unreferenced);
    proxy.checkIfOrphaned(proxy.getLastPing() + 361000);
    assertTrue(sample.unreferenced);
    assertNull(ObjectExporter.forIpid(pinged.getIpid()));
  }

  /** An NTLM bind challenged, the caller named by its auth3, a ConnectionListener told */
  @Test
  void callers() throws Exception {
    final Vector events = new Vector();
    ConnectionListener listener = new ConnectionListener() {
      public boolean newConnection(java.net.InetAddress peer, String domain, String user, boolean authenticated) {
        if (user != null) { // not one of the other tests' connections
          events.addElement(domain + "\\" + user + " " + authenticated);
        }
        return true;
      }

      public void connectionClosed(java.net.InetAddress peer) {
        events.addElement("closed");
      }
    };
    PDUFeeder.addConnectionListener(listener);
    try {
      StdObjRef ref = Served.export(new Served.Sample());
      ComClient c = new ComClient(ref, new AuthInfo("DOM", "someone", "secret"));
      assertEquals("x", c.callMethod(ref.getIpid(), "echo", "x"));
      // The caller is named from its auth3 but reported as not authenticated.
      assertEquals(Arrays.asList("DOM\\someone false"), events);
      c.connection.close();
      // The close reaches the listener asynchronously, so this waits at most 10 s for it.
      for (long end = System.currentTimeMillis() + 10000; events.size() < 2 && System.currentTimeMillis() < end; ) {
        Thread.sleep(20);
      }
      assertEquals("closed", events.lastElement());
    } finally {
      // Removed so that later tests' connections are not recorded.
      PDUFeeder.removeConnectionListener(listener);
    }
  }
}
