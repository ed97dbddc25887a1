package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Reference to a DCOM object (OBJREF).
 * <p>
 * Object references are read from and written to NDR streams in the MEOW format.
 * A reference to a remote object keeps a count of public references and releases
 * them through its <code>RemObjectExporter</code> when it is released or finalized.
 *
 * @see com.lantelio.jintegra.ObjectExporter
 * @see com.lantelio.jintegra.RemoteObjRef
 */
class StdObjRef implements Externalizable {

    /** Object Id */
    private long  oid;
    /** Object exporter Id */
    private long  oxid;
    /** ipid of the referenced interface */
    private Uuid  ipid;
    /** IID being referenced */
    protected Uuid  iid;
    /** Number of public references held by this reference */
    private int cPublicRefs = 1;
    /** Proxy for the remote object exporter that handles the references */
    private RemObjectExporter remObjectExporter = null;
    /** String binding of the machine hosting the object */
    private DualStringArray orBinding = null;
    /** Set once the references have been released or handed on */
    private boolean released = false;
    /** Stack trace recorded at release time */
    private String releaseStackTrace = "not available";

    /**
     * Maps a Thread to the Pool of references created on it while tracking is on.
     */
    private static Hashtable threadsToObjRefs = new Hashtable();

    /** Flags read from the STDOBJREF */
    private long  stdObjRefFlags;

    static final int SORF_NOPING = 0x1000; // Don't send Ping Requests for this OID

    /** Error received in a custom OBJREF */
    AutomationException theError;

	Uuid recordUuid;
	Uuid typelibUuid;
	int typelibMajorVersion;
	int typelibMinorVersion;

    /**
     * Create a blank Object reference. Used when unmarshalling
     * an objref using the externalizable interface.
     */
    public StdObjRef() {
    }

    /**
     * Create a StdObjRef holding five public references.
     * @param oid The object id
     * @param oxid The object exporter id
     * @param orBinding The string binding of the exporting machine
     * @param ipid The interface pointer id
     */
    StdObjRef(long oid, long oxid, DualStringArray orBinding, Uuid ipid)
    {
        this.orBinding  = orBinding;
        this.oid        = oid;
        this.oxid       = oxid;
        this.ipid       = ipid;
        // Five references are counted as held from the start, so getRef can hand some out before
        // any remote AddRef.
        this.cPublicRefs = 5;

        checkToTrack();
    }

    /**
     * Construct a StdObjRef from a STDOBJREF structure contained in an input stream.
     */
    StdObjRef(NDRInputStream in) throws java.io.IOException
    {
        readStdObjRef(in);
    }

    /**
     * Create a copy of a StdObjRef, taking one public reference from it.
     * @param stdObjRef the StdObjRef to copy
     */
    StdObjRef(StdObjRef stdObjRef)
    {
        this.oid        = stdObjRef.oid;
        this.oxid       = stdObjRef.oxid;
        this.ipid       = stdObjRef.ipid;
        this.orBinding  = stdObjRef.orBinding;
        this.iid        = stdObjRef.iid;
        this.remObjectExporter = stdObjRef.remObjectExporter;
        this.cPublicRefs = 1;
        // The copy moves one reference rather than creating one, so the total held across both
        // objects is unchanged and no remote AddRef is needed.
        --stdObjRef.cPublicRefs;

        checkToTrack();
    }

    StdObjRef(Uuid iid)
    {
        this.oid        = -1;
        this.oxid       = -1;
        this.ipid       = null;
        // This object holds no references and no exporter, so it is not tracked.
        this.cPublicRefs   = 0;
        this.iid        = iid;

    }

    /**
     * Construct a StdObjRef from an interface pointer contained in an input stream,
     * reading the array offset first.
     */
    StdObjRef(boolean fReadingInterfacePointer, NDRInputStream in) throws java.io.IOException
    {
        this(true, fReadingInterfacePointer,  in);
    }

    /**
     * Construct a StdObjRef from an interface pointer contained in an input stream.
     *
     * @param read_ea_lb If <code>true</code> the array offset is read first.
     * @param fReadingInterfacePointer If <code>false</code> only one 'array length' is read.
     */
    StdObjRef(boolean read_ea_lb, boolean fReadingInterfacePointer, NDRInputStream in) throws java.io.IOException
    {
        in.begin("MInterfacePointer **ppInterfaceData");

        if (read_ea_lb) {
            // The array offset appears only when read_ea_lb is true. Reading it when absent would
            // shift every following field.
            in.readNDRUnsignedLong("u_int32", "<array offset>") ;
        }
        in.readNDRUnsignedLong("u_int32", "<array length>") ;// length of marshalled data

        if (fReadingInterfacePointer) {
            in.readNDRUnsignedLong("u_int32", "<array length>") ;// length of marshalled data
        }

        readMeow(in);
        in.end();

        checkToTrack();
    }

    /**
     * @param ae The <code>AutomationException</code> that will be sent in a custom OBJREF.
     */
    static int calculateErrorCustomObjRefSize(AutomationException ae) {
        // The size is the bytes before the error info, plus the error info, plus the 16-byte
        // trailer written at the end of writeErrorCustomObjRef.
        return  72                                  // Prefix data
                + calculateErrorInfoSize(ae)        // ErrorInfo
                + 16;                               // Error Info Trailer
    }

    /**
     * @param ae The error whose marshalled size is computed.
     */
    static int calculateErrorInfoSize(AutomationException ae) {
        // The Source and Description strings are each written as UTF-16 with a terminating null.
        // For example, the Source "ab" takes (2+1)*2 + 4 + 12 = 22 bytes.
        return 16                                                   // pad, context and iid header
                + (ae.getSource().length() + 1) * 2 + 4 + 12        // Source string
                + (ae.getDescription().length() + 1) * 2 + 4 + 24;  // Description string and trailer
    }

    protected void checkToTrack() {

        // Only references with a remote exporter are pooled, because only those have remote
        // references to release.
        Pool pool = (Pool) threadsToObjRefs.get(Thread.currentThread());
        if(pool != null) {
            if(remObjectExporter != null) {
                pool.add(this);
            }
        }
    }

    /**
     * Create a StdObjRef from an "objref:" moniker containing a Base64 encoded OBJREF.
     */
    static StdObjRef decodeObjRefMoniker(String s) throws java.io.IOException {

        // The moniker has the form "objref:" + Base64 + ":". The trailing colon is removed before
        // decoding.
        if(!s.startsWith("objref:") || !s.endsWith(":")) {
            throw new AutomationException (2147746276L); // MK_E_SYNTAX
        }

        String str = s.substring("objref:".length());
        byte buffer[] = Base64Converter.decode(str.substring(0, str.length()-1));

        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        boolean littleEndian = true;
        NDRInputStream input = new NDRInputStream(littleEndian, bais, null);

        StdObjRef stdObjRef = new StdObjRef();
        stdObjRef.readMeow(input);
        return stdObjRef;
    }


    static void dumpStructureSizes (PrintStream out) {
        out.println("rch.threadsToObjRefs size is "
                + threadsToObjRefs.size());
    }


    public boolean equals(Object o) {
        if(o == null)
            return false;

        // Wrappers are unwrapped, so equality compares the underlying references by oid, oxid and
        // binding.
        if(o instanceof RemoteObjRef)
            o = ((RemoteObjRef)o).getJintegraDispatch();

        if(o instanceof Dispatch)
            o = ((Dispatch)o).getObjRef();
        if((o != null) && (o instanceof StdObjRef)) {
            StdObjRef stdObjRef = (StdObjRef) o;
            return    (oid == stdObjRef.oid)
                        && (oxid == stdObjRef.oxid)
                        && (orBinding.equals(stdObjRef.orBinding));
        }
        else
            return false;
    }

    void fillReleaseStackTrace() {
        try {

            try {
                // The exception is thrown only to capture the current stack as text. Any Throwable
                // is swallowed so that recording the trace never stops the release.
                throw new Exception (Strings.DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE);
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                pw.close();
                releaseStackTrace = sw.toString();
            }

        } catch (Throwable th) {}
    }


    /**
     * Releases the outstanding public references if this has not already been done.
     * Any failure is ignored.
     */
    protected void finalize() throws Throwable {
        // A reference that was already released or marshalled away must not release its count
        // again.
        if(released)
            return;
        released = true;

        try {
            super.finalize();
            remObjectExporter.remReleaseRef(ipid, oid, cPublicRefs, false, null);
        } catch (Throwable th) {}
    }

    int getCOMVersionMajor() {
        return remObjectExporter.getCOMVersionMajor();
    }

    int getCOMVersionMinor() {
        return remObjectExporter.getCOMVersionMinor();
    }

    public int getCPublicRefs() {
        return cPublicRefs;
    }

    public String getIIDString() {
        return iid.toString();
    }

    Uuid getIid() {
        return iid;
    }

    Uuid getIpid() {
        return ipid;
    }

    DualStringArray getORBinding() {
        return orBinding;
    }

    long getOid() {
        return oid;
    }

    long getOxid() {
        return oxid;
    }

    Uuid getRecordUuid() {
        return recordUuid;
    }

    synchronized StdObjRef getRef (AuthInfo authInfo) throws java.io.IOException {
        if(released) {
            String errMsg = Strings.translate(Strings.ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ, this);
            Log.logError(errMsg);
            throw new RuntimeException(errMsg);
        }

        // A copy always takes one reference from this object, so this object has to keep at least
        // one. With exactly one left, five more are added first. For example, 1 becomes 6, the
        // copy takes 1, and 5 stay here.
        if(cPublicRefs > 1)
            return new StdObjRef(this);

        // Acquire more public references before handing one out
        remObjectExporter.remAddRef(ipid, oid, 5, authInfo);
        cPublicRefs += 5;
        return new StdObjRef(this);
    }

    String getReleaseStackTrace() {
        return releaseStackTrace;
    }

    AutomationException getTheError() {
        return theError;
    }

    public int hashCode() {
        // The hash uses only oid and oxid, which equals also compares, so equal references hash
        // alike.
        String s =oid + "" + oxid;
        return s.hashCode();
    }

    /**
     * Invoke an rpc on the referenced interface
     * @param rpc The rpc to invoke
     * @param setID The uuid passed on with the invocation
     * @param authInfo The authentication information
     */
    void invoke(Rpc rpc, Uuid setID, AuthInfo authInfo) throws java.io.IOException
    {
        if(released) {
            String errMsg = Strings.translate(Strings.ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ, rpc, this);
            Log.logError(errMsg);
            throw new RuntimeException(errMsg);
        }

        remObjectExporter.invoke(ipid, rpc, setID, authInfo);
    }

    int length() {
        // The size is 64 plus two bytes for each char of the binding.
        return 64 // (not sure of the correct amount of padding but it doesn't matter too much to us)
                + orBinding.getLength() * 2 // == char array length
                ;
    }

    StdObjRef queryInterface (Uuid iid, AuthInfo authInfo) throws java.io.IOException {
        if(released) {
            String errMsg = Strings.translate(Strings.ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ, this);
            Log.logError(errMsg);
            throw new RuntimeException(errMsg);
        }

        // Asking for the interface this reference already points to just hands out another
        // reference, without a remote QueryInterface.
        if(this.iid.equals(iid)) {
            return getRef(authInfo);
        }
        else {
            return remObjectExporter.queryInterface(ipid, iid, authInfo);
        }
    }


    //
    // - ULONG    Pad
    // - DWORD    Context
    // - GUID     iid
    // - Source, Description and HelpFile, each preceded by a marker
    //
    void readError(NDRInputStream in) throws java.io.IOException {
        //
        // The error is self defining and contains length and marshalling indicators
        //

        in.setAligned(false);
        String source = null;
        String desc   = null;

        in.begin("Error info marshalled by value");
        in.readNDRUnsignedLong("u_int32" ,"pad"); // Pad
        in.readNDRUnsignedLong("u_int32" ,"context");

        in.readUuid("GUID", "iid?");

        long indicator = 0;

        // Read Source
        indicator = in.readNDRUnsignedLong("Marker?", "u_int32");
        // Source and Description are sent with their terminating NUL, which is not part of the text
        if(indicator != 0) source = in.readBSTR("Source").replace("\0", "");

        // Read Description
        indicator = in.readNDRUnsignedLong("Marker?", "u_int32");
        if(indicator != 0) desc = in.readBSTR("Description").replace("\0", "");

        // Read HelpFile
        indicator = in.readNDRUnsignedLong("Marker?", "u_int32");
        if(indicator != 0) in.readBSTR("HelpFile");

        theError = new AutomationException(0L, source, desc);
        // Alignment was switched off for the by-value error data and is restored here for the
        // fields that follow.
        in.setAligned(true);
        in.end();
    }

    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {

        Log.log(3, "ReadingExternal an StdObjRef");

        // The bytes are the objref written by writeExternal. The resulting object holds the
        // references readMeow acquires.
        byte[] buffer = (byte[]) in.readObject();

        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        boolean littleEndian = true;
        NDRInputStream input = new NDRInputStream(littleEndian, bais, null);

        readMeow(input);

        Log.log(3, "ReadExternal: " + this);
    }

    private void readMeow(NDRInputStream in) throws java.io.IOException {

        in.begin("OBJREF abData[]");

        long sig = in.readNDRUnsignedLong("u_int32", "Cheshire");
        // If the signature does not match, one more 4-byte word is tried, in case an extra
        // alignment word comes before it. Any other offset fails.
        if(sig != 1464812877L) {
            // it could be stuck on another align octet.
            sig = in.readNDRUnsignedLong("u_int32", "Cheshire");
            if(sig != 1464812877L) {
                Log.logError(Strings.OBJ_REF_MEOW_NOT_FOUND);
                throw new RuntimeException(Strings.OBJREF_SIG_NOT_FOUND);
            }
        }

        int flags = (int) in.readNDRUnsignedLong("u_int32", "flags");
        this.iid                 = in.readUuid("GUID", "iid");
        switch(flags) {
            case 1: { // OBJREF_STANDARD
                in.begin("case(OBJREF_STANDARD)]");
                readStdObjRef(in);
                this.orBinding           = new DualStringArray(in);
                // Bindings that lack a TCP/IP port are given port 135.
                this.orBinding.setDefaultTCPIPPort(135);
                // Only a reference to another exporter gets a RemObjectExporter. A local oxid
                // leaves it null, so checkToTrack does not pool it, and finalize's remote release
                // fails inside its catch.
                if(oxid != ObjectExporter.getOxid())
                {
                    remObjectExporter = RemOXIDResolver.forBinding(orBinding, null ).forOxid(oxid);
                    // A zero count arrives from moniker-style objrefs written with cPublicRefs 0.
                    // Five references are acquired so this object owns something it can release or
                    // hand out.
                    if(cPublicRefs == 0) {
                        remObjectExporter.remAddRef(ipid, oid, 5, null);
                        cPublicRefs += 5;
                    } else {
                        // A nonzero count means the sender already transferred these references,
                        // so they are only registered with the exporter, not added remotely.
                        remObjectExporter.addObjRef(ipid, oid, cPublicRefs);
                    }
                }

                in.end();
                break;
            }
            case 4: { // OBJREF_CUSTOM

                in.begin("case(OBJREF_CUSTOM)]");

                Uuid clsidOfCustomMarshaller = in.readUuid("CLSID", "clsid");
                in.readNDRUnsignedLong("u_int32", "cbExtension");
                long objrefLengthBeforeJunkData = in.readNDRUnsignedLong("u_int32", "size");

                if(clsidOfCustomMarshaller.equals(Constant.ERROR_HANDLER_CLSID)) {
                    readError(in);
                } else if(clsidOfCustomMarshaller.equals(Constant.RECORD_HANDLER_CLSID)) {
                    readRecordInfo(in, (int) objrefLengthBeforeJunkData);
                } else {
                    Log.logError(Strings.translate(Strings.CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID, clsidOfCustomMarshaller, Long.toString(objrefLengthBeforeJunkData)));
                    // skip the unknown custom data
                    long remaining = objrefLengthBeforeJunkData - 16;
                    if(remaining < 0) {
                        throw new IOException(Strings.translate(Strings.CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID, clsidOfCustomMarshaller, Long.toString(objrefLengthBeforeJunkData)));
                    }
                    // The buffer is capped at 4096 bytes so a large declared size is consumed in
                    // chunks rather than allocated in one piece.
                    byte[] junk = new byte[(int) Math.min(remaining, 4096)];
                    while(remaining > 0) {
                        int n = (int) Math.min(remaining, junk.length);
                        in.readFully(junk, 0, n, "pData");
                        remaining -= n;
                    }
                }

                break;
            }

            default:
                Log.logError(Strings.translate(Strings.CANNOT_READ_OBJREFS_LOG_MESSAGE, flags));
                throw new RuntimeException(Strings.translate(Strings.CANNOT_READ_OBJREFS, flags));
        }

        in.end();
    }

    void readRecordInfo(NDRInputStream in, int objrefLengthBeforeJunkData) throws IOException {
        // lastByte is used only in the trace label. The record data is read field by field,
        // whatever the declared size.
        int lastByte = in.getCount() + objrefLengthBeforeJunkData;

        in.setAligned(false);
        in.begin("Record Info marshalled by value (last byte = " + Integer.toHexString(lastByte) + ")");

        typelibUuid             = in.readUuid("Typelib UUID", "iid");
        typelibMajorVersion    = in.readNDRUnsignedShort("u_int16", "typelibMajorVersion");
        typelibMinorVersion    = in.readNDRUnsignedShort("u_int16", "typelibMinorVersion");
        recordUuid              = in.readUuid("GUID", "Record UUID");
        in.readNDRLong("filler", "u_int32");
        in.readNDRLong("filler", "u_int32");

        // Alignment is restored here, matching setAligned(false) above.
        in.setAligned(true);
        in.end();
    }

    private void readStdObjRef(NDRInputStream in) throws java.io.IOException {

        in.begin("STDOBJREF std");

        stdObjRefFlags = in.readNDRUnsignedLong("u_int32","flags");
        cPublicRefs = (int) in.readNDRUnsignedLong("u_int32","cPublicRefs");
        oxid = in.readUnalignedNDRHyper("hyper", "oxid");

        oid = in.readUnalignedNDRHyper("hyper", "oid");
        ipid = in.readUuid("IPID","ipid");

        in.end();
    }

    void release(AuthInfo authInfo) {

        if(released) {
            String errMsg = Strings.translate(Strings.ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT, this);
            Log.logError(errMsg);
            throw new RuntimeException(errMsg);
        }

        try {
            fillReleaseStackTrace();
            // released is set before the remote call. A failed release is therefore not retried,
            // either here or by finalize.
            released = true;
            remObjectExporter.remReleaseRef(ipid, oid, cPublicRefs, true, authInfo);
        } catch(java.io.IOException ioe) {
            Log.logError(Strings.translate(Strings.FAILED_TO_RELEASE, this, ioe));
        }
    }

    static void releaseAllInCurrentThread() {
        // Removing the pool ends tracking for this thread. Calling this without
        // trackObjectsInCurrentThread first throws.
        Pool pool = (Pool) threadsToObjRefs.remove(Thread.currentThread());
        if(pool == null)
            throw new RuntimeException(Strings.TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED);
        for(int i=0; i<pool.count; i++) {
            StdObjRef ref = (StdObjRef) pool.content[i];
            // References that were already released or handed on are skipped, because release
            // throws on a released reference.
            if(! ref.released) {
                ref.release(null);
            }
        }
    }

    void setIid (Uuid iid){
        this.iid = iid;
    }

    /**
     * Returns the local object referenced, or null if the reference is to another exporter.
     */
    Object toLocalObject () {

        StdObjRef stdObjRef = this;
        if(stdObjRef.getOxid() != ObjectExporter.getOxid()) {
            return null;
        } else {
            DCOMObjectProxy jop = ObjectExporter.forOid(new Long(stdObjRef.getOid()));
            Object ob = jop.getTarget();
            jop.decRefCount(stdObjRef.getCPublicRefs());
            // Zeroing the count keeps finalize from releasing anything remotely. The references
            // that came with this objref were handed to the local proxy through decRefCount just
            // above.
            stdObjRef.cPublicRefs = 0; // thwart dcom release callback.
            return ob;
        }
    }

    public String toString() {
        return Strings.translate(Strings.COM_OBJ_REFERENCE_VIA_IID, iid);
    }

    static void trackObjectsInCurrentThread() {

        // Repeated calls keep the existing pool, so the references tracked so far are not lost.
        if(threadsToObjRefs.containsKey(Thread.currentThread()))
            return;
        else
            threadsToObjRefs.put(Thread.currentThread(), new Pool());
    }

    /**
     * Updates the binding, exporter and iid of this <code>StdObjRef</code> and registers
     * its public references with the exporter.
     */
    void update(DualStringArray orBinding, RemObjectExporter remObjectExporter, Uuid iid) {
        this.iid = iid;
        this.orBinding = orBinding;
        this.remObjectExporter = remObjectExporter;
        // Registers the references this object already holds. It does not acquire new ones.
        remObjectExporter.addObjRef(ipid, oid, cPublicRefs);
        // Tracking depends on remObjectExporter, so it is checked only after the exporter is set.
        checkToTrack();
    }

    /**
     * Writes this reference as an interface pointer, including the array offset.
     * The public references are handed on with it.
     */
    void write(NDROutputStream out, Uuid iid) throws java.io.IOException {
        // Uses the layout that includes the array offset.
        write(out, iid, true);
    }

    void write(NDROutputStream out, Uuid iid, boolean tellThemTheOffset) throws java.io.IOException {
        if(this.released) {
            String errMsg = Strings.translate(Strings.ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ, this);
            Log.logError(errMsg);
            throw new RuntimeException(errMsg);
        }

        out.begin("MInterfacePointer **ppInterfaceData");
        if(tellThemTheOffset) {
            // The offset is written with the same value as the lengths and only when
            // tellThemTheOffset is true, matching read_ea_lb on the reading side.
            out.writeNDRUnsignedLong(length(), "u_int32", "<array offset>");
        }
        out.writeNDRUnsignedLong(length(), "u_int32", "<array length>") ;// length of marshalled data
        out.writeNDRUnsignedLong(length(), "u_int32", "<array length>") ;// length of marshalled data
        writeMeow(out, iid);
        out.end();
    }

    /**
     * Sends the <code>AutomationException</code> as a custom OBJREF, so it can
     * be reconstructed on the client.
     */
    public static void writeErrorCustomObjRef(NDROutputStream out, AutomationException ae) throws java.io.IOException
    {
        out.begin("MInterfacePointer **ppInterfaceData out");
        out.setAligned(false);
        out.writeNDRUnsignedLong(calculateErrorCustomObjRefSize(ae), "u_int32", "<array length>") ;// length of marshalled data

        out.begin("OBJREF abData[]");

        out.writeNDRUnsignedLong(1464812877L , "u_int32", "Cheshire") ;
        out.writeNDRUnsignedLong(4L, "u_int32", "flags") ; // OBJREF_CUSTOM

        out.write(Constant.IID_IUNKNOWN, "iid");
        out.begin("case(OBJREF_CUSTOM)]");

        out.write(Constant.ERROR_HANDLER_CLSID, "CLSID");
        out.writeNDRUnsignedLong(0, "u_int32", "cbExtension") ;
        out.writeNDRUnsignedLong(calculateErrorInfoSize(ae), "u_int32", "<size>");

        out.begin("Error info marshalled by value");
        out.writeNDRUnsignedLong(0, "u_int32","pad");
        out.writeNDRUnsignedLong(1000440, "u_int32","help context");
        out.write(Constant.NULL_UUID, "iid");

        // A nonzero marker tells readError that a string follows. Here both Source and Description
        // are always written.
        out.writeNDRUnsignedLong(-1L, "u_int32", "Marker");
        out.writeNDRUnsignedLong(ae.getSource().length() + 1, "u_int32", "length");
        out.writeNDRUnsignedLong(0, "u_int32", "offset");
        out.writeNDRUnsignedLong(ae.getSource().length() + 1, "u_int32", "length");
        out.writeUnicodeChars(ae.getSource() + "\0", "Source");

        out.writeNDRUnsignedLong(-1L, "u_int32", "Marker");
        out.writeNDRUnsignedLong(ae.getDescription().length() + 1, "u_int32", "length");
        out.writeNDRUnsignedLong(0, "u_int32", "offset");
        out.writeNDRUnsignedLong(ae.getDescription().length() + 1, "u_int32", "length");
        out.writeUnicodeChars(ae.getDescription() + "\0", "Description");

        // A zero marker means no HelpFile string follows.
        out.writeNDRUnsignedLong(0L, "u_int32", "Marker");
        out.write(new byte[24], 0, 24, "?");
        out.end();

        out.write(new byte[16], 0, 16, "?");
        out.end();
        out.end();

        // Pad to 8 bytes
        int amountOfPad = 8 - ((out.getCount() - 4) % 8);
        if(amountOfPad == 8)
            amountOfPad = 0;

        out.write(new byte[amountOfPad], 0, amountOfPad, "Padding");
    }

    public void writeExternal(ObjectOutput out) throws java.io.IOException {

        Log.log(3, "WritingExternal: "+this);

        NDROutputStream objRefStream = new NDROutputStream(true, null);
        // The stream holds a moniker-style objref with 0 references, so serializing does not
        // consume this object's references, unlike writeMeow.
        writeMeowForObjrefMoniker(objRefStream, iid);
        out.writeObject(objRefStream.toByteArray());
    }

    void writeMeow(NDROutputStream out, Uuid iid) throws java.io.IOException {

        StdObjRef.writeMeow(out,
                             iid,
                             0, // stdObjRefFlags
                             cPublicRefs,
                             oxid,
                             oid,
                             ipid,
                             orBinding
                             );

        // The public references travel with the marshalled objref, so this instance gives them up.
        // Setting released stops finalize and release from sending them back a second time.
        // releaseObjRef only drops the exporter's bookkeeping for them.
        this.released = true;
        if (remObjectExporter != null) {
            remObjectExporter.releaseObjRef(ipid, oid, cPublicRefs);
            remObjectExporter = null;
        }
    }

    static void writeMeow(NDROutputStream out,
                           Uuid iid,
                           long stdObjRefFlags,
                           long cPublicRefs,
                           long oxid,
                           long oid,
                           Uuid ipid,
                           DualStringArray orBinding
                           ) throws java.io.IOException {


        out.begin("OBJREF abData[]");
        out.writeNDRUnsignedLong(1464812877L , "u_int32", "Cheshire") ;
        out.writeNDRUnsignedLong(1L, "u_int32", "flags") ; // OBJREF_STANDARD
        out.write(iid, "iid");

        out.begin("case(OBJREF_STANDARD)]");
        writeStdObjRef(out, stdObjRefFlags, cPublicRefs, oxid, oid, ipid);

        orBinding.write(out);
        out.end();

        out.end();
    }

    /**
     * Write an objref in a format suitable for use in an OBJREF moniker
     */
    void writeMeowForObjrefMoniker(NDROutputStream out, Uuid iid) throws java.io.IOException {

        writeMeow(out,
                   iid,
                   SORF_NOPING, // stdObjRefFlags
                   0,           // cPublicRefs
                   oxid,
                   oid,
                   ipid,
                   orBinding
                   );
    }

    public static void writeRecordCustomObjRef(StructDesc structDesc, NDROutputStream out) throws java.io.IOException
    {
        out.begin("MInterfacePointer **ppInterfaceData out");
        out.setAligned(false);

        // 92 = signature 4 + flags 4 + iid 16 + clsid 16 + cbExtension 4 + size 4 + the 44-byte
        // record info.
        out.writeNDRUnsignedLong(92, "u_int32", "<array length>") ;
        out.begin("OBJREF abData[]");
        out.writeNDRUnsignedLong(1464812877L , "u_int32", "Cheshire") ;
        out.writeNDRUnsignedLong(4L, "u_int32", "flags") ; // OBJREF_CUSTOM
        out.write(Constant.RECORD_HANDLER_CLSID, "iid");
        out.begin("case(OBJREF_CUSTOM)]");
        out.write(Constant.RECORD_HANDLER_CLSID2, "CLSID");
        out.writeNDRUnsignedLong(0, "u_int32", "cbExtension") ;
        // 44 = typelib uuid 16 + two u_int16 values 4 + record uuid 16 + two fillers 8.
        out.writeNDRUnsignedLong(44, "u_int32", "<size>");

        out.begin("Record info marshalled by value");
        out.write(structDesc.typelibUuid, "Typelib UUID");
        out.writeNDRUnsignedShort(structDesc.typelibMajorVersion, "u_int16", "Typelib major");
        out.writeNDRUnsignedShort(structDesc.typelibMinorVersion, "u_int16", "Typelib minor");
        out.write(structDesc.uuid, "Record UUID");
        out.writeNDRUnsignedLong(0, "u_int32", "Filler");
        out.writeNDRUnsignedLong(0, "u_int32", "Filler");
        out.end();
        out.end();
        out.end();
    }

    void writeRecordInfo(NDROutputStream out, StructDesc structDesc) throws java.io.IOException {
        out.setAligned(false);

        out.begin("Record Info marshalled by value");

        out.write(structDesc.typelibUuid, "Typelib UUID");
        out.writeNDRShort(structDesc.typelibMajorVersion, "typelib major version", "u_int16");
        out.writeNDRShort(structDesc.typelibMinorVersion, "typelib minor version", "u_int16");
        out.write(structDesc.uuid, "Struct UUID");
        out.writeNDRLong(0, "filler", "u_int32");
        out.writeNDRLong(0, "filler", "u_int32");

        out.setAligned(true);
        out.end();
    }

    void writeStdObjRef (NDROutputStream out) throws java.io.IOException  {

        writeStdObjRef (out,
                         0, // stdObjRefFlags
                         cPublicRefs,
                         oxid,
                         oid,
                         ipid
                         );
    }

    static void writeStdObjRef (NDROutputStream out,
                         long standardObjRefFlags,
                         long cPublicRefs,
                         long oxid,
                         long oid,
                         Uuid ipid) throws java.io.IOException  {

        out.begin("STDOBJREF std");
        out.writeNDRUnsignedLong(standardObjRefFlags, "u_int32", "flags");
        out.writeNDRUnsignedLong(cPublicRefs, "u_int32", "cPublicRefs");

        out.writeUnalignedNDRHyper(oxid, "hyper", "oxid");

        out.writeUnalignedNDRHyper(oid, "hyper", "oid");
        out.write(ipid, "ipid");
        out.end();
    }

}
