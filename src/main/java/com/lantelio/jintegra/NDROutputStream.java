package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Writes NDR data into a buffer; the counterpart of NDRInputStream, write for read. In aligned
 * mode each primitive first pads to its own size, as the reads do; align() always pads. Streams
 * start unaligned.
 */
final class NDROutputStream extends NDRStream {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  /** Next pointer id, shared with the streams made by newNos so the ids of one PDU differ. */
  private IntHolder ptrIds = new IntHolder(0x20000);

  NDROutputStream(boolean littleEndian, PrintStream debugOut) {
    super(littleEndian, debugOut);
  }

  /** Pads with zeros up to the next multiple of needed, counted from the logical position. */
  void align(int needed) throws IOException {
    // pad is how far count is past a boundary. For example, count 13 with needed 8 gives pad 5, so
    // 3 zeros are written and count ends at 16.
    int pad = alignRemainder(needed);
    if (pad != 0)
      write(new byte[needed - pad], 0, needed - pad, null);
  }

  long getNextPtrId() {
    int id = ptrIds.value;
    // Ids step by 4 from the holder that newNos streams share, so no two streams of one PDU hand
    // out the same id.
    ptrIds.add(4);
    return id;
  }

  /** A fresh, empty stream with the same byte order and trace. */
  NDROutputStream newNos() {
    return newNos(littleEndian);
  }

  NDROutputStream newNos(boolean littleEndian) {
    // The new stream starts at count 0 and unaligned, whatever state this one is in.
    NDROutputStream nos = new NDROutputStream(littleEndian, debugOut);
    // Sharing names keeps the trace indentation going through the nested stream.
    nos.names = names;
    nos.ptrIds = ptrIds;
    return nos;
  }

  /** Moves the logical position used for alignment, for bytes someone else writes before. */
  void setCount(int count) {
    this.count = count;
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }

  /** Patches a 16-bit value into a byte array. */
  static void writeNDRShortAtOffset(byte[] b, int offset, int value, boolean littleEndian) {
    // Only the low 16 bits are stored. 0x1234 little-endian gives b[offset] = 0x34 and b[offset +
    // 1] = 0x12.
    b[offset + (littleEndian ? 0 : 1)] = (byte) value;
    b[offset + (littleEndian ? 1 : 0)] = (byte) (value >> 8);
  }

  private void put(long v, int size) {
    for (int i = 0; i < size; i++)
      out.write((int) (v >>> (8 * (littleEndian ? i : size - 1 - i))));
    count += size;
  }

  void write(byte[] b, int offset, int length, String name) throws IOException {
    out.write(b, offset, length);
    count += length;
    // Only named writes are traced. Padding from align passes a null name.
    if (debug && name != null) {
      byte[] part = new byte[length];
      System.arraycopy(b, offset, part, 0, length);
      fieldOut("byte", name, part);
    }
  }

  /** Writes each character as one byte, with no length and no terminator (see readChars). */
  void write(String s, String name) throws IOException {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) s.charAt(i);
    write(b, 0, b.length, null);
    fieldOut("byte[]", name, s);
  }

  /** Data1 as u_int32, Data2 and Data3 as u_int16, Data4 as 8 bytes (see Uuid(NDRInputStream)). */
  void write(Uuid uuid, String name) throws IOException {
    // Data1 to Data3 follow the stream's byte order. The 8 bytes of Data4 always go most
    // significant first and bypass put.
    writeNDRUnsignedLong(uuid.msb >>> 32, null, null);
    writeNDRUnsignedShort((int) (uuid.msb >>> 16) & 0xFFFF, null, null);
    writeNDRUnsignedShort((int) uuid.msb & 0xFFFF, null, null);
    for (int i = 56; i >= 0; i -= 8)
      out.write((int) (uuid.lsb >>> i));
    // The bytes above went straight to out, so count is moved here by hand.
    count += 8;
    fieldOut("Uuid", name, uuid.toString());
  }

  /**
   * Writes the BSTR blob: length, byte length (0xFFFFFFFF for a null BSTR), length again, then
   * the characters. readBSTR reads a null BSTR back as "".
   */
  void writeBSTR(String s, String name) throws IOException {
    begin("BSTR");
    // "ab" writes 2, 4, 2, then two 16-bit units. A null string writes 0, 0xFFFFFFFF, 0 and no
    // characters.
    int length = s == null ? 0 : s.length();
    writeNDRUnsignedLong(length, "u_int32", "bstr len");
    writeNDRUnsignedLong(s == null ? 0xFFFFFFFFL : 2L * length, "u_int32", "byte len");
    writeNDRUnsignedLong(length, "u_int32", "bstr len");
    for (int i = 0; i < length; i++)
      writeNDRUnsignedShort(s.charAt(i), null, null);
    fieldOut("BSTR", name, s);
    end();
  }

  void writeDecimal(BigDecimal d, String name) throws IOException {
    // A negative scale cannot be sent. setScale(0) multiplies it out, so 1E+3 becomes 1000 with
    // scale 0.
    if (d.scale() < 0)
      d = d.setScale(0);
    BigInteger v = d.unscaledValue().abs();
    // 96 bits is the largest magnitude. The message gives the size in bytes: 97 bits reports 13.
    if (v.bitLength() > 96)
      throw new RuntimeException(Strings.translate(Strings.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE,
          d.toString(), Integer.toString((v.bitLength() + 7) / 8)));
    begin("DECIMAL " + name);
    // The 8 bytes before Lo64 (2 + 1 + 1 + 4) keep it on an 8-byte boundary, so its own align(8)
    // adds no padding inside.
    if (aligned)
      align(8);
    writeNDRShort(0, "USHORT", "wReserved");
    writeNDRSmall(d.scale(), "byte", "Scale");
    // The magnitude is written unsigned. The sign lives only in this byte: 0x80 for negative, 0
    // otherwise.
    writeNDRSmall(d.signum() < 0 ? 0x80 : 0, "byte", "sign");
    // Bits 64 to 95 of the magnitude. Lo64 below carries bits 0 to 63.
    writeNDRUnsignedLong(v.shiftRight(64).longValue(), "ULONG", "Hi32");
    writeNDRHyper(v.longValue(), "ULONGLONG", "Lo64");
    end();
  }

  void writeDouble(double d, String name, String type) throws IOException {
    // Written as a hyper, so a double also starts on an 8-byte boundary.
    writeNDRHyper(Double.doubleToLongBits(d), null, null);
    fieldOut(type, name, String.valueOf(d));
  }

  void writeSingle(float f, String name, String type) throws IOException {
    writeNDRLong(Float.floatToIntBits(f), null, null);
    fieldOut(type, name, String.valueOf(f));
  }

  void writeWindowsDate(Date d, String name) throws IOException {
    // COM DATE is a double of local days since 30 Dec 1899.
    writeDouble(javaDateToComDate(d), null, null);
    fieldOut("Date", name, d.toString());
  }

  /** A hyper always starts on an 8-byte boundary, as readNDRHyper expects. */
  void writeNDRHyper(long v, String type, String name) throws IOException {
    align(8);
    writeUnalignedNDRHyper(v, type, name);
  }

  /** Two u_int32, the low one first in little-endian order. */
  void writeUnalignedNDRHyper(long v, String type, String name) throws IOException {
    // 0x0000000100000002 writes 2 then 1 little-endian, and 1 then 2 otherwise. put keeps only the
    // low 32 bits of each half.
    writeNDRUnsignedLong(littleEndian ? v : v >>> 32, null, null);
    writeNDRUnsignedLong(littleEndian ? v >>> 32 : v, null, null);
    if (type != null)
      fieldOut(type, name, v);
  }

  void writeNDRLong(int v, String type, String name) throws IOException {
    writeNDRUnsignedLong(v, type, name);
  }

  void writeNDRUnsignedLong(long v, String type, String name) throws IOException {
    // Padding happens only in aligned mode. Bytes (writeNDRUnsignedSmall) never pad.
    if (aligned)
      align(4);
    put(v, 4);
    fieldOut(type, name, v & 0xFFFFFFFFL);
  }

  void writeNDRShort(int v, String type, String name) throws IOException {
    writeNDRUnsignedShort(v, type, name);
  }

  void writeNDRUnsignedShort(int v, String type, String name) throws IOException {
    if (aligned)
      align(2);
    put(v, 2);
    fieldOut(type, name, v & 0xFFFF);
  }

  void writeNDRSmall(int v, String type, String name) throws IOException {
    writeNDRUnsignedSmall(v, type, name);
  }

  void writeNDRUnsignedSmall(int v, String type, String name) throws IOException {
    put(v, 1);
    fieldOut(type, name, v & 0xFF);
  }

  /** UTF-16 code units in the stream's byte order, with no length and no terminator. */
  void writeUnicodeChars(String s, String name) throws IOException {
    for (int i = 0; i < s.length(); i++)
      writeNDRUnsignedShort(s.charAt(i), null, null);
    fieldOut("String", name, s);
  }
}
