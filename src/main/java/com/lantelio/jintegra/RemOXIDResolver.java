package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side handler for RPC calls that relate to the OXID resolver of one
 * DCOM server binding.
 */
final class RemOXIDResolver implements Executable
{
    private DualStringArray binding;
    
    // Stores a relationship between stringBindings and ROXIDResolvers
    // (since each DCOM server may export multiple OXIDs)
    
    static boolean threadingAllowed = Dispatch.isThreadingAllowed();
    private static Hashtable bindingsToOxidResolvers = new Hashtable(); // of DualStringArray, static so global
    private Object resolveOxidLock = new Object();
    private Hashtable oxidsToRemObjectExporters = new Hashtable(); // of Long, non static so per scm 

    // set default comVersion.  The minor version is lowered when a server reports an older one
    int comVersionMajor = 5;
    int comVersionMinor = 4;
    
    
    /**
     * Shutdown flag, set when all objects are released.
     */
    private static volatile boolean shutdown = false;
    
    long lastPing = 0;    
    private static final long PING_DELTA = 2 * 60 * 1000; // client sends pings every 2 mins
    private Vector pingSet;
    private long setId = 0;
    private int nextComplexPingSeqNum;
 
    private final static int BATCHED_GC_INTERVAL = 10000; // run the batched releases every 10s
    
    private RemOXIDResolver(DualStringArray binding)
    {
        Log.log(3, "New RemOxidResolver initialised for " + binding);
        this.binding = binding;
    }
    

    /**
     * Make the RPC call to RemoteActivation and handle the result (this RPC
     * is used when an object is activated across the network).
     * @param clsid the object's CLSID
     * @return new objRef (to be treated by the caller as just another reference
     * that needs to be eventually released via IRemUnknown::remRelease)
     * @throws IOException
     */
    StdObjRef activate(Uuid clsid, Uuid iid, AuthInfo authInfo) 
        throws IOException, AutomationException
    {
        // The connection targets the binding this resolver was created for; the object's own
        // resolver is looked up from the returned objRef afterwards.
        RpcConnectionHandler rch = RpcConnectionHandler.get(binding, Constant.IID_IOXID_RESOLVER, authInfo);
        Log.log(2, "Sending RemoteActivation request to " + binding +
                " to activate cls/iid " + clsid + "/" + iid);
        RemoteActivation ra = new RemoteActivation(clsid, iid);
        // Only the minor version is fixed at 1 for activation; the major version comes from this
        // resolver's current value.
        ra.setComVersion(comVersionMajor, 1); // the minor version sent here is always 1
        ra.invoke(rch, null, 0, Constant.IID_IREMOTE_ACTIVATION);
        // The minor version only ever moves down, so once a server reports an older one every
        // later call uses it.
        if (ra.serverComVersionMinor < comVersionMinor)
        {
            comVersionMinor = ra.serverComVersionMinor;
            Log.logError("Server has older minor version " + comVersionMinor);
        }
        
        // The server may answer from a different binding than the one asked, so the exporter is
        // registered under the binding the server returned.
        DualStringArray serverBinding = ra.getObjRef().getORBinding(); 
        
        // Security failures on the server's returned binding are handled as if they came from the
        // binding that was contacted.
        RpcConnectionHandler.onSecurityExceptionTreatHostAs(serverBinding,binding);	
        
        // This may return the same resolver as this one when the returned binding equals the
        // requested one.
        RemOXIDResolver ror = forBinding(serverBinding, authInfo); 
        // Overwrites the binding even on an existing resolver, so later pings and resolves go to
        // the binding the server reported.
        ror.binding = serverBinding;
        ror.comVersionMajor = comVersionMajor;
        ror.comVersionMinor = comVersionMinor; // save the negotiated minor version
        // Supplying the IPID and binding from the activation reply means this OXID never needs a
        // ResolveOXID call.
        ror.forOxid(ra.getOXID()).update(
            ra.getIpidRemUnknown(),
            ra.getOXIDBinding());
        return ra.getObjRef();
    }
    
    
    
    /**
     * Diagnostic dump: one line for the global table, then one per resolver in enumeration order.
     */
    static void dumpStructureSizes(PrintStream ps)
    {
        ps.println("ror.bindingsToOxidResolvers size is " + bindingsToOxidResolvers.size());
        int i = 0;
        for(Enumeration e = bindingsToOxidResolvers.elements(); e.hasMoreElements();)
        {
            RemOXIDResolver ror = (RemOXIDResolver) e.nextElement();
            ps.println("ror.bindingsToOxidResolvers["+(i++)
                +"].oxidsToRemObjectExporters size is " + ror.oxidsToRemObjectExporters.size());
        }
    }
    
    
    /**
     * Implements Executable.  Used to release batched releases and also to
     * ping all objects on the specific DCOM server.
     */
    public void execute()
    {
        if(shutdown) return; // all objects were released
        
        // send batched releases
        for(Enumeration e = oxidsToRemObjectExporters.elements(); e.hasMoreElements();)
        {
            // Batched releases go out on every run (every 10s when threading is allowed),
            // independent of the ping interval.
            RemObjectExporter roe = (RemObjectExporter) e.nextElement();
            roe.releaseBatchedRemReleaseRefs();
        }
        
        // ping objects
        if(System.currentTimeMillis() - lastPing >= PING_DELTA)
        {
            // The timestamp is taken before pinging, so a failed ping still waits a full interval
            // before the next try.
            lastPing = System.currentTimeMillis();
            ping();
        }
    }    
   
    
    /**
     * Return a RemOXIDResolver for a particular binding.
     */
    static synchronized RemOXIDResolver forBinding(DualStringArray binding, AuthInfo authInfo)
        throws IOException
    {
        // One resolver per binding for the whole process; the method is synchronized on the class
        // so two callers cannot create twice.
        RemOXIDResolver ror = (RemOXIDResolver) bindingsToOxidResolvers.get(binding);
        if(ror == null)
        {
            ror = new RemOXIDResolver(binding);
            if(threadingAllowed)
            {
                // Without threading the resolver is never scheduled, so batched releases and pings
                // only happen if execute is called elsewhere.
                Dispatch.getExecutor().executeRepeatedly(ror, BATCHED_GC_INTERVAL);
            }
            bindingsToOxidResolvers.put(binding, ror);
        }
        return ror;
    }

    
    /**
     * Returns a RemObjectExporter for the supplied OXID. If a ROE already exists then it is returned.
     * if a ROE is not found then a new one is allocated; its binding is resolved later
     * via an RPC to ResolveOXID.
     */
    synchronized RemObjectExporter forOxid(long oxid) throws IOException
    {
        // check for pre-existing ROE
        RemObjectExporter roe = (RemObjectExporter) oxidsToRemObjectExporters.get(new Long(oxid));
        // Existing exporters win even if they were created with a different binding.
        if(roe != null) return roe;
        
        // new ROE, the oxid still needs to be resolved
        roe = new RemObjectExporter(oxid, this);
        // The new exporter has no string binding yet; it is resolved on first use through
        // checkStringBinding.
        oxidsToRemObjectExporters.put(new Long(oxid), roe);        
        return roe;
    }


    /**
     * Returns a RemObjectExporter for the supplied OXID. If a ROE already exists then it is returned.
     * if a ROE is not found then a new one is allocated using the provided binding
     * (the RPC call to ResolveOXID is not required in this case)
     */
    synchronized RemObjectExporter forOxid(long oxid, Uuid remUnknownIpid, DualStringArray binding)
    {
        // check for pre-existing ROE
        RemObjectExporter roe = (RemObjectExporter) oxidsToRemObjectExporters.get(new Long(oxid));
        // When an exporter already exists, the supplied IPID and binding are ignored.
        if(roe != null) return roe;
        
        // new ROE, provide binding.
        roe = new RemObjectExporter(oxid, remUnknownIpid, binding, this);
        oxidsToRemObjectExporters.put(new Long(oxid), roe);        
        return roe;
    }

    /**
     * Returns an RemOXIDResolver for the supplied dot-delimited IP host
     */
    static synchronized RemOXIDResolver forTCPIPHost(String host) throws IOException
    {
        // append the IOXID_RESOLVER port [135] if not specified
        if(host.indexOf("[") == -1)
        {
            // Converting to an address makes "host" and its IP map to the same resolver key;
            // resolution failure keeps the name so lookup can still succeed.
            try {host = InetAddress.getByName(host).getHostAddress();}
            catch(Throwable t){} // ignored, the host name is used as given

            // A host that already has a bracketed port is used as given and is not resolved to an
            // address.
            host += "[135]";            
        }
        
        // prepend the tcip prot seq
        DualStringArray binding = new DualStringArray();
        // Protocol sequence 7 is the TCP binding type the rest of this code uses for the resolver
        // port.
        binding.addStringBinding(DualStringArray.TOWER_TCP_IP, host);
        
        // check for pre-existing RemOXIDResolver
        RemOXIDResolver ror = (RemOXIDResolver) bindingsToOxidResolvers.get(binding);
        // Same create-and-schedule steps as forBinding, keyed on the built binding.
        if(ror == null)
        {
            ror = new RemOXIDResolver(binding);
            if(threadingAllowed)
            {
                Dispatch.getExecutor().executeRepeatedly(ror, BATCHED_GC_INTERVAL);
            }
            bindingsToOxidResolvers.put(binding, ror);
        }
        return ror;
    }
        

    /**
     * Return the binding
     */
    DualStringArray getBinding()
    {
        return binding;
    }
    

    /**
     * Return the client-server agreed connection major required version.  
     */
    int getCOMVersionMajor()
    {
        return comVersionMajor;
    }
        

    /**
     * Return the client-server agreed connection minor required version.
     */
    int getCOMVersionMinor()
    {
        return comVersionMinor;
    }
    

    /**
     * Called by a RemObjectExporter to indicate that it is no longer being used.
     */
    synchronized void oxidUnused(long oxid)
    {
        // The value is looked up before removal only so it can be logged.
        RemObjectExporter roe = (RemObjectExporter) oxidsToRemObjectExporters.get(new Long(oxid));
        oxidsToRemObjectExporters.remove(new Long(oxid));
        Log.logError("RemObjectExporter is unused: " + roe);
    }
    
    
    /**
     * Send a keep alive message to the DCOM server (for all tracked objects).
     */
    private void ping()
    {
        // build up a list of all objects in currently held by this resolver
        Vector allOids = new Vector();
        Enumeration e = oxidsToRemObjectExporters.elements();
        while(e.hasMoreElements())
        {
            RemObjectExporter roe = (RemObjectExporter) e.nextElement();
            // Each exporter adds its OIDs without duplicates, so allOids holds each OID once
            // across all exporters.
            roe.addOids(allOids);
        }
                    
        // A set id of 0 means no ping set exists on the server yet; failures below reset it to 0
        // to start over.
        if(setId == 0) // do first ping
        {
            // The server cannot create an empty set, so nothing is sent until at least one OID is
            // held.
            if(allOids.size() == 0) return; // not worth pinging
            
            ComplexPing cp = new ComplexPing(
                allOids, new Vector(), setId, nextComplexPingSeqNum++);
            try
            {
                Log.log(2, this + " performing initial complex ping for OIDs: " + allOids);
                cp.invoke(RpcConnectionHandler.get(
                    binding, Constant.IID_IOXID_RESOLVER, null), 
                    null, 0, Constant.IID_IOXID_RESOLVER);
                // A non-zero status leaves setId at 0 so the next interval retries the initial
                // ping.
                if(cp.status != 0) throw new AutomationException(cp.status);
                // The list becomes the ping set only after success; a failed call keeps the old
                // state.
                pingSet = allOids; // set the pingSet
                setId = cp.getSetId();
                Log.log(2, this + " created ping set ID:" + setId);                
            }
            catch(IOException ex)
            {
                Log.logError(Strings.translate(Strings.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, ex));
            }            
        }
        else // not doing our first ping
        {
            // determine which OIDs we need to add or remove from the ping set
            Vector toAdd = new Vector();
            Vector toRemove = new Vector();
            
            e = allOids.elements();
            while(e.hasMoreElements())
            {
                Object oid = e.nextElement();
                // Example: pingSet {1,2}, allOids {2,3} gives toAdd {3} and toRemove {1}.
                if(!pingSet.contains(oid)) toAdd.addElement(oid);
            }
    
            e = pingSet.elements();
            while(e.hasMoreElements())
            {
                Object oid = e.nextElement();
                if(!allOids.contains(oid)) toRemove.addElement(oid);
            }
            
            // perform ping
            if(toAdd.size() == 0 && toRemove.size() == 0) // we are already up-to-date => do simple ping
            {
                // don't bother pinging whilst the ping set is empty
                if(pingSet.size() != 0)
                {
                    // A simple ping only keeps the existing set alive and carries no OID changes.
                    Rpc simplePing = new SimplePing(setId);
                    try
                    {                    
                        Log.log(2, this + " performing simple ping on set: " + setId);
                        simplePing.invoke(RpcConnectionHandler.get(
                            binding, Constant.IID_IOXID_RESOLVER, null), 
                            null, 0, Constant.IID_IOXID_RESOLVER);                
                    }
                    catch(IOException ex)
                    {
                        setId = 0; // force re-creating the ping set
                        Log.logError(Strings.translate(Strings.ERROR_PERFORMING_SIMPLE_PING, this, ex));
                    }         
                }
            }
            else // need to perform a complex ping with additional objects
            {
                // perform another ping                
                ComplexPing cp = new ComplexPing(
                    toAdd, 
                    toRemove, 
                    setId, nextComplexPingSeqNum++);
                // The local set is changed first; if the call fails, setId becomes 0 and the whole
                // set is rebuilt by an initial complex ping, so the early change does no harm.
                try
                {
                    // update pingSet before sending the ping
                    e = toAdd.elements();
                    while(e.hasMoreElements())
                    {
                        pingSet.addElement(e.nextElement());
                    }
                    e = toRemove.elements();
                    while(e.hasMoreElements())
                    {
                        pingSet.removeElement(e.nextElement());
                    }      
                    
                    Log.log(2, this + " performing additional complex ping on set "
                        + setId + " (adding: " + toAdd + ", removing: " + toRemove);
                    
                    cp.invoke(RpcConnectionHandler.get(
                        binding, Constant.IID_IOXID_RESOLVER, null), 
                        null, 0, Constant.IID_IOXID_RESOLVER);            
                    if(cp.status != 0)
                    {
                        setId = 0; // restart the ping from scratch
                        throw new AutomationException(cp.status);
                    }
                }
                catch(IOException ex)
                {
                    setId = 0; // force re-creating the ping set
                    Log.logError(Strings.translate(Strings.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING, this, ex));                    
                }
            }            
        }                
    }   

    
    /**
     * Release all objects for all DCOM servers (this includes new
     * Dispatches that have been added to the release queue due to their being
     * garbage collected).
     */
    static void releaseAll()
    {
        Log.log(3, "ReleaseAll called");

        // Setting the flag first marks the shutdown before any release traffic starts.
        shutdown = true; // we can't release anymore
        
        // get each handler to release all refs it is currently tracking
        for(Enumeration e = bindingsToOxidResolvers.elements(); e.hasMoreElements();)
        {
            ((RemOXIDResolver) e.nextElement()).releaseAllExporters();
        }
    }
    
    /**
     * Release all objects for all servers claimed by the RemoteObjectExporters
     * specific to this ROR
     */
    private void releaseAllExporters()
    {
        shutdown = true; // we can't release anymore
        
        // get each handler to release all refs it is currently tracking
        Enumeration e = oxidsToRemObjectExporters.elements();
        while(e.hasMoreElements())
        {
            RemObjectExporter roe = (RemObjectExporter) e.nextElement();
            roe.releaseAll();
        }
    }
    
    
    /**
     * Resolve an OXID by calling ResolveOXID over the supplied ROE's network
     * connection.  On completion the ROE is updated with the properties 
     * returned.
     */
    void resolveOXID(RemObjectExporter roe, AuthInfo authInfo) throws IOException
    {
        ResolveOxid ro = new ResolveOxid(roe.getOXID());
        // The result is stored on the exporter, so this runs once per exporter unless the binding
        // is cleared.
        ro.invoke(RpcConnectionHandler.get(binding, Constant.IID_IOXID_RESOLVER, authInfo), null, 0, Constant.IID_IOXID_RESOLVER);
        roe.update(ro.getIpidRemUnknown(), ro.getBinding());
    }  
    
    

    /**
     * Implementation of the toString method.
     */
    public String toString()
    {
        return Strings.translate(Strings.REM_OXID_RESOLVER_TO_STRING, binding);
    }
    
}
