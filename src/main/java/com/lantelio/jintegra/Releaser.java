package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

/**
 * Releases references on a remote interface and on its object as a scheduled task.
 */
class Releaser implements Executable {
    //
    //  Static
    //
    static volatile boolean               releasingAll = false;

    //
    //  Instance
    //
    private RemObjectExporter             remObjectExporter;
    private Uuid                          ipid = null;
    private long                          oid;
    private int                           count;

    Releaser (RemObjectExporter remObjectExporter, Uuid ipid, long oid, int count) {
        this.remObjectExporter = remObjectExporter;
        this.ipid = ipid;
        this.oid = oid;
        this.count = count;
    }
    public void execute() {
        try {
            synchronized (Releaser.class) {
                // While releasingAll is set, individual releases are skipped.
                if (!releasingAll) {
                    remObjectExporter.releaseObjRef (ipid, oid, count);
                    remObjectExporter.batchRemReleaseRef (ipid, oid, count);
                } 
            }
        } catch (Exception e) {
            // Failures are only logged, so the executing thread keeps running.
            Log.logError (Strings.translate (Strings.RELEASER_GOT_EXCEPTION, e, ipid));
        }
    }
    static void setReleasingAll (boolean b) {
        releasingAll = b;
    }

}
