package com.lantelio.jintegra;

/**
 * Hands out the RPC common header constants to the classes that handle PDUs.
 */
class InternalInstanciator {

  private static final IRpcCommonHeader constants = new IRpcCommonHeader() {
    public int getValue(int index) {
      // Indices 0 to 8 are the PDU types. The gaps (9 to 20, 22, 23) and anything above 27 throw
      // IllegalArgumentException.
      switch (index) {
        case 0: return RpcCommonHeader.PTYPE_REQUEST;
        case 1: return RpcCommonHeader.PTYPE_RESPONSE;
        case 2: return RpcCommonHeader.PTYPE_FAULT;
        case 3: return RpcCommonHeader.PTYPE_BIND;
        case 4: return RpcCommonHeader.PTYPE_BIND_ACK;
        case 5: return RpcCommonHeader.PTYPE_BIND_NAK;
        case 6: return RpcCommonHeader.PTYPE_ALTER_CONTEXT;
        case 7: return RpcCommonHeader.PTYPE_ALTER_CONTEXT_RESP;
        case 8: return RpcCommonHeader.PTYPE_AUTH3;
        case 21: return RpcCommonHeader.HEADER_LENGTH;
        case 24: return RpcCommonHeader.PFC_FIRST_FRAG;
        case 25: return RpcCommonHeader.PFC_LAST_FRAG;
        // Both first and last fragment: a PDU sent whole. RpcBindAck.write asks for this with
        // index 26.
        case 26: return RpcCommonHeader.PFC_FIRST_FRAG | RpcCommonHeader.PFC_LAST_FRAG;
        case 27: return RpcCommonHeader.PFC_OBJECT_UUID;
        default: throw new IllegalArgumentException("RPC common header index " + index);
      }
    }
  };

  /**
   * Returns the IRpcCommonHeader constants for the requesting PDU handler.
   */
  static Object getObj(PDUHandler requester) {
    return constants;
  }
}
