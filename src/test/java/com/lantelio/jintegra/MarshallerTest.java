package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** In-parameters as a caller's Marshaller writes them and the served object's Marshaller reads them */
class MarshallerTest {

  @Test
  void fixedArrayAndNullWideStringParameters() throws IOException {
    // a is a fixed array of two ints, s is type 31 (VT_LPWSTR) and n is VT_I4. Served.VOID is the
    // return slot.
    MemberDesc m = new MemberDesc("m", new Class[] { int[].class, String.class, int.class }, new Param[] {
      new Param("a", 3, 1, -1, 0, null, int.class, new int[] { 2 }),
      new Param("s", 31, 1, -1, 0, null, null, null),
      new Param("n", 3, 1, -1, 0, null, null, null), Served.VOID }, 1);
    Marshaller out = new Marshaller(m);
    // The trailing null fills the void return slot. The null string must still be marshalled.
    out.parameters = new Object[] { new int[] { 1, 2 }, null, 3, null };
    out.setComVersion(5, 7);
    out.setCid(new Uuid());
    byte[] b = out.writeInParams().toByteArray();

    // The reader gets the bytes after the first 32, as the request handler would.
    NDRInputStream in = new NDRInputStream(true, new ByteArrayInputStream(b, 32, b.length - 32), null);
    in.setAligned(true);
    in.count = 72; // after the ORPCTHIS, where the request handler starts reading them
    Object[] args = new Marshaller(m).readInParams(in);
    assertArrayEquals(new int[] { 1, 2 }, (int[]) args[0]);
    // A null wide string reads back as the empty string, not null.
    assertEquals("", args[1]);
    assertEquals(3, args[2]);
  }
}
