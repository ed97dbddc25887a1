package com.lantelio.jintegra;

/**
 * The constants of the DCE/RPC connection-oriented common header, by index:
 * 0-8 packet types (request, response, fault, bind, bind_ack, bind_nak, alter_context,
 * alter_context_resp, auth3), 21 the header length, 24-27 pfc_flags values (first fragment,
 * last fragment, both, object UUID present).
 */
interface IRpcCommonHeader {
  /**
   * Returns the value stored at one of the indexes listed above.
   */
  int getValue(int index);
}
