package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implements the PDUManager interface over TCP/IP sockets, allowing PDUFeedables
 * to send and receive PDUs.<br>
 * It is never used directly in application code.<br>
 *
 */
public class PDUManagerImpl implements PDUManager, Runnable, PDUHandler {

    /**
     * Volatile because it is set by callers and read by the accept thread.
     */
    private static volatile ConnectionHandler connectionHandler;
    private static String[] localHostAddresses;
    /**
     * Starts at the configured start port and is raised past any ports already in use. After init
     * it holds the listening port.
     */
    private static int port = Properties.getPortStart(-1) ;
    private static int incomingConnectionTimeout = 0;
    private ServerSocket serverSocket;
    private PDUFeedable feeder;
    private Socket socket;
    private static boolean enableTcpNoDelay;
    /**
     * Initial size of the read buffer, which grows to the largest fragment seen.
     */
    private static final int DEFAULT_BUFFER_SIZE = 5840 ;
    private static boolean initialized = false;

    static {
        enableTcpNoDelay = Properties.tcpNoDelay();
    }

    public PDUManagerImpl() {
    }

    /**
     * Constructs a PDU manager that reads PDUs from a connected socket.
     *
     */
    private PDUManagerImpl(PDUFeedable peer, Socket socket) {
        this.feeder = peer;
        this.socket = socket;
    }

    /**
     * Constructs a PDU manager that accepts new connections.
     *
     */
    private PDUManagerImpl(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Returns the local host addresses under which this process can be
     * reached by DCOM/DCE clients.
     *
     */
    public String[] getLocalHostNames() {
        return localHostAddresses;
    }

    /**
     * Provides the local port number to which RPC calls should
     * be directed.
     */
    public int getLocalPort() {
        return port;
    }

    /*
     * Called on demand to initialize this implementation
     */
    static synchronized void init() {
        // The flag is set before any work is done, so a failed start is never retried.
        if (initialized) {
            return;
        }
        initialized = true;
        boolean bindSet = false;
        // Get local hostnames to create string bindings for COM clients

        try {
            // See if we want to change it
            String localHostname = Properties.getLocalHost();
            // A configured host name is the only address published, and the listener binds to it.
            // Otherwise all addresses of the local host name are published and the listener takes
            // every interface.
            if (localHostname != null) {
                localHostAddresses = new String[1];
                localHostAddresses[0] = localHostname;
            }
            incomingConnectionTimeout = Properties.getIncomingConnectionTimeout();

            if (localHostAddresses == null) {
                InetAddress myAddr = InetAddress.getLocalHost();
                final String fullyQualifiedLocalName = myAddr.getHostName();
                InetAddress myAddresses[] = InetAddress.getAllByName(fullyQualifiedLocalName);
                localHostAddresses = new String[myAddresses.length];
                for (int i = 0 ; i < myAddresses.length; i++) {
                    localHostAddresses[i] = myAddresses[i].getHostAddress();
                }
            } else {
                bindSet = true;
            }
        } catch (Throwable t) {
            // On a lookup failure the addresses may stay null, and the listener then binds to all
            // interfaces.
            Log.logError(Strings.translate(Strings.CANNOT_GET_LOCAL_HOST_ADDRESSES, t));
        }

        ServerSocket serverTest = null ;
        // Ports are tried upward from the start port until one binds. If none does, port ends at
        // 65536 and no listener starts.
        while (port < 65536) {
            try {
                if (bindSet) {
                    serverTest = new ServerSocket(port, 50, InetAddress.getByName(localHostAddresses[0]));
                } else {
                    serverTest = new ServerSocket(port);
                }
                break;
            } catch (IOException ex) {
                port++ ;
            } catch (SecurityException ex) {
                // A SecurityException stops the search at once instead of trying further ports.
                String msg = Strings.translate(Strings.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, "PDU Manager Impl", "") ;
                Log.logError(msg) ;
                break ;
            }
        }
        if (serverTest == null) {
            String msg = Strings.translate(Strings.UNABLE_TO_RECEIVE_CALLS, "PDU Manager Implementation", "1");
            Log.logError(msg);
        } else {
            Log.log(2, "PDU Manager started.  Listening on port " + port);
            final Thread t = new Thread(new PDUManagerImpl(serverTest), "PDUManagerImpl-ServerSocket - 1");
            // Daemon threads do not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Performs initialization.
     * @param portNo The port number on which to listen for calls.  If -1,
     * the configured start port is used.  Ignored once the manager listens.
     */
    public void init(int portNo) {
        // A requested port applies only before the listener has started.
        if (portNo != -1 && !initialized) {
            port = portNo;
        }
        init();
    }

    /**
     * Opens a TCP/IP connection to a peer; PDUs received on it are passed
     * to the given PDUFeedable.
     */
    public OutputStream openConnection(String remoteAddress, int remotePort, int localPort, int localTimeout, PDUFeedable peer) throws BindException,  IOException {
        Log.log(3, "Opening a TCP/IP connection to " + remoteAddress + "[" + remotePort + "] using local port: " + localPort);
        // With -1 the system picks the local port. Otherwise the socket binds to that port on the
        // local host address.
        Socket s = (localPort == -1) ? new Socket(remoteAddress, remotePort) : new Socket(remoteAddress, remotePort, InetAddress.getLocalHost(), localPort);

        s.setSoTimeout(localTimeout);
        s.setTcpNoDelay(enableTcpNoDelay);
        // PDUs arriving on the socket are read on a separate thread, and the caller only gets the
        // output stream.
        Thread newThread = new Thread(new PDUManagerImpl(peer, s), "PDUManagerImpl-openConnection");
        newThread.setDaemon(true);
        newThread.start();
        return s.getOutputStream();
    }

    /**
     * Registers as the notifee of new PDU streams.
     */
    public void registerConnectionHandler(ConnectionHandler handler) {
        // The listener is started before the handler is stored.
        init();
        connectionHandler = handler;
    }

    /**
     * Accepts new connections, or reads PDUs from a connection and passes
     * them to the feeder.
     */
    public void run() {
        IRpcCommonHeader rpchc = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        try {
            // This class serves two roles: with a server socket it accepts connections, and with a
            // feeder and a socket it reads PDUs from one connection.
            if (serverSocket != null) {
                // serverSocket is never cleared, so accepting ends only when accept throws.
                while (serverSocket != null) {
                    Socket socket = serverSocket.accept();
                    try {
                        socket.setSoTimeout(PDUManagerImpl.incomingConnectionTimeout);
                        socket.setTcpNoDelay(PDUManagerImpl.enableTcpNoDelay);
                        Log.logVerbose("Got new connection.  Handler is " + connectionHandler);
                        PDUFeedable feeder = connectionHandler.newConnection(socket.getOutputStream(), socket.getInetAddress(), socket.getPort());
                        Thread t = new Thread(new PDUManagerImpl(feeder, socket), "PDUManagerImpl-ServerSocket - 2");
                        t.setDaemon(true);
                        t.start();
                    } catch (Exception ex) {
                        // Only this connection is dropped; the others are still accepted
                        Log.logVerbose("Connection terminated " + ex);
                        socket.close();
                    }
                }
            } else if (feeder != null && this.socket != null) {
                InputStream bis = this.socket.getInputStream();
                DataInputStream dis = new DataInputStream(bis);
                byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
                while (true) {
                    dis.readFully(buff, 0, rpchc.getValue(21));
                    int actualLength = RpcCommonHeader.extractFragLength(buff, true);
                    // A length below the header size is treated as a broken stream, which closes
                    // the connection.
                    if (actualLength < rpchc.getValue(21)) {
                        throw new IOException(Strings.translate(Strings.PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER, Integer.toString(actualLength)));
                    }
                    // The buffer is reused between fragments and only ever grows.
                    if (actualLength > buff.length) {
                        // allocate a new buffer and copy the header
                        byte[] oldBuff = buff;
                        buff = new byte[actualLength];
                        System.arraycopy(oldBuff, 0, buff, 0, rpchc.getValue(21));
                    }
                    // now get the rest of the chunk into the same buffer
                    dis.readFully(buff, rpchc.getValue(21), actualLength - rpchc.getValue(21));
                    // The stream is bounded to this fragment, so the feeder never sees bytes left
                    // over from a longer earlier one.
                    feeder.newPDU(new ByteArrayInputStream(buff, 0, actualLength));
                }
            }
        } catch (IOException ex) {
            // This is perfectly normal
            try {
                // End of stream or a read error closes the socket and tells the feeder the
                // connection is gone. In the accepting role this.socket is null and nothing is
                // closed.
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable t) {
            }

            Log.logVerbose("Connection terminated " + ex);
            if (feeder != null) {
                feeder.connectionClosed();
            }
        }
    }
}
