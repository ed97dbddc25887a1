package com.lantelio.jintegra;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activation stand-in (ActivationServer) in a child JVM on free loopback ports, serving Probe
 * for CLSID; and the custom interface IProbe the calling tests use, with its generated-style proxy.
 */
final class StandIn implements AutoCloseable {
  static final String CLSID = "6a1e3c52-8b7d-4f21-a3c4-5d6e7f8091a0";

  private final Process process;
  private final StringBuffer output = new StringBuffer();

  /** host[port] of the stand-in's activation listener */
  final String host;

  /**
   * Options go before the port and the CLSID=class mapping; "-auth" makes the child refuse
   * unauthenticated binds.
   */
  StandIn(String... options) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), "-Dcom.lantelio.jintegra.server=127.0.0.1",
        "-DJINTEGRA_LOG_LEVEL=2", ActivationServer.class.getName()));
    command.addAll(Arrays.asList(options));
    // Port 0 lets the child pick a free port, which is read back from its listening line into
    // host.
    command.addAll(Arrays.asList("0", CLSID + "=" + Probe.class.getName()));
    // Merges stderr so that lines printed there can be awaited too.
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Keeps the child's whole output and wakes await on every line. It is a daemon so it never
    // keeps the test JVM running.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null;) {
          synchronized (output) {
            output.append(line).append('\n');
            output.notifyAll();
          }
        }
      } catch (IOException e) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    // Blocks until the child listens, so no test connects too early.
    host = "127.0.0.1[" + await("ActivationServer listening on .*\\[(\\d+)\\]") + "]";
  }

  /** Waits (at most 20 s) for the child to print a line matching regex; returns its first group */
  String await(String regex) throws InterruptedException {
    Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
    long end = System.currentTimeMillis() + 20000;
    synchronized (output) {
      // wait releases the monitor so the reader can append. The loop rechecks after each wake-up
      // and stops at the deadline.
      for (long left; (left = end - System.currentTimeMillis()) > 0; output.wait(left)) {
        // Matches against all output so far. A line printed before await was called still counts,
        // and a line already awaited matches again.
        Matcher m = pattern.matcher(output);
        if (m.find()) {
          return m.groupCount() > 0 ? m.group(1) : m.group();
        }
      }
    }
    // Includes the child's output to show why no matching line came.
    throw new AssertionError("The stand-in printed no line matching " + regex + ":\n" + output);
  }

  public void close() {
    // Stops the child JVM. Callers use try-with-resources, so it stops even when an assertion
    // fails.
    process.destroy();
  }

  public interface IProbe {
    String IID6a1e3c52_8b7d_4f21_a3c4_5d6e7f8091a2 = "6a1e3c52-8b7d-4f21-a3c4-5d6e7f8091a2";

    int sum(int count, int[] values) throws IOException;

    /** Returns p moved by dx[0] in both directions, and negates dx[0] */
    Point move(Point p, int[] dx) throws IOException;

    void fail(String message) throws IOException;

    /** Returns other.sum(count, values) */
    int callBack(IProbe other, int count, int[] values) throws IOException;

    /** The server's count of references to this object */
    int refs() throws IOException;
  }

  public static class Point {
    public int x;
    public int y;

    static {
      // Registered when Point loads, so it can be passed as p and returned by move.
      Param[] fields = { new Param("x", 3, 0, -1, 0, null, null, null), new Param("y", 3, 0, -1, 0, null, null, null) };
      new StructDesc(Point.class, fields, null, null, 0, 0);
    }
  }

  public static class IProbeProxy extends Dispatch implements IProbe {
    static final String IID = IID6a1e3c52_8b7d_4f21_a3c4_5d6e7f8091a2;

    static {
      Param result = new Param("result", 3, 10, -1, 0, null, null, null);
      Param point = new Param("p", 29, 1, -1, 1, null, Point.class, null);
      // Dispids 1 to 5 follow the declaration order, and the proxy methods below call opnums 3 to
      // 7 in that same order.
      new InterfaceDesc(new Uuid(IID), IProbe.class, IProbeProxy.class, null, 3, new MemberDesc[] {
        new MemberDesc("sum", new Class[] { int.class, int[].class },
            new Param[] { in("count", 3, -1), in("values", 3, 0), result }, 1),
        new MemberDesc("move", new Class[] { Point.class, int[].class },
            new Param[] { point, new Param("dx", 0x4003, 3, -1, 0, null, null, null),
                new Param("result", 29, 10, -1, 1, null, Point.class, null) }, 2),
        new MemberDesc("fail", new Class[] { String.class },
            new Param[] { in("message", 8, -1), Served.VOID }, 3),
        new MemberDesc("callBack", new Class[] { IProbe.class, int.class, int[].class },
            new Param[] { new Param("other", 29, 1, -1, 3, new Uuid(IID), IProbe.class, null),
                in("count", 3, -1), in("values", 3, 1), result }, 4),
        new MemberDesc("refs", new Class[0], new Param[] { result }, 5),
      }, false);
    }

    /**
     * A sizeIndex of -1 means a scalar. Otherwise the parameter is an int array whose length is
     * the parameter at that index: 0 (count) in sum, and 1 in callBack because other comes first.
     */
    private static Param in(String name, int vt, int sizeIndex) {
      return new Param(name, vt, 1, sizeIndex, 0, null, sizeIndex == -1 ? null : int.class, null);
    }

    public IProbeProxy(Object objRef) throws IOException {
      super(objRef);
    }

    public IProbeProxy(String clsid, String host, AuthInfo authInfo) throws IOException {
      super(clsid, host, authInfo);
    }

    public int sum(int count, int[] values) throws IOException {
      int[] result = { 0 };
      // The argument array lines up with the Params, with result last for the return value.
      vtblInvoke(IID, 3, new Object[] { new Integer(count), values, result });
      return result[0];
    }

    public Point move(Point p, int[] dx) throws IOException {
      Point[] result = { null };
      vtblInvoke(IID, 4, new Object[] { p, dx, result });
      return result[0];
    }

    public void fail(String message) throws IOException {
      vtblInvoke(IID, 5, new Object[] { message, null });
    }

    public int callBack(IProbe other, int count, int[] values) throws IOException {
      int[] result = { 0 };
      vtblInvoke(IID, 6, new Object[] { other, new Integer(count), values, result });
      return result[0];
    }

    public int refs() throws IOException {
      int[] result = { 0 };
      vtblInvoke(IID, 7, new Object[] { result });
      return result[0];
    }
  }

  /** The class the stand-in serves; the tests also pass one as a callback object */
  public static class Probe implements IProbe {
    /**
     * volatile so the test thread sees the count incremented by the thread serving the call.
     */
    volatile int calls;

    public int sum(int count, int[] values) {
      calls++;
      int sum = 0;
      for (int i = 0; i < count; i++) {
        sum += values[i];
      }
      return sum;
    }

    public Point move(Point p, int[] dx) {
      Point moved = new Point();
      moved.x = p.x + dx[0];
      moved.y = p.y + dx[0];
      dx[0] = -dx[0];
      return moved;
    }

    public void fail(String message) {
      throw new IllegalStateException(message);
    }

    public int callBack(IProbe other, int count, int[] values) throws IOException {
      int sum = other.sum(count, values);
      // Releases the callback reference once used, so it does not stay counted.
      Cleaner.release(other);
      return sum;
    }

    public int refs() {
      // Reads the count that the exporting JVM keeps for this object's proxy.
      return (int) ((DCOMObjectProxy) ObjectExporter.objectProxyFor(this)).refCount;
    }
  }
}
