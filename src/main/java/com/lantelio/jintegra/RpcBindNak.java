package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A bind_nak PDU: the peer refused the bind.
 */
final class RpcBindNak {
  /** The provider reject reason (DCE p_reject_reason_t) */
  int rejectReason;

  /** The Windows RPC status that the reject reason stands for */
  long windowsError;

  /**
   * Parse a bind_nak whose common header has been read.
   *
   * @param i the stream to read with
   * @throws IOException If an I/O error occurs
   */
  RpcBindNak(NDRInputStream i) throws IOException {
    i.begin("rpc bind nak pdu");
    rejectReason = i.readNDRUnsignedShort("p_reject_reason_t", "provider_reject_reason");
    i.begin("p_rt_versions_supported_t versions");
    int protocols = i.readNDRUnsignedSmall("u_int8", "n_protocols");
    // The version list is only read to move past it; its entries are not kept.
    for (int p = 0; p < protocols; p++) {
      i.readNDRUnsignedSmall("u_int8", "major");
      i.readNDRUnsignedSmall("u_int8", "minor");
    }
    i.end();
    i.end();

    // Turns the reject reason into a Windows RPC status. Any reason not listed here, including 0,
    // becomes RPC_S_CALL_FAILED_DNE.
    switch (rejectReason) {
    case 1: // temporary congestion
    case 2: // local limit exceeded
      windowsError = 1723; // RPC_S_SERVER_TOO_BUSY
      break;
    case 4: // protocol version not supported
      windowsError = 1728; // RPC_S_PROTOCOL_ERROR
      break;
    case 8: // authentication type not recognized
      windowsError = 1747; // RPC_S_UNKNOWN_AUTHN_SERVICE
      break;
    case 9: // invalid checksum
      windowsError = 5; // ERROR_ACCESS_DENIED
      break;
    default:
      windowsError = 1727; // RPC_S_CALL_FAILED_DNE
    }
  }
}
