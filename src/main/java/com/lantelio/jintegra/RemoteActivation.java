/*
 * Marshals an IRemoteActivation::RemoteActivation call that creates an instance of a class id on a
 * remote host and asks for one interface, then unmarshals the server's reply. buildRequest chooses
 * between two request layouts using a static flag read from Properties when the class loads.
 * readResponse stores the OXID, its string bindings, the IPID of the remote IRemUnknown, the
 * server's COM version and the object reference, and the getters return these afterwards. A
 * nonzero activation result stops parsing with an AutomationException, and the object reference is
 * then left unset.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemoteActivation extends Rpc
{
    RemoteActivation(Uuid clsid, Uuid iid)
    {
        super();

        this.clsid = clsid;
        this.iid = iid;
    }

    void buildRequest(NDROutputStream nos) throws IOException
    {
        // When the flag is set, oldBuildRequest writes the whole request and nothing below runs.
        if (oldActivate) 
        {
            Log.log(3, "Using old activation marshalling code");
            oldBuildRequest(nos);
            return;
        }

        nos.begin("RemoteActivationRequest in");
        {
            addOrpcThis(nos);

            nos.write(clsid, "clsid");

            // Both pointers are written as zero, so no object name and no storage are sent.
            nos.writeNDRUnsignedLong(0L, "u_int32", "<ptr to pwszObjectName>");
            nos.writeNDRUnsignedLong(0L, "u_int32", "<ptr to pObjectStorage>");

            Auth auth = h.getAuth();
            // A NullAuth asks for impersonation level 1; any other Auth supplies its own level.
            nos.writeNDRUnsignedLong(auth instanceof NullAuth ? 1 : auth.getImpLevel(), "u_int32", "clientImpLevel");

            nos.writeNDRUnsignedLong(0L, "u_int32", "mode");

            nos.writeNDRUnsignedLong(1L, "u_int32", "interfaces");
            // A new pointer id from the stream marks the interface array as present, and the array
            // then holds exactly one iid.
            nos.writeNDRUnsignedLong(nos.getNextPtrId(), "u_int32", "interfaces ptr id");
            nos.writeNDRUnsignedLong(1L, "u_int32", "array count");
            nos.write(iid, "iid");

            // Request endpoints for our protocol
            nos.writeNDRUnsignedShort(1, "u_int16", "cRequestedProtSeqs");
            // This element count of 1 has to agree with cRequestedProtSeqs above.
            nos.writeNDRUnsignedLong(1L, "u_int32", "nr elements");
            nos.writeNDRUnsignedLong(DualStringArray.TOWER_TCP_IP, "u_int32", "prot seq (TCP/IP)");       // 07 = TCP/IP
        }
        nos.end();
    }

    Uuid getIpidRemUnknown() 
    { 
        return ipidRemUnknown; 
    }

    long getOXID()
    {
        return oxid;
    }

    DualStringArray getOXIDBinding()
    {
        return oxidBinding;
    }

    StdObjRef getObjRef() 
    { 
        return objRef; 
    }

    int getOpNum() 
    { 
        return 0; 
    }

    String methodName() 
    { 
        return "IRemoteActivation::RemoteActivation"; 
    }

    /**
     * This older layout sends the object name as an empty string (offset 0, count 0) and the
     * storage as a zero-length block with a zero pointer. It writes mode as -1, puts the iid
     * inline with no pointer id, and writes the protocol sequence as a 16-bit value.
     */
    void oldBuildRequest(NDROutputStream nos) throws IOException
    {
        nos.begin("RemoteActivationRequest in");
        {
            addOrpcThis(nos);

            nos.write(clsid, "clsid");

            nos.begin("pwszObjectName");
            {
                nos.writeNDRUnsignedLong(0L, "u_int32", "offset");
                nos.writeNDRUnsignedLong(0L, "u_int32", "actualCount");
            }
            nos.end();

            nos.begin("pwszObjectName");
            {
                nos.writeNDRUnsignedLong(0L, "u_int32", "ulCntData");
                nos.writeNDRUnsignedLong(0L, "u_int32", "<ptr id>");
            }
            nos.end();

            Auth auth = h.getAuth();
            // Here a null Auth, rather than a NullAuth instance, chooses impersonation level 1.
            nos.writeNDRUnsignedLong(auth == null ? 1 : auth.getImpLevel(), "u_int32", "clientImpLevel");
            nos.writeNDRUnsignedLong(-1L, "u_int32", "mode");
            nos.writeNDRUnsignedLong(1L, "u_int32", "interfaces");

            nos.write(iid, "iid");

            // Request endpoints for our protocol
            nos.writeNDRUnsignedShort(1, "u_int16", "cRequestedProtSeqs");

            nos.begin("RequestedProtSeqs[]");
            {
                nos.writeNDRUnsignedLong(1L, "u_int32", "nr elements");
                nos.writeNDRUnsignedShort(DualStringArray.TOWER_TCP_IP, "u_int16", "prot seq (TCP/IP)");       // 07 = TCP/IP
            }
            nos.end();
        }
        nos.end();
    }

    void readResponse(NDRInputStream nis) throws IOException, AutomationException
    {
        nis.begin("RemoteActivationRequest out");
        {        
            readOrpcThat(nis);

            // The OXID is read as a 64-bit hyper and kept for getOXID.
            oxid = nis.readNDRHyper("hyper", "oxid");

            // the OXID bindings follow only when their pointer is non-null
            int bindingPtr = (int) nis.readNDRUnsignedLong("u_int32", "<ptrId>");
            if (bindingPtr != 0) 
            {
                int size = (int) nis.readNDRUnsignedLong("u_int32", "size");
                // DualStringArray parses the bindings straight from the stream; when the pointer
                // is zero, oxidBinding stays null.
                oxidBinding = new DualStringArray(nis);
            }

            ipidRemUnknown = nis.readUuid("IPID", "pipidRemUnknown");
            long pAuthnHint = nis.readNDRUnsignedLong("u_int32", "pAuthnHint");

            nis.begin("COMVERSION *pServerVersion");
            {
                serverComVersionMajor = nis.readNDRUnsignedShort("u_int16", "MajorVersion");
                serverComVersionMinor = nis.readNDRUnsignedShort("u_int16", "MinorVersion");
                Log.log(3, "Remote server's version: " +
                                                serverComVersionMajor + "." + serverComVersionMinor);
            }
            nis.end();

            long result = nis.readNDRUnsignedLong("u_int32", "result");
            // A nonzero activation HRESULT is thrown as an AutomationException that carries the
            // code, so the object reference after it is never read.
            if (result != 0L) 
                throw new AutomationException(result);

            long ulCntData = nis.readNDRUnsignedLong("u_int32", "ulCntData");

            /* Pointer to the array of OBJREFS */
            long ptrId = nis.readNDRUnsignedLong("u_int32", "<ptrId>");

            // The one reference for the single requested interface is parsed after the array
            // pointer id, and the array length follows it.
            objRef = new StdObjRef(false, nis);
            long arrayLength = nis.readNDRUnsignedLong("u_int32", "<array length>");

            result = nis.readNDRUnsignedLong("u_int32", "result");
        }
        nis.end();
    }

    private Uuid clsid;
    private Uuid iid;
    private Uuid ipidRemUnknown;
    private long oxid;
    private StdObjRef objRef;
    private DualStringArray oxidBinding;
    /**
     * Set once when the class is initialised, so a later change to the property does not affect
     * activations.
     */
    private static boolean oldActivate = Properties.useOldActivate();
    /**
     * Filled by readResponse from the server's COMVERSION; both stay 0 until then.
     */
    int serverComVersionMajor;
    int serverComVersionMinor;

}
