package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The exported target of an IEnumConnections: enumerates the connections of one connection point.
 */
final class ConnectionsEnumerator {

  private OutgoingConnection outgoingConnection;

  ConnectionsEnumerator(OutgoingConnection outgoingConnection) {
    this.outgoingConnection = outgoingConnection;
  }

  /**
   * Fills the next cookies and sinks of the enumeration with the given id; returns how many.
   */
  int enumerateNext(Uuid enumeratorId, long[] cookies, StdObjRef[] sinks) throws IOException {
    // Fills cookies and sinks in step; the count returned says how many of each are valid.
    return outgoingConnection.enumerateNext(enumeratorId, cookies, sinks);
  }

  /** How many connections the connection point holds now */
  int size() {
    // Read live, so it changes if connections are added or removed while an enumeration runs.
    return outgoingConnection.connections.size();
  }

  /**
   * Takes the same id that was passed to enumerateNext.
   */
  void enumerateFinished(Uuid enumeratorId) {
    outgoingConnection.enumerateFinished(enumeratorId);
  }
}
