package com.lantelio.spi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receiver of the PDUs of a connection.
 * This object is implemented by the consumer, and not the PDUManager.
 */
public interface PDUFeedable {

	/**
	 * Feed a PDU into this protocol.
	 * 
	 * @throws IOException if the data cannot be read.
	 */
    public void newPDU(InputStream in) throws IOException;

    /**
     * Signals that the connection has been closed.
     */
    public void connectionClosed();
}
