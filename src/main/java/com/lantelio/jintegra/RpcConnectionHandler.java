/*
 * Pools RPC connections over TCP, one list of handlers for each authentication, and hands out a
 * free handler whose binding matches or builds a new one. The constructor opens the socket, sends
 * a bind PDU, waits for the acknowledgement and may send a follow-up authentication PDU. Outgoing
 * PDUs go through send. Incoming fragments reach newPDU through the PDUFeedable interface, which
 * files them by call id in receivedPDUs and notifies the matching vector, where waitForResponse is
 * blocked. The dead flag is set by close, connectionClosed or a malformed header, and it makes
 * sends and waits fail with EOFException. Every get must be paired with a release.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

class RpcConnectionHandler
    implements PDUFeedable, PDUHandler {
    /**
     * Maps each interface Uuid to the Integer presentation context id assigned on this connection;
     * filled by the constructor and alterContextTo, read by contextIdFor and haveContextIdFor.
     */
    private Hashtable iidsToContextIds = new Hashtable();
    /**
     * Static map from Auth to a Vector of handlers; get and release synchronize on this map itself
     * while reading or changing pool membership and the inUse flags.
     */
    private static Hashtable authToConnectionHandlers
        = new Hashtable();

    /**
     * Call ids whose incoming fragments newPDU throws away instead of filing; an id leaves the
     * list when its last fragment arrives.
     */
    private Vector callIdsToIgnore = new Vector();
    /**
     * When true, close only marks the handler dead and leaves the socket for the peer to close.
     */
    private static boolean skipClose = true;
    private static boolean tcpNoDelay = false;
    private OutputStream socketOutputStream;
    /**
     * Next local port to bind from; -1 means no configured range, and open then passes -1 straight
     * to the PDU manager.
     */
    private static int nextLocalPort = -1;
    private static int localPortStart = -1;
    private static int localPortEnd = -1;
    private static PDUManager pduManager;
    static int outgoingConnectionTimeout = 0;

    /**
     * Maps a host name that raised a SecurityException on connect to a substitute host name; the
     * first mapping registered for a host is kept.
     */
    private static Hashtable securityExceptionHostMap = new Hashtable();
    int maxXmitFrag;
    /**
     * Set by get and cleared by release, both under the authToConnectionHandlers lock; a handler
     * in use is never handed to a second caller.
     */
    boolean inUse;
    final static boolean DUMP = false;
    OutputStream debugDumpOs = null;
    /**
     * Kept as is for NullAuth connections; for any other auth, the constructor replaces it from
     * the shared counter.
     */
    long authContextId = 27;
    boolean dead = false;
    Object deadLock = new Object();
    long assocGroupId = 0;
    private DualStringArray binding;
    Auth auth = null;
    static volatile int id;
    final static boolean LITTLE_ENDIAN = true;
    long nextCallId = 0;
    /**
     * One lock guards both nextCallId and nextContextId.
     */
    Object nciLock = new Object();
    int nextContextId = 0;
    long nextAuthContextId = 4567;
    static Object naciLock;
    static int connectionCount;

    /**
     * Call id (Long) to Vector of raw fragment byte arrays. Whichever of newPDU or waitForResponse
     * sees an id first creates the entry under receivedPDUsLock, and waitForResponse removes it
     * once the reply is complete.
     */
    Hashtable receivedPDUs = new Hashtable();
    Object receivedPDUsLock = new Object();

    /**
     * Class objects cached for the Manager.get lookup in the static initializer.
     */
    private static Class connectionHandlerImplClass;
    private static Class pduManagerClass;

    static  {
        // Configuration is read once at class load and shared by every handler.
        skipClose = Properties.skipClose();
        if (skipClose) {
            Log.log(3, "Jintegra will let peer close sockets");
        }
        tcpNoDelay = Properties.tcpNoDelay();
        if (tcpNoDelay) {
            Log.log(3, "TCP/IP Connections have TCP_NODELAY set");
        }
        nextLocalPort = Properties.getLocalPortStart();
        // localPortStart is kept separately as the point getNextLocalPort wraps back to.
        localPortStart = nextLocalPort;
        localPortEnd = Properties.getLocalPortEnd();
        outgoingConnectionTimeout = Properties.getOutgoingConnectionTimeout();

        connectionCount = 0;
        naciLock = new Object();

        // Looks up the PDUManager implementation keyed by these two classes; classForName turns a
        // missing class into NoClassDefFoundError, so class initialization fails.
        pduManager = (PDUManager)Manager.get(
                                     connectionHandlerImplClass != null ?
                                     connectionHandlerImplClass :
                                     (connectionHandlerImplClass = classForName("com.lantelio.jintegra.ConnectionHandlerImpl")),
                                     pduManagerClass != null ? 
                                      pduManagerClass :
                                       (pduManagerClass= classForName("com.lantelio.spi.PDUManager")));
        // Without a manager no socket can be opened, so class initialization is aborted.
        if (pduManager == null) {
            throw new RuntimeException(Strings.NO_SPI_SOCKET_MANAGER);
        }

    }

    /**
     * Builds a connected and bound handler for the first interface; it throws IOException if no
     * host can be reached or the bind is rejected.
     */
    private RpcConnectionHandler(DualStringArray binding
                                 ,Uuid iid
                                 ,AuthInfo authInfo
                                 ) throws java.io.IOException
                                         ,java.net.UnknownHostException {

        int tcpIpBindingPort = binding.getTCPIPBindingPort();
        String tcpIpBindingHost = binding.getTCPIPBindingHost();
        auth = Auth.getAuth(authInfo);

        // For non-null auth, takes the next id from the shared counter under naciLock; once the
        // counter reaches 65535 it restarts at 0, so after 65534 is handed out the next connection
        // gets 0.
        if (auth instanceof NullAuth) {
        } else {
            synchronized(naciLock) {
                authContextId = nextAuthContextId;
                nextAuthContextId++;
                if (nextAuthContextId == 65535) {
                    nextAuthContextId = 0;
                }
            }
        }

        ////////////////	OPEN SOCKET
        this.binding = binding;
        // On IOException, moves to the binding's next host and tries again until nextTCPIPHost
        // returns null, then rethrows the last failure. On SecurityException, it tries the mapped
        // substitute host once, outside this loop, or rethrows if none is mapped.
        for(;;){
            try {
                Log.log(3, "Opening a TCP/IP connection to " + tcpIpBindingHost
                  + "[" + tcpIpBindingPort + "] with auth " + auth);
                socketOutputStream = open(tcpIpBindingHost, tcpIpBindingPort, this);
                binding.resetTCPIPHost();
            } catch (java.lang.SecurityException e) {
                Object[] parms = {tcpIpBindingHost, Integer.toString(
                              tcpIpBindingPort), e};
                String txt = Strings.translate(Strings.SECURITY_EXCEPTION_OPENING_SOCKET
                                                               ,parms);
                Log.logError(txt);
                String safeHost = (String)securityExceptionHostMap
                                            .get(tcpIpBindingHost);
                if (safeHost == null) {
                    throw e;
                } else {
                    Log.log(2, "Attempting to use " + safeHost
                               + " instead of " + tcpIpBindingHost);
                    // If this second open also fails, the exception leaves the constructor; on
                    // success, control falls through to the break below.
                    socketOutputStream = open(safeHost, tcpIpBindingPort, this);
                }
            } catch (java.io.IOException e) {
                String failedHost =  tcpIpBindingHost;
                tcpIpBindingHost = binding.nextTCPIPHost();
                if (tcpIpBindingHost == null) {
                    throw e;
                }
                Object[] parms = {failedHost, Integer.toString(tcpIpBindingPort), e, tcpIpBindingHost};
                String txt = Strings.translate(Strings.FAILED_TO_CONNECT_TO_HOST
                                                               ,parms);
                Log.logError(txt);                
                continue;
            }
            break;
        }

        //////////	BIND TO DCOM
        NDROutputStream nos = newNos();
        // The context id is stored before the bind goes out, so contextIdFor already answers for
        // this iid.
        int contextId = getNextContextId();
        iidsToContextIds.put(iid, new Integer(contextId));
        RpcBind rpcBind;
        rpcBind = new RpcBind(iid
                              ,0
                              ,this, auth);
        rpcBind.write(nos);
        byte[] outBytes = nos.toByteArray();
        // Header lengths can only be patched in after serialization, once the total byte count is
        // known.
        RpcCommonHeader
            .updateHeaderLengths(outBytes, outBytes.length
                                ,rpcBind.getAuthLength(), LITTLE_ENDIAN
                                );

        ////////////// SEND MESSAGE
        send(outBytes);

        ////////////// WAIT FOR RESPONSE
        Vector pdus = waitForResponse(new Long(rpcBind.getCallId()));
        // Only the first fragment is parsed.
        NDRInputStream nis = newNis((byte[])pdus.firstElement());
        RpcCommonHeader common = new RpcCommonHeader(nis);

        IRpcCommonHeader ihdr = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // Anything other than the expected acknowledgement type is fatal: a rejection is logged
        // and raised as IOException, with port 135 given its own message, and any other type
        // raises RuntimeException.
        if (common.getType() != ihdr.getValue(4)) {

            if (common.getType() == ihdr.getValue(5)) {
                                    ////////////// HANDLE BIND_NAK
                RpcBindNak bindNak = new RpcBindNak(nis);
                Log.logError("BindNak rejectReason = " + bindNak.rejectReason
                             + ", windowsError = " + bindNak.windowsError);

                if (tcpIpBindingPort == 135) {
                    String txt = Strings.translate(Strings
                                                    .UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM
                                                  ,tcpIpBindingHost);
                    Log.logError(txt);
                    throw new IOException(txt);
                } else {
                    String txt;
                    txt = Strings.translate(Strings.UNABLE_TO_ESTABLISH_RPC_CONNECTION
                                            ,tcpIpBindingHost
                                            ,Integer.toString(tcpIpBindingPort));
                    Log.logError(txt);
                    throw new IOException(txt);
                }
            } else {
                                    ////////////// HANDLE NONE-BINDACK PDUs
                Log.logError(Strings.translate(Strings.EXPECTED_BIND_ACK_BUT_RECEIVED_PDU
                    ,common.getType()));
                String txt = Strings.translate(Strings.EXPECTED_BIND_ACK_BUT_GOT
                                               ,common.getType());
                throw new RuntimeException(txt);
            }
        }

        // The acknowledgement supplies the association group id, the maximum transmit fragment
        // size and the auth context id for the follow-up PDU.
        RpcBindAck ack = new RpcBindAck(nis, common, auth);
        assocGroupId = ack.getAssocGroupId();

        ////////////////// MAKE AUTHENTICATION MESSAGE
        if (auth instanceof NullAuth) {
        } else {
            // With a real auth, one more PDU built from the auth and the acknowledgement's context
            // id is sent; no reply is awaited for it.
            NDROutputStream authNos = newNos();
            SecretPDU secretPDU = new SecretPDU(auth, ack.getAuthContextId());
            secretPDU.write(authNos);
            byte[] authBytes = authNos.toByteArray();
            RpcCommonHeader.updateHeaderLengths(authBytes, authBytes.length
                                ,secretPDU.getAuthLength(), LITTLE_ENDIAN);
            send(authBytes);
        }
        maxXmitFrag = ack.getMaxXmitFrag();
    }

    /**
     * Adds a presentation context for another interface on this open connection, and returns at
     * once if the iid already has one. It waits with lastFragment false, so the first fragment of
     * the reply is enough.
     */
    void alterContextTo(Uuid iid) throws java.io.IOException {
        NDROutputStream nos = newNos();
        Object mapEntry = iidsToContextIds.get(iid);
        if (mapEntry != null) {
            return;
        }
        int contextId = getNextContextId();
        iidsToContextIds.put(iid, new Integer(contextId));
        RpcBind rpcBind;
        rpcBind = new AlterContext(iid
                              ,0
                              ,this);
        rpcBind.write(nos);
        byte[] outBytes = nos.toByteArray();
        RpcCommonHeader
            .updateHeaderLengths(outBytes, outBytes.length
                                ,rpcBind.getAuthLength(), LITTLE_ENDIAN
                                );

        send(outBytes);

        ////////////// WAIT FOR RESPONSE
        Vector pdus = waitForResponse(new Long(rpcBind.getCallId()), false);
        NDRInputStream nis = newNis((byte[])pdus.firstElement());
        RpcCommonHeader common = new RpcCommonHeader(nis);

        IRpcCommonHeader ihdr = (IRpcCommonHeader)InternalInstanciator.getObj(this);

        // A fault reply raises AutomationException carrying the fault status; any other unexpected
        // type raises RuntimeException.
        if (common.getType() != ihdr.getValue(7)) {
            Log.logError(Strings.translate(Strings.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT
                                                 ,Integer.toString(common.getType())
                                                 ,iid));
            if (common.getType() == ihdr.getValue(2)) {
                RpcFault fault = new RpcFault(nis);
                Log.logError("RpcFault error code is " + fault.getStatus());
                throw new AutomationException(fault.getStatus());
            } else {
                String txt = Strings.translate(Strings.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT
                                              ,Integer.toString(common.getType()));
                throw new RuntimeException(txt);
            }
        }

        AlterContextResponse res = new AlterContextResponse(nis, common);
    }

    /**
     * Converts the checked ClassNotFoundException into an Error, so it can be used inside the
     * static initializer.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Marks the handler dead, which makes later send and waitForResponse calls throw. The handler
     * stays in its pool list until get prunes it, and an IOException while closing the stream is
     * ignored.
     */
    void close() {
        synchronized(deadLock) {
            dead = true;
        }
        if (!skipClose) {
            try {
                Log.log(3, "Closing TCP/IP connection to " + binding);
                socketOutputStream.close();
            } catch(java.io.IOException e) {
            }
        }
    }

    /**
     * Works in two passes: it first closes every handler, then empties every per-auth vector. Any
     * Throwable is logged rather than propagated.
     */
    static void closeAll() {
        Log.log(3, "Closing all connections ...");
        try {
            Enumeration auths;
            auths = authToConnectionHandlers.keys();
            while (auths.hasMoreElements()) {
                Auth auth = (Auth)auths.nextElement();
                Enumeration rchs;
                rchs = ((Vector)authToConnectionHandlers.get(auth)).elements();
                while (rchs.hasMoreElements()) {
                    RpcConnectionHandler rch;
                    rch = (RpcConnectionHandler)rchs.nextElement();
                    Log.log(3, "Closing connection: " + rch.binding);
                    rch.close();
                }
            }

            auths = authToConnectionHandlers.keys();
            while (auths.hasMoreElements()) {
                Auth auth = (Auth)auths.nextElement();
                ((Vector)authToConnectionHandlers.get(auth)).setSize(0);
            }
        } catch(Throwable e) {
            Log.logError(Strings.translate(Strings.ERROR_CLOSING_ALL_CONNECTIONS, e));
        } finally {
            Log.log(3, "Finished closing the connections");
        }
    }

    /**
     * PDUFeedable callback for a closed connection. Notifying every pending vector wakes each
     * waiter, which then sees dead and throws EOFException.
     */
    public void connectionClosed() {
        dead = true;
                    //// Wake the thread(s) waiting for responses
        Enumeration pduVectors;
        pduVectors = receivedPDUs.elements();
        while (pduVectors.hasMoreElements()) {
            Object pduVector = pduVectors.nextElement();
            synchronized(pduVector) {
                pduVector.notify();
            }
        }
    }

    /**
     * Throws RuntimeException, not null or -1, when the iid has no context on this connection.
     */
    int contextIdFor(Uuid iid) {
        Object obj = iidsToContextIds.get(iid);
        if (obj == null) {
            String txt = Strings.translate(Strings.CANNOT_FIND_CONTEXT_FOR_IID
                                                               ,iid);
            Log.logError(txt);
            throw new RuntimeException(txt);
        }
        return ((Integer)obj).intValue();
    }

    static void dumpStructureSizes(PrintStream out) {
        out.println("rch.authToConnectionHandlers size is "
                     + authToConnectionHandlers.size());
        out.println("rch.securityExceptionHostMap size is "
                     + securityExceptionHostMap.size());

        int count = 0;
        Enumeration auths = authToConnectionHandlers.keys();
        while (auths.hasMoreElements()) {
            Auth auth = (Auth)auths.nextElement();
            Vector rchs = (Vector)authToConnectionHandlers.get(auth);
            out.println("rch.authToConnectionHandlers[" + count++ + "].connectionHandlers "
                         + "size is " + rchs.size());
        }
    }

    /**
     * Returns a handler marked inUse. It reuses a live, free handler with an equal binding from
     * the auth's list, pruning dead ones on the way, or else constructs one. Construction happens
     * outside the lock, so a slow connect does not block other lookups, and the new handler is
     * added afterwards.
     */
    static RpcConnectionHandler get(DualStringArray binding, Uuid iid, AuthInfo authInfo)
        throws java.io.IOException,
               java.net.UnknownHostException {

        Vector connectionHandlers;
        synchronized(authToConnectionHandlers) {
            Auth auth = Auth.getAuth(authInfo);
            Log.log(3, "Looking for free connection handler to "
                                            + binding.getTCPIPBinding() + " for " + auth);
            connectionHandlers = (Vector)authToConnectionHandlers.get(auth);
            if (connectionHandlers == null) {
                connectionHandlers = new Vector();
                authToConnectionHandlers.put(auth, connectionHandlers);
            }
            // A clone is enumerated so that dead handlers can be removed from the real vector
            // during the loop.
            Enumeration rchs = ((Vector)connectionHandlers.clone()).elements();
            while (rchs.hasMoreElements()) {
                RpcConnectionHandler handler = (RpcConnectionHandler)rchs.nextElement();
                if (handler.dead) {
                                    //// Clean up dead handlers
                    connectionHandlers.removeElement(handler);
                } else if ((handler.binding.equals(binding)) &&
                                   (!handler.inUse)) {
                    handler.inUse = true;
                    return handler;
                }
            }
        }

        RpcConnectionHandler rch = new RpcConnectionHandler(binding, iid, authInfo);
        rch.inUse = true;
        synchronized(authToConnectionHandlers) {
            connectionHandlers.addElement(rch);
        }
        return rch;
    }

    long getAssocGroupId() {
        return assocGroupId;
    }

    Auth getAuth() {
        return auth;
    }

    long getAuthContextId() {
        return authContextId;
    }

    DualStringArray getBinding() {
        return binding;
    }

    int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    /**
     * Returns the current value and then increments it; Long.MAX_VALUE itself is never returned,
     * so the sequence runs ..., MAX_VALUE-1, 0, 1.
     */
    long getNextCallId() {
        synchronized (nciLock) {
            if (nextCallId == java.lang.Long.MAX_VALUE) {
                                    //// Reset it if we reach MAX_VALUE
                nextCallId = 0;
            }
            return nextCallId++;
        }
    }

    /**
     * Same scheme as getNextCallId: ..., Integer.MAX_VALUE-1, 0, 1, sharing the nciLock.
     */
    int getNextContextId() {
        synchronized (nciLock) {
            if (nextContextId == java.lang.Integer.MAX_VALUE) {
                                    //// Reset it if we reach MAX_VALUE and
                                    //// start over again.
                nextContextId = 0;
            }
            return nextContextId++;
        }
    }


    /**
     * Synchronized on the class, so all handlers share one cursor. For a range 5000 to 5002 it
     * returns 5000, 5001, 5002, then 5000 again; with no end configured it keeps counting up.
     */
    private static synchronized int getNextLocalPort() {
        int assignedPort = nextLocalPort++;
        if (localPortEnd != -1) {
            if (nextLocalPort > localPortEnd) {
                nextLocalPort = localPortStart;
            }
        }
        return assignedPort;
    }

    boolean haveContextIdFor(Uuid iid) {
        return iidsToContextIds.get(iid) != null;
    }

    void ignoreResponse(Long callId) {
        callIdsToIgnore.addElement(callId);
    }

    /**
     * Wraps one received fragment for little-endian NDR reading, with a debug PrintStream only
     * when debugDumpOs is set and the binding text as a label.
     */
    NDRInputStream newNis(byte[] pdu) {
        ByteArrayInputStream bais = new ByteArrayInputStream(pdu, 0, pdu.length);
        return new NDRInputStream(LITTLE_ENDIAN, bais
                                  ,debugDumpOs == null ? null : new PrintStream(debugDumpOs)
                                  ,binding + "");
    }

    NDROutputStream newNos() {
        return new NDROutputStream(LITTLE_ENDIAN
                                   ,debugDumpOs == null ? null : new PrintStream(debugDumpOs));
    }

    /**
     * Reads one fragment: first the fixed-size common header, then the fragment length taken from
     * it, then the rest into one array that still begins with the header. The fragment is then
     * either dropped for ignored call ids or appended to its call's vector.
     */
    public void newPDU(InputStream is) throws java.io.IOException {
        IRpcCommonHeader ihdr = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        byte[] commonHeader = new byte[ihdr.getValue(21)];
        DataInputStream dis = new DataInputStream(is);
        dis.readFully(commonHeader, 0, ihdr.getValue(21));
        int fragLength = RpcCommonHeader.extractFragLength(commonHeader, LITTLE_ENDIAN);
        // A fragment length shorter than the header would make the remaining read length negative,
        // so the handler is marked dead and the stream closed instead.
        if (fragLength < ihdr.getValue(21)) {
            Log.logError(Strings.translate(Strings.PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER
                                           ,Integer.toString(fragLength)));
            is.close();
            dead = true; // Effectively close();
            return;
        }
        Long callId = new Long(RpcCommonHeader.extractCallId(commonHeader, LITTLE_ENDIAN));

        byte[] fragBytes = new byte[fragLength];
        System.arraycopy(commonHeader,0,fragBytes,0,ihdr.getValue(21));
        dis.readFully(fragBytes, ihdr.getValue(21)
                        ,fragLength - ihdr.getValue(21));
        if (callIdsToIgnore.contains(callId)) {
            if (RpcCommonHeader.isLastFragment(fragBytes)) {
                                    //// Remove the callId because since it's the last fragment
                                    //// we won't receive any more from that call.
                callIdsToIgnore.removeElement(callId);
            }
        } else {
            Vector pdus;
            // The map lock covers only lookup and creation; the append and notify use the vector's
            // own monitor, the same one waitForResponse waits on.
            synchronized(receivedPDUsLock) {
                pdus = (Vector)receivedPDUs.get(callId);
                if (pdus == null) {
                    pdus = new Vector();
                    receivedPDUs.put(callId, pdus);
                }
            }
            synchronized (pdus) {
                pdus.addElement(fragBytes);
                pdus.notify();
            }
        }
    }

    /**
     * Registers a substitute host to try when connecting to faultyHost raises SecurityException;
     * an existing mapping for that host is not replaced.
     */
    static void onSecurityExceptionTreatHostAs(
                                               DualStringArray faultyHost,
                                               DualStringArray treatAsHost) {
        String faultyHostString = faultyHost.getTCPIPBindingHost();
        String treatAsHostString = treatAsHost.getTCPIPBindingHost();
        if (!securityExceptionHostMap.containsKey(faultyHostString)) {
            securityExceptionHostMap.put(faultyHostString, treatAsHostString);
        }
    }

    /**
     * With no port range, the PDU manager gets -1 as the local port. Otherwise it steps through
     * the range on each BindException until the cursor comes back to the first port tried. For
     * example, with range 5000 to 5001, failures on 5000 and 5001 bring it back to 5000 and it
     * throws IOException. Other IOExceptions propagate at once.
     */
    private OutputStream open(String host, int port, PDUFeedable pduFeedable)
        throws IOException {
        if (localPortStart == -1) {
            return pduManager.openConnection(host, port, localPortStart, outgoingConnectionTimeout, pduFeedable);
        } else {
            int firstPort = getNextLocalPort();
            for (int localPort = firstPort; ;) {
                try {
                    Log.log(3, "Opening a TCP/IP connection to " + host
                        + "[" + port + "] using local port: " + localPort);
                    return pduManager.openConnection(host, port, localPort, outgoingConnectionTimeout, pduFeedable);
                } catch (BindException e) {
                    Log.log(3, "Failed to bind using local port: " + localPort
                        + ": " + e);
                    localPort = getNextLocalPort();
                    if (localPort == firstPort) {
                        throw new IOException(Strings.translate(Strings.ALL_LOCAL_PORTS_ARE_IN_USE
                            ,localPortStart, localPortEnd));
                    }
                }
            }
        }
    }

    /**
     * Returns a handler to the pool; null is ignored, and releasing a handler that is not in use
     * throws RuntimeException.
     */
    static void release(RpcConnectionHandler rch) {
        if (rch == null) return;

        synchronized(authToConnectionHandlers) {
            if (rch.inUse) {
                rch.inUse = false;
            } else {
                throw new RuntimeException(Strings.ATTEMPT_TO_MARK_CONNECTION_HANDLER);
            }
        }
    }

    /**
     * Synchronized on the handler so concurrent callers cannot interleave their PDU bytes on the
     * shared stream.
     */
    synchronized void send(byte[] pdu) throws java.io.IOException {
        if (dead) {
            Log.logError(Strings.translate(Strings.RPC_CONNECTION_HANDLER_SEND_FAILED
                                                               ,binding));
            throw new EOFException(Strings.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND
                                   );
        }
        socketOutputStream.write(pdu);
        socketOutputStream.flush();
    }

    Vector waitForResponse(Long callId) throws java.io.IOException {
        return waitForResponse(callId, true);
    }

    /**
     * Blocks until the reply for callId is ready and returns all its fragments in arrival order,
     * removing the call's entry.
     */
    Vector waitForResponse(Long callId, boolean lastFragment)
        throws java.io.IOException {
        Vector pdus;
        synchronized(receivedPDUsLock) {
            if (dead) {
                Log.logError(Strings.translate(Strings
                    .RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED, binding));
                throw new EOFException(Strings.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE
                                       );
            }
            pdus = (Vector)receivedPDUs.get(callId);
            // The entry is created here if newPDU has not yet made it, so both sides use the same
            // vector.
            if (pdus == null) {
                                    //// Create it so that if a PDU did arrive, we'll
                                    //// not miss it.
                pdus = new Vector();
                receivedPDUs.put(callId, pdus);
            }
        }
        // Only the newest fragment is checked. With lastFragment true the loop waits until it
        // carries the last-fragment flag; with false, any fragment ends the wait. An empty vector
        // throws NoSuchElementException and falls through to wait.
        wait_loop: for (;;) {
            synchronized(pdus) {
                try {
                    byte[] pdu = (byte[])pdus.lastElement();
                    if (!lastFragment || RpcCommonHeader.isLastFragment(pdu)) {
                        break wait_loop;
                    }
                                    //// This is not the last fragment so wait
                                    //// for the next in a series to come
                                    //// through.
                } catch(NoSuchElementException e) {
                                    //// Waits for the vector to be notified and then
                                    //// tests to see if it was for this thread (callId).
                }
                // dead is checked before every wait, so the notify from connectionClosed ends the
                // wait with EOFException instead of blocking forever.
                if (dead) {
                    Log.logError(Strings.translate(
                        Strings.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED,binding));
                    throw new EOFException(Strings.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2
                                           );
                }
                try {
                    // Each wake-up, whether from a new fragment or from connectionClosed, leads
                    // back to the checks at the top of the loop.
                    pdus.wait();
                } catch(java.lang.InterruptedException e) {
                    Log.logError(Strings.translate(Strings
                                 .RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED,e));
                    throw new RuntimeException(Strings.translate(Strings.UNEXPECTED, e));
                }
            }
        }

        // Removing the entry frees the map slot; a later fragment with the same call id would
        // start a new vector in newPDU.
        receivedPDUs.remove(callId);

        return pdus;
    }
}
