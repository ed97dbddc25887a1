/*
 * Exposes a local Java object to remote DCOM clients by registering interface pointer ids (ipids)
 * and an object id with ObjectExporter, so that incoming calls are routed here. handleCall picks a
 * handler by the called ipid: IDispatch, IConnectionPointContainer, IConnectionPoint,
 * ISupportErrorInfo, ITypeInfo, IEnumConnections, or a custom interface. Each handler reads its
 * in-parameters from an NDR input stream and writes its response to an NDR output stream. Each
 * marshalled reference handed out through toStdObjRef adds to refCount, and decRefCount,
 * proxyHasExpired or checkIfOrphaned remove references. At zero, release unregisters every ipid
 * and the oid and drops the target. Event sinks are served through OutgoingConnection objects,
 * which are created lazily by findConnectionPoint and kept in two maps, one keyed by connection
 * point ipid and one by interface id.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One instance serves one Java target; every ipid it registers maps back to this same proxy, so
 * the called ipid alone decides which interface a call belongs to.
 */
final class DCOMObjectProxy extends ObjectProxy {

    /**
     * Maps ipids to {@link InterfaceDesc} objects describing the implemented
     * interfaces
     */
    private Hashtable ipidsToInterfaceDescs = new Hashtable();

    /**
     * Maps ipids to the {@link OutgoingConnection} objects representing the
     * objects that will be communicated with.
     */
    private Hashtable ipidsToOutgoingConnections = new Hashtable();

    /**
     * The next oid to hand out.
     */
    private static long nextOid = System.currentTimeMillis();
    /**
     * Guards the static nextOid so that concurrent constructors never hand out the same oid;
     * nextOid starts from the clock at class load.
     */
    private static Object oidLock = new Object();

    /**
     * The OID for this object.
     */
    private long oid;

    /**
     * The IPID for the dispinterface side of this object.
     */
    private Uuid dispatchIpid = new Uuid();

    /**
     * The IPID for the IConnectionPointContainer side of this object.
     */
    private Uuid connectionPointContainerIpid = new Uuid();

    /**
     * The IPID for the ISupportErrorInfo side of this object.
     */
    private Uuid supportErrorInfoIpid = new Uuid();

    /**
     * The IPID for the ITypeInfo side of this object.
     */
    private Uuid typeInfoIpid = new Uuid();

    /**
     * An additional IPID that is removed on release.
     */
    private Uuid somethingIpid = new Uuid();

    /**
     * The IPID for the IEnumConnections side of this target.
     */
    private Uuid enumConnectionsIpid = new Uuid();

    /**
     * This is counted by the RPC reference count.  This counts how many
     * remote objects have references to this object.
     */
    long refCount = 0;

    /**
     * The time the last ping was received.
     */
    private long lastPing = System.currentTimeMillis();
    /**
     * Per-instance sequence number taken from nextId in each constructor.
     */
    int id;
    static volatile int nextId = 0;

    Throwable lastException = null;

    /**
     * Used when the caller already owns an oid; it registers five of the fixed ipids and the oid
     * with ObjectExporter before any call can reach this proxy.
     */
    DCOMObjectProxy(Object target, long oid, Object threadContext) {
        super(target, threadContext);

        id = nextId++;
        this.oid = oid;
        ObjectExporter.addIpid(dispatchIpid, this);
        ObjectExporter.addIpid(connectionPointContainerIpid, this);
        ObjectExporter.addIpid(supportErrorInfoIpid, this);
        ObjectExporter.addIpid(typeInfoIpid, this);
        ObjectExporter.addIpid(enumConnectionsIpid, this);
        ObjectExporter.addOid(oid, this);

        // With a nonzero keep-alive the proxy starts holding one reference of its own, so it
        // survives until that reference is dropped; decRefCount treats a count of exactly 1 as
        // that lone reference.
        if (ObjectProxy.proxyKeepAlive != 0)
            incRefCount(1); // you must explicitly release the proxy
    }

    /**
     * Same registration as the other constructor, but the oid comes from the shared nextOid
     * counter.
     */
    DCOMObjectProxy(Object target, Object threadContext) {
        super(target, threadContext);

        id = nextId++;
        // Reading and incrementing nextOid happen under oidLock so that the read and the write are
        // one step.
        synchronized (oidLock) {
            this.oid = nextOid++;
        }
        ObjectExporter.addIpid(dispatchIpid, this);
        ObjectExporter.addIpid(connectionPointContainerIpid, this);
        ObjectExporter.addIpid(supportErrorInfoIpid, this);
        ObjectExporter.addIpid(typeInfoIpid, this);
        ObjectExporter.addIpid(enumConnectionsIpid, this);
        ObjectExporter.addOid(oid, this);

        if (ObjectProxy.proxyKeepAlive != 0)
            incRefCount(1); // you must explicitly release the proxy
    }

    /**
     * Registers an extra ipid for a custom interface; customInterfaceCall later finds its
     * InterfaceDesc here, and release unregisters it along with the others.
     */
    void addInterface(Uuid ipid, Uuid iid) {
        ObjectExporter.addIpid(ipid, this);
        ipidsToInterfaceDescs.put(ipid, InterfaceDesc.get(iid));
    }

    /**
     * Checks if this object is orphaned (no other objects are using it and it
     * has not been pinged by a remote object recently).
     *
     * @param now the time now
     * @return the number of milliseconds in the future to check again
     */
    synchronized long checkIfOrphaned(long now) {
        if (refCount == 0) /*
            * check again in 2 minutes just in case
            */
            /*
            * the proxy was released and another thread
            */
            /*
            * added a reference before this method could
            */
            /* be called */
            return 120000L;

        Log.log(3, this + " was last pinged "
                + (now - lastPing) / 1000 + " seconds ago");

        // Six minutes is 360000 ms. For example, with now = 1,000,000 and lastPing = 700,000, the
        // test 700,000 < 640,000 fails and the method returns 700,000 + 360,000 - 1,000,000 =
        // 60,000 ms until the next check; with lastPing = 600,000 the proxy is released.
        if (lastPing < now - 360000L) {
            Log.log(2,
                    this + " has not been pinged within the last "
                    + 6
                    + " minutes.  Releasing it ...");
            // Subtracting the whole count brings it to exactly zero, which makes decRefCount call
            // release.
            decRefCount(refCount);
            return 120000L;
        } else
            return lastPing + 360000L - now;
    }

    /**
     * EnumConnections takes no in-parameters. It answers with a pointer id, then a reference to a
     * new IEnumConnections object over this connection point's sinks, then HRESULT 0.
     */
    private void connectionEnumConnections(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid) throws IOException {
        Log.log(2, "IConnectionPoint::EnumConnections on "
                + this + " received.");

        // read the in parameters
        inStream.begin("IConnectionPoint::EnumConnections request");
        inStream.end();

        // write the out parameters
        outStream.begin("IConnectionPoint::EnumConnections response");
        outStream
                .writeNDRUnsignedLong(outStream.getNextPtrId(), "uint_32",
                "<ptr id>");
        OutgoingConnection oc = (OutgoingConnection) ipidsToOutgoingConnections
                .get(ipid);
        // The ConnectionsEnumerator is exported as its own object, so the client's later Next
        // calls arrive at the proxy whose target is that enumerator and are handled by
        // enumConnectionsNext.
        ObjectExporter.toStdObjRef(
                new ConnectionsEnumerator(oc),
                Constant.IID_IENUM_CONNECTIONS, null).write(outStream,
                Constant.IID_IENUM_CONNECTIONS, false);
        Log.logVerbose("EnumConnections returning ipid " + enumConnectionsIpid);
        outStream.writeNDRUnsignedLong(0, "uint_32", "result");

        outStream.end();
    }

    /**
     * Advise reads a pointer id and the sink's marshalled object reference, then adds the sink to
     * the OutgoingConnection for the called ipid and returns the cookie with status 0. On any
     * failure it logs, throws RuntimeException and writes no response.
     */
    private void connectionPointAdvise(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid) throws IOException {
        Log.log(2, "IConnectionPoint::Advise on " + this
                + " received.");

        // read the in parameters
        inStream.begin("IConnectionPoint::Advise request");
        inStream.readNDRUnsignedLong("u_int32", "<ptr id>");
        StdObjRef sink = new StdObjRef(false, inStream);
        inStream.end();
        try {
            // The cookie identifies this sink; the client passes it back to Unadvise to remove the
            // sink.
            long cookie = ((OutgoingConnection) ipidsToOutgoingConnections
                    .get(ipid)).addListener(sink);

            // write the out parameters
            outStream.begin("IConnectionPoint::Advise response");
            outStream.writeNDRUnsignedLong(cookie, "DWORD", "pdwCookie");
            outStream.writeNDRUnsignedLong(0, "DWORD", "status");
            outStream.end();
        } catch (InvocationTargetException ex) {
            // InvocationTargetException wraps whatever the reflective add-listener call threw, so
            // the inner exception is the one printed and reported.
            Log.logError(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            ex.getTargetException().printStackTrace();
            throw new RuntimeException(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex
                    .getTargetException()));
        } catch (Exception ex) {
            Log.logError(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            ex.printStackTrace();
            throw new RuntimeException(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
        }
    }

    /**
     * Only Advise (5), Unadvise (6) and EnumConnections (7) are served; any other opnum becomes an
     * out-of-range RpcFault.
     */
    private void connectionPointCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum, Uuid ipid) throws IOException {
        switch (opnum) {
            case 5:
                connectionPointAdvise(inStream, outStream, ipid);
                break;
            case 6:
                connectionUnadvise(inStream, outStream, ipid);
                break;
            case 7:
                connectionEnumConnections(inStream, outStream, ipid);
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }

    /**
     * FindConnectionPoint (opnum 4) is the only method served on this interface.
     */
    private void connectionPointContainerCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum) throws IOException {
        switch (opnum) {
            case 4:
                findConnectionPoint(inStream, outStream);
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));
                // Creates and prints an exception only to put the current call stack in the output
                // before faulting.
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }

    /**
     * Unadvise reads the cookie and removes the matching sink. status starts as DISP_E_EXCEPTION
     * and becomes 0 only after removeListener returns. The finally block writes the response even
     * when a catch block throws.
     */
    private void connectionUnadvise(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid) throws IOException {
        Log.log(2, "IConnectionPoint::Unadvise on " + this
                + " received.");

        // read the in parameters
        inStream.begin("IConnectionPoint::Unadvise request");
        long cookie = inStream.readNDRUnsignedLong("cookie", "u_int32");
        inStream.end();

        long status = AutomationException.DISP_E_EXCEPTION;
        try {
            ((OutgoingConnection) ipidsToOutgoingConnections.get(ipid))
                    .removeListener(cookie);
            status = 0;
        } catch (IllegalAccessException ex) {
            Log.logError(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            throw new RuntimeException(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
        } catch (InvocationTargetException ex) {
            Log.logError(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
            throw new RuntimeException(Strings.translate(
                    Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex
                    .getTargetException()));
        } finally {
            // write the out parameters
            outStream.begin("IConnectionPoint::Unadvise response");
            outStream.writeNDRUnsignedLong(status, "DWORD", "status");
            outStream.end();
        }
    }

    /**
     * Handles calls on ipids added by addInterface or queryInterface. It returns the
     * AutomationException raised by the target so the caller can keep it, and returns null on
     * success or when the call was handed to IDispatch.
     */
    private AutomationException customInterfaceCall(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid, int opnum) throws IOException {
        MemberDesc mdesc = null;
        try {
            InterfaceDesc idesc = (InterfaceDesc) ipidsToInterfaceDescs
                    .get(ipid);
            // An ipid with no description is answered with an out-of-range fault rather than a
            // response.
            if (idesc == null) {
                Object args[] = new Object[]{Integer.toString(opnum), ipid,
                    this};
                Log.log(1, Strings.translate(
                        Strings.CALL_METHOD_ON_NONEXISTANT_IPID, args));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
            }

            // For a root interface (no base) whose description starts its members at opnum 7 or
            // has none, opnums up to 6 are the IDispatch slots, so they go to iDispatchCall. For
            // example, opnum 6 on such an interface becomes IDispatch::Invoke.
            if (idesc.base == null && opnum <= 6
                    && (idesc.opnumOffset == 7 || idesc.members == null))
                /*
                * ah ha - we have a call for a non-existant method
                */
            {
                // this must be an IDispatchCall
                iDispatchCall(inStream, outStream, opnum);
                return null;
            }

            // The Marshaller built from the member description reads the in-parameters now and
            // writes the out-parameters after the call.
            mdesc = idesc.getMember(opnum);
            Marshaller m = new Marshaller(mdesc);
            Object inArgs[] = m.readInParams(inStream);

            // perform the invocation
            Object obj = null;
            AutomationException aex = null;

            // An AutomationException from the target is caught here so that the out-parameters are
            // still written before the HRESULT. Any other throwable goes to the outer catch.
            try {
                obj = invoke(idesc, opnum, inArgs);
            } catch (AutomationException ex) {
                aex = ex;
            }

            // Out-parameters are written even after an exception, with obj left null.
            m.writeOutParams(outStream, obj);

            if (aex == null) /*
                * an automation exception was not thrown by the Java side.
                */ {
                outStream.writeNDRUnsignedLong(0L, "HRESULT", "u_int32");
                return null;
            } else {
                if (aex instanceof AutomationException) /*
                    * the Java side threw an
                    */
                /* AutomationException */ {
                    // The exception's own code becomes the HRESULT that follows the
                    // out-parameters.
                    outStream
                            .writeNDRUnsignedLong(
                            aex.getCode(),
                            "HRESULT", "u_int32");
                    return AutomationException.generateExceptionFor(aex);
                } else /*
                    * the Java side threw some other kind of exception.
                    */ {
                    outStream.writeNDRUnsignedLong(AutomationException.RPC_E_SERVERFAULT, "HRESULT",
                            "u_int32");
                    return AutomationException.generateExceptionFor(aex);
                }
            }
        } catch (RpcFault f) {
            // just rethrow it
            throw f;
        } catch (Throwable ex) {
            // Any other failure, including one during unmarshalling, is logged and turned into an
            // RPC_E_UNEXPECTED fault.
            Log.logError(Strings.translate(
                    Strings.UNEXPECTED_ERROR_INVOKING, ex, mdesc));
            Log.printStackTrace(ex);
            ex.printStackTrace();
            throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
        }
    }

    /**
     * Decrease the reference count on this proxy.
     */
    synchronized void decRefCount(long amount) {
        // Synchronized together with incRefCount and checkIfOrphaned, so count changes and the
        // release they trigger cannot interleave.
        refCount -= amount;

        Log.log(3, "Reference count decreased to " + refCount
                + " on " + this);

        if (refCount == 0) {
            Log.log(3, this + " has been released.");

            // release runs while this monitor is held, at the moment the count reaches exactly
            // zero.
            release();
        } else if (countZeroTime != -1 && refCount == 1
                && ObjectProxy.proxyKeepAlive != 0) {
            // When keep-alive is on and only the proxy's own reference is left, this stamps a
            // deadline proxyKeepAlive ms ahead; for example, a keep-alive of 30000 at time 1000
            // gives 31000. A countZeroTime of -1 turns this off.
            countZeroTime = System.currentTimeMillis()
                    + ObjectProxy.proxyKeepAlive;
        }
    }

    /**
     * Only Next (opnum 3) is served on IEnumConnections.
     */
    private void enumConnectionsCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum, Uuid ipid) throws IOException {
        switch (opnum) {
            case 3:
                enumConnectionsNext(inStream, outStream, ipid);
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }

    /**
     * Next reads the requested count, caps it at the number of connections, and fills parallel
     * cookie and sink arrays. It writes a conformant varying array header (maximum, offset 0,
     * actual), each entry's pointer id and cookie, and the sink references, then the actual count
     * again and the status.
     */
    private void enumConnectionsNext(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid) throws IOException {
        Log.log(2, "IEnumConnections::next request received.");

        inStream.begin("IEnumConnections::next request");
        long cConnections = inStream.readNDRUnsignedLong("ULONG",
                "cConnections");
        // This proxy's target is the ConnectionsEnumerator exported by connectionEnumConnections.
        ConnectionsEnumerator c = (ConnectionsEnumerator) target;
        inStream.end();

        // The wire value is unsigned 32-bit; the range check comes before the cast to int.
        if (cConnections < 0 || cConnections > Integer.MAX_VALUE)
            throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);

        // no more can be returned than the connection point holds
        int size = (int) Math.min(cConnections, c.size());
        // Example: a request for 10 with 3 connections sizes both arrays to 3.
        long cookies[] = new long[size];
        StdObjRef sinks[] = new StdObjRef[size];

        // enumerateNext fills up to size entries and returns how many it filled; only that many
        // entries are written.
        int actual = c.enumerateNext(ipid, cookies, sinks);
        outStream.begin("IEnumConnections::next response");
        outStream.writeNDRUnsignedLong(cConnections, "uint_32",
                "expected count");
        outStream.writeNDRUnsignedLong(0, "uint_32", "offset");
        outStream.writeNDRUnsignedLong(actual, "uint_32", "actual");

        for (int i = 0; i < actual; i++) {
            // Each entry's cookie value also serves as its pointer id.
            outStream.writeNDRUnsignedLong(cookies[i], "uint_32", "<ptr id>");
            outStream.writeNDRUnsignedLong(cookies[i], "uint_32", "cookie");
        }

        for (int i = 0; i < actual; i++) {
            // A null sink is skipped, so fewer references than actual may follow.
            if (sinks[i] != null)
                sinks[i].queryInterface(Constant.IID_IUNKNOWN, null).write(
                        outStream, Constant.IID_IUNKNOWN, false);
        }

        outStream.writeNDRUnsignedLong(actual, "uint_32", "actual");
        // 0 only when exactly the requested number was returned; in the example of 3 returned out
        // of 10 requested, status is 1.
        outStream.writeNDRUnsignedLong(actual == cConnections ? 0 : 1,
                "uint_32", "status");

        outStream.end();
    }

    /**
     * Looks up the OutgoingConnection for the requested interface id. If there is none, it builds
     * one from the target's add-listener and remove-listener methods, giving it a fresh ipid. It
     * then returns an IConnectionPoint reference or an error result.
     */
    private void findConnectionPoint(NDRInputStream inStream,
            NDROutputStream outStream) throws IOException {
        inStream.begin("IConnectionPointContainer::FindConnectionPoint request");
        Uuid iid = inStream.readUuid("REFIID", "riid");
        inStream.end();

        Log.log(3,
                "IConnectionPointContainer::FindConnectionPoint request for "
                + iid + " on " + this);

        OutgoingConnection oc = (OutgoingConnection) iidsToOutgoingConnections
                .get(iid);

        if (oc == null) {
            String className = ObjectProxy.iidToConstField(iid);
            // cpw may be null, and then the listener methods are looked up on the target itself.
            Class cpw = getConnectionPointWrapper(className);

            Method method = findAddListenerMethod(className,
                    getConnectionPointWrapperTarget(cpw));
            Method removeMethod = findRemoveListenerMethod(method);

            // Both methods are needed; if either is missing, oc stays null and the error response
            // below is sent.
            if (method != null && removeMethod != null) {
                Uuid cpid = new Uuid();

                ObjectExporter.addIpid(cpid, this);

                Log.log(3, "Adding outgoing connection");
                try {
                    // With a wrapper class the connection is built from that class; without one,
                    // the sink interface name is taken from the first parameter type of the
                    // add-listener method.
                    if (cpw != null)
                        oc = new OutgoingConnection(target, method,
                                removeMethod, cpw, cpid, iid);
                    else {
                        Class sinks[] = method.getParameterTypes();
                        oc = new OutgoingConnection(target, method,
                                removeMethod, sinks[0].getName(), cpid, iid);
                    }

                    // The ipid key routes later Advise, Unadvise and EnumConnections calls through
                    // handleCall; the iid key lets a later FindConnectionPoint for the same
                    // interface reuse this connection.
                    ipidsToOutgoingConnections.put(cpid, oc);
                    iidsToOutgoingConnections.put(iid, oc);
                } catch (ClassNotFoundException | NoSuchMethodException ex) {
                    // The ipid registered above is removed again, so nothing routes to a
                    // connection that was never built.
                    ObjectExporter.removeIpid(cpid);
                    Log.logError(Strings.translate(Strings.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
                }
            }
        }

        if (oc != null) {
            // The reference handed out points at the connection point's own ipid on this proxy,
            // and toStdObjRef also raises refCount.
            Uuid ccpid = (Uuid) oc.getConnectionPointId();

            // write the out parameters
            outStream.begin("IConnectionPointContainer::FindConnectionPoint response");
            outStream.writeNDRUnsignedLong(outStream.getNextPtrId(),
                    "uint_32", "<ptr id>");
            toStdObjRef(ccpid).write(outStream,
                    Constant.IID_ICONNECTION_POINT, false);
            outStream.writeNDRUnsignedLong(0, "uint_32", "result");
            outStream.end();
        } else {
            Log.logError(Strings.translate(
                    Strings.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED,
                    this));

            // write the out parameters
            outStream.begin("IConnectionPointContainer::FindConnectionPoint response");
            // A null pointer (id 0) and a failure HRESULT are written in place of the reference.
            outStream.writeNDRUnsignedLong(0, "uint_32", "<ptr id>");
            outStream.writeNDRUnsignedLong(
                    -2147220992L, "uint_32",
                    "result");
            outStream.end();
        }
    }

    long getLastPing() {
        return lastPing;
    }

    /**
     * Order matters: the container ipid is checked first, then any connection point ipid, then the
     * other fixed ipids, and anything unmatched is treated as a custom interface. Only that last
     * path can return a non-null exception.
     */
    AutomationException handleCall(NDRInputStream inStream,
            NDROutputStream outStream, Uuid ipid, int opnum) throws IOException {
        if (ipid.equals(connectionPointContainerIpid))
            connectionPointContainerCall(inStream, outStream, opnum);
        else if (ipidsToOutgoingConnections.containsKey(ipid))
            connectionPointCall(inStream, outStream, opnum, ipid);
        else if (ipid.equals(dispatchIpid))
            iDispatchCall(inStream, outStream, opnum);
        else if (ipid.equals(supportErrorInfoIpid))
            supportErrorInfoCall(inStream, outStream, opnum);
        else if (ipid.equals(typeInfoIpid))
            typeInfoCall(inStream, outStream, opnum);
        else if (ipid.equals(enumConnectionsIpid))
            enumConnectionsCall(inStream, outStream, opnum, ipid);
        else
            return customInterfaceCall(inStream, outStream, ipid, opnum);
        return null;
    }

    /**
     * IDispatch opnums 3 to 6 are GetTypeInfoCount, GetTypeInfo, GetIDsOfNames and Invoke; any
     * other opnum faults.
     */
    private void iDispatchCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum) throws IOException {
        switch (opnum) {
            case 3:
                iDispatchGetTypeInfoCount(inStream, outStream);
                break;
            case 4:
                iDispatchGetTypeInfo(inStream, outStream);
                break;
            case 5:
                iDispatchGetIdsOfNames(inStream, outStream);
                break;
            case 6:
                iDispatchInvoke(inStream, outStream);
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD,
                        Integer.toString(opnum), this));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }

    /**
     * Resolves a single member name to a dispid. memid starts at -1 and result at
     * DISP_E_UNKNOWNNAME, and both change only on the paths below.
     */
    private void iDispatchGetIdsOfNames(NDRInputStream inStream,
            NDROutputStream outStream) throws IOException {
        int memid = -1;
        long result = AutomationException.DISP_E_UNKNOWNNAME;

        // read in parameters
        inStream.begin("IDispatch::GetIDsOfNames request");
        inStream.readUuid("GUID", "riid");
        long cNames = inStream.readNDRUnsignedLong("u_int32", "nr of names");

        // More than one name means named parameters were requested; the reply then carries memid 0
        // and DISP_E_NONAMEDARGS.
        if (cNames != 1) /*
            * can't currently handle named parameters - check that's what it is
            */ {
            memid = 0;
            result = AutomationException.DISP_E_NONAMEDARGS;
            Log.log(1, Strings
                    .translate(Strings.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED,
                    this));
        } else {
            // The name arrives as a pointer id followed by a conformant varying string header:
            // maximum count, offset and actual count.
            inStream.readNDRUnsignedLong("u_int32", "<ptr id>");
            /* skip over array length info */ inStream.readNDRUnsignedLong(
                    "u_int32", "name length");
            inStream.readNDRUnsignedLong("u_int32", "name offset");
            inStream.readNDRUnsignedLong("u_int32", "name length");
            // The name is uppercased before lookup, so names that differ only in case resolve to
            // the same memid.
            String str = inStream.readUnicodeString("member name").toUpperCase();
            inStream.readNDRUnsignedLong("u_int32", "cNames");

            // read locale id
            inStream.readNDRUnsignedLong("u_int32", "lcid");
            inStream.end();

            // perform the method
            memid = getIdOfName(str);
            if (memid != -1) {
                result = 0;
                Log.log(2, "IDispatch::GetIDsOfNames request on "
                        + this + " for " + str + ". Returning memid " + memid);
            } else
                Log
                        .log(1, Strings.translate(
                        Strings.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER,
                        this, str));
        }

        // write parameters
        outStream.begin("IDispatch::GetIDsOfNames response");
        // The reply always holds an array of exactly one dispid.
        outStream.writeNDRUnsignedLong(1, "u_int32", "rgdispid length");

        // write out the dispatch id
        outStream.writeNDRUnsignedLong(memid, "u_int32", "rgdispid");

        // write status
        outStream.writeNDRUnsignedLong(result, "u_int32", "status");

        // finish up
        outStream.end();
    }

    /**
     * Perform an IDispatch GetTypeInfo call.
     *
     * @param inputStream the input stream
     * @param outputStream the output stream
     */
    private void iDispatchGetTypeInfo(NDRInputStream inputStream,
            NDROutputStream outputStream) throws IOException {
        // Consumes the index and locale, then returns a null type info pointer with
        // DISP_E_BADINDEX.
        Log
                .log(
                2,
                "IDispatch::GetTypeInfo request received on "
                + this
                + ".  We do not support type info.");

        // read in parameters
        inputStream.begin("IDispatch::GetTypeInfo request");
        inputStream.readNDRUnsignedLong("u_int32", "iTInfo");
        inputStream.readNDRUnsignedLong("u_int32", "lcid");
        inputStream.end();

        // we cannot give type libraries
        // if we did there would need to be an intereface list in the ObjectProxy
        outputStream.begin("IDispatch::GetTypeInfo response");
        outputStream.writeNDRUnsignedLong(0L, "uint_32", "<ptr id>");
        outputStream.writeNDRUnsignedLong(AutomationException.DISP_E_BADINDEX, "uint_32", "result");
        outputStream.end();
    }

    /**
     * Reports zero type infos with E_NOTIMPL.
     */
    private void iDispatchGetTypeInfoCount(NDRInputStream inStream,
            NDROutputStream outStream) throws IOException {
        Log
                .log(
                2,
                "IDispatch::GetTypeInfoCount request received on "
                + this
                + ".  We do not support type info.");

        // read in parameters
        inStream.begin("IDispatch::GetTypeInfoCount request");
        inStream.end();

        // we cannot give type libraries
        // if we did there would need to be an intereface list in the ObjectProxy
        outStream.begin("IDispatch::GetTypeInfoCount response");
        outStream.writeNDRUnsignedLong(0L, "uint_32", "count");
        outStream.writeNDRUnsignedLong(AutomationException.E_NOTIMPL, "uint_32", "result");
        outStream.end();
    }

    /**
     * Reads the Invoke request in wire order: dispid, riid, lcid, flags, DISPPARAMS, the named
     * dispids, then the by-ref count, indices and values. It then reorders named arguments,
     * invokes the target and writes the response.
     */
    private void iDispatchInvoke(NDRInputStream inStream,
            NDROutputStream outStream) throws IOException {
        // read in parameters
        Object servant = target;
        int stage_ = -1;
        Variant inOutParams[] = null;
        int inOutParamIndices[] = null;
        Variant vret = null;

        try {
            inStream.begin("IDispatch::Invoke request");

            int memid = inStream.readNDRLong("DISPID", "dispIdMember");
            inStream.readUuid("REFIID", "riid");
            inStream.readNDRUnsignedLong("u_int32", "lcid");
            long wFlags = inStream.readNDRUnsignedLong("DWORD", "dwFlags");

            // read in dispparams
            int namedArgCount[] = new int[1];
            // namedArgCount is a one-element array so that readDispParams can return a second
            // value besides the arguments.
            Variant[] fargs = readDispParams(inStream, wFlags, namedArgCount);

            int numArgs = fargs.length;

            // read in named params
            int[] functionNamedParams = readNamedArgs(inStream,
                    namedArgCount[0]);

            long cVarRef = inStream.readNDRUnsignedLong("u_int32",
                    "cVarRef");
            // Each by-ref entry names one argument, so there can be no more of them than
            // arguments.
            if (cVarRef < 0 || cVarRef > numArgs)
                throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
            int nbrOutParams = (int) cVarRef;
            inOutParamIndices = new int[nbrOutParams];

            // read in the array of parameter indicies that "are by ref" - in this dll's interpretation
            inOutParams = readByRefArgs(inStream, fargs, inOutParamIndices);

            // shuffle so named parameters match the right field
            moveNamedArgs(fargs, functionNamedParams, wFlags);

            // do the invocation
            vret = performIDispatchInvoke(memid, wFlags, fargs);

            // shuffle back the out parameters
            // the list is relative to the end of the list
            // its a bit tricky to match up the actual members of the arrays
            for (int i = 0; i < nbrOutParams; i++) {
                // The indices count from the end of fargs. With 3 arguments, index 0 is fargs[2].
                // If that slot is null after the call, the value is sent back as null.
                Variant v = fargs[fargs.length - inOutParamIndices[i] - 1];
                /* check for an empty parameter */
                if (v == null)
                    inOutParams[i] = null;
            }

            // send results back
            sendInvokeResponse(outStream, null, vret, inOutParams);
        } catch (AutomationException ex) {
            // An AutomationException from any step still produces a normal response, with the
            // error in EXCEPINFO and the status.
            sendInvokeResponse(outStream, ex, null, null);
        } catch (Throwable ex) {
            /* dont know what this could be */
            Log.logError(Strings.translate(
                    Strings.UNEXPECTED_ERROR_AT_STAGE, Integer
                    .toString(stage_), ex));
            ex.printStackTrace();
            throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
        }
    }

    /**
     * Any keep-alive deadline set by decRefCount is cleared here (countZeroTime becomes 0) unless
     * the feature is off (-1).
     */
    synchronized void incRefCount(int amount) {
        refCount += amount;

        if (countZeroTime != -1)
            countZeroTime = 0;

        Log.log(3, "Reference count increased to " + refCount
                + " on " + this);
    }

    /**
     * Named values occupy the last paramNames.length slots of fargs. Those slots are cleared and
     * the i-th named dispid receives the value at position length-1-i. Example: 3 arguments with
     * dispids {0, 2} give fargs[0] = copy[2] and fargs[2] = copy[1], with slot 1 left null. A
     * dispid outside the array throws, and iDispatchInvoke turns that into RPC_E_UNEXPECTED.
     */
    void moveNamedArgs(Variant[] fargs, int[] paramNames, long wFlags) {
        if (paramNames == null)
            return;

        Variant copyArgs[] = new Variant[fargs.length];
        for (int i = 0; i < fargs.length; i++) {
            copyArgs[i] = fargs[i];
            if (i >= fargs.length - paramNames.length) // the positional arguments come first
                fargs[i] = null;
        }

        if ((wFlags & 4L) != 0 /*
            * the member is a propertyput function
            */
        && paramNames.length == 1) // / and there is only one argument
        {
            // This also changes the caller's array: whatever dispid arrived is replaced by 0, so a
            // property's new value lands in slot 0.
            paramNames[0] = 0; // / then it must be argument 0 we modify
        }

        for (int i = 0; i < paramNames.length; i++) {
            fargs[paramNames[i]] = copyArgs[copyArgs.length - i - 1];
        }
    }

    /**
     * Calls to this method are considered a Keep Alive notification from the
     * remote machine.
     */
    void ping() {
        lastPing = System.currentTimeMillis();
    }

    /**
     * Drops one reference, which releases the proxy if none remain.
     */
    void proxyHasExpired() {
        decRefCount(1);
    }

    /**
     * Known interfaces map to the fixed ipids. The VB collection, IEnumVARIANT and other described
     * interfaces get a fresh ipid on every query, recorded in ipidsToInterfaceDescs so that
     * release removes it. Each successful return raises refCount through toStdObjRef.
     */
    StdObjRef queryInterface(Uuid iid) {
        // IEnumConnections is offered only when the target itself is a ConnectionsEnumerator.
        if (iid.equals(Constant.IID_IENUM_CONNECTIONS)
                && target instanceof ConnectionsEnumerator) {
            Log.log(3,
                    "Query interface for IEnumConnections on " + this);
            return toStdObjRef(enumConnectionsIpid);
        } else if (iid.equals(Constant.IID_ICONNECTION_POINT_CONTAINER)) {
            Log
                    .log(
                    3,
                    "Query interface for IConnectionPointContainer on " + this);
            return toStdObjRef(connectionPointContainerIpid);
        } else if (iid.equals(Constant.IID_IDISPATCH)) {
            Log.log(3, "Query interface for IDispatch on "
                    + this);
            return toStdObjRef(dispatchIpid);
        } else if (iid.equals(Constant.IID_IUNKNOWN)) {
            Log.log(3, "Query interface for IUknown on " + this);
            // IUnknown is answered with the IDispatch ipid.
            return toStdObjRef(dispatchIpid);
        } else if (iid.equals(Constant.IID_ISUPPORT_ERROR_INFO)) {
            Log.log(3,
                    "Query interface for ISupportErrorInfo on " + this);
            return toStdObjRef(supportErrorInfoIpid);
        } else if (iid.equals(Constant.IID_VB_COLLECTION)) {
            // This local variable shadows the target field; a null result means the object cannot
            // be served as a collection, and the query fails.
            Collectionable target = _CollectionProxy.forObject(this.target);

            if (target != null) {
                Uuid vb_ipid = new Uuid();
                ObjectExporter.addIpid(vb_ipid, this);
                ipidsToInterfaceDescs.put(vb_ipid, _CollectionProxy.interfaceDesc);
                addIntermediary(iid, target);
                Log
                        .log(3,
                        "Successful query interface for VB Collection on "
                        + this);
                return toStdObjRef(vb_ipid);
            } else {
                Log.log(3,
                        "Failed queryInterface for VB Collection on " + this);
                return null;
            }
        } else if (iid.equals(Constant.IID_IENUM_VARIANT)) {
            if (target instanceof EnumerationWrapper) {
                Uuid vb_ipid = new Uuid();
                ObjectExporter.addIpid(vb_ipid, this);
                ipidsToInterfaceDescs.put(vb_ipid, InterfaceDesc
                        .get(Constant.IID_IENUM_VARIANT));
                Log.log(3,
                        "Successful query interface for IEnumVariant on "
                        + this);
                return toStdObjRef(vb_ipid);
            } else {
                Log.log(3,
                        "Failed queryInterface for IEnumVariant on "
                        + this);
                return null;
            }
        }

        findWrapper(iid);

        InterfaceDesc idesc = InterfaceDesc.get(iid);
        if (idesc != null) {
            // A description is used only when the target is an instance of its targetClass;
            // otherwise the query fails with a logged error.
            if (idesc.targetClass.isInstance(target)) {
                Uuid ipid = new Uuid();
                ObjectExporter.addIpid(ipid, this);
                ipidsToInterfaceDescs.put(ipid, idesc);
                StdObjRef ref = toStdObjRef(ipid);
                Log.log(3, "Successful query interface for "
                        + Constant.nameFor(iid) + " on " + this
                        + " returning " + ref);
                return ref;
            } else {
                Log.logError(Strings.translate(
                        Strings.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS,
                        target, idesc.targetClass));
            }
        } else {
            Log.logError(Strings.translate(Strings.INTERFACE_IS_NULL, iid));
        }

        Log.log(3, "Unsuccessful query interface for "
                + Constant.nameFor(iid) + " on " + this);

        return null;
    }

    /**
     * Reads the by-ref section: a count, the indices, the count again, 4-byte markers, then one
     * 8-aligned variant per index. Each variant replaces the argument at its reversed position, so
     * the call sees the by-ref value and inOutParams holds the same objects for the response.
     */
    private Variant[] readByRefArgs(NDRInputStream inStream, Variant[] fargs,
            int[] inOutParamIndices) throws IOException {
        // the list is relative to the end of the list
        // its a bit tricky to match up the actual members of the arrays
        inStream.readNDRUnsignedLong("u_int32", "cVarRef");
        int nbrOutParams = inOutParamIndices.length;
        for (int i = 0; i < nbrOutParams; i++)
            inOutParamIndices[i] = (int) inStream.readNDRUnsignedLong("u_int32",
                    "varbyRefIdx[" + i + "]");

        // but the actual length
        inStream.readNDRUnsignedLong("u_int32", "cVarRef");

        // skip the 4-byte markers preceding the by-ref variants
        if (nbrOutParams > 0) {
            // If the first 4 characters are not "User", one more 4-byte group is read. After that,
            // one 4-byte group is read for each remaining by-ref parameter.
            String userS = inStream.readChars(4,
                    "pickled onions drinking lucazade");
            if (!userS.equals("User")) {
                userS = inStream.readChars(4,
                        "pickled onions drinking lucazade");
            }

            for (int i = 1; i < nbrOutParams; i++) {
                String userU = inStream.readChars(4,
                        "pickled onions drinking lucazade");
            }
        }
        Variant inOutParams[] = new Variant[nbrOutParams];
        for (int i = 0; i < nbrOutParams; i++) {
            inStream.align(8);
            // The index is checked before use, so a bad index gives RPC_E_UNEXPECTED instead of an
            // array exception.
            if (inOutParamIndices[i] < 0
                    || inOutParamIndices[i] >= fargs.length)
                throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
            // Example: with 4 arguments, index 1 gives pos 2.
            int pos = fargs.length - inOutParamIndices[i] - 1;
            Variant v = new Variant("Parameter " + pos);
            inOutParams[i] = v;
            fargs[pos] = v;
            v.read(inStream);
        }
        return inOutParams;
    }

    /**
     * Reads two pointer ids, the argument count, the named count (returned through namedArgCount),
     * the conformance count, one 4-byte marker per argument, then the variants, each 8-aligned.
     */
    private Variant[] readDispParams(NDRInputStream inStream, long wFlags,
            int[] namedArgCount) throws IOException {
        // read the DISPPARAMS data
        inStream.begin("DISPPARAMS * pDispParams");
        inStream.readNDRUnsignedLong("u_int32", "<rgvarg ptr id>");
        inStream.readNDRUnsignedLong("u_int32", "<rgdispidNamedArgs ptr id>");
        long cArgs = inStream.readNDRUnsignedLong("u_int32", "cArgs");
        if (cArgs < 0 || cArgs > Integer.MAX_VALUE)
            throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
        int numArgs = (int) cArgs;

        // read in parameter names
        long cNamedArgs = inStream.readNDRUnsignedLong("u_int32",
                "cNamedArgs");
        // There cannot be more named arguments than arguments.
        if (cNamedArgs < 0 || cNamedArgs > numArgs)
            throw new RpcFault(AutomationException.RPC_E_UNEXPECTED);
        namedArgCount[0] = (int) cNamedArgs;
        inStream.readNDRUnsignedLong("u_int32", "cArgs");

        // skip one 4-byte marker per argument
        for (int i = 0; i < numArgs; i++)
            inStream.readChars(4, "pickled onions drinking lucazade");

        Variant fargs[] = new Variant[numArgs];

        // Variants are filled from the last slot down, so the first one on the wire lands in
        // fargs[numArgs-1]; the by-ref and named-argument index math relies on this order.
        for (int i = numArgs - 1; i >= 0; i--) {
            inStream.align(8);
            fargs[i] = new Variant("Parameter " + i);
            fargs[i].read(inStream);
        }

        // The stream is aligned to 4 or 8 depending on alignRemainder(8) before the fields that
        // follow DISPPARAMS.
        if (inStream.alignRemainder(8) >= 4)
            inStream.align(4);
        else
            inStream.align(8); // required for "\0" padding between pDispParams
        // and cArgs in this call
        inStream.end();
        return fargs;
    }

    /**
     * Returns null when there are no named arguments, and moveNamedArgs then leaves fargs as it
     * is.
     */
    int[] readNamedArgs(NDRInputStream inStream, int n) throws IOException {
        if (n == 0)
            return null;

        int[] functionNamedParams = new int[n];

        // The array's conformance count is read and ignored; n from DISPPARAMS controls the loop.
        inStream.readNDRUnsignedLong("u_int32", "<array length>");

        for (int i = 0; i < n; i++)
            functionNamedParams[i] = (int) inStream.readNDRUnsignedLong(
                    "int32", "dispid");
        return functionNamedParams;
    }

    /**
     * Called from decRefCount under the lock when the count reaches zero. It unregisters the fixed
     * ipids, every ipid in ipidsToInterfaceDescs, every connection point ipid and the oid, then
     * reports the target as released and unreferenced.
     */
    private void release() {
        if (dispatchIpid != null)
            ObjectExporter.removeIpid(dispatchIpid);
        if (connectionPointContainerIpid != null)
            ObjectExporter.removeIpid(connectionPointContainerIpid);
        if (supportErrorInfoIpid != null)
            ObjectExporter.removeIpid(supportErrorInfoIpid);
        if (typeInfoIpid != null)
            ObjectExporter.removeIpid(typeInfoIpid);
        if (somethingIpid != null)
            ObjectExporter.removeIpid(somethingIpid);
        if (enumConnectionsIpid != null) {
            ObjectExporter.removeIpid(enumConnectionsIpid);
            // A target that is a ConnectionsEnumerator is told that enumeration through this ipid
            // has finished.
            if (target instanceof ConnectionsEnumerator)
                ((ConnectionsEnumerator) target)
                        .enumerateFinished(enumConnectionsIpid);
        }

        if (ipidsToInterfaceDescs != null) {
            // cleanup ipids to ipid->Java Object mapping
            Enumeration e = ipidsToInterfaceDescs.keys();
            while (e.hasMoreElements()) {
                Uuid ipid = (Uuid) e.nextElement();
                ObjectExporter.removeIpid(ipid);
            }
        }
        // and the connection points found on it
        Enumeration cps = ipidsToOutgoingConnections.keys();
        while (cps.hasMoreElements())
            ObjectExporter.removeIpid((Uuid) cps.nextElement());

        ObjectExporter.removeOid(oid);
        ObjectExporter.proxyReleased(target);

        UnreferencedNotifier.unreferenced(target);

        // make sure it gets garbage collected
        target = null;
        eventSource = null;
    }

    /**
     * Writes the Invoke response: the return variant, EXCEPINFO, pArgErr, the by-ref values and a
     * status. code is 0 on success; otherwise the exception's code is written both as SCODE and as
     * the final status.
     */
    void sendInvokeResponse(NDROutputStream outStream, AutomationException aex,
            Variant vret, Variant[] parms) throws IOException {
        outStream.begin("IDispatch::Invoke response");

        // User[U]User[U]User[U]
        outStream.write("User", "Padding");

        // need to write the return variant
        outStream.writeNDRUnsignedLong(1, "u_int32", "pad");

        // A null return value is written through Variant.writeNullArg.
        if (vret == null) {
            Variant.writeNullArg(outStream);
        } else {
            vret.write(outStream);
        }

        // write anything else
        outStream.writeNDRUnsignedLong(0, "u_int32", "value");

        outStream.write("UserUserUser", "Padding");

        // work out what error information will have to be sent back
        String helpFile = null, description = null, source = null;
        long code = 0;
        // Source, description and help file are filled only when there is an exception; otherwise
        // all three BSTRs are written as null.
        if (aex != null) {
            code = aex.getCode();
            description = aex.getDescription();
            source = aex.getSource();
            helpFile = "http://www.vendor.example/doc/";
        }
        // write exception info
        outStream.begin(" EXCEPINFO * pExcepInfo");
        outStream.writeNDRShort(0, "WORD", "wCode");
        outStream.writeNDRShort(0, "WORD", "wReserved");
        outStream.writeNDRUnsignedLong(0, "ULONG", "???");
        outStream.writeNDRUnsignedLong(0, "ULONG", "???");
        outStream.writeNDRUnsignedLong(code, "ULONG", "SCODE");

        outStream.writeBSTR(source, "Source");
        outStream.writeBSTR(description, "Description");
        outStream.writeBSTR(helpFile, "bstrHelpFile");
        outStream.end();

        // write something
        outStream.writeNDRUnsignedLong(0, "u_int32", "pArgErr");

        // write out parameters
        // send back any var parms changed
        if (parms != null && parms.length > 0) {
            // Two passes that must use the same skip test. The first writes a 0 pointer id for
            // each skipped value and a 4-byte "User" marker for each kept one; the second writes
            // the bodies of the kept values, each followed by 8-byte alignment.
            outStream.writeNDRUnsignedLong(parms.length, "u_int32",
                    "count (again?)");
            int i;
            for (i = 0; i < parms.length; i++) {
                // A value is skipped when it is null, or when it is a VT_DISPATCH (9) or
                // VT_UNKNOWN (13) variant whose object is null.
                if (parms[i] == null
                        || (parms[i].getVT() == 9 && parms[i].getVARIANT() == null)
                        || (parms[i].getVT() == 13 && parms[i].getVARIANT() == null))
                    outStream.writeNDRUnsignedLong(0L, "ULONG", "ptr id");
                else
                    outStream.write("User", "jellyfish");
            }
            i = 0;
            outStream.align(8);
            for (i = 0; i < parms.length; i++) {
                if (parms[i] == null
                        || (parms[i].getVT() == 9 && parms[i].getVARIANT() == null)
                        || (parms[i].getVT() == 13 && parms[i].getVARIANT() == null))
                    ; // dont serialize it
                else {
                    parms[i].write(outStream);
                    outStream.align(8);
                }
            }
        } else {
            outStream.writeNDRUnsignedLong(0, "u_int32", "count");
        }

        outStream.writeNDRUnsignedLong(code, "u_int32", "Status");
        outStream.end();
    }

    private void supportErrorInfoCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum) throws IOException {
        // InterfaceSupportsErrorInfo answers 0 for any interface id it receives.
        switch (opnum) {
            case 3:
                inStream.begin("ISupportErrorInfo::InterfaceSupportsErrorInfo request");
                Uuid iid = inStream.readUuid("IID", "riid");
                inStream.end();

                Log.log(2,
                        "ISupportErrorInfo::InterfaceSupportsErrorInfo on "
                        + this);
                Log.log(3,
                        "ISupportErrorInfo::InterfaceSupportsErrorInfo on "
                        + this + " for " + iid);
                outStream
                        .begin("ISupportErrorInfo::InterfaceSupportsErrorInfo response");
                outStream.writeNDRUnsignedLong(0, "u_int32", "result");
                outStream.end();
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }

    /**
     * Convert a long to its NDR hyper encoding.
     *
     * @param val long to convert
     * @return 8 byte array representing the long
     */
    private byte[] toBytes(long val) throws IOException {
        // A fresh stream holds only the 8-byte hyper, so its byte array is exactly that encoding.
        NDROutputStream stream = new NDROutputStream(true, null);
        stream.writeNDRHyper(val, null, null);
        return stream.toByteArray();
    }

    /**
     * Same as toStdObjRef(dispatchIpid): a reference to the IDispatch side of this object.
     */
    StdObjRef toIDispatchStdObjRef() {
        StdObjRef ref = new StdObjRef(oid, ObjectExporter.getOxid(),
                OXIDResolver.getBinding(), dispatchIpid);
        // The reference's public reference count is added to refCount; those references come back
        // later through decRefCount.
        incRefCount(ref.getCPublicRefs());

        return ref;
    }

    /**
     * Convert this proxy to a standard marshalled object reference.
     *
     * @param ipid the IPID this will be a reference to
     * @return the standard object reference
     */
    StdObjRef toStdObjRef(Uuid ipid) {
        StdObjRef ref = new StdObjRef(oid, ObjectExporter.getOxid(),
                OXIDResolver.getBinding(), ipid);
        // Every reference handed out adds its public reference count, so each caller of
        // toStdObjRef raises refCount.
        incRefCount(ref.getCPublicRefs());
        return ref;
    }

    private void typeInfoCall(NDRInputStream inStream,
            NDROutputStream outStream, int opnum) throws IOException {
        // Opnums 3 and 5 write three fixed values without reading the request; any other opnum
        // faults.
        switch (opnum) {
            case 3:
                // GetTypeAttr
                Log.log(2, "ITypeInfo::GetTypeAttr request "
                        + "received on " + this + ". Not implemented.");
                outStream.writeNDRUnsignedLong(1, "u_int32", "result");
                outStream.writeNDRUnsignedLong(1, "u_int32", "result");
                outStream.writeNDRUnsignedLong(1, "u_int32", "result");
                break;
            case 5:
                // GetFuncDesc
                Log.log(2, "ITypeInfo::GetFuncDesc request "
                        + "received on " + this + ". Not implemented.");
                outStream.writeNDRUnsignedLong(1, "u_int32", "result");
                outStream.writeNDRUnsignedLong(1, "u_int32", "result");
                outStream.writeNDRUnsignedLong(0, "u_int32", "result");
                break;
            default:
                Log.log(1, Strings.translate(
                        Strings.ITYPE_INFO_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));
                throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
    }
}
