package com.lantelio.jintegra;

import java.io.IOException;

/**
 * An alter_context PDU: a bind that adds a presentation context to an association already bound.
 * It has the bind's layout and carries no auth verifier.
 */
class AlterContext extends RpcBind {
  /**
   * Client side: a new context for an interface on a bound connection.
   *
   * @param abstractSyntax the interface to bind to
   * @param avsn the version of the interface
   * @param h the connection handler to bind with
   */
  AlterContext(Uuid abstractSyntax, int avsn, RpcConnectionHandler h) {
    // Null for the auth argument: an alter_context carries no verifier.
    super(abstractSyntax, avsn, h, null);
  }

  /**
   * Server side: the body of a received alter_context whose common header has been read.
   *
   * @param i the stream to read with
   * @param rpcHdr the header already read
   * @throws IOException If an I/O error occurs
   */
  AlterContext(NDRInputStream i, RpcCommonHeader rpcHdr) throws IOException {
    super(i, rpcHdr);
  }

  String getType() {
    return "rpc alter context pdu";
  }

  void writeHeader(NDROutputStream h, long callId) throws IOException {
    // Reuses two values of the header that InternalInstanciator gives for this PDU; only the call
    // id comes from this call.
    IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    new RpcCommonHeader(header.getValue(6), header.getValue(26), callId).write(h);
  }
}
