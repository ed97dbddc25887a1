package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * IOXIDResolver::ComplexPing: the request written by the client form is read by the server form,
 * and the server's reply is read back by the client form.
 */
class ComplexPingTest {
  private static NDRInputStream reader(NDROutputStream out) {
    NDRInputStream in = new NDRInputStream(true, new ByteArrayInputStream(out.toByteArray()), null);
    in.setAligned(true);
    return in;
  }

  @Test
  void requestAndReplyRoundTrip() throws Exception {
    Vector add = new Vector(Arrays.asList(new Long(0x1122334455667788L), new Long(2)));
    ComplexPing client = new ComplexPing(add, new Vector(), 0x0102030405060708L, 3);
    NDROutputStream request = new NDROutputStream(true, null);
    request.setAligned(true);
    request.setCount(24); // the body follows the request header, as in Rpc.invoke
    client.buildRequest(request);

    ComplexPing server = new ComplexPing();
    server.readRequest(reader(request));
    assertEquals(0x0102030405060708L, server.getSetId());
    assertEquals(add, server.getAdd());
    assertEquals(new Vector(), server.getDel());

    server.setSetId(42);
    NDROutputStream reply = new NDROutputStream(true, null);
    reply.setAligned(true);
    server.writeResponse(reply, 0);

    client.status = -1;
    client.readResponse(reader(reply));
    assertEquals(42, client.getSetId());
    assertEquals(0, client.status);
  }
}
