package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import com.lantelio.spi.PDUFeedable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class PDUManagerImplTest {

  /** A PDU of the given length: a common header carrying frag_length, then filler bytes. */
  private static byte[] pdu(int length, int fill) {
    byte[] b = new byte[length];
    java.util.Arrays.fill(b, (byte)fill);
    b[0] = 5;
    b[4] = 0x10; // little-endian data representation
    // frag_length is written little-endian in bytes 8 and 9. For 7000, b[8] is 88 and b[9] is 27,
    // since 27 × 256 + 88 = 7000.
    b[8] = (byte)length;
    b[9] = (byte)(length >> 8);
    return b;
  }

  @Test
  void feedsWholePDUsFramedByFragLengthThenReportsTheClose() throws Exception {
    final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
    PDUFeedable feeder = new PDUFeedable() {
      public void newPDU(InputStream in) throws java.io.IOException {
        // Relies on each stream holding exactly one PDU, so that available() is its whole length.
        byte[] b = new byte[in.available()];
        in.read(b);
        got.add(b);
      }
      public void connectionClosed() {
        got.add("closed");
      }
    };
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      new PDUManagerImpl().openConnection("127.0.0.1", server.getLocalPort(), -1, 10000, feeder);
      byte[] small = pdu(40, 1), large = pdu(7000, 2);
      try (Socket s = server.accept()) {
        OutputStream out = s.getOutputStream();
        byte[] both = new byte[small.length + large.length];
        System.arraycopy(small, 0, both, 0, small.length);
        System.arraycopy(large, 0, both, small.length, large.length);
        // The first 30 bytes end inside the 40-byte PDU, so the reader must wait for its last 10.
        // The second write then brings two PDUs at once.
        out.write(both, 0, 30); // a PDU may arrive in pieces
        out.flush();
        Thread.sleep(50);
        out.write(both, 30, both.length - 30);
        out.flush();
        assertArrayEquals(small, (byte[])got.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(large, (byte[])got.poll(5, TimeUnit.SECONDS));
      }
      // Closing the accepted socket must reach the feeder as connectionClosed, after both PDUs.
      assertEquals("closed", got.poll(5, TimeUnit.SECONDS));
    }
  }
}
