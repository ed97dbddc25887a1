package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class MarshallerTest {
  public static class Pair {
    public int first;
    public double second;
  }

  public interface Calc {
    /** Adds up values into total, returns their sum times pair.first and builds swapped */
    int sum(int count, int[] values, Pair pair, int[] total, Pair[] swapped);
  }

  public static class CalcImpl implements Calc {
    public int sum(int count, int[] values, Pair pair, int[] total, Pair[] swapped) {
      int s = 0;
      for (int i = 0; i < values.length; i++) s += values[i];
      total[0] += s;
      swapped[0] = new Pair();
      swapped[0].first = count;
      swapped[0].second = pair.first * pair.second;
      return s * pair.first;
    }
  }

  static final Uuid IID = new Uuid("6b1a3c52-0f4e-4d7a-9c1e-2a5b7d9e0f11");

  static {
    new StructDesc(Pair.class, new Param[] {
      new Param("first", 3, 0, -1, 0, null, null, null),
      new Param("second", 5, 0, -1, 0, null, null, null) },
      new Uuid("6b1a3c52-0f4e-4d7a-9c1e-2a5b7d9e0f12"), new Uuid("6b1a3c52-0f4e-4d7a-9c1e-2a5b7d9e0f13"), 1, 0);
    new InterfaceDesc(IID, Calc.class, null, null, 3, new MemberDesc[] {
      new MemberDesc("sum", new Class[] { int.class, int[].class, Pair.class, int[].class, Pair[].class }, new Param[] {
        new Param("count", 3, 1, -1, 0, null, null, null),
        new Param("values", 3, 1, 0, 0, null, int.class, null),        // [in, size_is(count)]
        new Param("pair", 29, 1, -1, 1, null, Pair.class, null),       // VT_USERDEFINED record
        new Param("total", 0x4003, 3, -1, 0, null, null, null),        // [in, out]
        new Param("swapped", 0x4024, 2, -1, 1, null, Pair.class, null), // [out] VT_RECORD
        new Param("result", 0x4003, 10, -1, 0, null, null, null) },    // [out, retval]
        1) }, false);
  }

  /** A call by opnum: the client writes the in-parameters, the server reads them, calls, and answers. */
  @Test
  void inOutArrayAndStructParametersCrossTheWire() throws Exception {
    Pair pair = new Pair();
    pair.first = 3;
    pair.second = 2.5;
    int[] total = { 10 };
    Pair[] swapped = new Pair[1];
    int[] result = new int[1];
    Marshaller client = new Marshaller(IID, 3, new Object[] { 3, new int[] { 1, 2, 3 }, pair, total, swapped, result });
    client.setCid(new Uuid());
    client.setComVersion(5, 7);
    NDRInputStream request = stream(client.writeInParams().toByteArray());
    request.readFully(new byte[32], "ORPCTHIS");

    MemberDesc md = InterfaceDesc.getMember(IID, 3);
    Marshaller server = new Marshaller(md);
    Object[] args = server.readInParams(request);
    Object ret = ((Method) md.member).invoke(new CalcImpl(), args);
    NDROutputStream response = new NDROutputStream(true, null);
    response.setAligned(true);
    server.writeOutParams(response, ret);

    client.readOutParams(stream(response.toByteArray()));
    assertEquals(16, total[0]);
    assertEquals(18, result[0]);
    assertEquals(3, swapped[0].first);
    assertEquals(7.5, swapped[0].second);
  }

  private static NDRInputStream stream(byte[] b) {
    NDRInputStream in = new NDRInputStream(true, new ByteArrayInputStream(b), null);
    in.setAligned(true);
    return in;
  }
}
