package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

/**
 * IOXIDResolver::ComplexPing (opnum 2). The client sends the set id (0 for a new set), a sequence
 * number and the OIDs to add to and remove from the set; the reply carries the set id, the ping
 * backoff factor and the status. OXIDResolver reads the request and writes the reply with the same
 * class.
 */
class ComplexPing extends Rpc {
  private long setId;
  private int seqNum;
  private Vector add;
  private Vector del;

  /** The error_status_t of the reply */
  long status;

  /** Server side: readRequest fills it in. */
  ComplexPing() {
  }

  /**
   * Client side.
   *
   * @param add the OIDs (Long) to add to the set
   * @param del the OIDs (Long) to remove from the set
   * @param setId the set, 0 to create one
   * @param seqNum the sequence number of this ping
   */
  ComplexPing(Vector add, Vector del, long setId, int seqNum) {
    // add and del must not be null: buildRequest calls size on both; pass an empty Vector for
    // none.
    this.add = add;
    this.del = del;
    this.setId = setId;
    this.seqNum = seqNum;
  }

  int getOpNum() {
    return 2;
  }

  String methodName() {
    return "IOXIDResolver::ComplexPing";
  }

  long getSetId() {
    return setId;
  }

  void setSetId(long setId) {
    this.setId = setId;
  }

  Vector getAdd() {
    return add;
  }

  Vector getDel() {
    return del;
  }

  void buildRequest(NDROutputStream out) throws IOException {
    out.begin("IOXIDResolver::ComplexPing in");
    out.writeNDRHyper(setId, "SETID", "pSetId");
    out.writeNDRUnsignedShort(seqNum, "u_int16", "SequenceNum");
    // Counts are u_int16, so each list should hold at most 65535 OIDs.
    out.writeNDRUnsignedShort(add.size(), "u_int16", "cAddToSet");
    out.writeNDRUnsignedShort(del.size(), "u_int16", "cDelFromSet");
    // AddToSet before DelFromSet, the order readRequest reads them in.
    writeOids(out, add, "AddToSet");
    writeOids(out, del, "DelFromSet");
    out.end();
  }

  /** A unique pointer (null when there are none) to a conformant array of OIDs. */
  private static void writeOids(NDROutputStream out, Vector oids, String name) throws IOException {
    // An empty list is sent as a null pointer with no array; readOids returns an empty Vector for
    // it.
    if (oids.size() == 0) {
      out.writeNDRUnsignedLong(0, "<ptr id>", name);
      return;
    }
    out.writeNDRUnsignedLong(out.getNextPtrId(), "<ptr id>", name);
    // The conformance count goes before the elements.
    out.writeNDRUnsignedLong(oids.size(), "u_int32", "<array length>");
    // The OIDs are 8-byte hypers, so they start on an 8-byte boundary after the 4-byte count.
    out.align(8);
    for (int i = 0; i < oids.size(); i++) {
      out.writeNDRHyper(((Long)oids.elementAt(i)).longValue(), "OID", name + "[" + i + "]");
    }
  }

  void readResponse(NDRInputStream in) throws IOException {
    in.begin("IOXIDResolver::ComplexPing out");
    // The reply's set id replaces the one sent, which was 0 for a new set.
    setId = in.readNDRHyper("SETID", "pSetId");
    // The backoff factor is read and discarded.
    in.readNDRUnsignedShort("u_int16", "pPingBackoffFactor");
    status = in.readNDRUnsignedLong("error_status_t", "status");
    in.end();
  }

  void readRequest(NDRInputStream in) throws IOException {
    in.begin("IOXIDResolver::ComplexPing in");
    setId = in.readNDRHyper("SETID", "pSetId");
    seqNum = in.readNDRUnsignedShort("u_int16", "SequenceNum");
    int addCount = in.readNDRUnsignedShort("u_int16", "cAddToSet");
    int delCount = in.readNDRUnsignedShort("u_int16", "cDelFromSet");
    add = readOids(in, addCount, "AddToSet");
    del = readOids(in, delCount, "DelFromSet");
    in.end();
  }

  private static Vector readOids(NDRInputStream in, int count, String name) throws IOException {
    Vector oids = new Vector();
    // The array length on the wire is read and ignored; the count sent earlier in cAddToSet or
    // cDelFromSet decides how many OIDs are read.
    if (in.readNDRUnsignedLong("<ptr id>", name) != 0) {
      in.readNDRUnsignedLong("u_int32", "<array length>");
      for (int i = 0; i < count; i++) {
        oids.addElement(new Long(in.readNDRHyper("OID", name + "[" + i + "]")));
      }
    }
    return oids;
  }

  void writeResponse(NDROutputStream out, int status) throws IOException {
    out.begin("IOXIDResolver::ComplexPing out");
    out.writeNDRHyper(setId, "SETID", "pSetId");
    // The backoff factor is always 0.
    out.writeNDRUnsignedShort(0, "u_int16", "pPingBackoffFactor");
    out.writeNDRUnsignedLong(status, "error_status_t", "status");
    out.end();
  }
}
