package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import org.junit.jupiter.api.Test;

class VariantTest {

  private static NDROutputStream out() {
    NDROutputStream out = new NDROutputStream(true, null);
    out.setAligned(true);
    return out;
  }

  private static NDRInputStream in(byte[] b) {
    NDRInputStream in = new NDRInputStream(true, new ByteArrayInputStream(b), null);
    in.setAligned(true);
    return in;
  }

  private static byte[] bytes(Variant v) throws IOException {
    NDROutputStream out = out();
    v.write(out);
    return out.toByteArray();
  }

  private static Variant read(byte[] b) throws IOException {
    NDRInputStream in = in(b);
    Variant v = new Variant("read");
    v.read(in);
    // The reader must consume every byte the writer produced; trailing padding or an unread arm
    // would leave bytes available.
    assertEquals(0, in.available());
    return v;
  }

  private static Variant roundTrip(Variant v) throws IOException {
    return read(bytes(v));
  }

  @Test
  void writesTheWireVariantLayout() throws IOException {
    // clSize in quad words, rpcReserved, vt, three reserved words, the discriminant, then the arm
    byte[] i4 = { 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 42, 0, 0, 0 };
    assertArrayEquals(i4, bytes(new Variant("i4", 12, new Integer(42))));
    byte[] r8 = bytes(new Variant("r8", 12, new Double(1)));
    // clSize counts quad words, so 4 here gives 4 * 8 = 32 bytes.
    assertEquals(32, r8.length);
    assertEquals(4, r8[0]);
    // 1.0 is 0x3FF0000000000000, so its top byte, written last in little-endian order, is 0x3f.
    assertEquals(0x3f, r8[31]); // the double starts at 24, on its own alignment
  }

  @Test
  void eachScalarFamilyRoundTrips() throws IOException {
    Object[] inferred = { null, new Short((short) -2), new Integer(-3), new Long(1L << 40),
        new Float(1.5f), new Double(-2.25), Boolean.TRUE, new Byte((byte) -1), "h\u00e9llo",
        new Date(946728000000L), new BigDecimal("-12345678901234567890.123") };
    for (int i = 0; i < inferred.length; i++)
      assertEquals(inferred[i], roundTrip(new Variant("v", 12, inferred[i])).getVARIANT());
    // These VT numbers are never inferred from a Java type, so each one is given explicitly and
    // must survive the round trip. Each is paired with the Java type it reads back as, for example
    // 19 with Integer and 21 with Long.
    int[] vts = { 1, 6, 10, 16, 18, 19, 21, 22, 23 };
    Object[] explicit = { null, new BigDecimal("12.3456"), new Long(0x80020004L),
        new Byte((byte) 12), new Short((short) 7), new Integer(8), new Long(9), new Integer(10),
        new Integer(11) };
    for (int i = 0; i < vts.length; i++) {
      Variant v = roundTrip(new Variant("v", vts[i], explicit[i]));
      assertEquals(vts[i], v.getVT());
      assertEquals(explicit[i], v.getVARIANT());
    }
  }

  @Test
  void byRefValueIsSharedWithTheCallee() throws IOException {
    Variant v = roundTrip(new Variant("ref", 0x4003, new int[] { 5 }));
    // coerceTo gives the holder array itself, so a write through it shows up in the next
    // marshalling.
    int[] holder = (int[]) v.coerceTo(int[].class);
    holder[0] = 6;
    assertEquals(6, ((int[]) roundTrip(v).getVARIANT())[0]);
    assertEquals(new Integer(6), v.coerceTo(int.class));
  }

  @Test
  void twoDimensionalSafeArrayHasTheFirstIndexFastest() throws IOException {
    int[][] a = { { 1, 2, 3 }, { 4, 5, 6 } };
    byte[] b = bytes(new Variant("a", 12, a));
    // after the header, "User", the array pointer and the SAFEARRAY fields: the bounds, the last
    // dimension's first, then data
    assertEquals(3, b[56]);
    assertEquals(2, b[64]);
    // The data is in column-major order (1, 4, 2, 5, 3, 6), so the second int is a[1][0], which is
    // 4.
    assertEquals(4, b[80]);
    Variant v = read(b);
    assertEquals(0x2003, v.getVT());
    assertArrayEquals(a, (int[][]) v.getVARIANT());
  }

  @Test
  void safeArraysOfPointersRoundTrip() throws IOException {
    NDROutputStream out = out();
    new Variant("s", 0x2008, new String[] { "a", null, "ccc" }).writeSafeArray(out, "s");
    NDRInputStream in = in(out.toByteArray());
    // writeSafeArray writes the array's pointer first; readArrayNoPtr expects it to be already
    // consumed.
    assertTrue(in.readNDRUnsignedLong("u_int32", "ptr") != 0);
    Object[] s = (Object[]) new Variant("s").readArrayNoPtr(in, 8);
    // A null string element comes back as an empty string.
    assertArrayEquals(new String[] { "a", "", "ccc" }, s);
    Object[] mixed = { new Integer(1), "two", null };
    assertArrayEquals(mixed, (Object[]) roundTrip(new Variant("m", 12, mixed)).getVARIANT());
  }

  @Test
  void javaObjectTravelsAsDispatchAndComesBackAsItself() throws IOException {
    Object o = new Object();
    Variant v = roundTrip(new Variant("d", 12, o));
    assertEquals(9, v.getVT());
    assertSame(o, v.getDISPATCH());
    assertNull(roundTrip(new Variant("n", 9)).getDISPATCH());
  }

  @Test
  void coerceToGivesTheParameterTypes() throws IOException {
    Variant i2 = new Variant("c", 2, new Short((short) 65));
    assertEquals(new Character('A'), i2.coerceTo(char.class));
    assertEquals(new Character('B'), new Variant("c", 8, "B").coerceTo(Character.class));
    assertThrows(IllegalArgumentException.class,
        () -> new Variant("c", 8, "BC").coerceTo(char.class));
    assertEquals(new Double(3), new Variant("s", 8, "3").coerceTo(double.class));
    assertEquals(Boolean.TRUE, new Variant("i", 3, new Integer(2)).coerceTo(boolean.class));
    // VARIANT_TRUE is -1, not 1.
    assertEquals(new Short((short) -1), new Variant("b", 11, Boolean.TRUE).coerceTo(short.class));
    assertEquals(new Integer(0), new Variant("e").coerceTo(int.class));
    assertEquals("5", new Variant("i", 3, new Integer(5)).coerceTo(String.class));
    // Date through DATE: the bytes of a DATE read as an R8
    Date d = new Date(946728000000L);
    byte[] b = bytes(new Variant("d", 7, d));
    // Offset 8 is the vt and offset 16 the discriminant; 5 (R8) replaces 7 (DATE), so coerceTo
    // must turn the plain double back into the same Date.
    b[8] = b[16] = 5;
    assertEquals(d, read(b).coerceTo(Date.class));
  }

  @Test
  void coerceArrayConvertsEachElement() {
    assertArrayEquals(new double[] { 1, 2 },
        (double[]) Variant.coerceArray(new Object[] { new Integer(1), "2" }, double.class));
    int[][] m = (int[][]) Variant.coerceArray(new Object[] { new long[] { 1, 2 } }, int[].class);
    assertArrayEquals(new int[] { 1, 2 }, m[0]);
  }
}
