package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class NTLMAuthenticateTest {

  /** Reads one NetBIOS session packet (4-byte header with a big-endian length). */
  private static void readPacket(DataInputStream in) throws IOException {
    // Skips the type and flags bytes. The next short is the payload length.
    in.readShort();
    in.readFully(new byte[in.readUnsignedShort()]);
  }

  @Test
  void validationAgainstAnUnrecognisedNegotiateResponseFailsWithIOException() throws Exception {
    final ServerSocket server;
    try {
      // Port 139 on loopback with a backlog of 1. The test is skipped when the port cannot be
      // bound, for example when it is in use or needs privileges.
      server = new ServerSocket(139, 1, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      Assumptions.assumeTrue(false, "port 139 unavailable: " + e);
      return;
    }
    Thread peer = new Thread() {
      public void run() {
        // The IOException is ignored because the client may close first.
        try (Socket s = server.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          OutputStream out = s.getOutputStream();
          readPacket(in); // session request
          // 0x82 is a positive session response with a zero length.
          out.write(new byte[] {(byte)0x82, 0, 0, 0});
          readPacket(in); // negotiate
          // A 4-byte payload the client does not recognise. Its trailing "XYZ" must show up in the
          // exception message.
          out.write(new byte[] {0, 0, 0, 4, (byte)0xFF, 'X', 'Y', 'Z'});
          out.flush();
        } catch (IOException e) {
        }
      }
    };
    peer.start();
    try {
      IOException e = assertThrows(IOException.class,
          () -> NTLMAuthenticate.validate("127.0.0.1", "DOMAIN", "user", "password"));
      assertTrue(e.getMessage().contains("XYZ"), e.getMessage());
    } finally {
      // Closing the server socket ends a pending accept, so the join cannot wait on a client that
      // never connected.
      server.close();
      peer.join(5000);
    }
  }
}
