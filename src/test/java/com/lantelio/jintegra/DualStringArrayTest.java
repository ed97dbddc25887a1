package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DualStringArrayTest {

  @Test
  void fallsBackToTheNextHostThenStartsAgain() throws Exception {
    DualStringArray dsa = new DualStringArray();
    // Tower id 7 is TCP/IP. The first binding has an explicit port 4000; the second has none and
    // takes the default 5000.
    dsa.addStringBinding(7, "nohost.invalid[4000]");
    dsa.addStringBinding(7, "127.0.0.1");
    dsa.setDefaultTCPIPPort(5000);
    assertEquals("127.0.0.1", dsa.nextTCPIPHost());
    assertEquals(5000, dsa.getTCPIPBindingPort());
    // After the last binding nextTCPIPHost gives null, and the binding host starts again at the
    // first.
    assertNull(dsa.nextTCPIPHost());
    assertEquals("nohost.invalid", dsa.getTCPIPBindingHost());
  }
}
