package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DualStringArrayTest {

  private static DualStringArray twoHosts() {
    DualStringArray dsa = new DualStringArray();
    dsa.addStringBinding(7, "nohost.invalid[4000]");
    dsa.addStringBinding(7, "127.0.0.1");
    dsa.addSecurityBinding(0xa, 0xffff, "");
    return dsa;
  }

  @Test
  void roundTripsThroughNdr() throws Exception {
    DualStringArray dsa = twoHosts();
    NDROutputStream out = new NDROutputStream(true, null);
    dsa.write(out);
    byte[] bytes = out.toByteArray();
    assertEquals(dsa.getLength() * 2, bytes.length);

    DualStringArray read = new DualStringArray(new NDRInputStream(true, new ByteArrayInputStream(bytes), null));
    assertEquals(dsa, read);
    assertEquals(dsa.toString(), read.toString());
    assertEquals(dsa.hashCode(), read.hashCode());
    assertEquals("nohost.invalid", read.getTCPIPBindingHost());
    assertEquals(4000, read.getTCPIPBindingPort());
  }

  @Test
  void fallsBackToTheNextHostThenStartsAgain() throws Exception {
    DualStringArray dsa = twoHosts();
    dsa.setDefaultTCPIPPort(5000);
    assertEquals("127.0.0.1", dsa.nextTCPIPHost());
    assertEquals(5000, dsa.getTCPIPBindingPort());
    assertNull(dsa.nextTCPIPHost());
    assertEquals("nohost.invalid", dsa.getTCPIPBindingHost());
  }
}
