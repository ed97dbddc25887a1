package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Starts the PDU transport and gives each connection it accepts a PDUFeeder, which serves the
 * DCOM calls made on it.
 */
public class ConnectionHandlerImpl implements ConnectionHandler {

  private static PDUManager pduManager;

  /**
   * Listens on the given port (-1: JINTEGRA_DCOM_PORT, else a random port) and registers as the
   * handler of the connections accepted. OXIDResolver's static block calls it once.
   */
  static void init(int port) {
    // Fails at once with a RuntimeException when no PDUManager is configured.
    pduManager = (PDUManager) Manager.get(ConnectionHandlerImpl.class, PDUManager.class);
    if (pduManager == null) {
      throw new RuntimeException(Strings.NO_SPI_SOCKET_MANAGER);
    }
    // init runs before registering the handler, and before the host names and port are read below.
    pduManager.init(port);
    pduManager.registerConnectionHandler(new ConnectionHandlerImpl());

    String[] hosts = pduManager.getLocalHostNames();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < hosts.length; i++) {
      // Names are joined with ", ", e.g. "a, b".
      sb.append(i == 0 ? "" : ", ").append(hosts[i]);
    }
    Log.log(2, Strings.translate(Strings.RPC_LISTENER_STARTED,
      new Object[] {null, sb.toString(), Integer.toString(pduManager.getLocalPort())}));
  }

  /**
   * Returns a TCP/IP string binding, host[port], for each name of the local host.
   */
  static String[] getStringBindings() {
    // Needs init to have set pduManager, otherwise this throws NullPointerException.
    String[] hosts = pduManager.getLocalHostNames();
    String[] bindings = new String[hosts.length];
    for (int i = 0; i < hosts.length; i++) {
      // E.g. host "a" and port 4000 give "a[4000]".
      bindings[i] = hosts[i] + "[" + pduManager.getLocalPort() + "]";
    }
    return bindings;
  }

  public PDUFeedable newConnection(OutputStream out, InetAddress address, int port) {
    Log.log(3, "New connection from " + address + "[" + port + "]");
    // Each accepted connection gets its own PDUFeeder.
    return new PDUFeeder(out, pduManager.getLocalHostNames(), pduManager.getLocalPort(), address, port);
  }
}
