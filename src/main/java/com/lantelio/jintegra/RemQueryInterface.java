/*
 * Marshals an IRemUnknown::RemQueryInterface call for one interface id on one ripid, and
 * unmarshals the single result into a StdObjRef. buildRequest writes the ORPCTHIS header through
 * the Rpc base, then the ripid, a reference count and a one-element IID array. readResponse reads
 * the ORPCTHAT and the result pointer; when the result count is 1 and its HRESULT is zero, it also
 * reads an object reference, which getObjRef then returns. Until that happens, getObjRef returns
 * null.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterface extends Rpc
{
    RemQueryInterface(Uuid ripid, Uuid iid)
    {
        super();
        this.ripid = ripid;
        this.iid = iid;
    }

    void buildRequest(NDROutputStream nos) throws IOException
    {
        nos.begin("IRemUnknown::RemQueryInterface in");
        addOrpcThis(nos);
        nos.write(ripid, "ripid");
        // Asks the server for 30 public references on the interface it returns.
        nos.writeNDRUnsignedLong(30L, "u_int32", "cRefs");
        nos.writeNDRUnsignedShort(1, "u_int32", "cIids");

        // iids structure
        nos.begin("IID* iids");
        {
            // The element count (1) comes before the array's single iid and has to agree with the
            // cIids value written above.
            nos.writeNDRUnsignedLong(1L, "u_int32", "<array elt count>");
            nos.write(iid, "iid");
        }
        nos.end();
    }

    StdObjRef getObjRef() 
    { 
        return objRef; 
    }

    int getOpNum() 
    { 
        return 3; 
    }

    String methodName() 
    { 
        return "IRemUnknown::RemQueryInterface"; 
    }

    void readResponse(NDRInputStream nis) throws IOException
    {
        nis.begin("IRemUnknown::RemQueryInterface out");
        {
            readOrpcThat(nis);
            nis.begin("REMQIRESULT** ppQIResults");
            {
                int ptrId = (int) nis.readNDRUnsignedLong("u_int32", "<ptrId>");
                if (ptrId == 0) 
                {
                    // A null result pointer means the server sent back no QI results, so the bytes
                    // still unread are logged as hex before the call fails with a
                    // RuntimeException.
                    StringBuffer hex = new StringBuffer();
                    int left = nis.available();
                    for (int i=0; i<left; i++) 
                    {
                        int b = nis.readNDRSmall(null, null);
                        hex.append(Integer.toHexString(b) + " ");
                    }
                    Log.logError(Strings.translate(Strings.NO_QI_RESULT, hex));

                    throw new RuntimeException(Strings.NO_QI_RESULTS_IN_RESPONSE);
                }

                long count = nis.readNDRUnsignedLong("HRESULT", "count");
                if (count == 1L) 
                {
                    long rc = nis.readNDRUnsignedLong("HRESULT", "hResult");
                    if (rc == 0L) 
                    {
                        // The stream moves to an 8-byte boundary before StdObjRef parses the
                        // reference from it.
                        nis.align(8);

                        objRef = new StdObjRef(nis);            
                        Log.log(3, "Objref read: " + objRef);
                    }
                    else 
                    {
                        // A nonzero HRESULT is only logged and the method returns at once, so
                        // objRef stays null and callers get no reference from getObjRef.
                        Log.logError("HRESULT: " + rc);
                        return;
                    }
                }
            }
            nis.end();

            long status = nis.readNDRUnsignedLong("u_int32", "status");
        }
        nis.end();
    }

    Uuid ripid;
    Uuid iid;
    StdObjRef objRef;
}
