package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A RemObjectExporter is used to perform the DCOM exchange for all
 * RemObjects exported by a specific DCOM server. This class associates a
 * RemOXIDResolver, OXID, IPID and string bindings.
 */
final class RemObjectExporter
{
    /**
     * Stored and sent back as received.
     */
    private Uuid remUnknownIpid;    // the ipid to create locally - we don't interpret it so don't need endianness
    private volatile DualStringArray stringBinding;
    private long oxid;          // oxid to create locally - we don't interpret it so don't need endianness
    private RemOXIDResolver remOXIDResolver;
    /**
     * Set by other code; null means RPCs for binding resolution run with no auth info.
     */
    AuthInfo authInfo; // used for invoking 
    private boolean allReleased = false;
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static boolean removeUnusedRemObjectExporters = Properties.freeUnusedROEs(); // remove unused ROEs?
    
    /*
     * Store one IntHolder per IPID with a count of the references to it.
     */
    private Hashtable ipidsToCounts = new Hashtable(); // Uuids to IntHolders, non static so per scm
    /**
     * Counts per OID are kept apart from per IPID, because several IPIDs can share one OID and
     * pinging works on OIDs.
     */
    private Hashtable oidsToCounts = new Hashtable(); // Longs to IntHolders, non static so per scm

    // batchedReleases is keyed by IPID, not OID.
    private Hashtable batchedReleases = new Hashtable(); // Uuids to IntHolders, non static so per scm
    private final Object batchedReleasesLock = new Object();
    /**
     * Read once at class load; when false, all releases are sent on the calling thread.
     */
    static boolean threadingAllowed = Dispatch.isThreadingAllowed();
    
    /**
     * Create a new RemObjectExporter and set its associated resolver and OXID
     * (rest to be set once the object has been resolved).
     * @param oxid the OXID for a DCOM server that has been activated
     * @param remOXIDResolver
     */
    RemObjectExporter(long oxid, RemOXIDResolver remOXIDResolver)
    {
        Log.log(2, "New RemObjectExporter initialised for oxid " + oxid + " on " + remOXIDResolver);
        this.oxid = oxid;
        // The string binding stays null until checkStringBinding resolves it.
        this.remOXIDResolver = remOXIDResolver;
    }

    /**
     * Create a new RemObjectExporter with all necessary for immediate use
     * (RpcResolveOXID call bypassed), for callers that already know the
     * IPID of the REMUNKNOWN and the string binding for the OXID.
     * 
     * @param remUnknownIpid the IPID of a REMUNKNOWN that this ROE should make
     * available for use via the parameterised string binding
     * @param stringBinding the string binding that points to the DCOM server
     * @param remOXIDResolver
     */
    RemObjectExporter(long oxid, Uuid remUnknownIpid, DualStringArray stringBinding, RemOXIDResolver remOXIDResolver)
    {
        Log.log(2, "New RemObjectExporter initialised  for oxid " + oxid + ", remUnknownIpid " + remUnknownIpid + " on " + stringBinding);
        this.oxid = oxid;
        this.remOXIDResolver = remOXIDResolver;
        this.remUnknownIpid = remUnknownIpid;        
        this.stringBinding = stringBinding;
    }
    
    /**
     * Adds an objRef to the list of known MARSHALED objRefs
     * @param ipid the ipid that is to be added
     */
    void addObjRef(Uuid ipid, long oid, int count)
    {
        Log.log(2, "Adding " + count + " refs on ipid: " + ipid + ", OID: " + oid);

        // create new count objects in case we need them
        IntHolder ipidCount = new IntHolder(count);
        IntHolder oidCount = new IntHolder(count);
        
        boolean newIpid = false, newOid = false;
        
        String s = ""; // for Log messages
        
        long l = oid;
        Long L = new Long(l);
        synchronized(this)
        {
            IntHolder existingIpidCount = (IntHolder) ipidsToCounts.get(ipid);
            Log.log(3, "Exisiting IPID count is " + existingIpidCount);
            if(existingIpidCount == null) newIpid = true;
            
            if(newIpid) ipidsToCounts.put(ipid, ipidCount);
            else existingIpidCount.add(count);
            // Example: an existing count of 2 plus 3 gives 5; a new IPID reports just the added
            // count.
            int ipidCountValue = newIpid ? count : existingIpidCount.value;
            
            IntHolder existingOidCount = (IntHolder) oidsToCounts.get(L);
            Log.log(3, "Exisiting OID count is " + existingOidCount);
            if(existingOidCount == null) newOid = true;
            
            if(newOid) oidsToCounts.put(L, oidCount);
            else existingOidCount.add(count);
            
            s += "Count on ipid " + ipid + " is now " + ipidCountValue;
            int oidCountValue = newOid ? count : existingOidCount.value;           
            s += ",  count on oid " + l + " is now " + oidCountValue;               
        }        
        Log.log(3, s);
    }
   
    
    /**
     * Add all the OIDs in this holder to the supplied vector
     */
    void addOids(Vector v)
    {
        // clone the table to avoid concurrent modification while enumerating
        Enumeration e = ((Hashtable) oidsToCounts.clone()).keys();
        while(e.hasMoreElements())
        {
            Object oid = e.nextElement();
            if(!v.contains(oid)) v.addElement(oid);
        }
    }

    
    /**
     * Record a release in the list of batched releases.
     */
    void batchRemReleaseRef(Uuid ipid, long oid, int count)
    {
        IntHolder ipidCount;

        // Allocated outside the lock; only kept when the IPID is not yet batched.
        ipidCount = new IntHolder(count);
        synchronized(batchedReleasesLock) // need to prevent 2 threads from writing to batchedReleases at the same time
        {
            IntHolder existingIpidCount = (IntHolder) batchedReleases.get(ipid);
            // Counts for the same IPID are summed, so one RemRelease carries the total.
            if(existingIpidCount == null) batchedReleases.put(ipid, ipidCount);
            else existingIpidCount.add(count);
        }
    }
    
    
    /**
     * Throws a RuntimeException once releaseAll has run, so no call goes out after shutdown.
     */
    private void checkIfAllReleased()
    {
        if(allReleased)
        {
            // once all objRefs have been released this exporter can no longer be used
            String err = Strings.translate(Strings.CANNOT_USE_COM_OBJS, "com.lantelio.jintegra.Cleaner.releaseAll()");
            Log.logError(err);
            throw new RuntimeException(err);        
        }        
    }
    
    private void checkStringBinding() throws IOException
    {
        if(stringBinding == null) // resolve object
        {
            Log.log(3, "Checking string binding for " + this);
            synchronized(this)
            {
                // Double-checked so only one thread sends ResolveOXID; the others see the binding
                // set under the lock.
                if(stringBinding == null) // may have been resolved whilst we were waiting for the lock
                {
                    remOXIDResolver.resolveOXID(this, authInfo);
                }
            }
        }        
    }
    
    /**
     * Return the COMVersion Major used to connect to the parent resolver.
     */
    int getCOMVersionMajor()
    {
        return remOXIDResolver.getCOMVersionMajor(); // may return a negotiated  version
    }
    

    /**
     * Return the COMVersion Minor used to connect to the parent resolver.
     */
    int getCOMVersionMinor()
    {
        return remOXIDResolver.getCOMVersionMinor(); // may return a negotiated  minor version
    }
    
    
    /**
     * Return the oxid associated with this resolver.
     */
    long getOXID()
    {
        return oxid;
    }
    

    /**
     * Invokes a method on the DCOM object to which this RemObjectExporter is
     * associated.
     * 
     * @param ipid ipid of the object
     * @param rpc the method call
     * @param iid 
     * @param authInfo
     * @throws IOException
     */
    void invoke(Uuid ipid, Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException
    {
        // The all-released check comes before resolving, so a released exporter never triggers a
        // ResolveOXID.
        checkIfAllReleased();
        checkStringBinding();
        
        RpcConnectionHandler rch = RpcConnectionHandler.get(stringBinding, iid, authInfo);
        // The shared connection may be bound to another interface, so its context is switched to
        // this iid before sending.
        rch.alterContextTo(iid);
        rpc.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());
        rpc.invoke(rch, ipid, oxid, iid);
    }
    
    
    /**
     * Makes an RemQueryInterface request to the server.
     * @param ipid IPID of the object
     * @param iid IID of the interface that is to be returned
     * @param authInfo
     * @return the objRef for the interface, or null if none was returned
     * @throws IOException
     */
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException
    {
        checkIfAllReleased();
        
        Log.log(3, "Sending RemQueryInterface for iid " + iid + " on ipid " + ipid);
        // A null iid fails here with a NullPointerException before any request is built or sent.
        if(iid == null) iid.toString(); // throw NPE
        RemQueryInterface rqi = new RemQueryInterface(ipid, iid);
        rqi.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());
        checkStringBinding();
        
        rqi.invoke(
            RpcConnectionHandler.get(stringBinding, Constant.IID_IREM_UNKNOWN, authInfo), 
            remUnknownIpid, oxid, 
            Constant.IID_IREM_UNKNOWN);
        if(rqi.getObjRef() == null)
        {
            Log.logError(Strings.translate(Strings.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid));
            return null;
        }
        else
        {
            StdObjRef objRef = rqi.getObjRef();
            // The returned objRef is tied to this exporter and the resolver's binding so later
            // calls route through them.
            objRef.update(remOXIDResolver.getBinding(), this, iid);
            return objRef;
        }
    }
    
    
    /**
     * Releases all objects being referenced within this ROE. Afterwards the
     * ROE can no longer be used.
     */
    synchronized void releaseAll()
    {
        // Pending batched releases are sent first so they are not left behind once the exporter is
        // marked released.
        Releaser.setReleasingAll(true);
        
        // release batched refs as well
        releaseBatchedRemReleaseRefs();
        
        // return if nothing to release
        if(ipidsToCounts.size() == 0)
        {
            allReleased = true;
            return;
        }
        
        Log.log(3, "ReleaseAll() releasing " + ipidsToCounts.size() + " remote DCOM objRefs");
        // Releases every IPID with its full remaining count in one call.
        RemRelease rr = new RemRelease(ipidsToCounts);
        rr.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());
        try 
        {
            checkStringBinding();            
            rr.invoke(
                RpcConnectionHandler.get(stringBinding, Constant.IID_IREM_UNKNOWN, null), 
                remUnknownIpid, oxid, 
                Constant.IID_IREM_UNKNOWN);
        }
        catch(IOException e)
        {
            // ignore error            
            Log.logError(Strings.translate(Strings.ERROR_RELEASING_ALL_OBJ_REFS, e));
        }
        // Marked released even when the RPC failed, so later use is refused either way.
        allReleased = true;
    }

    
    /**
     * Release all objects being referenced within this ROE that are on the
     * batchedReleases list.
     */
    void releaseBatchedRemReleaseRefs()
    {
        Log.log(3, "Releasing batched ...");
        
        // take a copy so that the calling threads don't have to wait for the 
        // return of the RPC
        Hashtable currentBatchedReleases;

        // Swap to a new empty hashtable so releases batched from now on
        // go into the next round
        Hashtable newBatchedReleases = new Hashtable();
        // Takes the lock batchRemReleaseRef writes under, so no write goes into the table being sent.
        synchronized(batchedReleasesLock) 
        {
            currentBatchedReleases = batchedReleases;
            batchedReleases = newBatchedReleases;
        }
        
        // return if nothing to release
        if(currentBatchedReleases.size() == 0)
        {
            Log.log(3, "No batched releases.");
            return;
        }
        Log.log(2, this + " releasing " + currentBatchedReleases.size() + " DCOM objRefs batched through GC");
        
        // release
        RemRelease rr = new RemRelease(currentBatchedReleases);
        rr.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());
        try
        {
            Log.log(3, this + " Checking String binding");            
            checkStringBinding();
            Log.log(3, this + " Checked String binding");
            RpcConnectionHandler rpcConnection = RpcConnectionHandler.get(stringBinding, Constant.IID_IREM_UNKNOWN, null);
            Log.log(3, this + " Created connection handler");
            rr.invoke(rpcConnection, remUnknownIpid, oxid, Constant.IID_IREM_UNKNOWN);
            Log.log(3, "Released");
        }
        catch(IOException e)
        {
            // ignore error, only log it
            Log.logError(Strings.translate(Strings.ERROR_RELEASING_BATCHED_OBJ_REFS, currentBatchedReleases, e));
        }
    }

    
    /**
     * Remove an objRef from the list of known MARSHALED objRefs. Note that this
     * does not actually release anything since the DCOM controls the real
     * reference counting.
     * @param ipid the ipid that is being released
     */
    void releaseObjRef(Uuid ipid, long oid, int count)
    {
        Log.log(3, "Releasing " + count + " refs on ipid: " + ipid + ", OID: " + oid);
        
        String s = "";
        
        long l = oid;
        Long L = new Long(l);

        IntHolder ipidCount, oidCount;
        int ipidCountValue = 0, oidCountValue = 0;
        
        synchronized(this)
        {
            // update client-side ref-count on IPID
            ipidCount = (IntHolder) ipidsToCounts.get(ipid);
            if(ipidCount != null)
            {
                // Counts can go negative when more is released than added; that is logged below,
                // and the entry is removed only at exactly zero.
                ipidCount.sub(count);
                ipidCountValue = ipidCount.value;
                if(ipidCountValue == 0) ipidsToCounts.remove(ipid);
            }
                
            // update client-side ref-count on OID
            oidCount = (IntHolder) oidsToCounts.get(L);
            if(oidCount != null)
            {
                oidCount.sub(count);
                oidCountValue = oidCount.value;
                if(oidCountValue == 0) oidsToCounts.remove(L);
            }
            // The exporter removes itself from its resolver once both tables are empty, so a later
            // use of the OXID creates a fresh exporter.
            if(removeUnusedRemObjectExporters && ipidsToCounts.size() == 0 && oidsToCounts.size() == 0)
            {
                remOXIDResolver.oxidUnused(oxid);
            }
        } // synchronized(this)
        
        if(ipidCount == null) 
        {
           Log.logError(Strings.translate(Strings.ATTEMPT_TO_RELEASE_NON_EXISTENT, "ipid", ipid));
        }
        else
        {
            s += "Count on ipid " + ipid + " is now " + ipidCountValue;
        }

        if(ipidCountValue < 0) 
        {
            Log.logError(Strings.translate(Strings.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, "ipid", ipid));
        }
                
        if(oidCount == null) 
        {
           Log.logError(Strings.translate(Strings.ATTEMPT_TO_RELEASE_NON_EXISTENT, "oid", Long.toString(l)));
        }
        else
        {
            s += ".  Count on oid " + l + " is now " + oidCountValue;
        }
        if(oidCountValue < 0) 
        {
            Log.logError(Strings.translate(Strings.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, "oid", Long.toString(l)));
        }
        
        Log.log(3, s);
    }
    
    /**
     * Uses the IRemUnknown interface to issue an AddRef on a remote object,
     * then records the added references locally.
     * @param ipid
     * @param oid
     * @param count
     * @throws IOException
     */
    void remAddRef(Uuid ipid, long oid, int count, AuthInfo authInfo) throws IOException
    {
        Log.log(3, "Sending a IRemUnknown::RemAddRef on " + ipid);
        Rpc ra = new RemAddRef(ipid, count);
        ra.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());

        // The binding is resolved before sending, and local counts only change after the server
        // accepts the AddRef.
        checkStringBinding();
        ra.invoke(RpcConnectionHandler.get(stringBinding, Constant.IID_IREM_UNKNOWN, authInfo),
            remUnknownIpid, oxid, Constant.IID_IREM_UNKNOWN);
        // Recording after a successful call keeps local counts from including references the
        // server never granted.
        addObjRef(ipid, oid, count);
    }


    /**
     * Releases a MARSHALED objRef from the server (the 2nd stage of the release
     * - see {@link #releaseObjRef}).
     * @param ipid
     * @param oid
     * @param count
     * @throws IOException
     */
    void remReleaseRef(Uuid ipid, long oid, int count, boolean synchronous, AuthInfo authInfo) throws IOException
    {
        if(threadingAllowed && !synchronous)
        {
            // Asynchronous releases run on the executor through a Releaser, so the caller does not
            // wait on the network.
            Dispatch.getExecutor().executeOnce(
                new Releaser(this, ipid, oid, count), null, null);
        }
        else
        {
            // The local count drops before the RPC, so a failed release still stops tracking the
            // reference.
            releaseObjRef(ipid, oid, count);
            Rpc rr = new RemRelease(ipid, count);
            rr.setComVersion(getCOMVersionMajor(), getCOMVersionMinor());
    
            try
            {
                checkStringBinding();
                rr.invoke(            
                    RpcConnectionHandler.get(stringBinding, Constant.IID_IREM_UNKNOWN, authInfo), 
                    remUnknownIpid, oxid, Constant.IID_IREM_UNKNOWN);     
            }
            catch(IOException e)
            {
                // ignore errors when releasing
            }
        }
    }
    
    /**
     * Implementation of the toString method.
     */
    public String toString()
    {
        return Strings.translate(Strings.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(oxid), stringBinding);
    }


    /**
     * Update function called by the OXID resolver to provide a REMUNKNOWN's
     * IPID and DualStringArray when only an OXID is provided
     * @param remUnknownIpid the IPID of a REMUNKNOWN that this ROE should make
     * available for use via the parameterised string binding
     * @param stringBinding the string binding that points to the DCOM server
     */
    void update(Uuid remUnknownIpid, DualStringArray stringBinding)
    {
        Log.log(2, "Updated RemObjectExporter for oxid " + oxid + " with remUnknownIpid " + remUnknownIpid +
            " on " + stringBinding.getTCPIPBinding());
        this.remUnknownIpid = remUnknownIpid;
        this.stringBinding = stringBinding;
    }
}
