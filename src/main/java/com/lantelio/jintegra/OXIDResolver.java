/*
 * Serves the IOXIDResolver RPC operations. handleCall dispatches by opnum to resolveOxid (opnums 0
 * and 4), simplePing, complexPing or an inline ServerAlive reply, then sends the marshalled
 * response through the PDUFeeder. The static initializer builds one DualStringArray of TCP/IP
 * string bindings and security bindings and hands it to the single ObjectExporter. Ping sets live
 * in the shared static pingSets table, keyed by a Long set id and each holding a Vector of OIDs.
 * complexPing creates or updates sets, and both ping operations look up each OID in ObjectExporter
 * and ping the proxies found.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OXIDResolver {

	private static final Uuid OXID_RESOLVER_UUID =
		new Uuid("99fcfec4-5260-101b-bbcb-00aa0021347a");

	// OXID accepted by ResolveOxid in addition to the exporter's own OXID.
	final static long ACTIVATOR_OXID = 7021788454466775370L;
	int assocGroupId	 = 117669;
	static boolean initialized = false;

	/**
	 * Read once at class load. When true, handleCall closes the connection after each successful
	 * response, but not after a fault response.
	 */
	static boolean closeConnections = Properties.closeConnections();

	static OXIDResolver theOXIDResolver = new OXIDResolver();
	static ObjectExporter theObjectExporter;

	private static DualStringArray binding;
	/**
	 * Maps a Long set id to the Vector of OIDs that the client keeps alive with pings.
	 */
	private static Hashtable pingSets;
	static Uuid remUnknownIpid;
	private static Hashtable ipidsToObjects;
	static {

		// Make available string bindings for local interface addresses.
		ConnectionHandlerImpl.init(-1);
		binding = new DualStringArray();

		String[] bindings = ConnectionHandlerImpl.getStringBindings(); 
		// Adds one TCP/IP string binding per local address. An empty array leaves a binding with
		// only the two security entries.
		for(int i=0; i < bindings.length; i++) {
			binding.addStringBinding(DualStringArray.TOWER_TCP_IP, bindings[i]);
		}

		binding.addSecurityBinding(0xa, 0xffff, "");
		binding.addSecurityBinding(0, 0, "");
		// The exporter stores this binding in a static field, so resolveOxid later reads the same
		// object back through ObjectExporter.getBinding.
		theObjectExporter = new ObjectExporter(binding);

		pingSets = new Hashtable();
		remUnknownIpid = new Uuid();
		ipidsToObjects = new Hashtable();
	}

	/**
	 * Reads a ComplexPing request, finds or creates its set, and appends the added OIDs. It pings
	 * every OID in the set and only then removes the deleted ones, so OIDs being removed are still
	 * pinged this one last time. The reply carries the set id, so a client that sent 0 learns the
	 * id it must use from then on.
	 */
	private void complexPing(NDRInputStream ndrin, NDROutputStream ndrout) throws IOException {

		ComplexPing ping = new ComplexPing();
		ping.readRequest(ndrin);

		long setId = ping.getSetId();
		Log.log(2,
			"IOXIDResolver::ComplexPing request received on set id: " + setId);
		Vector objectIds = null;
		if(setId == 0) {
			// Newly created Set. Generate set ID, one that no other set has.
			synchronized(pingSets) {
				// Probes upward from the clock value until it finds a free key. For example, at
				// 1000 ms with 1000 and 1001 already taken, the new set gets 1002.
				setId = System.currentTimeMillis();
				while(pingSets.containsKey(new Long(setId))) setId++;
				objectIds = new Vector();
				pingSets.put(new Long(setId), objectIds);
			}
			Log.log(2,
				"IOXIDResolver::ComplexPing created set " + 
				"with id: " + setId);
		} else {
			objectIds = (Vector)pingSets.get(new Long(setId));
			// Existing Set, if ID unrecognized, warn but create anyway.
			if(objectIds == null) {
				Log.log(1,
					Strings.translate(Strings.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT,
					"IOXIDResolver::ComplexPing", Long.toString(setId)));
				objectIds = new Vector();
				Log.log(2,
					"IOXIDResolver::ComplexPing created set " + 
					"with id: " + setId);
				pingSets.put(new Long(setId), objectIds);
			}
		}

		Vector toAdd = ping.getAdd();
		Vector toRemove = ping.getDel();

		for(Enumeration enumeration = toAdd.elements(); enumeration.hasMoreElements();) {
			Object oid = enumeration.nextElement();
			Log.log(3,
				"IOXIDResolver::ComplexPing added " + oid + " to set with id " + setId);
			// Duplicates are appended again. removeElement deletes only the first match, so an OID
			// added twice needs two deletions to leave the set.
			objectIds.addElement(oid);
		}
		ping(setId, objectIds);
		for(Enumeration enumeration = toRemove.elements(); enumeration.hasMoreElements();) {
			Object oid = enumeration.nextElement();
			Log.log(3,
				"IOXIDResolver::ComplexPing removed " + oid + " from set with id " + setId);
			objectIds.removeElement(oid);
		}
		ping.setSetId(setId);
		ping.writeResponse(ndrout, 0);
	}

	static void dumpStructureSizes(java.io.PrintStream writer) {
		writer.println("or.pingSets size is " + pingSets.size());
		writer.println("or.ipidsToObjects size is " + ipidsToObjects.size());
	}

	static DualStringArray getBinding() {
		return binding;
	}

	/**
	 * Any RpcFault raised inside is returned to the caller as a fault response, including the one
	 * for an unknown opnum. An IOException is logged and turned into a fault with a fixed status.
	 */
	void handleCall(PDUFeeder pduFeeder, NDRInputStream ndrin, int opnum, long callid, int contextId, 
			Uuid objectUuid, Uuid causalityId, int authLength, PrintStream trace) {

		try {
			NDROutputStream ndrout = new NDROutputStream(true, trace);
			ndrout.setAligned(true);

			switch(opnum) {

			case 0: resolveOxid(ndrin, ndrout, false); break;
			case 1: simplePing(ndrin, ndrout); break;
			case 2: complexPing(ndrin, ndrout); break;
			// ServerAlive has an empty request body and always replies with HRESULT 0.
			case 3:
				Log.log(2, "IOXIDResolver::ServerAlive request received");
				ndrin.begin("IOXIDResolver::ServerAlive request");
				ndrin.end();

				ndrout.begin("IOXIDResolver::ServerAlive response");
				ndrout.writeNDRUnsignedLong(0, "u_int32", "HRESULT");
				ndrout.end();

				break;

			// Opnum 4 gives the same reply as opnum 0, with a COMVERSION added before the status.
			case 4: resolveOxid(ndrin, ndrout, true); break;

			default:
				Log.log(1,
					Strings.translate(Strings.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED,
					Integer.toString(opnum)));
				throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
			}
			pduFeeder.sendResponse(ndrout, callid, contextId, 0);
			if (closeConnections) {
				pduFeeder.close();
			}
		} catch(RpcFault fault) {
			pduFeeder.sendResponse(fault, callid, contextId);
		} catch(IOException exception) {
			Log.log(1, Strings.translate(Strings.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, exception));
			pduFeeder.sendResponse(new RpcFault(0x06f7L), callid, contextId);
		}
	}

	/**
	 * Each element is cast to Long, matching the Long keys that ObjectExporter.addOid stores.
	 */
	private void ping(long setId, Vector objectIds) {

		for(Enumeration enumeration = objectIds.elements(); enumeration.hasMoreElements();) {

			Long oid = (Long)enumeration.nextElement();
			DCOMObjectProxy objectProxy = ObjectExporter.forOid(oid);

			// The objectProxy is null if the client pinged an OID that is not recognized.
			if(objectProxy != null) {
				Log.log(3,
					"IOXIDResolver pinged object with OID + " + oid + " (" + objectProxy + ")");
				objectProxy.ping();
			}
		}
	}

	/**
	 * Reads the OXID and the list of requested protocol sequences, whose values are discarded. It
	 * then writes a pointer id, the binding length and the binding, the exporter's IPID, an
	 * authentication hint of 1, a COMVERSION for version 2, and a status. The status is 0 even
	 * when the OXID is unknown; that case is only logged.
	 */
	private void resolveOxid(NDRInputStream ndrin, NDROutputStream ndrout, boolean isResolveOxid2) throws IOException {
		String friendlyName = "IOXIDResolver::ResolveOxid" + (isResolveOxid2 ? "2" : "") + " request";
		ndrin.begin(friendlyName + " request");
		long oxid = ndrin.readNDRHyper("hyper", "oxid");
		int cRequestedProtseqs = ndrin.readNDRUnsignedShort("u_int16", "cRequestedProtseqs");
		// A second, u_int32 copy of the count is read and discarded. The loop uses the u_int16
		// value.
		ndrin.readNDRUnsignedLong("u_int32", "cRequestedProtseqs");
		for(int i=0; i < cRequestedProtseqs; i++) {
			ndrin.readNDRUnsignedShort("u_int16", "arRequestedProtseqs[" + i + "]");
		}
		ndrin.end();

		ndrout.begin(friendlyName + " response");

		int status = 0;

		// Check if the OXID sent by the client matches the OXID we gave out,
		// unless the OXID is the Activator's OXID.
		if((oxid != ObjectExporter.getOxid()) && (oxid != ACTIVATOR_OXID)) {
			Log.log(1,
				Strings.translate(Strings.REQUEST_RECEIVED_FOR_UNKNOWN_OXID,
				friendlyName, Long.toHexString(oxid)));
		}
		Log.log(2, friendlyName + " received for OXID: " + oxid);
		// This is the same DualStringArray that the static initializer passed to the exporter.
		DualStringArray binding = ObjectExporter.getBinding();
		Log.log(3, friendlyName + " replying with binding: " + binding);

		ndrout.writeNDRUnsignedLong(ndrout.getNextPtrId(), "u_int32", "<ptr id>");
		ndrout.writeNDRUnsignedLong(binding.getLength()-2, "u_int32", "len");
		binding.write(ndrout);

		ndrout.write(ObjectExporter.getIpid(), "IPID *pipidRemUnknown");
		ndrout.writeNDRUnsignedLong(1, "DWORD", "pAuthnHint");

		if (isResolveOxid2) {
			ndrout.begin("COMVERSION version");
			ndrout.writeNDRUnsignedShort(5, "u_int16", "major");
			ndrout.writeNDRUnsignedShort(2, "u_int16", "minor");
			ndrout.end();
		}

		ndrout.writeNDRUnsignedLong(status, "u_int32", "status");
		ndrout.end();
	}

	/**
	 * Unlike complexPing, an unknown set id is not created here. The reply is HRESULT 1 and no
	 * proxy is pinged. A known set has each of its OIDs pinged and gets HRESULT 0.
	 */
	private void simplePing(NDRInputStream ndrin, NDROutputStream ndrout) throws IOException {

		ndrin.begin("IOXIDResolver::SimplePing request");
		long setId = ndrin.readNDRHyper("hyper", "setid");
		ndrin.end();

		Log.log(2,
			"IOXIDResolver::SimplePing request received on set id: " + setId);
		Vector objectIds = (Vector)pingSets.get(new Long(setId));

		ndrout.begin("IOXIDResolver::SimplePing response");

		if(objectIds == null) {
			Log.log(1,
				Strings.translate(Strings.REQUEST_RECEIVED_ON_UNKNOWN_SET, 
				"IOXIDResolver::SimplePing",  Long.toString(setId)));
			ndrout.writeNDRUnsignedLong(1, "u_int32", "HRESULT");
			ndrout.end();
			return;
		}
		ping(setId, objectIds);
		ndrout.writeNDRUnsignedLong(0, "u_int32", "HRESULT");
		ndrout.end();
	}

}
