package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;

/**
 * Interface for a manager of a pluggable PDU transport, 
 * including listening ports and outgoing connections.
 * Incoming connections are handed to the registered ConnectionHandler.
 */
public interface PDUManager {
    
    /**
     * Initialize network activity on the given port.
     */
	public void init(int port);
	
	/**
	 * Port on which incoming connections are received.
	 */
	public int getLocalPort();
	
	/**
	 * Host names of the local host.
	 */
	public String[] getLocalHostNames();
	
	/**
	 * Opens a connection; incoming PDUs are fed to the given feeder.
	 */
	public OutputStream openConnection(String hostname, int port, int localPort, int timeout, PDUFeedable feeder)
    throws BindException, IOException;
		
	/**
	 * Registers the handler that is called when a new connection has 
	 * been established.
	 */
	public void registerConnectionHandler(ConnectionHandler handler);
}
