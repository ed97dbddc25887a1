package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class NDRStreamTest {
  private static final String IID = "00020400-0000-0000-c000-000000000046";

  /** Each layout NDRInputStream reads, written by NDROutputStream; odd bytes between force padding. */
  @ParameterizedTest
  @CsvSource({"true,true", "false,false"})
  void everyLayoutReadsBackAsWritten(boolean littleEndian, boolean aligned) throws IOException {
    // 1234567890123 ms after 1970. The negative value is about 72.9 years earlier, in 1897, so its
    // COM date is negative.
    Date date = new Date(1234567890123L), before1900 = new Date(-2300000000000L);
    BigDecimal dec = new BigDecimal("-79228162514264337593543950.335"); // 2^96 - 1, scale 3
    byte[] raw = {1, 2, 3};
    NDROutputStream out = new NDROutputStream(littleEndian, null);
    out.setAligned(aligned);
    out.writeNDRUnsignedSmall(0xFE, "u_int8", "a");
    out.writeNDRShort(-2, "int16", "b");
    out.writeNDRSmall(-3, "int8", "c");
    out.writeNDRUnsignedShort(0xFFFE, "u_int16", "d");
    out.writeNDRSmall(1, "int8", "e");
    out.writeNDRLong(-5, "int32", "f");
    out.writeNDRUnsignedLong(0xFFFFFFFEL, "u_int32", "g");
    out.writeNDRSmall(1, "int8", "h");
    out.writeNDRHyper(0x0102030405060708L, "hyper", "i");
    out.writeNDRSmall(1, "int8", "j");
    // The unaligned hyper follows a single byte directly, with no padding even when aligned.
    out.writeUnalignedNDRHyper(-6L, "hyper", "k");
    out.writeSingle(1.5f, "l", "single");
    out.writeDouble(-2.25, "m", "double");
    out.writeWindowsDate(date, "n");
    out.writeWindowsDate(before1900, "o");
    out.writeNDRSmall(1, "int8", "p");
    out.writeDecimal(dec, "q");
    out.writeNDRSmall(1, "int8", "r");
    out.write(new Uuid(IID), "s");
    out.writeBSTR("h\u00e9llo", "t");
    out.writeBSTR(null, "u");
    out.writeNDRSmall(1, "int8", "v");
    out.writeUnicodeChars("wide", "w");
    // The NUL ends the string for readUnicodeString.
    out.writeUnicodeChars("nul\0", "x");
    out.write("chars", "y");
    out.write(raw, 0, raw.length, "z");
    out.write("lpstr\0", "aa");
    int written = out.getCount();
    byte[] b = out.toByteArray();

    ByteArrayInputStream bytes = new ByteArrayInputStream(b);
    NDRInputStream in = new NDRInputStream(littleEndian, bytes, null);
    in.setAligned(aligned);
    assertEquals(0xFE, in.readNDRUnsignedSmall(null, null));
    assertEquals(-2, in.readNDRShort(null, null));
    assertEquals(-3, in.readNDRSmall(null, null));
    assertEquals(0xFFFE, in.readNDRUnsignedShort(null, null));
    // The reader takes back each spacer byte so the padding after it matches the writer's.
    in.readNDRSmall(null, null);
    assertEquals(-5, in.readNDRLong(null, null));
    assertEquals(0xFFFFFFFEL, in.readNDRUnsignedLong(null, null));
    in.readNDRSmall(null, null);
    assertEquals(0x0102030405060708L, in.readNDRHyper(null, null));
    in.readNDRSmall(null, null);
    assertEquals(-6L, in.readUnalignedNDRHyper(null, null));
    assertEquals(1.5f, in.readSingle(null, null));
    assertEquals(-2.25, in.readDouble(null, null));
    assertEquals(date, in.readDate("n"));
    assertEquals(before1900, in.readDate("o"));
    // The "p" spacer is skipped instead of read, so skipBytes must keep the count that alignment
    // uses.
    assertEquals(1, in.skipBytes(1));
    assertEquals(dec, in.readDecimal("q"));
    in.readNDRSmall(null, null);
    assertEquals(new Uuid(IID), in.readUuid("GUID", "s"));
    assertEquals("h\u00e9llo", in.readBSTR("t"));
    // A null BSTR reads back as "".
    assertEquals("", in.readBSTR("u"));
    in.readNDRSmall(null, null);
    // "wide" is read as three characters and then one, so a character run can be split across
    // reads.
    assertEquals("wid", in.readUnicodeChars("w", 3));
    assertEquals('e', in.readNDRUnicodeChar());
    assertEquals("nul", in.readUnicodeString("x"));
    assertEquals("chars", in.readChars(5, "y"));
    byte[] back = new byte[3];
    in.readFully(back, "z");
    assertArrayEquals(raw, back);
    assertEquals("lpstr", in.readLPSTR("aa"));
    // Equal counts show that reader and writer inserted the same padding.
    assertEquals(written, in.getCount());
    assertEquals(0, bytes.available());
    // At end of data skipBytes must return 0 rather than block. The timeout turns a hang into a
    // failure.
    assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> in.skipBytes(1)));
  }

  @Test
  void byteOrderAlignmentAndDates() throws IOException {
    NDROutputStream le = new NDROutputStream(true, null), be = new NDROutputStream(false, null);
    le.writeNDRUnsignedLong(0x01020304L, null, null);
    be.writeNDRUnsignedLong(0x01020304L, null, null);
    le.write(new Uuid(IID), null);
    byte[] b = le.toByteArray();
    // The long is 04 03 02 01. The GUID follows: Data1, Data2 and Data3 are little-endian, and the
    // last 8 bytes are in order.
    assertArrayEquals(new byte[] {4, 3, 2, 1, 0, 4, 2, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46}, b);
    assertArrayEquals(new byte[] {1, 2, 3, 4}, be.toByteArray());
    assertEquals(0x01020304L, NDRInputStream.extractNDRUnsignedLong(true, b, 0));
    byte[] patched = new byte[4];
    // The short is patched in place: little-endian gives 2,1 and big-endian gives 1,2.
    NDROutputStream.writeNDRShortAtOffset(patched, 0, 0x0102, true);
    NDROutputStream.writeNDRShortAtOffset(patched, 2, 0x0102, false);
    assertArrayEquals(new byte[] {2, 1, 1, 2}, patched);

    // setCount moves the position alignment counts from, as for a header written later.
    NDROutputStream body = new NDROutputStream(true, null);
    body.setAligned(true);
    // From 43 the long is padded 1 byte to 44 and ends at 48, and the small ends at 49. 49 % 16 =
    // 1, so align(16) adds 15 bytes to reach 64, giving 1 + 4 + 1 + 15 bytes in the buffer.
    body.setCount(43);
    body.writeNDRUnsignedLong(7, null, null);
    body.writeNDRSmall(1, null, null);
    assertEquals(1, body.alignRemainder(16));
    body.align(16);
    assertEquals(64, body.getCount());
    assertEquals(1 + 4 + 1 + 15, body.toByteArray().length);

    // Before 1900 the fraction of a COM date still counts forward within the day.
    Date d = new GregorianCalendar(1899, 11, 29, 6, 0).getTime();
    // Day 0 is 1899-12-30, so -1 is the 29th and the .25 adds 6 hours. 2.5 is 1900-01-01 at noon.
    assertEquals(-1.25, NDRStream.javaDateToComDate(d));
    assertEquals(d, body.comDateToJavaDate(-1.25));
    assertEquals(new GregorianCalendar(1900, 0, 1, 12, 0).getTime(), body.comDateToJavaDate(2.5));
  }
}
