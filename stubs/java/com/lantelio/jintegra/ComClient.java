package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for a late-bound DCOM client such as VB on Windows, which cannot run here. Given the
 * objref of an exported object it connects to the object's binding through RpcConnectionHandler
 * (which opens and binds a connection when none is free, and alters its context to each further
 * interface) and makes the calls such a client makes: IOXIDResolver (ResolveOxid2, ServerAlive,
 * SimplePing, ComplexPing), IRemUnknown, IDispatch, IConnectionPointContainer, IConnectionPoint and
 * IEnumConnections, and IEnumVARIANT or any other interface an InterfaceDesc describes, by opnum.
 * Each request is written with this runtime's own wire classes (Request and the other Rpc calls,
 * NDROutputStream, Variant, Marshaller, StdObjRef) and each answer is parsed from what the server
 * sent.
 */
class ComClient {
  /** IDispatch::Invoke flags */
  static final int METHOD = 1, PROPERTYGET = 2, PROPERTYPUT = 4;

  /** DISPID_PROPERTYPUT, the name of the value argument of a property put */
  static final int DISPID_PROPERTYPUT = -3;

  /** The referent id written for pointers that are not null */
  private static final long PTR = 0x72657355L;

  private final DualStringArray binding;
  private final long oxid;
  private final AuthInfo authInfo;
  private Uuid remUnknown;

  /** The connection of the last call */
  RpcConnectionHandler connection;

  /** The reply body of the last call */
  private byte[] reply;

  /** Writes the in-parameters of a call */
  interface Body {
    void write(NDROutputStream o) throws IOException;
  }

  ComClient(StdObjRef ref, AuthInfo authInfo) {
    binding = ref.getORBinding();
    oxid = ref.getOxid();
    this.authInfo = authInfo;
  }

  /** Sends rpc, to the interface iid of ipid (null for the OXID resolver), with COM version 5.7 */
  private void send(Rpc rpc, Uuid ipid, Uuid iid) throws IOException {
    rpc.setComVersion(5, 7);
    connection = RpcConnectionHandler.get(binding, iid, authInfo);
    rpc.invoke(connection, ipid, oxid, iid);
    reply = rpc.getResponseBody();
  }

  /** The status a resolver call answered with, the last u_int32 of its reply */
  private long status() {
    return NDRInputStream.extractNDRUnsignedLong(true, reply, reply.length - 4);
  }

  private static long check(long hresult) throws AutomationException {
    if ((hresult & 0x80000000L) != 0) {
      throw new AutomationException(hresult);
    }
    return hresult;
  }

  /** Calls opnum of iid on ipid with the in-parameters written by body after the ORPCTHIS */
  NDRInputStream call(Uuid ipid, Uuid iid, int opnum, final Body body) throws IOException {
    Request request = new Request(opnum, null, Constant.nameFor(iid) + " opnum " + opnum, null) {
      void buildRequest(NDROutputStream o) throws IOException {
        addOrpcThis(o);
        body.write(o);
      }
    };
    send(request, ipid, iid);
    return request.getNis();
  }

  // IOXIDResolver

  ResolveOxid resolveOxid2() throws IOException {
    ResolveOxid resolve = new ResolveOxid(oxid);
    send(resolve, null, Constant.IID_IOXID_RESOLVER);
    remUnknown = resolve.getIpidRemUnknown();
    return resolve;
  }

  long serverAlive() throws IOException {
    send(new Request(3, new byte[0], "IOXIDResolver::ServerAlive", null) {
      void readResponse(NDRInputStream in) {
      }
    }, null, Constant.IID_IOXID_RESOLVER);
    return status();
  }

  long simplePing(long setId) throws IOException {
    send(new SimplePing(setId), null, Constant.IID_IOXID_RESOLVER);
    return status();
  }

  /** Returns the set id the server answered with */
  long complexPing(long setId, Vector add, Vector del) throws IOException {
    ComplexPing ping = new ComplexPing(add, del, setId, 1);
    send(ping, null, Constant.IID_IOXID_RESOLVER);
    check(ping.status);
    return ping.getSetId();
  }

  // IRemUnknown, at the IPID ResolveOxid2 gives

  private Uuid remUnknown() throws IOException {
    if (remUnknown == null) {
      resolveOxid2();
    }
    return remUnknown;
  }

  /** The reference to iid on the object of ipid, or null (E_NOINTERFACE) */
  StdObjRef queryInterface(Uuid ipid, Uuid iid) throws IOException {
    RemQueryInterface qi = new RemQueryInterface(ipid, iid);
    send(qi, remUnknown(), Constant.IID_IREM_UNKNOWN);
    return qi.getObjRef();
  }

  void addRef(Uuid ipid, int count) throws IOException {
    send(new RemAddRef(ipid, count), remUnknown(), Constant.IID_IREM_UNKNOWN);
  }

  long release(Uuid ipid, int count) throws IOException {
    send(new RemRelease(ipid, count), remUnknown(), Constant.IID_IREM_UNKNOWN);
    return status();
  }

  // IDispatch

  long getTypeInfoCount(Uuid ipid) throws IOException {
    NDRInputStream in = call(ipid, Constant.IID_IDISPATCH, 3, o -> { });
    long count = in.readNDRUnsignedLong("u_int32", "pctinfo");
    check(in.readNDRUnsignedLong("u_int32", "HRESULT"));
    return count;
  }

  int getIDOfName(Uuid ipid, final String name) throws IOException {
    NDRInputStream in = call(ipid, Constant.IID_IDISPATCH, 5, o -> {
      o.write(Constant.NULL_UUID, "riid");
      o.writeNDRUnsignedLong(1, "u_int32", "<array length>");
      o.writeNDRUnsignedLong(PTR, "u_int32", "<ptr id>");
      int length = name.length() + 1;
      o.writeNDRUnsignedLong(length, "u_int32", "max count");
      o.writeNDRUnsignedLong(0, "u_int32", "offset");
      o.writeNDRUnsignedLong(length, "u_int32", "actual count");
      o.writeUnicodeChars(name + "\0", "rgszNames[0]");
      o.writeNDRUnsignedLong(1, "u_int32", "cNames");
      o.writeNDRUnsignedLong(0x409, "u_int32", "lcid");
    });
    in.readNDRUnsignedLong("u_int32", "<array length>");
    int dispid = in.readNDRLong("DISPID", "rgDispId[0]");
    check(in.readNDRUnsignedLong("u_int32", "HRESULT"));
    return dispid;
  }

  /**
   * IDispatch::Invoke. args are the arguments in order (a Variant, or a value sent as the VARIANT
   * of its type); named holds the dispids of the last named.length arguments, or is null;
   * the arguments whose indexes byRef holds go by reference, as VT_BYREF|VT_VARIANT, and the values
   * they come back with replace them in args. Returns the result, a StdObjRef for an interface
   * pointer; an error comes back as an AutomationException made from the EXCEPINFO.
   */
  Object invoke(Uuid ipid, final int dispid, final int flags, final Object[] args, final int[] named,
                final int[] byRef) throws IOException {
    final int n = args.length;
    final int refs = byRef == null ? 0 : byRef.length;
    final Variant[] rgvarg = new Variant[n];
    for (int i = 0; i < n; i++) {
      rgvarg[n - 1 - i] = new Variant("rgvarg", 12, args[i]);
    }
    for (int i = 0; i < refs; i++) {
      rgvarg[n - 1 - byRef[i]] = new Variant("rgvarg"); // the value goes in rgVarRef
    }
    NDRInputStream in = call(ipid, Constant.IID_IDISPATCH, 6, o -> {
      o.writeNDRLong(dispid, "DISPID", "dispIdMember");
      o.write(Constant.NULL_UUID, "riid");
      o.writeNDRUnsignedLong(0x409, "u_int32", "lcid");
      o.writeNDRUnsignedLong(flags, "DWORD", "dwFlags");
      o.writeNDRUnsignedLong(PTR, "u_int32", "<rgvarg ptr id>");
      o.writeNDRUnsignedLong(named == null ? 0 : PTR, "u_int32", "<rgdispidNamedArgs ptr id>");
      o.writeNDRUnsignedLong(n, "u_int32", "cArgs");
      o.writeNDRUnsignedLong(named == null ? 0 : named.length, "u_int32", "cNamedArgs");
      o.writeNDRUnsignedLong(n, "u_int32", "<array length>");
      for (int i = 0; i < n; i++) {
        o.writeNDRUnsignedLong(PTR, "u_int32", "<ptr id>");
      }
      for (int i = 0; i < n; i++) {
        rgvarg[i].write(o);
      }
      // DCOMObjectProxy.readDispParams reads what follows the VARIANTs from the next 8-byte
      // boundary, or the next 4-byte one when 4 or more bytes past an 8-byte boundary
      o.align(o.getCount() % 8 >= 4 ? 4 : 8);
      if (named != null) {
        o.writeNDRUnsignedLong(named.length, "u_int32", "<array length>");
        for (int i = named.length - 1; i >= 0; i--) {
          o.writeNDRLong(named[i], "DISPID", "rgdispidNamedArgs"); // rgvarg order: last first
        }
      }
      o.writeNDRUnsignedLong(refs, "u_int32", "cVarRef");
      o.writeNDRUnsignedLong(refs, "u_int32", "<array length>");
      for (int i = 0; i < refs; i++) {
        o.writeNDRUnsignedLong(n - 1 - byRef[i], "u_int32", "rgVarRefIdx");
      }
      o.writeNDRUnsignedLong(refs, "u_int32", "<array length>");
      for (int i = 0; i < refs; i++) {
        o.writeNDRUnsignedLong(PTR, "u_int32", "<ptr id>");
      }
      for (int i = 0; i < refs; i++) {
        Variant[] ref = { new Variant("ref", 12, args[byRef[i]]) };
        new Variant("rgVarRef", Variant.VT_BYREF | 12, ref).write(o);
      }
    });
    in.readNDRUnsignedLong("u_int32", "<pVarResult ptr id>");
    Object result = readVariant(in);
    in.readFully(new byte[28], "EXCEPINFO wCode to pfnDeferredFillIn");
    long scode = in.readNDRUnsignedLong("SCODE", "scode");
    String source = in.readBSTR("bstrSource");
    String description = in.readBSTR("bstrDescription");
    in.readBSTR("bstrHelpFile");
    in.readNDRUnsignedLong("u_int32", "pArgErr");
    int returned = (int) in.readNDRUnsignedLong("u_int32", "<array length>");
    boolean[] present = new boolean[returned];
    for (int i = 0; i < returned; i++) {
      present[i] = in.readNDRUnsignedLong("u_int32", "<ptr id>") != 0;
    }
    for (int i = 0; i < returned; i++) {
      if (present[i]) {
        Variant v = new Variant("rgVarRef");
        v.read(in);
        args[byRef[i]] = v.pvarVal[0].getVARIANT();
      }
    }
    if (returned > 0) {
      in.align(8); // DCOMObjectProxy.sendInvokeResponse aligns after each VARIANT it returns
    }
    long hresult = in.readNDRUnsignedLong("HRESULT", "status");
    if ((hresult & 0x80000000L) != 0) {
      throw new AutomationException(scode, source, description);
    }
    return result;
  }

  /** Calls a method by name, as late binding does: GetIDsOfNames, then Invoke */
  Object callMethod(Uuid ipid, String name, Object... args) throws IOException {
    return invoke(ipid, getIDOfName(ipid, name), METHOD, args, null, null);
  }

  /** Reads a VARIANT; an interface pointer in it is returned as its StdObjRef */
  private Object readVariant(NDRInputStream in) throws IOException {
    in.align(8);
    // A reader of the same bytes, to look at the VT first
    NDRInputStream peek = new NDRInputStream(true,
        new ByteArrayInputStream(reply, in.getCount(), reply.length - in.getCount()), null);
    peek.readFully(new byte[8], null);
    int vt = peek.readNDRUnsignedShort("VARTYPE", "vt");
    if (vt != 9 && vt != 13) {
      Variant v = new Variant("pVarResult");
      v.read(in);
      return v.getVARIANT();
    }
    in.readFully(new byte[20], "VARIANT header");
    return in.readNDRUnsignedLong("u_int32", "<ptr id>") == 0 ? null : new StdObjRef(false, in);
  }

  // Connection points

  /** IConnectionPointContainer::FindConnectionPoint: the connection point of the outgoing iid */
  StdObjRef findConnectionPoint(Uuid containerIpid, final Uuid iid) throws IOException {
    NDRInputStream in = call(containerIpid, Constant.IID_ICONNECTION_POINT_CONTAINER, 4,
        o -> o.write(iid, "riid"));
    StdObjRef cp = in.readNDRUnsignedLong("u_int32", "<ptr id>") == 0 ? null : new StdObjRef(false, in);
    check(in.readNDRUnsignedLong("HRESULT", "status"));
    return cp;
  }

  /**
   * IConnectionPoint::Advise with sink, a Java object this client exports as iid. The sink lives
   * in this client's own apartment: its objref names an OXID of its own (the OXID resolver at the
   * objref's binding answers any OXID), so the server resolves it and calls the sink back over TCP
   * as it would a remote client's. Returns the cookie.
   */
  long advise(Uuid cpIpid, Object sink, final Uuid iid) throws IOException {
    final StdObjRef ref = ObjectExporter.toStdObjRef(sink, iid, null);
    NDRInputStream in = call(cpIpid, Constant.IID_ICONNECTION_POINT, 5, o -> {
      o.writeNDRUnsignedLong(PTR, "u_int32", "<ptr id>");
      o.writeNDRUnsignedLong(ref.length(), "u_int32", "<array length>");
      o.writeNDRUnsignedLong(ref.length(), "u_int32", "ulCntData");
      StdObjRef.writeMeow(o, iid, 0, ref.getCPublicRefs(), ~ObjectExporter.getOxid(), ref.getOid(),
          ref.getIpid(), ref.getORBinding());
    });
    long cookie = in.readNDRUnsignedLong("DWORD", "pdwCookie");
    check(in.readNDRUnsignedLong("HRESULT", "status"));
    return cookie;
  }

  void unadvise(Uuid cpIpid, final long cookie) throws IOException {
    NDRInputStream in = call(cpIpid, Constant.IID_ICONNECTION_POINT, 6,
        o -> o.writeNDRUnsignedLong(cookie, "DWORD", "dwCookie"));
    check(in.readNDRUnsignedLong("HRESULT", "status"));
  }

  /** IConnectionPoint::EnumConnections, then IEnumConnections::Next: the cookies (at most max) */
  Vector enumConnections(Uuid cpIpid, final int max) throws IOException {
    NDRInputStream in = call(cpIpid, Constant.IID_ICONNECTION_POINT, 7, o -> { });
    in.readNDRUnsignedLong("u_int32", "<ptr id>");
    StdObjRef enumerator = new StdObjRef(false, in);
    check(in.readNDRUnsignedLong("HRESULT", "status"));

    in = call(enumerator.getIpid(), Constant.IID_IENUM_CONNECTIONS, 3,
        o -> o.writeNDRUnsignedLong(max, "ULONG", "cConnections"));
    in.readNDRUnsignedLong("u_int32", "max count");
    in.readNDRUnsignedLong("u_int32", "offset");
    int actual = (int) in.readNDRUnsignedLong("u_int32", "actual count");
    Vector cookies = new Vector();
    boolean[] present = new boolean[actual];
    for (int i = 0; i < actual; i++) {
      present[i] = in.readNDRUnsignedLong("u_int32", "<pUnk ptr id>") != 0;
      cookies.addElement(new Long(in.readNDRUnsignedLong("DWORD", "dwCookie")));
    }
    for (int i = 0; i < actual; i++) {
      if (present[i]) {
        new StdObjRef(false, in);
      }
    }
    in.readNDRUnsignedLong("ULONG", "pcFetched");
    check(in.readNDRUnsignedLong("HRESULT", "status"));
    return cookies;
  }

  // Interfaces described by an InterfaceDesc, such as IEnumVARIANT, called by opnum

  /**
   * Calls opnum of iid as Dispatch.vtblInvoke does: params holds a value for each in-parameter and
   * a one-element array for each out-parameter and the return value. Returns the HRESULT; a
   * failing one is thrown, with the ORPC_THAT's error object when there is one.
   */
  long callByOpnum(Uuid ipid, Uuid iid, int opnum, Object[] params) throws IOException {
    Marshaller marshaller = new Marshaller(iid, opnum, params);
    Uuid cid = CausalityIdMgr.getCausalityIdForOutboundRequestTo(oxid, marshaller.getMethodName());
    marshaller.setCid(cid);
    marshaller.setComVersion(5, 7);
    byte[] body = marshaller.writeInParams().toByteArray();
    Request request = new Request(opnum, body, marshaller.getMethodName(), cid);
    send(request, ipid, iid);
    NDRInputStream in = request.getNis();
    marshaller.readOutParams(in);
    long hresult = in.readNDRUnsignedLong("u_int32", "HRESULT");
    AutomationException error = request.getOrpcThatException();
    if ((hresult & 0x80000000L) != 0 && error != null) {
      error.setCode(hresult);
      throw error;
    }
    return check(hresult);
  }
}
