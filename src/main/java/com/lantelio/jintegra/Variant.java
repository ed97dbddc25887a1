package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An OLE Automation VARIANT: a VT and the Java value it carries. It travels as the NDR form of
 * wireVARIANT (MS-OAUT 2.2.29.2): clSize (the size in quad words), rpcReserved, vt, three reserved
 * words, the union discriminant, then the arm for the VT. A SAFEARRAY of one or two dimensions is a
 * Java array (a[i][j] with i, the first dimension, varying fastest on the wire). A by-reference
 * value is a one-element Java array the callee may change; for VT_BYREF|VT_VARIANT it is pvarVal.
 */
public class Variant {

  static final int VT_ARRAY = 0x2000;
  static final int VT_BYREF = 0x4000;

  /** The referent id written for pointers that are not null ("User"). */
  private static final long PTR = 0x72657355L;

  /** The Java type of each VT up to VT_UINT, primitive where there is one. */
  private static final Class[] TYPES = { null, null, Short.TYPE, Integer.TYPE, Float.TYPE,
      Double.TYPE, BigDecimal.class, Date.class, String.class, Object.class, Long.TYPE,
      Boolean.TYPE, Object.class, Object.class, BigDecimal.class, null, Byte.TYPE, Byte.TYPE,
      Short.TYPE, Integer.TYPE, Long.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE };

  /** cbElements of a SAFEARRAY of each VT, 0 where such arrays are not sent. */
  private static final int[] SIZES = { 0, 0, 2, 4, 4, 8, 8, 8, 4, 4, 4, 2, 16, 4, 0, 0, 1, 1, 2, 4,
      8, 8, 4, 4 };

  /** The VTs a Java value of their type is sent as, in order of preference. */
  private static final int[] INFERRED = { 3, 2, 17, 20, 4, 5, 11, 8, 7, 14 };

  String name;
  int vt;
  Object value;
  /** The target of a VT_BYREF|VT_VARIANT. */
  Variant[] pvarVal;

  Variant(String name) {
    this(name, 0, null);
  }

  Variant(String name, int vt) {
    this(name, vt, null);
  }

  /**
   * With VT_VARIANT (12) the VT comes from the value: a Variant is copied, null is VT_EMPTY, a
   * Java array is a SAFEARRAY, and an object with no VT of its own is an IDispatch.
   */
  Variant(String name, int vt, Object value) {
    this.name = name;
    // The copy shares value and pvarVal with the source Variant; it does not copy them.
    if (vt == 12 && value instanceof Variant) {
      Variant v = (Variant) value;
      vt = v.vt;
      value = v.value;
      pvarVal = v.pvarVal;
    } else if (vt == 12) {
      vt = vtOf(value);
    }
    // A null value is allowed with VT_ARRAY and goes out as a null SAFEARRAY pointer.
    if ((vt & VT_ARRAY) != 0 && value != null && !value.getClass().isArray())
      throw new IllegalArgumentException(
          Strings.translate(Strings.ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY, value));
    this.vt = vt;
    this.value = value;
  }

  int getVT() {
    return vt;
  }

  Object getVARIANT() {
    return value;
  }

  Object getDISPATCH() {
    return value;
  }

  private static int vtOf(Object value) {
    if (value == null)
      return 0;
    Class c = value.getClass();
    if (!c.isArray())
      return vtFor(c, 9);
    c = c.getComponentType();
    // A two-dimensional array takes the inner component type, so int[][] gives 0x2003. Arrays of
    // other objects become VT_ARRAY|VT_VARIANT.
    return VT_ARRAY | vtFor(c.isArray() ? c.getComponentType() : c, 12);
  }

  private static int vtFor(Class c, int other) {
    c = box(c);
    for (int i = 0; i < INFERRED.length; i++)
      if (c == box(TYPES[INFERRED[i]]))
        return INFERRED[i];
    // IDispatch uses short for char
    return c == Character.class ? 2 : other;
  }

  private static Class box(Class c) {
    // The element of a new one-element primitive array is boxed, which gives the wrapper class;
    // for example, int gives Integer.
    return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c;
  }

  /**
   * BSTR, DISPATCH, VARIANT and UNKNOWN are sent behind a pointer.
   */
  private static boolean isPtr(int t) {
    return t == 8 || t == 9 || t == 12 || t == 13;
  }

  void read(NDRInputStream in) throws IOException {
    in.align(8);
    in.begin("VARIANT " + name);
    in.readNDRUnsignedLong("u_int32", "clSize");
    in.readNDRUnsignedLong("u_int32", "rpcReserved");
    vt = in.readNDRUnsignedShort("VARTYPE", "vt");
    for (int i = 1; i <= 3; i++)
      in.readNDRUnsignedShort("u_int16", "wReserved" + i);
    in.readNDRUnsignedLong("u_int32", "switch_is");
    value = readArm(in, vt);
    // pvarVal is the same one-element array as value, so a change through either is seen by both.
    pvarVal = vt == (VT_BYREF | 12) ? (Variant[]) value : null;
    in.end();
  }

  void write(NDROutputStream out) throws IOException {
    // What follows clSize is written first, at the same offset modulo 8, to know its size
    NDROutputStream body = out.newNos();
    // A count of 4 places the body just after clSize, which the align(8) below puts at 4 modulo 8,
    // so padding inside the body is the same as in its final place.
    body.setAligned(true);
    body.setCount(4);
    body.writeNDRUnsignedLong(0, "u_int32", "rpcReserved");
    body.writeNDRUnsignedShort(vt, "VARTYPE", "vt");
    for (int i = 1; i <= 3; i++)
      body.writeNDRUnsignedShort(0, "u_int16", "wReserved" + i);
    // For arrays the discriminant keeps only the flag bits: 0x2003 gives 0x2000, and 0x6008 gives
    // 0x6000.
    body.writeNDRUnsignedLong((vt & VT_ARRAY) != 0 ? vt & ~0xFFF : vt, "u_int32", "switch_is");
    writeArm(body, vt, value);
    byte[] b = body.toByteArray();
    out.align(8);
    out.begin("VARIANT " + name);
    // Rounds the body plus the 4-byte clSize up to quad words. A VT_I4 body of 20 bytes gives (20
    // + 11) / 8 = 3.
    out.writeNDRUnsignedLong((b.length + 11) / 8, "u_int32", "clSize");
    out.write(b, 0, b.length, null);
    out.end();
  }

  /** Writes a VT_EMPTY VARIANT. */
  static void writeNullArg(NDROutputStream out) throws IOException {
    new Variant("null").write(out);
  }

  /** By reference: a pointer to the arm of the VT; arrays: "User", then writeSafeArray's data. */
  private Object readArm(NDRInputStream in, int t) throws IOException {
    if ((t & VT_BYREF) != 0) {
      // The referent id is not tested; a by-reference arm is always followed by its target.
      in.readNDRUnsignedLong("u_int32", "ptr id");
      t &= ~VT_BYREF;
      Object e = readArm(in, t);
      // The holder is Variant[] for VARIANT and Object[] for arrays. Otherwise it is TYPES[t],
      // which may be primitive, such as int[1] for VT_I4.
      Object ref = Array.newInstance(
          t == 12 ? Variant.class : (t & VT_ARRAY) != 0 ? Object.class : TYPES[t], 1);
      Array.set(ref, 0, e);
      return ref;
    }
    if ((t & VT_ARRAY) != 0) {
      in.readNDRUnsignedLong("u_int32", "ptr id");
      // Two ids follow: the one for the SAFEARRAY pointer, then the one for the array itself. A
      // zero second id means a null array.
      return in.readNDRUnsignedLong("u_int32", "ptr id") == 0 ? null : readArrayNoPtr(in, t);
    }
    // For pointer VTs a zero id means null and nothing more is read.
    return isPtr(t) && in.readNDRUnsignedLong("u_int32", "ptr id") == 0 ? null : readElement(in, t);
  }

  private void writeArm(NDROutputStream out, int t, Object v) throws IOException {
    if ((t & (VT_BYREF | VT_ARRAY)) != 0) {
      out.writeNDRUnsignedLong(PTR, "u_int32", "ptr id");
      if ((t & VT_BYREF) != 0)
        writeArm(out, t & ~VT_BYREF, Array.get(v, 0));
      else
        writeArray(out, t, v);
    } else if (isPtr(t)) {
      Object r = referent(t, v);
      // A BSTR always gets a nonzero id, even for a null value. Other pointer VTs with a null
      // referent get 0 and nothing after it.
      out.writeNDRUnsignedLong(t == 8 || r != null ? PTR : 0, "u_int32", "ptr id");
      if (t == 8 || r != null)
        writeElement(out, t, r);
    } else {
      writeElement(out, t, v);
    }
  }

  /** What a pointer of VT t points to for the value v; null for a null pointer. */
  private static Object referent(int t, Object v) throws IOException {
    if (t == 8)
      return v;
    if (t == 12)
      return v instanceof Variant ? v : new Variant("element", 12, v);
    return v == null ? null : ObjectExporter.toStdObjRef(v, iid(t), null);
  }

  private static Uuid iid(int t) {
    return t == 9 ? Constant.IID_IDISPATCH : Constant.IID_IUNKNOWN;
  }

  /** Reads a value, or what a pointer points to for BSTR, DISPATCH, VARIANT and UNKNOWN. */
  private Object readElement(NDRInputStream in, int t) throws IOException {
    switch (t) {
    case 0: case 1:
      return null;
    case 2: case 18:
      return new Short(in.readNDRShort("short", name));
    case 3: case 19: case 22: case 23:
      return new Integer(in.readNDRLong("long", name));
    case 4:
      return new Float(in.readSingle("float", name));
    case 5:
      return new Double(in.readDouble("double", name));
    case 6:
      // CY is a 64-bit integer scaled by 10000, so 12345 reads as 1.2345.
      return BigDecimal.valueOf(in.readNDRHyper("CY", name), 4);
    case 7:
      return in.readDate(name);
    case 8:
      return in.readBSTR(name);
    case 9: case 13: {
      StdObjRef ref = new StdObjRef(false, in);
      Object o = ObjectExporter.localObjectFor(ref);
      return o != null ? o : InterfaceDesc.wrap(ref, ref.getIid());
    }
    case 10:
      // SCODE is read unsigned, so 0x80004005 becomes 2147500037 rather than a negative number.
      return new Long(in.readNDRUnsignedLong("SCODE", name));
    case 11:
      // Any nonzero short reads as true.
      return Boolean.valueOf(in.readNDRShort("VARIANT_BOOL", name) != 0);
    case 12: {
      Variant v = new Variant(name);
      v.read(in);
      return v;
    }
    case 14:
      return in.readDecimal(name);
    case 16: case 17:
      return new Byte((byte) in.readNDRUnsignedSmall("byte", name));
    case 20: case 21:
      return new Long(in.readNDRHyper("hyper", name));
    }
    throw new IOException(Strings.translate(Strings.CANNOT_READ_VT, Integer.toString(t), name));
  }

  private void writeElement(NDROutputStream out, int t, Object e) throws IOException {
    switch (t) {
    case 0: case 1:
      return;
    case 2: case 18:
      out.writeNDRShort(num(e).shortValue(), "short", name);
      return;
    case 3: case 19: case 22: case 23:
      out.writeNDRLong(num(e).intValue(), "long", name);
      return;
    case 4:
      out.writeSingle(num(e).floatValue(), name, "float");
      return;
    case 5:
      out.writeDouble(num(e).doubleValue(), name, "double");
      return;
    case 6:
      // The value is scaled by 10000 and rounded half-even: 1.23456 becomes 12345.6, which is sent
      // as 12346.
      out.writeNDRHyper(decimal(e).movePointRight(4).setScale(0, BigDecimal.ROUND_HALF_EVEN)
          .longValue(), "CY", name);
      return;
    case 7:
      out.writeWindowsDate((Date) e, name);
      return;
    case 8:
      out.writeBSTR(e == null ? null : e.toString(), name);
      return;
    case 9: case 13:
      ((StdObjRef) e).write(out, iid(t), false);
      return;
    case 10:
      out.writeNDRUnsignedLong(num(e).longValue(), "SCODE", name);
      return;
    case 11:
      // Only Boolean.TRUE is sent as -1. Anything else, including null, is sent as 0.
      out.writeNDRShort(Boolean.TRUE.equals(e) ? -1 : 0, "VARIANT_BOOL", name);
      return;
    case 12:
      ((Variant) e).write(out);
      return;
    case 14:
      out.writeDecimal(decimal(e), name);
      return;
    case 16: case 17:
      // Only the low 8 bits are kept, so 300 is sent as 44.
      out.writeNDRUnsignedSmall(num(e).intValue() & 0xFF, "byte", name);
      return;
    case 20: case 21:
      out.writeNDRHyper(num(e).longValue(), "hyper", name);
      return;
    }
    throw new RuntimeException(
        Strings.translate(Strings.CANNOT_SEND_WITH, Integer.toHexString(t), name));
  }

  private static Number num(Object e) {
    if (e instanceof Character)
      return new Integer(((Character) e).charValue());
    // null counts as 0. Any other value that is not a Number or Character fails the cast.
    return e == null ? new Integer(0) : (Number) e;
  }

  private static BigDecimal decimal(Object e) {
    // A non-BigDecimal goes through its toString, so Double 0.1 becomes exactly 0.1 rather than
    // its binary expansion.
    return e instanceof BigDecimal ? (BigDecimal) e : new BigDecimal(num(e).toString());
  }

  /** The pointer to the SAFEARRAY, then its data. */
  void writeSafeArray(NDROutputStream out, String name) throws IOException {
    writeArray(out, vt, value);
  }

  void writeSafeArrayNoPtr(NDROutputStream out, String name) throws IOException {
    // Writes the array data without the leading pointer id.
    out.setAligned(true);
    writeArrayData(out, vt & 0xFFF, value);
  }

  private void writeArray(NDROutputStream out, int t, Object a) throws IOException {
    out.writeNDRUnsignedLong(a == null ? 0 : PTR, "u_int32", "ptr id");
    if (a != null)
      writeArrayData(out, t & 0xFFF, a);
  }

  /**
   * The conformance, cDims, fFeatures, cbElements, cLocks with the VT in its high word, sfType,
   * the element count and data pointer, the bounds of each dimension (the last first, as COM
   * keeps them), then the elements after their count (pointers first, then what they point to).
   */
  private void writeArrayData(NDROutputStream out, int t, Object a) throws IOException {
    // VT_EMPTY, VT_DECIMAL and VTs past the table are refused before anything is written.
    int size = t < SIZES.length ? SIZES[t] : 0;
    if (size == 0)
      throw new RuntimeException(Strings.translate(
          Strings.SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION, Integer.toHexString(t)));
    Class c = a.getClass().getComponentType();
    int dims = c.isArray() ? 2 : 1;
    if (dims == 2 && c.getComponentType().isArray())
      throw new RuntimeException(Strings.ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED);
    int n0 = Array.getLength(a);
    // Every row must have the length of row 0. An empty outer array gives 0 cells.
    int n1 = dims == 1 ? 1 : n0 == 0 ? 0 : Array.getLength(Array.get(a, 0));
    int cells = n0 * n1;
    out.begin("SAFEARRAY " + name);
    out.writeNDRUnsignedLong(dims, "u_int32", "conformance");
    out.writeNDRUnsignedShort(dims, "u_int16", "cDims");
    // FADF_HAVEVARTYPE, with FADF_BSTR, FADF_UNKNOWN, FADF_DISPATCH or FADF_VARIANT
    out.writeNDRUnsignedShort(0x80 | (t == 8 ? 0x100 : t == 13 ? 0x200 : t == 9 ? 0x400
        : t == 12 ? 0x800 : 0), "u_int16", "fFeatures");
    out.writeNDRUnsignedLong(size, "u_int32", "cbElements");
    out.writeNDRUnsignedShort(0, "u_int16", "cLocks");
    out.writeNDRUnsignedShort(t, "VARTYPE", "vt");
    // Pointer VTs use their own VT. Other VTs go by element size: 1 gives SF_I1 (16), 2 gives
    // SF_I2, 4 gives SF_I4, and 8 gives SF_I8 (20).
    out.writeNDRUnsignedLong(isPtr(t) ? t : size == 1 ? 16 : size == 2 ? 2 : size == 4 ? 3 : 20,
        "u_int32", "sfType");
    out.writeNDRUnsignedLong(cells, "u_int32", "Size");
    out.writeNDRUnsignedLong(PTR, "u_int32", "ptr id");
    // Bounds go last dimension first, and every lower bound is 0.
    for (int i = dims - 1; i >= 0; i--) {
      out.writeNDRUnsignedLong(i == 0 ? n0 : n1, "u_int32", "cElements");
      out.writeNDRLong(0, "int32", "lLbound");
    }
    out.writeNDRUnsignedLong(cells, "u_int32", "count");
    Object[] r = new Object[cells];
    for (int k = 0; k < cells; k++) {
      // The first index varies fastest. With n0 = 2, cell 3 is a[1][1] and cell 4 is a[0][2].
      Object e = dims == 1 ? Array.get(a, k) : Array.get(Array.get(a, k % n0), k / n0);
      if (t == 7 && e == null)
        throw new IllegalArgumentException(Strings.ELEMENT_IN_DATE_ARRAY_IS_NULL);
      if (!isPtr(t)) {
        writeElement(out, t, e);
      } else {
        r[k] = referent(t, e);
        // All pointer ids come first, then the referents in the same order with nulls skipped. The
        // reader pairs them by position.
        out.writeNDRUnsignedLong(t == 8 || r[k] != null ? PTR : 0, "u_int32", "ptr id");
      }
    }
    for (int k = 0; k < cells; k++)
      if (t == 8 || r[k] != null)
        writeElement(out, t, r[k]);
    out.end();
  }

  /** Reads a SAFEARRAY after its pointer; t gives the element VT if the data has none. */
  Object readArrayNoPtr(NDRInputStream in, int t) throws IOException {
    in.begin("SAFEARRAY " + name);
    in.readNDRUnsignedLong("u_int32", "conformance");
    int dims = in.readNDRUnsignedShort("u_int16", "cDims");
    in.readNDRUnsignedShort("u_int16", "fFeatures");
    in.readNDRUnsignedLong("u_int32", "cbElements");
    in.readNDRUnsignedShort("u_int16", "cLocks");
    int et = in.readNDRUnsignedShort("VARTYPE", "vt");
    long sfType = in.readNDRUnsignedLong("u_int32", "sfType");
    in.readNDRUnsignedLong("u_int32", "Size");
    long data = in.readNDRUnsignedLong("u_int32", "ptr id");
    // The IID that comes with SF_HAVEIID is read and dropped.
    if (sfType == 0x800D) // SF_HAVEIID
      in.readUuid("IID", "iid");
    if (dims > 2)
      throw new IOException(Strings.translate(Strings.TOO_MANY_DIMENSIONS, name));
    // There is at least one slot, so cDims 0 gives an empty one-dimensional array.
    int[] n = new int[Math.max(dims, 1)];
    for (int i = dims - 1; i >= 0; i--) {
      n[i] = (int) in.readNDRUnsignedLong("u_int32", "cElements");
      in.readNDRLong("int32", "lLbound");
    }
    if (et == 0)
      et = t & 0xFFF;
    Class c = et < TYPES.length ? TYPES[et] : null;
    if (c == null)
      throw new IOException(
          Strings.translate(Strings.ARRAYS_OF_TYPE_NOT_SUPPORTED, Integer.toString(et)));
    Object a = Array.newInstance(c, n);
    // A null data pointer means no count and no elements, and the array keeps default values.
    int cells = data == 0 ? 0 : n[0] * (dims == 2 ? n[1] : 1);
    if (data != 0)
      in.readNDRUnsignedLong("u_int32", "count");
    boolean[] present = new boolean[cells];
    for (int k = 0; k < cells; k++)
      present[k] = !isPtr(et) || in.readNDRUnsignedLong("u_int32", "ptr id") != 0;
    for (int k = 0; k < cells; k++) {
      if (!present[k])
        continue;
      Object e = readElement(in, et);
      // VARIANT elements are unwrapped, so VT_ARRAY|VT_VARIANT yields plain values.
      if (e instanceof Variant)
        e = ((Variant) e).value;
      Array.set(dims < 2 ? a : Array.get(a, k % n[0]), dims < 2 ? k : k / n[0], e);
    }
    in.end();
    return a;
  }

  /**
   * Converts the value to a Java parameter type: numbers, booleans and strings to each other,
   * char through short, Date through DATE, arrays element by element. A by-reference value
   * whose holder fits an array type is passed itself, so the callee's changes go back.
   */
  Object coerceTo(Class c) {
    if ((vt & VT_BYREF) != 0) {
      // A holder that already fits the parameter is passed itself, so the callee's changes go
      // back. A VARIANT by reference never takes this path.
      if (vt != (VT_BYREF | 12) && c.isArray() && c.isInstance(value))
        return value;
      Variant v = vt == (VT_BYREF | 12) ? pvarVal[0]
          : new Variant(name, vt & ~VT_BYREF, Array.get(value, 0));
      if (!c.isArray() || (v.vt & VT_ARRAY) != 0)
        return v.coerceTo(c);
      // This holder is new, so changes made through it do not go back to the caller.
      Object a = Array.newInstance(c.getComponentType(), 1);
      Array.set(a, 0, v.coerceTo(c.getComponentType()));
      return a;
    }
    Class b = box(c);
    // null for a primitive starts from 0, which gives false for boolean.
    Object v = value == null && c.isPrimitive() ? new Integer(0) : value;
    if (v == null || b.isInstance(v))
      return v;
    if (c.isArray() && v.getClass().isArray())
      return coerceArray(v, c.getComponentType());
    if (b == String.class)
      return v.toString();
    if (v instanceof String) {
      String s = (String) v;
      if (b == Character.class) {
        if (s.length() != 1)
          throw new IllegalArgumentException(
              Strings.CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER);
        return new Character(s.charAt(0));
      }
      try {
        v = new BigDecimal(s.trim());
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException(Strings.translate(Strings.PARAMETER_NOT_A_NUMBER, s));
      }
    }
    if (v instanceof Boolean)
      v = new Integer(((Boolean) v).booleanValue() ? -1 : 0);
    if (v instanceof Number) {
      Number n = (Number) v;
      if (b == Integer.class)
        return new Integer(n.intValue());
      if (b == Short.class)
        return new Short(n.shortValue());
      if (b == Long.class)
        return new Long(n.longValue());
      if (b == Byte.class)
        return new Byte(n.byteValue());
      if (b == Float.class)
        return new Float(n.floatValue());
      if (b == Double.class)
        return new Double(n.doubleValue());
      if (b == Boolean.class)
        return Boolean.valueOf(n.doubleValue() != 0);
      if (b == Character.class)
        return new Character((char) n.shortValue());
      if (b == BigDecimal.class)
        return new BigDecimal(n.toString());
      if (b == Date.class)
        return new NDRInputStream(true, null, null).comDateToJavaDate(n.doubleValue());
    }
    throw new IllegalArgumentException(
        Strings.translate(Strings.CANNOT_CONVERT_FROM_COM_VT_TO, Integer.toString(vt), c));
  }

  /** A new array of componentType holding the elements of array, each converted by coerceTo. */
  static Object coerceArray(Object array, Class componentType) {
    int n = Array.getLength(array);
    Object result = Array.newInstance(componentType, n);
    for (int i = 0; i < n; i++)
      Array.set(result, i,
          new Variant("element", 12, Array.get(array, i)).coerceTo(componentType));
    return result;
  }
}
