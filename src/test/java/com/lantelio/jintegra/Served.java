package com.lantelio.jintegra;

import java.io.IOException;
import java.rmi.server.Unreferenced;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Java objects the serving tests export to the late-bound client stand-in (ComClient).
 */
class Served {
  /**
   * Must equal the IID strings declared in Tick and Calc below.
   */
  static final Uuid TICK = new Uuid("5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b21");
  static final Uuid CALC = new Uuid("5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b22");
  /**
   * The return slot of a void method. Its Param array ends with this, and its argument array ends
   * with a matching null.
   */
  static final Param VOID = new Param("", 24, 8, -1, 0, null, null, null);

  /** Exports o as ObjectExporter does for an argument; returns its IDispatch objref */
  static StdObjRef export(Object o) throws IOException {
    return ObjectExporter.toStdObjRef(o, null, null);
  }

  /**
   * unreferenced is set when the last client reference is released or the object is found
   * unpinged. It is volatile so the test thread sees the write.
   */
  public static class Sample implements Unreferenced {
    public int count;
    private String name = "";
    public volatile boolean unreferenced;
    /**
     * pass() blocks on gate, so gate must be set before pass is called. Once it is counted down,
     * every pass returns at once.
     */
    public static CountDownLatch gate;
    private Vector listeners = new Vector();

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String echo(String s) {
      return s;
    }

    /**
     * Every argument is turned back into text, so one string checks all their conversions.
     */
    public String describe(int i, double d, boolean b, String s, short h, java.util.Date t) {
      return i + " " + d + " " + b + " " + s + " " + h + " " + t.getTime();
    }

    public String join(String first, String second) {
      return first + second;
    }

    public void twice(int[] value) {
      value[0] *= 2;
    }

    public void fail(String message) {
      throw new IllegalStateException(message);
    }

    /**
     * make(true) returns an object that the tests' export listener refuses.
     */
    public Object make(boolean barred) {
      return barred ? (Object) new Barred() : new Sample();
    }

    public void pass() throws InterruptedException {
      gate.await();
    }

    public void addTickListener(Tick t) {
      listeners.addElement(t);
    }

    public void removeTickListener(Tick t) {
      listeners.removeElement(t);
    }

    /**
     * Listeners are called in the order they were added; an IOException from one stops the rest.
     */
    public void fire(int n) throws IOException {
      for (int i = 0; i < listeners.size(); i++) {
        ((Tick) listeners.elementAt(i)).tick(n);
      }
    }

    public void unreferenced() {
      unreferenced = true;
    }
  }

  /** What the tests' ObjectExportChecker bars */
  public static class Barred {
  }

  /** An outgoing (event) interface */
  public interface Tick {
    String IID5e0c6a10_3b1d_4c2e_9f4a_7d8e9f0a1b21 = "5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b21";

    void tick(int n) throws IOException;
  }

  /** As a generated proxy: registers Tick's description and calls it by opnum */
  public static class TickProxy extends Dispatch implements Tick {
    static {
      // Registered when TickProxy loads. tick's argument array lines up with these Params, with
      // the null filling the VOID slot.
      new InterfaceDesc(TICK, Tick.class, TickProxy.class, null, 3, new MemberDesc[] {
        new MemberDesc("tick", new Class[] { int.class }, new Param[] {
          new Param("n", 3, 1, -1, 0, null, null, null), VOID }, 1) }, false);
    }

    public TickProxy(Object ref) throws IOException {
      super(ref);
    }

    public void tick(int n) throws IOException {
      vtblInvoke(TICK.toString(), 3, new Object[] { new Integer(n), null });
    }
  }

  public static class Sink implements Tick {
    Vector ticks = new Vector();

    public void tick(int n) {
      ticks.addElement(new Integer(n));
    }
  }

  /** Described as a generated server class is: its property's get and put share dispid 1 */
  public static class Named {
    static {
      // Both members carry dispid 1, so only the invoke flag tells the get from the put.
      new InterfaceDesc(new Uuid(), Named.class, null, null, 7, new MemberDesc[] {
        new MemberDesc("getName", new Class[0], new Param[] { VOID }, 1),
        new MemberDesc("setName", new Class[] { String.class }, new Param[] { VOID }, 1) }, false);
    }

    String name;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  public static class Point {
    public int x;
    public double y;
  }

  /** A custom interface */
  public interface Calc {
    String IID5e0c6a10_3b1d_4c2e_9f4a_7d8e9f0a1b22 = "5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b22";

    /** Adds values to total[0], returns their sum times p.x and gives p moved by it */
    int sum(int count, int[] values, Point p, int[] total, Point[] moved);
  }

  public static class CalcProxy extends Dispatch {
    static {
      // Point is described as a struct so it can cross as p and as moved.
      new StructDesc(Point.class, new Param[] {
        new Param("x", 3, 0, -1, 0, null, null, null),
        new Param("y", 5, 0, -1, 0, null, null, null) },
        new Uuid("5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b23"), new Uuid("5e0c6a10-3b1d-4c2e-9f4a-7d8e9f0a1b24"), 1, 0);
      // values is sized by parameter 0, count. total and moved come back to the caller, and result
      // is the return slot.
      new InterfaceDesc(CALC, Calc.class, CalcProxy.class, null, 3, new MemberDesc[] {
        new MemberDesc("sum", new Class[] { int.class, int[].class, Point.class, int[].class, Point[].class }, new Param[] {
          new Param("count", 3, 1, -1, 0, null, null, null),
          new Param("values", 3, 1, 0, 0, null, int.class, null),
          new Param("p", 29, 1, -1, 1, null, Point.class, null),
          new Param("total", 0x4003, 3, -1, 0, null, null, null),
          new Param("moved", 0x4024, 2, -1, 1, null, Point.class, null),
          new Param("result", 0x4003, 10, -1, 0, null, null, null) }, 1) }, false);
    }

    public CalcProxy(Object ref) throws IOException {
      super(ref);
    }
  }

  public static class CalcImpl implements Calc {
    /**
     * With count 3, values {1, 2, 3} and p.x 3: s is 6, total goes 10 → 16, moved.x is 9 and the
     * result is 18. total and moved are set before a negative sum throws.
     */
    public int sum(int count, int[] values, Point p, int[] total, Point[] moved) {
      int s = 0;
      for (int i = 0; i < count; i++) {
        s += values[i];
      }
      total[0] += s;
      moved[0] = new Point();
      moved[0].x = p.x + s;
      moved[0].y = p.y;
      if (s < 0) {
        throw new IllegalArgumentException("negative");
      }
      return s * p.x;
    }
  }
}
