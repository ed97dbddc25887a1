/*
 * Serves one inbound connection's RPC traffic. newPDU takes each complete PDU and answers bind and
 * alter-context PDUs directly. It records caller credentials from a secret-response PDU,
 * reassembles fragmented requests by call ID, and passes each complete request to the object
 * exporter or the OXID resolver. Those handlers reply through the sendResponse overloads, which
 * split a body into fragments sized by the bind. A bind must come before any request, because it
 * sets bytesPerFrag and bindAck, which later steps read. Connection listeners sit in one static
 * list shared by every feeder and hear of a connection at its first request.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * PDUFeeder feeds PDUs one at a time to an RPC component.<br>
 *
 */
public class PDUFeeder implements PDUFeedable, PDUHandler {

    /**
     * Carries every reply PDU written by this feeder; close() closes it.
     */
    private OutputStream outputStream;
    private String[] localHosts;
    private int localPort;
    private java.net.InetAddress peer;
    private int peerPort;
    /**
     * Association group number for the next bind ack; starts at 1 and grows by one per bind on
     * this connection.
     */
    private int assocGroupId;
    private String name;
    /**
     * True until the first request PDU arrives; it gates both the new-connection notice and the
     * closed notice in connectionClosed.
     */
    private boolean firstRequest;
    private PrintStream dumpOut;
    /**
     * Largest fragment the client accepts, taken from its bind; sendResponse subtracts 24 header
     * bytes from it to size each fragment body.
     */
    private int bytesPerFrag;
    private CallerCredentials callerCredentials;
    private Uuid currentInterfaceId;
    /**
     * Ack sent for the latest bind; handleSecretResponse reads its NTLM state, which newPDU
     * discards once a request arrives.
     */
    private RpcBindAck bindAck;
    /**
     * Shared by all feeders in the process, so adding or removing a listener affects every
     * connection.
     */
    private static Vector connectionListeners;
    /**
     * Maps a call ID, as a Long, to the bytes gathered so far for a fragmented request; the entry
     * is removed when its final fragment arrives.
     */
    private Hashtable pdusBeingBuilt;
    /**
     * Count of PDUs received, used in log and error messages.
     */
    private int id;

    static {
        connectionListeners = new Vector();
    }

    /**
     *  Constructs a PDUFeeder from the given outputStream, and local
     * and remote endpoints.
     *
     * @param outputStream The outputstream onto which response PDUs are
     * to be written.
     * @param localHosts The names of the hosts on which the stub peer
     * should service calls.
     * @param localPort The port to report when sending a
     * bind_ack.
     * @param remoteAddr The address of the initiator of the RPC calls
     * being serviced by this component.
     * @param remotePort The port from which the remote address originates.
      */
    PDUFeeder(OutputStream outputStream, String[] localHosts, int localPort, InetAddress remoteAddr, int remotePort) {
        this.assocGroupId = 1;
        // Stays "Unknown" in log messages until the first request picks the handler.
        this.name = "Unknown";
        this.firstRequest = true;
        this.pdusBeingBuilt = new Hashtable();
        this.localHosts = localHosts ;
        this.localPort = localPort ;
        this.outputStream = outputStream;
        this.peer = remoteAddr;
        this.peerPort = remotePort;
    }

    /**
     *  Adds the specified connection listener to receive notifications
     * of connections and disconnections.
     *
     * @param connectionListener The listener to be added.
      */
    public static void addConnectionListener(ConnectionListener connectionListener) {
        // Vector is synchronized, so listeners can be added from any thread; a listener added
        // twice is notified twice.
        connectionListeners.addElement(connectionListener);
    }

    /**
     *  Adds an ORPC_THAT structure to an error response message.
     *
     */
    static final void addOrpcThat(NDROutputStream buf, AutomationException e) throws IOException {
        buf.begin("ORPCTHAT *ORPCthat");
        buf.writeNDRUnsignedLong(0, "u_int32", "flags");
        // With no exception the ORPCTHAT carries a null extensions pointer; otherwise it holds one
        // extent whose payload is the error custom object reference.
        if (e == null) {
            buf.writeNDRUnsignedLong(0, "<ptr id>", "extensions");
            buf.end();
        } else {
            buf.writeNDRUnsignedLong(buf.getNextPtrId(), "u_int32", "ptr id");
            buf.begin("ORPC_EXTENT_ARRAY *extensions");
            {
                buf.writeNDRUnsignedLong(1, "u_int32", "size");
                buf.writeNDRUnsignedLong(0, "u_int32", "reserved");
                buf.begin("ORPC_EXTENT");
                {
                    buf.write(Constant.ERR_UUID1, "id");
                    // The error object reference is first written to a scratch stream only to
                    // measure it, then written again below for real.
                    NDROutputStream nos = new NDROutputStream(true, null);
                    StdObjRef.writeErrorCustomObjRef(nos, e);
                    int arrayLength = nos.toByteArray().length - 4;
                    // The size field rounds the measured length less 4 bytes up to a multiple of
                    // 8: a length of 21 gives remainder 5, padding 3 and size 24, while 16 gives
                    // padding 8, which counts as zero, so the size stays 16.
                    int mod8Len = arrayLength % 8 ;
                    int padding = 8 - mod8Len ;
                    buf.writeNDRUnsignedLong(arrayLength + (padding == 8 ? 0 : padding), "u_int32", "size");
                    buf.write(Constant.ERR_UUID3, "another ID");
                    // The second copy goes through a stream from buf.newNos, and its bytes are
                    // appended to buf unchanged.
                    nos = buf.newNos(true);
                    {
                        StdObjRef.writeErrorCustomObjRef(nos, e);
                    }
                    byte[] customObjRef = nos.toByteArray();
                    buf.write(customObjRef, 0, customObjRef.length, null);
                }
            }
        }
    }

    /**
     *  Tells the connection listeners that a connection they were told of is closed.
     */
    public void connectionClosed() {
        try {
            // Listeners hear of a close only if they were told of an opening, which happens on the
            // first request; any IOException is ignored here.
            if (!firstRequest) {
                notifyConnectionListeners(false);
            }
        } catch (IOException e) {
        }
    }

    /** Closes the connection. */
    void close() {
        try {
            outputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     *  Dumps to the specified <code>PrintStream</code> information about the
     * sizes of the kernel class instances
     *
     * @param out The stream to which information is returned.
      */
    static void dumpStructureSizes(PrintStream out) {
        out.println("pf.connectionListeners size is " + connectionListeners.size());
    }

    /**
     * Handles an incoming alter context request
     */
    private final void handleAlterContext(NDRInputStream is) throws IOException {
        // The common header is read first so AlterContext can parse the rest of the PDU from the
        // next stream position.
        RpcCommonHeader rpcCommonHdr = new RpcCommonHeader(is);
        AlterContext context = new AlterContext(is, rpcCommonHdr);
        // Only the single interface ID returned by getInterfaceId is kept, replacing the one from
        // the bind.
        currentInterfaceId = context.getInterfaceId();          // assume > 1 ctx not used
        // The reply echoes the client's association group ID instead of taking a new one, and
        // carries the local port as a NUL-terminated string.
        RpcBindAck ack = new AlterContextResponse(context, context.getAssocGroupId(), localPort + "\0");
        NDROutputStream nos = new NDROutputStream(true, dumpOut);
        ack.write(nos);
        byte[] buff = nos.toByteArray();
        // Header lengths are patched after the whole PDU is serialized, since the total is only
        // known then; the auth length is 0 here.
        RpcCommonHeader.updateHeaderLengths(buff, buff.length, 0, true);
        nos.dump(buff);
        outputStream.write(buff);
    }

    /**
     * Handles an incoming bind command.
     */
    private final void handleBind(NDRInputStream is) throws IOException {
        RpcBind bind = new RpcBind(is);
        // sendResponse sizes its fragments from this value, so it must be set before any response
        // goes out.
        bytesPerFrag = bind.getMaxRecvFrag();
        // sendBindAck replaces bindAck, whose NTLM state handleSecretResponse checks later; the
        // interface ID is recorded after the ack is written.
        sendBindAck(bind);
        currentInterfaceId = bind.getInterfaceId();

    }

    /**
     * Receives a single correctly formatted request from the socket.
     */
    private final void handleRequest(NDRInputStream is) throws IOException {
        // Fields are read in wire order: common header, allocation hint (discarded), presentation
        // context ID and operation number.
        RpcCommonHeader hdr = new RpcCommonHeader(is);
        is.readNDRUnsignedLong("u_int32", "alloc_hint");
        int contextId = is.readNDRUnsignedShort("p_context_id_t", "p_cont_id");
        int opnum = is.readNDRUnsignedShort("u_int16", "opnum");
        Uuid objectId = null;
        Uuid causalityId = null;
        // Only calls with an object UUID carry an ORPCTHIS; its causality ID is passed on with the
        // object ID.
        if (hdr.hasObjectID()) {
            objectId = is.readUuid("Uuid", "ipid");
            is.setAligned(true);
            causalityId = readORpcThis(is);
        }
        is.setAligned(true);
        // firstRequest is cleared before listeners are asked, so a connection a listener rejects
        // is still reported closed later; the rejection throws IOException out of this method and
        // the call is not dispatched.
        if (firstRequest) {
            firstRequest = false;

            // Notify Listeners that a new connection is established
            notifyConnectionListeners(true);
        }
        // A call with an object ID goes to the object exporter with the caller credentials; one
        // without goes to the OXID resolver, which gets none. name is set so later log lines show
        // which one served the connection.
        if (objectId != null) {
            name = Strings.PRODUCT_NAME + " Object Exporter";
            OXIDResolver.theObjectExporter.handleCall(this, is, opnum, hdr.getCallId(), contextId, objectId, causalityId, hdr.getAuthLength(), callerCredentials, dumpOut);
        } else {
            name = Strings.PRODUCT_NAME + "OXID Resolver";
            OXIDResolver.theOXIDResolver.handleCall(this, is, opnum, hdr.getCallId(), contextId, objectId, causalityId, hdr.getAuthLength(), dumpOut);
        }
    }

    /**
     *  Handles the client's secret (authentication) response and records the caller's credentials.
     *
     */
    private final void handleSecretResponse(NDRInputStream is) throws IOException {
        RpcCommonHeader rpcHdr = new RpcCommonHeader(is);
        SecretPDU secretResponse = new SecretPDU(is, rpcHdr);
        // If the bind ack has no NTLM state or the client sent no NT response, the caller's
        // claimed domain and user are recorded but marked not authenticated.
        if ((bindAck.ntlmAuth == null) || (secretResponse.ntResponse == null)) {
            Log.log(3, "COM Caller is " + secretResponse.domain + "\\" + secretResponse.user + " (not authenticated)");
            callerCredentials = new CallerCredentialsImpl(secretResponse.domain, secretResponse.user, false);
        } else {
            // Otherwise the authenticated flag is whatever validateResponse returns for the
            // domain, user and both responses.
            boolean isAuthenticatedUser = bindAck.ntlmAuth.validateResponse(secretResponse.domain, secretResponse.user, secretResponse.ntResponse, secretResponse.lmResponse);
            Log.log(3, "COM Caller is " + secretResponse.domain + "\\" + secretResponse.user + " (authenticated)");
            callerCredentials = new CallerCredentialsImpl(secretResponse.domain, secretResponse.user, isAuthenticatedUser);
        }
    }

    /**
     * Reads one PDU from the stream and dispatches it according to its type,
     * reassembling fragmented requests.
     */
    public void newPDU(InputStream in) throws IOException {
        // The object returned here supplies, by index, the header size and the PDU type and flag
        // codes used below.
        IRpcCommonHeader rpcCommonHeaderConstants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        id++;
        NDRInputStream is = new NDRInputStream(true, in, dumpOut);
        // Only the fixed-size common header is read first, because it holds the fragment length
        // needed to size the full buffer.
        byte[] headerBuffer = new byte[rpcCommonHeaderConstants.getValue(21)];
        is.readFully(headerBuffer, 0, headerBuffer.length, null);
        int length = RpcCommonHeader.extractFragLength(headerBuffer, true);
        byte[] buffer = new byte[length];
        // A fragment length smaller than the header is logged and the PDU dropped; the bytes after
        // the header are not read.
        if (length < headerBuffer.length) {
            Object[] arguments = {name, Integer.toString(id),
                    Integer.toString(headerBuffer.length), Integer.toString(length)};
            String msg = Strings.translate(Strings.PDU_HEADER_LARGER_THAN_BODY, arguments);
            Log.logError(msg);
            is.dump(headerBuffer);
            return;
        }

        // The header already consumed is copied to the front, so the buffer holds the whole PDU
        // for the parsers, which reread the header.
        System.arraycopy(headerBuffer, 0, buffer, 0, headerBuffer.length);

        // now get the rest of the chunk into the same buffer
        is.readFully(buffer, headerBuffer.length, length - headerBuffer.length, null);

        byte pduType = RpcCommonHeader.extractPduType(buffer);

        // Bind, alter-context and secret-response PDUs are each parsed from a fresh stream over
        // the buffer and handled at once; they never enter reassembly.
        if (pduType == rpcCommonHeaderConstants.getValue(3)) {
            is.dump(buffer);
            handleBind(new NDRInputStream(true, new ByteArrayInputStream(buffer), dumpOut));
            return;
        }

        if (pduType == rpcCommonHeaderConstants.getValue(6)) {
            handleAlterContext(new NDRInputStream(true, new ByteArrayInputStream(buffer), dumpOut));
            return;
        }

        if (pduType == rpcCommonHeaderConstants.getValue(8)) {
            handleSecretResponse(new NDRInputStream(true, new ByteArrayInputStream(buffer), dumpOut));
            return;
        }


        // Any other type that is not a request is logged and ends with a RuntimeException rather
        // than an IOException.
        if (pduType != rpcCommonHeaderConstants.getValue(0)) {
            is.dump(buffer);
            Object[] arguments = {name, Integer.toString(id),
                    Integer.toString(pduType)};
            String msg = Strings.translate(Strings.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, arguments);
            Log.logError(msg);
            throw new RuntimeException(Strings.translate(Strings.EXPECTED_REQUEST_BUT_GOT, Integer.toString(pduType)));
        }

        // The first request after a bind closes and drops the NTLM state, so a later
        // secret-response PDU records the caller as not authenticated unless a new bind installs a
        // new bindAck.
        if (bindAck.ntlmAuth != null) {
            bindAck.ntlmAuth.close();
            bindAck.ntlmAuth = null;
        }

        // Fragments are matched by call ID; no stored entry means this is the first fragment of
        // its call.
        Long callId = new Long(RpcCommonHeader.extractCallId(buffer, true));
        ByteArrayOutputStream os = (ByteArrayOutputStream) pdusBeingBuilt.get(callId);
        boolean firstFragment = (os == null);
        // A PDU that is both first and last needs no reassembly and is dispatched from its own
        // buffer.
        if (firstFragment && RpcCommonHeader.isLastFragment(buffer)) {
            Log.log(3, name + id + " received an unfragmented request with call ID " + callId);
            is.dump(buffer);
            handleRequest(new NDRInputStream(true, new ByteArrayInputStream(buffer), dumpOut));
            return;
        } else {
            NDRInputStream tmpInputStream = is.newNis(buffer);
            RpcCommonHeader hdr = new RpcCommonHeader(tmpInputStream);
            int auth = hdr.getAuthLength();
            // The trailer trimmed from first and middle fragments is the auth value plus its
            // header; an auth length of 16 trims 24 bytes.
            if (auth != 0) {
                auth += 8;   //8 is the size of auth _value and length
            }

            // Later fragments add only their body: the 24-byte request header, plus 16 bytes when
            // an object UUID follows it, is skipped.
            int headerSize = 24;
            if (hdr.hasObjectID()) {
                headerSize += 16;
            }
            // The first fragment is stored with its header, so the assembled buffer begins with a
            // request header that handleRequest can parse; 5840 bytes with auth length 16 stores
            // 5816.
            if (firstFragment) {
                Log.log(3, name + id + " received first fragment in request with call ID " + callId);
                tmpInputStream.readNDRUnsignedLong("u_int32", "alloc_hint");
                os = new ByteArrayOutputStream(buffer.length);
                pdusBeingBuilt.put(callId, os);
                os.write(buffer, 0, buffer.length - auth);
                return;
            }
            // A middle fragment adds buffer.length - auth - headerSize bytes; 5840 bytes, auth
            // length 16 and no object UUID adds 5840 - 24 - 24 = 5792.
            if (!RpcCommonHeader.isLastFragment(buffer)) {
                Log.log(3, name + id + " received another fragment in request with call ID " + callId);
                os.write(buffer, headerSize, buffer.length - auth - headerSize);
                return;
            }
            Log.log(3, name + id + " received final fragment in request with call ID " + callId);
            // The final fragment is appended from headerSize to its end, then the entry is removed
            // and the assembled bytes are dispatched as one request.
            os.write(buffer, headerSize, buffer.length - headerSize);
            pdusBeingBuilt.remove(callId);
            buffer = os.toByteArray();
            tmpInputStream.dump(buffer);
            handleRequest(new NDRInputStream(true, new ByteArrayInputStream(buffer), dumpOut));
            return;
        }
    }

    /**
     * Notifies any listeners about new connections or disconnections.
     *
     * @param connection true for a new connection and false for a disconnect event
     */
    private final void notifyConnectionListeners(boolean connection) throws IOException {
        // Listeners are called in list order; on a new connection the first to return false ends
        // the loop with an IOException, so later ones are not asked. Without a prior
        // secret-response PDU they get null domain and user and false.
        for (Enumeration e = connectionListeners.elements() ; e.hasMoreElements() ; ) {
            ConnectionListener listener = (ConnectionListener) e.nextElement();
            if (connection) {
                String calDom = (callerCredentials == null) ? null : callerCredentials.getCallerDomain();
                String calUser = (callerCredentials == null) ? null : callerCredentials.getCallerUser();
                boolean calAuth = (callerCredentials == null) ? false : callerCredentials.isCallerAuthenticated();
                if (listener.newConnection(peer, calDom, calUser, calAuth) == false) {
                    throw new IOException(Strings.CONNECTION_LISTENER_REJECTED_CONNECTION);
                }
            } else {
                listener.connectionClosed(peer);
            }
        }
    }

    /**
     *  Reads an ORPCTHIS structure and returns its causality id.
     *
     */
    private final Uuid readORpcThis(NDRInputStream nis) throws IOException {
        Uuid cid;
        // Fields are read only to advance the stream; version, flags and extension contents are
        // discarded and only the causality ID is returned.
        nis.begin("ORPCTHIS *ORPCthis");
        {
            nis.begin("COMVERSION version");
            {
                nis.readNDRUnsignedShort("u_int16", "major");
                nis.readNDRUnsignedShort("u_int16", "minor");
            }
            nis.end();
            nis.readNDRUnsignedLong("u_int32", "flags");
            nis.readNDRUnsignedLong("u_int32", "reserved1");
            cid = nis.readUuid("uuid", "cid");
            long extentArrayPtrId = nis.readNDRUnsignedLong("u_int32", "extent array ptr id");
            // A zero pointer ID means no extension array follows.
            if (extentArrayPtrId != 0) {
                nis.begin("ORPC_EXTENT_ARRAY *extensions");
                {
                    long size = nis.readNDRUnsignedLong("unsigned long", "size");
                    nis.readNDRUnsignedLong("unsigned long", "reserved");
                    for (int i = 0; i < size; i++) {
                        nis.begin("ORPC_EXTENT");
                        nis.readUuid("GUID", "id");
                        long extentSize = nis.readNDRUnsignedLong("unsigned long", "size");
                        nis.readUuid("GUID", "another ID?");
                        nis.readNDRUnsignedLong("unsigned long", "size");
                        long remaining = extentSize;
                        // Extension data is skipped through one buffer of at most 8192 bytes, so a
                        // large declared size needs no large array; 20000 is read as 8192, 8192
                        // and 3616 bytes, and 0 reads nothing.
                        byte[] extensionData = new byte[(int) Math.min(remaining, 8192)];
                        while (remaining > 0) {
                            int chunk = (int) Math.min(remaining, extensionData.length);
                            nis.readFully(extensionData, 0, chunk, "extension data");
                            remaining -= chunk;
                        }
                    }
                    // The stream is realigned to 8 bytes after the last extent.
                    nis.align(8);
                }
                nis.end();
            }
        }
        nis.end();
        return cid;

    }

    /**
     *  Removes the specified connection listener so that it no longer
     * receives notifications of connections and disconnections.
     *
     * @see        #addConnectionListener
     * @param connectionListener The listener to be removed.
      */
    public static void removeConnectionListener(ConnectionListener connectionListener) {
        // Vector removes only the first matching entry, so a listener added twice stays registered
        // once.
        connectionListeners.removeElement(connectionListener);
    }

    /**
     * Each bind gets the next association group number and replaces bindAck; header lengths,
     * including the ack's auth length, are patched after serialization and the PDU is written
     * without a flush.
     */
    private final RpcBindAck sendBindAck(RpcBind bind) throws IOException {
        NDROutputStream nos = new NDROutputStream(true, dumpOut);
        bindAck = new RpcBindAck(bind, assocGroupId++, localPort + "\0");
        bindAck.write(nos);
        byte[] buff = nos.toByteArray();
        RpcCommonHeader.updateHeaderLengths(buff, buff.length, bindAck.getAuthLength(), true);
        nos.dump(buff);
        outputStream.write(buff);
        return bindAck;
    }

    /**
     * Sends a response, split into fragments that fit within bytesPerFrag.
     */
    final synchronized void sendResponse(NDROutputStream nosIn, long callId, int pContextId, long authContextId) {
        IRpcCommonHeader rpchc = (IRpcCommonHeader)InternalInstanciator.getObj(this);
        // With a negotiated 5840 each fragment carries at most 5816 body bytes, so a 12000-byte
        // body goes out as 5816, 5816 and 368.
        int maxFragBytes = bytesPerFrag - 24;
        try {
            byte[] response = nosIn.toByteArray();
            int offset = 0;
            // An empty body never enters the loop, so no PDU is sent for it.
            while (offset < response.length) {
                int length = response.length - offset;
                if (length > maxFragBytes) {
                    length = maxFragBytes;
                }

                int flags = 0;
                // The first fragment gets the flag from index 24 and the one ending the body gets
                // index 25; a body that fits in one fragment gets both.
                if (offset == 0) {
                    flags |= rpchc.getValue(24);
                }
                if (length == response.length - offset) {
                    flags |= rpchc.getValue(25);
                }

                NDROutputStream os = new NDROutputStream(true, dumpOut);
                new RpcCommonHeader(rpchc.getValue(1), flags, callId).write(os);
                // alloc_hint in every fragment is the full body length, not the fragment length.
                os.writeNDRUnsignedLong(response.length, "u_int32", "alloc_hint");
                os.writeNDRUnsignedShort(pContextId, "p_context_id_t", "p_cont_id");
                os.writeNDRUnsignedSmall(0, "u_int8", "cancel_count");
                os.writeNDRUnsignedSmall(0, "u_int8", "reserved");

                os.write(response, offset, length, null);

                // A nonzero auth context ID appends an NTLM trailer to every fragment.
                if (authContextId != 0) {
                    os.begin("authInfo");
                    {
                        // Padding is measured by aligning to 16 and counting the growth: at 100
                        // bytes the stream moves to 112, so auth_pad_length is 12.
                        int authlenSize = os.getCount();
                        os.setAligned(true);
                        os.align(16);
                        //size of the padding is 16 - authlenSize whole module 16
                        int paddingDataLength = os.getCount() - authlenSize;
                        os.writeNDRUnsignedSmall(RpcBind.AUTH_TYPE_NTLM, "u_int8", "auth_type");
                        os.writeNDRUnsignedSmall(2, "u_int8", "auth_level");
                        os.writeNDRUnsignedSmall(paddingDataLength, "u_int8", "auth_pad_length");
                        os.writeNDRUnsignedSmall(0, "u_int8", "auth_reserved");
                        os.writeNDRUnsignedLong(authContextId, "u_int32", "auth_context_id");
                        // The 16-byte verifier is zero except its first byte, which is 1; the auth
                        // length of 16 passed below matches it.
                        byte[] authVerifier = new byte[16];
                        authVerifier[0] = 0x1;
                        os.write(authVerifier, 0, authVerifier.length, "Auth Verifier");
                    }
                    os.end();
                }

                byte[] buff = os.toByteArray();
                RpcCommonHeader.updateHeaderLengths(buff, buff.length, authContextId == 0 ? 0 : 16, true);
                os.dump(buff);
                outputStream.write(buff);
                // Each fragment is flushed separately, and both overloads synchronize on this
                // feeder, so fragments of two responses never interleave on the stream.
                outputStream.flush();

                offset += length;
            }

        } catch (IOException ex) {
            // don't kill the whole process for this!
        }
    }

    /**
     * Sends a fault as one PDU with the type from index 2 and flags from index 26, not split by
     * bytesPerFrag; write errors are ignored as in the other overload.
     */
    final synchronized void sendResponse(RpcFault fault, long callId, int pContextId) {
        IRpcCommonHeader rpchc = (IRpcCommonHeader)InternalInstanciator.getObj(this);

        try {
            NDROutputStream faultOut = new NDROutputStream(true, dumpOut);
            fault.write(faultOut);
            byte[] body = faultOut.toByteArray();

            NDROutputStream os = new NDROutputStream(true, dumpOut);
            new RpcCommonHeader(rpchc.getValue(2), rpchc.getValue(26), callId).write(os);
            os.write(body, 0, body.length, null);

            byte[] buff = os.toByteArray();
            RpcCommonHeader.updateHeaderLengths(buff, buff.length, 0, true);
            os.dump(buff);
            outputStream.write(buff);
            outputStream.flush();

        } catch (IOException ex) {
            // don't kill the whole process for this!
        }
    }
}
