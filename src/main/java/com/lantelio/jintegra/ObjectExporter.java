/*
 * Keeps static registries that tie exported Java objects to DCOMObjectProxy instances. oids and
 * ipids map wire identifiers to proxies, and objectsToProxies maps each exported object to its
 * proxy. toStdObjRef is the export path. Existing remote references are re-queried, native mode
 * delegates to NativeObjectProxy, and otherwise a proxy is fetched from the cache or created,
 * subject to the one optional ObjectExportChecker. handleCall only queues incoming calls for
 * RequestHandler. remQueryInterface, remAddRef and remRelease decode IRemUnknown requests and act
 * on the proxies found by IPID. The OXID is fixed from the clock at class load, and resolveOxid
 * compares against it.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Exports local Java objects to DCOM clients and serves the
 *  IRemUnknown requests made on them.
 */
public class ObjectExporter {

	/**
	 * Maps a Long OID to its proxy. It is filled by addOid and emptied by removeOid, and forOid
	 * reads it when ping sets are pinged.
	 */
	private static Hashtable oids = new Hashtable();
	/**
	 * Maps a Uuid IPID to its proxy. forIpid reads it in every IRemUnknown operation.
	 */
	private static Hashtable ipids = new Hashtable();
	/**
	 * Returned by getIpid, and written by resolveOxid as the IRemUnknown IPID.
	 */
	private static Uuid ipid = new Uuid();
	private static long oxid = System.currentTimeMillis();
	private int id;
	private static volatile int nextId = 0;
	/**
	 * Fetched once at class load. toStdObjRef asks it for the current thread's context when
	 * creating a proxy.
	 */
	private static Executor executor = Dispatch.getExecutor();

	/**
	 * Set at most once through setObjectExportListener. While null, every export is allowed.
	 */
	private static ObjectExportChecker objectExportChecker = null;

	private static DualStringArray binding;

	/**
	 * Keyed by the exported object itself. toStdObjRef locks it while it checks and inserts, so
	 * concurrent exports of one object share a single proxy.
	 */
	static JHashtable objectsToProxies = new JHashtable();

	ObjectExporter(DualStringArray binding) {
		// The field is static, so getBinding returns the binding of the most recently constructed
		// exporter. OXIDResolver constructs one at class load.
		this.binding = binding;
		Log.log(2,
			"Object Exporter binding is " + binding + ". OXID is " + oxid);
	}

	static void addIpid(Uuid ipid, DCOMObjectProxy objectProxy) {
		ipids.put(ipid, objectProxy);
	}

	static void addOid(long oid, DCOMObjectProxy objectProxy) {
		oids.put(new Long(oid), objectProxy);
	}

	static void addProxy(Object object, DCOMObjectProxy objectProxy) {
		objectsToProxies.put(object, objectProxy);
	}

	/**
	 * countZeroTime -1 marks a proxy that has already expired, 0 means no deadline, and any other
	 * value is a deadline in milliseconds. For example, with a deadline of 5000 and now at 6000,
	 * the proxy is marked -1 and proxyHasExpired runs once; later passes skip it. The marking is
	 * done under the proxy's lock.
	 */
	static void checkExpiredProxies() {
		long now = System.currentTimeMillis();
		Log.log(3, "Checking for expired proxies");
		ObjectProxy objectProxy = null;

		Enumeration enumeration = objectsToProxies.elements();
		while(enumeration.hasMoreElements()) {
			objectProxy = (ObjectProxy)enumeration.nextElement();
			synchronized(objectProxy) {
				if (objectProxy.countZeroTime != -1L) {
					if ((objectProxy.countZeroTime != 0) &&
						(objectProxy.countZeroTime < now)) {

						Log.log(3,
							"Proxy has expired: " + objectProxy);
						objectProxy.countZeroTime = -1L;
						objectProxy.proxyHasExpired();
					}
				}
			} 
		}
		Log.log(3, "Finished checking for expired proxies.");
	}

	/**
	 * Every proxy is checked against the same timestamp. Proxies whose target is a Jvm are
	 * skipped.
	 */
	static void checkForOrphans() {
		long now = System.currentTimeMillis();
		Log.log(3, "Checking for orphaned Java objects");
		Enumeration enumeration = objectsToProxies.elements();
		while(enumeration.hasMoreElements()) {
			DCOMObjectProxy objectProxy = (DCOMObjectProxy)enumeration.nextElement();
			if (!(objectProxy.getTarget() instanceof Jvm))
				objectProxy.checkIfOrphaned(now);
		}
		Log.log(3, "Finished checking for orphaned Java objects.");
	}

	static void dump() {
		Log.log(3, "ObjectExporter oids: " + oids);
		Log.log(3, "ObjectExporter ipids: " + ipids);

	}

	static void dumpStructureSizes(java.io.PrintStream writer) {
		writer.println("oe.oids size is " + oids.size());
		writer.println("oe.ipids size is " + ipids.size());
	}

	/**
	 * Returns null for an unknown IPID. The IRemUnknown handlers turn that into an error result
	 * instead of throwing.
	 */
	static DCOMObjectProxy forIpid(Uuid ipid) {
		return (DCOMObjectProxy)ipids.get(ipid);
	}

	static DCOMObjectProxy forOid(Long oid) {
		return (DCOMObjectProxy)oids.get(oid);
	}

	static DualStringArray getBinding() {
		return binding;
	}

	static Uuid getIpid() {
		return ipid;
	}

	static long getOxid() {
		return oxid;
	}

	static String getSizes() {
		return "OIDs size is " + oids.size() + ", ipids size is " + ipids.size();
	}

	/**
	 * No work is done on the calling thread. The request and a fresh aligned output stream are
	 * queued, and the reply is built later by RequestHandler.
	 */
	void handleCall(PDUFeeder pduFeeder, NDRInputStream ndrin,
		int opnum, long callId, int contextId, Uuid ipid, Uuid causalityId, int authLength, 
		CallerCredentials creds, PrintStream trace) {

		NDROutputStream ndrout = new NDROutputStream(true, trace);
		ndrout.setAligned(true);

		RequestHandler.addRequest(new RequestHandler(this, pduFeeder, ndrin, ndrout, opnum,
			callId, contextId, ipid, causalityId, authLength, creds));
	}

	static Object localObjectFor(StdObjRef stdObjRef) {
		return stdObjRef == null ? null : stdObjRef.toLocalObject();
	}

	/**
	 * In native mode the proxy cache is bypassed and NativeObjectProxy is asked instead.
	 */
	static ObjectProxy objectProxyFor(Object obj) {
		return Dispatch.isNativeMode()
				? NativeObjectProxy.proxyFor(obj)
				: (ObjectProxy) objectsToProxies.get(obj);
	}

	/**
	 * Dropping the cache entry means the next export of the same object creates a new proxy and
	 * consults the export checker again.
	 */
	static void proxyReleased(Object object) {
		objectsToProxies.remove(object);
	}

	/**
	 * For each interface reference, reads the IPID, the public count and the private count
	 * (discarded), and adds the public count to the proxy. An unknown IPID puts 1 in that slot,
	 * and the other entries are still processed. The reply is the count, one result per entry,
	 * then an overall 0.
	 */
	void remAddRef(NDRInputStream ndrin, NDROutputStream ndrout)
		throws IOException {

		ndrin.begin("IRemUnknown::RemAddRef request");
		int cInterfaceRefs = ndrin.readNDRUnsignedShort("u_int16", "cInterfaceRefs");
		ndrin.readNDRUnsignedLong("u_int32", "cInterfaceRefs");

		long[] hresults = new long[cInterfaceRefs];

		Log.log(2,
			"IRemUnknown::RemAddRef request received on " + cInterfaceRefs + " ipid(s)");

		for(int i=0; i < cInterfaceRefs; i++) {

			ndrin.begin("REMINTERFACEREF        InterfaceRefs[" + i + "]");

			Uuid ipid        = ndrin.readUuid("IPID", "ipid");
			long cPublicRefs = ndrin.readNDRUnsignedLong("u_int32", "cPublicRefs");
			ndrin.readNDRUnsignedLong("u_int32", "cPrivateRefs");

			DCOMObjectProxy target = ObjectExporter.forIpid(ipid);

			if(target != null) {
				Log.log(3, 
					"IRemUnknown::RemAddRef request for " + cPublicRefs + " refs on ipid " +
					ipid + " (" + target + ")");
				hresults[i] = 0;
				// The unsigned 32-bit count is narrowed to int. For example, 4294967295 becomes
				// -1.
				target.incRefCount((int)cPublicRefs);
			} else {
				Log.log(1,
					Strings.translate(Strings.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
					"IRemUnknown::RemAddRef", ipid));
				hresults[i] = 1;
			}
			ndrin.end();
		}
		ndrin.end();

		ndrout.begin("IRemUnknown::RemAddRef response");
		ndrout.writeNDRUnsignedLong(hresults.length, "int32", "result length");

		for (int i=0; i < hresults.length; i++) {
			ndrout.writeNDRUnsignedLong(hresults[i], "HRESULT", "result[" + i + "]");
		}
		ndrout.writeNDRUnsignedLong(0, "HRESULT", "return value");

		ndrout.end();
	}

	/**
	 * Reads the target IPID, a discarded cRefs value and the list of IIDs. For an unknown IPID it
	 * writes a null pointer and RPC_E_INVALID_OBJECT. Otherwise it writes one result per IID in
	 * request order, followed by an overall result.
	 */
	void remQueryInterface(NDRInputStream ndrin, NDROutputStream ndrout)
		throws IOException {

		ndrin.begin("IRemUnknown::RemQueryInterface request");

		Uuid ipid     = ndrin.readUuid("REFIPID", "ripid");
		ndrin.readNDRUnsignedLong("u_int32", "cRefs");
		int cIids     = ndrin.readNDRUnsignedShort("u_int16", "cIids");
		ndrin.readNDRUnsignedLong("u_int32", "cIids");

		Uuid[] iids = new Uuid[cIids];
		for (int i=0; i < cIids; i++) {
			iids[i] = ndrin.readUuid("IID", "iids[" + i +"]");
		}
		ndrin.end();

		ndrout.begin("IRemUnknown::RemQueryInterface response");

		ndrout.begin("REMQIRESULT**       ppQIResults");
		DCOMObjectProxy target = ObjectExporter.forIpid(ipid);
		if(target != null) {
			Log.log(2,
				"IRemUnknown::RemQueryInterface received on " + target);

			// REMQIRESULT[cIids] Pointer
			ndrout.writeNDRUnsignedLong(ndrout.getNextPtrId(), "u_int32", "<ptrId>");
			ndrout.writeNDRUnsignedLong(cIids, "uint_32", "count");

			// sucess stays true only if every IID succeeds, and fail stays true only if every IID
			// fails. For example, with three IIDs of which one is unsupported, both end false and
			// the result is 1. With zero IIDs both stay true and the result is 0.
			boolean sucess = true;
			boolean fail = true;
			// Write REMOQIRESULT items array
			for(int i=0; i < cIids; i++) {

				StdObjRef stdObjRef = target.queryInterface(iids[i]);

				// REMOQIRESULT[i]
				if(stdObjRef == null) {

					Log.log(1,
						Strings.translate(Strings.IREM_UNKNOWN_IID_NOT_SUPPORTED,
						new Object[] {ipid, target, iids[i]}));

					// A failed entry still writes a zeroed STDOBJREF, so every entry in the array
					// has the same layout.
					ndrout.writeNDRUnsignedLong(AutomationException.E_NOINTERFACE, "HRESULT", "hResult");
					ndrout.align(8);
					ndrout.writeNDRUnsignedLong(0L, "u_int32", "flags");
					ndrout.writeNDRUnsignedLong(0L, "u_int32", "cPublicRefs");
					// Zeroed STDOBJREF fields.
					ndrout.writeUnalignedNDRHyper(0L, "hyper", "oxid");
					ndrout.writeUnalignedNDRHyper(0L, "hyper", "oid");
					ndrout.write(Constant.NULL_UUID, "ipid");
					sucess = false;
				} else {
					Log.log(3, 
						"IRemUnknown::RemQueryInterface. Returning ObjRef " + 
						"with IPID " + stdObjRef.getIpid());
					ndrout.writeNDRUnsignedLong(0, "HRESULT", "hResult");
					ndrout.writeNDRUnsignedLong(ndrout.getNextPtrId(), "u_int32", "<ptr id>");

					// Write STDOBJREF structure
					stdObjRef.writeStdObjRef(ndrout);
					fail = false;
				}
			}
			long hresult = 1;				//	S_FALSE if we have partial success
			if(sucess == true) {
				hresult = 0;			// S_OK if all sucessfull
			} else {
				if(fail == true) {
					hresult = AutomationException.E_NOINTERFACE;// total failure
				}
			}

			ndrout.writeNDRUnsignedLong(hresult, "u_int32", "result");
		} else {
			Log.log(1,
				Strings.translate(Strings.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID,
				"IRemUnknown::RemQueryInterface", ipid));
					
			ndrout.writeNDRUnsignedLong(0, "u_int32", "<ptrId>");
			ndrout.writeNDRUnsignedLong(AutomationException.RPC_E_INVALID_OBJECT, "u_int32", "result");
		}

		// The two calls close the ppQIResults section and then the response.
		ndrout.end();
		ndrout.end();
	}

	/**
	 * Works like remAddRef but decrements the counts. Its reply has no leading count, only the
	 * per-entry results and an overall 0.
	 */
	void remRelease(NDRInputStream ndrin, NDROutputStream ndrout)
		throws IOException {

		ndrin.begin("IRemUnknown::RemRelease request");
		int cInterfaceRefs = ndrin.readNDRUnsignedShort("u_int16", "cInterfaceRefs");
		ndrin.readNDRUnsignedLong("u_int32", "cInterfaceRefs");

		long[] hresults = new long[cInterfaceRefs];

		Log.log(2, 
			"IRemUnknown::RemRelease request received on " + cInterfaceRefs + " interface(s)");

		for(int i=0; i < cInterfaceRefs; i++) {

			ndrin.begin("REMINTERFACEREF        InterfaceRefs[" + i + "]");

			Uuid ipid        = ndrin.readUuid("IPID", "ipid");
			long cPublicRefs = ndrin.readNDRUnsignedLong("u_int32", "cPublicRefs");
			ndrin.readNDRUnsignedLong("u_int32", "cPrivateRefs");

			DCOMObjectProxy target = ObjectExporter.forIpid(ipid);

			if(target != null) {
				Log.log(3, 
					"IRemUnknown::RemRelease request for " + cPublicRefs + " refs on ipid " +
					ipid + " (" + target + ")");
				hresults[i] = 0;
				target.decRefCount((int)cPublicRefs);
			} else {
				Log.log(1,
					Strings.translate(Strings.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
					"IRemUnknown::RemRelease", ipid));
				hresults[i] = 1;
			}
			ndrin.end();
		}
		ndrin.end();

		ndrout.begin("IRemUnknown::RemRelease response");

		for (int i=0; i < hresults.length; i++) {
			ndrout.writeNDRUnsignedLong(hresults[i], "HRESULT", "result[" + i + "]");
		}
		ndrout.writeNDRUnsignedLong(0, "HRESULT", "return value");

		ndrout.end();
	}

	static void removeIpid(Uuid ipid) {
		ipids.remove(ipid);
	}

	static void removeOid(long oid) {
		oids.remove(new Long(oid));
	}

	/**
	 * Registers an "object export listener" with JIntegra. This is only useful to a client
	 * who needs to scrutinize or bar Java object exports which might occur as a result of
	 * JIntegra needing to convert the object's type to a suitable form for a COM client.
	 *
	 * @see ObjectExportChecker
	 *
	 * @param checker The object that receives notification when an object is about to be exported
	 * @exception SecurityException Fails if another ObjectExportChecker has already been registered
	*/
	public static synchronized void setObjectExportListener(ObjectExportChecker checker) 
			throws SecurityException {

		// A second registration is rejected even when it passes the same checker, and no method
		// here clears the field.
		if (objectExportChecker != null) {
			throw new SecurityException(Strings.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
		}

		objectExportChecker = checker;
	}

	/**
	 * value may be a Dispatch, RemoteObjRef, StdObjRef or a local Java object to export
	 */
	static StdObjRef toStdObjRef(Object value, Uuid iid, AuthInfo authInfo)
			throws IOException {

		// Existing references are reduced to a StdObjRef and re-queried for the IID, and no local
		// proxy is created. A RemoteObjRef is unwrapped through its dispatch, and a Dispatch gives
		// its own ObjRef.
		StdObjRef remoteTarget = null;
		if(value instanceof RemoteObjRef) {
			remoteTarget = ((RemoteObjRef)value).getJintegraDispatch().getObjRef();
		} else if(value instanceof Dispatch) {
			remoteTarget = ((Dispatch)value).getObjRef();
		} else if(value instanceof StdObjRef) {
			remoteTarget = (StdObjRef)value;
		}

		if (remoteTarget != null) {
			return remoteTarget.queryInterface(iid, authInfo);
		}

		if (Dispatch.isNativeMode()) {
			// A null IID defaults to IDispatch. A thunk pointer of 0 yields null.
			if (iid == null) {
				iid = Constant.IID_IDISPATCH;
			}

			long ptr = NativeObjectProxy.thunkFor(value, iid.toString());
			return (ptr == 0) ? null : new NativeObjRef(iid.toString(), 0, ptr);
		}

		DCOMObjectProxy objectProxy;

		synchronized (ObjectExporter.objectsToProxies) {

                    Log.log(3, "Getting: " + value);
                    objectProxy = (DCOMObjectProxy) objectsToProxies.get(value);

                    if (objectProxy == null) {

 			// The checker is asked only when no proxy is cached, that is, on first export. A
 			// barred object is not cached, so the next attempt asks again.
 			if (objectExportChecker != null && objectExportChecker.exportAllowed(value) == false) {
 				Log.log(3, "Export of object: " + value + " barred");
 				throw new RpcFault(0x8001001BL);
 			} else {
				// allocate a generic causality id for this object
				Object context = executor.getCurrentThreadContext();
				
				// Without an executor context, the current causality id is used instead.
				if (context == null) {
					context = CausalityIdMgr.getCurrentCausalityId();
				}

				objectProxy = new DCOMObjectProxy(value, context);
				Pong.init();
				objectsToProxies.put(value, objectProxy);
			}
                    } else {
                            Log.log(3, "Fetched object from proxy cache");
                    }
		}

		// A null IID gives the IDispatch reference. Otherwise the proxy is queried for the
		// requested interface.
		return iid == null ? objectProxy.toIDispatchStdObjRef()
			: objectProxy.queryInterface(iid);
	}
}
