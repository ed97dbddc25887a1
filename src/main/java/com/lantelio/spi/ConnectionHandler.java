package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Interface for objects that handle connections 
 * a PDUManager detects. The handler returns a
 * PDUFeedable that receives the data of the connection.
 */
public interface ConnectionHandler {

    /**
     * The PDUManager calls this when a new connection has
     * been accepted. The returned PDUFeedable is fed the PDUs
     * sent by the client.
     */
    public PDUFeedable newConnection(OutputStream out, InetAddress address, int port);
}
