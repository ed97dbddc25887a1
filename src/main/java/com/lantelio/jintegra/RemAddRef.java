package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Adds public references to a single remote interface through IRemUnknown.
 */
class RemAddRef extends Rpc {
    Uuid                        ipid;
    int                         count;

    RemAddRef (Uuid ipid, int count) {
        this.ipid = ipid;
        this.count = count;
    }
    void buildRequest (NDROutputStream out) throws IOException {
        out.begin ("IRemUnknown::RemAddRef in");
        addOrpcThis (out);
        // The count and the array length that follows must agree; both are 1 here.
        out.writeNDRUnsignedShort (1, "u_int16", "cInterfaceRefs");
        out.writeNDRUnsignedLong (1, "u_int32", "<array length>");
        out.begin ("REMINTERFACEREF        InterfaceRefs[]");
        Log.log (3, "Adding " + count + " references on ipid " + ipid);
        out.write (ipid, "ipid");
        out.writeNDRUnsignedLong (count, "u_int32", "cPublicRefs");
        // Only public references are requested.
        out.writeNDRUnsignedLong (0, "u_int32", "cPrivateRefs");
        out.end();
        out.end();
    }
    int getOpNum() {
        return 4;
    }
    String methodName() {
        return "IRemUnknown::RemAddRef";
    }
    void readResponse (NDRInputStream in) throws IOException {
        in.begin ("IRemUnknown::RemAddRef out");
        readOrpcThat (in);
        // A single requested interface means exactly one HRESULT comes back.
        in.readNDRUnsignedLong ("u_int32", "<array length>");
        in.begin ("HRESULT*               pResults");
        long hresult = in.readNDRUnsignedLong ("u_int32", "HRESULT");
        // A non-zero HRESULT is logged and thrown, and the closing end() calls are then not
        // reached.
        if (hresult != 0) {
            Log.logError (Strings.translate (Strings.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString (hresult)));
            throw new AutomationException (hresult);
        }
        in.end();
        in.end();
    }

}
