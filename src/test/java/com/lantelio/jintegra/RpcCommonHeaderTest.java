package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class RpcCommonHeaderTest {

  @Test
  void writesParsesAndPatchesTheHeaderOfARawPdu() throws Exception {
    IRpcCommonHeader c = (IRpcCommonHeader)InternalInstanciator.getObj(new PDUHandler() {});
    NDROutputStream out = new NDROutputStream(true, null);
    // The flags built from values 26 and 27 are what isLastFragment and hasObjectID report below.
    new RpcCommonHeader(c.getValue(0), c.getValue(26) | c.getValue(27), 0x01020304L).write(out);
    out.write(new byte[20], 0, 20, null);
    byte[] pdu = out.toByteArray();
    // Value 21 is the header length: the 36-byte PDU minus the 20 bytes written after the header
    // gives 16.
    assertEquals(c.getValue(21), pdu.length - 20);
    // Patches frag_length 36 into bytes 8–9 and auth length 4 into byte 10.
    RpcCommonHeader.updateHeaderLengths(pdu, pdu.length, 4, true);

    assertEquals(5, pdu[0]);
    assertEquals(0x10, pdu[4]);
    assertEquals(36, pdu[8]);
    assertEquals(4, pdu[10]);
    assertEquals(0, RpcCommonHeader.extractPduType(pdu));
    assertEquals(36, RpcCommonHeader.extractFragLength(pdu, true));
    assertEquals(0x01020304L, RpcCommonHeader.extractCallId(pdu, true));
    assertTrue(RpcCommonHeader.isLastFragment(pdu));

    RpcCommonHeader parsed = new RpcCommonHeader(new NDRInputStream(true, new ByteArrayInputStream(pdu), null));
    assertEquals(0, parsed.getType());
    assertEquals(0x01020304L, parsed.getCallId());
    assertEquals(4, parsed.getAuthLength());
    assertTrue(parsed.hasObjectID());
  }
}
