package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Told of the connections DCOM clients make to this process.
 */
public interface ConnectionListener {

  /**
   * A client made its first request on a new connection. Returning false rejects the connection.
   */
  public boolean newConnection(InetAddress peer, String callerDomain, String callerUser,
    boolean callerAuthenticated);

  /**
   * A client's connection was closed.
   */
  public void connectionClosed(InetAddress peer);
}
