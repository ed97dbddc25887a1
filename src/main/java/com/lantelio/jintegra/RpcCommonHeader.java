package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The 16-byte common header that starts every DCE/RPC connection-oriented PDU:
 * rpc_vers 5, rpc_vers_minor 0, PTYPE, pfc_flags, packed_drep[4], frag_length, auth_length and
 * call_id. The static helpers read and patch these fields in a PDU already in a byte array.
 */
class RpcCommonHeader {
  // packet types
  static final int PTYPE_REQUEST = 0;
  static final int PTYPE_RESPONSE = 2;
  static final int PTYPE_FAULT = 3;
  static final int PTYPE_BIND = 11;
  static final int PTYPE_BIND_ACK = 12;
  static final int PTYPE_BIND_NAK = 13;
  static final int PTYPE_ALTER_CONTEXT = 14;
  static final int PTYPE_ALTER_CONTEXT_RESP = 15;
  static final int PTYPE_AUTH3 = 16;

  // pfc_flags
  static final int PFC_FIRST_FRAG = 0x01;
  static final int PFC_LAST_FRAG = 0x02;
  static final int PFC_OBJECT_UUID = 0x80;

  static final int HEADER_LENGTH = 16;

  // offsets in the header
  private static final int PTYPE_OFFSET = 2;
  private static final int FLAGS_OFFSET = 3;
  private static final int FRAG_LENGTH_OFFSET = 8;
  private static final int AUTH_LENGTH_OFFSET = 10;
  private static final int CALL_ID_OFFSET = 12;

  private int type;
  private int flags;
  private long callId;
  private int fragLength;
  private int authLength;

  /**
   * A header whose frag_length and auth_length are patched in later with updateHeaderLengths.
   */
  RpcCommonHeader(int type, int flags, long callId) {
    // frag_length and auth_length stay 0 until updateHeaderLengths writes them into the PDU's
    // bytes.
    this(type, flags, callId, 0, 0);
  }

  RpcCommonHeader(int type, int flags, long callId, int fragLength, int authLength) {
    this.type = type;
    this.flags = flags;
    this.callId = callId;
    this.fragLength = fragLength;
    this.authLength = authLength;
  }

  /**
   * Reads a header from the start of a PDU.
   */
  RpcCommonHeader(NDRInputStream in) throws IOException {
    in.begin("rpcconn_common_hdr_t");
    in.readNDRUnsignedSmall("u_int8", "rpc_vers");
    in.readNDRUnsignedSmall("u_int8", "rpc_vers_minor");
    type = in.readNDRUnsignedSmall("u_int8", "PTYPE");
    flags = in.readNDRUnsignedSmall("u_int8", "pfc_flags");
    // packed_drep is read and discarded. This constructor does not take the stream's byte order
    // from it.
    in.readFully(new byte[4], "packed_drep");
    fragLength = in.readNDRUnsignedShort("u_int16", "frag_length");
    authLength = in.readNDRUnsignedShort("u_int16", "auth_length");
    callId = in.readNDRUnsignedLong("u_int32", "call_id");
    in.end();
  }

  /**
   * Always writes version 5.0, ASCII characters and IEEE floats. The two lengths are written as
   * held, so this is usually 0 before they are patched.
   */
  void write(NDROutputStream out) throws IOException {
    out.begin("rpcconn_common_hdr_t");
    out.writeNDRUnsignedSmall(5, "u_int8", "rpc_vers");
    out.writeNDRUnsignedSmall(0, "u_int8", "rpc_vers_minor");
    out.writeNDRUnsignedSmall(type, "u_int8", "PTYPE");
    out.writeNDRUnsignedSmall(flags, "u_int8", "pfc_flags");
    // packed_drep: integer byte order (0x10 little-endian), ASCII characters, IEEE floats
    out.writeNDRUnsignedSmall(out.littleEndian ? 0x10 : 0, "u_int8", "packed_drep[0]");
    out.writeNDRUnsignedSmall(0, "u_int8", "packed_drep[1]");
    out.writeNDRUnsignedSmall(0, "u_int8", "packed_drep[2]");
    out.writeNDRUnsignedSmall(0, "u_int8", "packed_drep[3]");
    out.writeNDRUnsignedShort(fragLength, "u_int16", "frag_length");
    out.writeNDRUnsignedShort(authLength, "u_int16", "auth_length");
    out.writeNDRUnsignedLong(callId, "u_int32", "call_id");
    out.end();
  }

  int getType() {
    return type;
  }

  long getCallId() {
    return callId;
  }

  int getAuthLength() {
    return authLength;
  }

  /**
   * A set PFC_OBJECT_UUID means the request carries an object UUID.
   */
  boolean hasObjectID() {
    return (flags & PFC_OBJECT_UUID) != 0;
  }

  /**
   * The static helpers read at fixed offsets, so b must hold at least the HEADER_LENGTH header
   * bytes.
   */
  static byte extractPduType(byte[] b) {
    return b[PTYPE_OFFSET];
  }

  static int extractFragLength(byte[] b, boolean littleEndian) {
    int lo = b[FRAG_LENGTH_OFFSET] & 0xFF;
    int hi = b[FRAG_LENGTH_OFFSET + 1] & 0xFF;
    // The byte order must be the PDU's own. For bytes 0x34 0x12, little-endian gives 0x1234 (4660)
    // and big-endian gives 0x3412.
    return littleEndian ? (hi << 8 | lo) : (lo << 8 | hi);
  }

  static long extractCallId(byte[] b, boolean littleEndian) {
    return NDRInputStream.extractNDRUnsignedLong(littleEndian, b, CALL_ID_OFFSET);
  }

  static boolean isLastFragment(byte[] b) {
    return (b[FLAGS_OFFSET] & PFC_LAST_FRAG) != 0;
  }

  /**
   * Patches frag_length and auth_length into a PDU that has already been written.
   */
  static void updateHeaderLengths(byte[] b, int fragLength, int authLength, boolean littleEndian) {
    // The byte order must match the one the PDU was written with, or the peer reads swapped
    // lengths.
    NDROutputStream.writeNDRShortAtOffset(b, FRAG_LENGTH_OFFSET, fragLength, littleEndian);
    NDROutputStream.writeNDRShortAtOffset(b, AUTH_LENGTH_OFFSET, authLength, littleEndian);
  }
}
