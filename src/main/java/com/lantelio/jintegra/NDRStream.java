package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * State and trace output shared by NDRInputStream and NDROutputStream. littleEndian (the first
 * byte is the least significant) is what all DCE traffic uses; false gives network order (NetBIOS).
 */
abstract class NDRStream {
  /** Days from the COM DATE epoch (30 Dec 1899) to the Java epoch. */
  static final int COM_EPOCH_DAYS = 25569;
  /**
   * 24 × 60 × 60 × 1000 milliseconds.
   */
  static final double MS_PER_DAY = 86400000d;

  /** Logical position, used for alignment. It need not equal the bytes handled (setCount). */
  int count;
  boolean littleEndian;
  boolean aligned;
  boolean debug;
  PrintStream debugOut;
  /** Names of the open begin() blocks, for indenting the trace. */
  Vector names = new Vector();

  NDRStream(boolean littleEndian, PrintStream debugOut) {
    this.littleEndian = littleEndian;
    this.debugOut = debugOut;
    this.debug = debugOut != null;
  }

  /** How far count is past the last multiple of n. */
  int alignRemainder(int n) {
    // count 10 with n 4 gives 2, so 2 more bytes reach the boundary.
    return count % n;
  }

  int getCount() {
    return count;
  }

  void setAligned(boolean aligned) {
    this.aligned = aligned;
  }

  void setLittleEndian(boolean littleEndian) {
    this.littleEndian = littleEndian;
  }

  void begin(String name) {
    if (!debug) return;
    debugOut.println(indent() + name + " {");
    names.addElement(name);
  }

  void end() {
    if (!debug) return;
    // The guard keeps an unmatched end() from throwing.
    if (!names.isEmpty()) names.removeElementAt(names.size() - 1);
    debugOut.println(indent() + "}");
  }

  void fieldOut(String type, String name, String value) {
    if (debug && name != null)
      debugOut.println(indent() + count + ": " + type + " " + name + " = " + value);
  }

  void fieldOut(String type, String name, long value) {
    // 255 is traced as "255 (0xff)".
    if (debug && name != null) fieldOut(type, name, value + " (0x" + Long.toHexString(value) + ")");
  }

  void fieldOut(String type, String name, byte[] value) {
    if (!debug || name == null) return;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length; i++)
      sb.append(Integer.toHexString((value[i] & 0xFF) | 0x100).substring(1)).append(' ');
    fieldOut(type, name, sb.toString());
  }

  private String indent() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < names.size(); i++) sb.append("  ");
    return sb.toString();
  }

  /** Dumps a PDU to the trace stream; does nothing when not tracing. */
  void dump(byte[] b) {
    if (debug) dump(b, b.length, debugOut);
  }

  /** Hex dump, 16 bytes a line with their printable characters. */
  static void dump(byte[] b, int length, PrintStream out) {
    for (int line = 0; line < length; line += 16) {
      StringBuffer hex = new StringBuffer(Integer.toHexString(0x10000 | line).substring(1) + "  ");
      StringBuffer chars = new StringBuffer();
      for (int i = line; i < line + 16; i++) {
        if (i < length) {
          hex.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1)).append(' ');
          // Only printable ASCII is shown. Control bytes and all negative bytes print as '.'.
          chars.append(b[i] >= 32 && b[i] < 127 ? (char) b[i] : '.');
        } else {
          // Pads a short last line so the characters column still lines up.
          hex.append("   ");
        }
      }
      out.println(hex.append(' ').append(chars));
    }
  }

  /**
   * Converts an OLE Automation DATE (days since 30 Dec 1899, local time) to a Date. Before the
   * epoch the fraction still counts forward in the day: -1.25 is 29 Dec 1899, 06:00.
   */
  Date comDateToJavaDate(double comDate) {
    double days = comDate;
    if (days < 0) {
      // Before the epoch the whole days count back but the fraction counts forward. -1.25 has day
      // -1 and becomes -1 - (-0.25) = -0.75, a plain 0.75 days before the epoch.
      double day = Math.ceil(days);
      days = day - (days - day);
    }
    // local is wall-clock time as if it were UTC. 25569.5 gives 43200000, noon on the Java epoch
    // day.
    long local = Math.round((days - COM_EPOCH_DAYS) * MS_PER_DAY);
    TimeZone tz = TimeZone.getDefault();
    // The offset is looked up again at the first estimate of the UTC instant, so the offset in
    // force at that instant is used.
    return new Date(local - tz.getOffset(local - tz.getOffset(local)));
  }

  /** The inverse of comDateToJavaDate. */
  static double javaDateToComDate(Date date) {
    long t = date.getTime();
    // Adds the local offset, so the result counts local wall-clock days as COM DATE does.
    double days = (t + TimeZone.getDefault().getOffset(t)) / MS_PER_DAY + COM_EPOCH_DAYS;
    if (days < 0) {
      // Undoes the fold in comDateToJavaDate. floor(-0.75) is -1, so -0.75 becomes -1 - 0.25 =
      // -1.25.
      double day = Math.floor(days);
      days = day - (days - day);
    }
    return days;
  }

  /** Builds the value of a VT_DECIMAL: a 96-bit unsigned integer (hi32:lo64), scale and sign. */
  BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64) {
    // lo64 is unsigned, but valueOf would read a set top bit as negative. Building it from lo64
    // >>> 1 and the low bit turns all-ones into 2^64 - 1.
    BigInteger lo = BigInteger.valueOf(lo64 >>> 1).shiftLeft(1).or(BigInteger.valueOf(lo64 & 1));
    // hi32 is masked to 32 unsigned bits before going above the low 64.
    BigDecimal d = new BigDecimal(BigInteger.valueOf(hi32 & 0xFFFFFFFFL).shiftLeft(64).or(lo), scale);
    return sign != 0 ? d.negate() : d;
  }
}
