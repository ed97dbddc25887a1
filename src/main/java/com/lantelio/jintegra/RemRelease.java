/*
 * Marshals an IRemUnknown::RemRelease call that drops public references on one or more IPIDs in a
 * single request. Both constructors produce a table mapping Uuid IPIDs to IntHolder counts.
 * buildRequest writes one REMINTERFACEREF for each entry, and readResponse reads only the
 * ORPCTHAT.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class RemRelease extends Rpc
{
    RemRelease(Uuid ipid, int references)
    {
        super();

        ipidsToCounts = new Hashtable();
        ipidsToCounts.put(ipid, new IntHolder(references));
    }

    RemRelease(Hashtable ipidsToCounts)
    {
        super();

        // The table is stored as given, so entries added to it before buildRequest runs end up in
        // the request.
        this.ipidsToCounts = ipidsToCounts;
    }

    void buildRequest(NDROutputStream nos) throws IOException
    {
        nos.begin("IRemUnknown::RemRelease in");
        addOrpcThis(nos);
        // The entry count is written twice, as cInterfaceRefs and as the array length; for
        // example, two IPIDs give 2 and 2.
        int elements = ipidsToCounts.size();
        nos.writeNDRUnsignedShort(elements, "u_int16", "cInterfaceRefs");
        nos.writeNDRUnsignedLong(elements, "u_int32", "<array length>");

        nos.begin("REMINTERFACEREF        InterfaceRefs[]");
        {
            Log.log(3, "Releasing " + elements + " ipids");

            Enumeration ipids = ipidsToCounts.keys();
            while (ipids.hasMoreElements()) 
            {
                Uuid ipid = (Uuid) ipids.nextElement();
                int count = ((IntHolder) ipidsToCounts.get(ipid)).value;
                Log.log(3, "Releasing " + count + " references on ipid " + ipid);

                nos.write(ipid, "ipid");
                nos.writeNDRUnsignedLong(count, "u_int32", "cPublicRefs");
                // Only the stored public count is released for each IPID, and the private count is
                // always sent as zero.
                nos.writeNDRUnsignedLong(0L, "u_int32", "cPrivateRefs");
            }
        }
        nos.end();
        nos.end();
    }

    int getOpNum() 
    { 
        return 5; 
    }

    String methodName() 
    { 
        return "IRemUnknown::RemRelease"; 
    }

    void readResponse(NDRInputStream nis) throws IOException
    {
        nis.begin("IRemUnknown::RemRelease out");
        {
            readOrpcThat(nis);
        }
        nis.end();
    }

    Hashtable ipidsToCounts;
}
