package com.lantelio.jintegra;

import java.io.IOException;

/**
 * An alter_context_resp PDU: the bind_ack layout, answering an AlterContext. It carries no auth
 * verifier.
 */
class AlterContextResponse extends RpcBindAck {
  /**
   * Server side: accept a received alter_context.
   *
   * @param context the alter_context received
   * @param assocGroupId the association group
   * @param secondaryAddress the port the server listens on, NUL-terminated
   * @throws IOException If an I/O error occurs
   */
  AlterContextResponse(AlterContext context, long assocGroupId, String secondaryAddress) throws IOException {
    super(context, assocGroupId, secondaryAddress, false);
  }

  /**
   * Client side: parse an alter_context_resp whose common header has been read.
   *
   * @param i the stream to read with
   * @param rpcHdr the header already read
   * @throws IOException If an I/O error occurs or the context was not accepted
   */
  AlterContextResponse(NDRInputStream i, RpcCommonHeader rpcHdr) throws IOException {
    // Null in place of the auth argument, as an alter_context_resp has no verifier to read.
    super(i, rpcHdr, null);
  }

  /** alter_context_resp */
  int typeIndex() {
    // Overrides the bind_ack's index so that the PDU is written as alter_context_resp.
    return 7;
  }

  String getType() {
    return "rpc alter context response pdu";
  }
}
