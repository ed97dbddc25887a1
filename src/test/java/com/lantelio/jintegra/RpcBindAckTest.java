package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/**
 * bind/bind_ack and alter_context/alter_context_resp between a client RpcConnectionHandler and a
 * PDUFeeder serving one loopback connection.
 */
class RpcBindAckTest {
  private static final Uuid IID_OXID_RESOLVER = new Uuid("99fcfec4-5260-101b-bbcb-00aa0021347a");
  private static final Uuid IID_REM_UNKNOWN = new Uuid("00000131-0000-0000-c000-000000000046");

  /** Feeds the PDUs of one accepted connection to a PDUFeeder, as the listener does. */
  static int serveOneConnection() throws Exception {
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try (Socket s = server.accept()) {
        PDUFeeder feeder = new PDUFeeder(s.getOutputStream(), new String[0], server.getLocalPort(),
            s.getInetAddress(), s.getPort());
        InputStream in = s.getInputStream();
        for (;;) {
          feeder.newPDU(in);
        }
      } catch (Throwable e) {
        // the socket closes, so the client sees the end of the connection
      }
    });
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  @Test
  void ntlmBindIsChallengedThenAlterContextIsAccepted() {
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      DualStringArray binding = new DualStringArray();
      binding.addStringBinding(7,
          InetAddress.getLoopbackAddress().getHostAddress() + "[" + serveOneConnection() + "]");

      // bind with an NTLM negotiate; the bind_ack's challenge is answered in the auth3
      RpcConnectionHandler h = RpcConnectionHandler.get(binding, IID_OXID_RESOLVER,
          new AuthInfo("DOMAIN", "user", "password"));
      assertEquals(1, h.getAssocGroupId());
      assertEquals(5840, h.getMaxXmitFrag());

      // throws unless an accepted alter_context_resp answers the alter_context
      h.alterContextTo(IID_REM_UNKNOWN);
      RpcConnectionHandler.release(h);
    });
  }
}
