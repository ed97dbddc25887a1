/*
 * Stand-in for the Windows DCOM service control manager (its IRemoteActivation interface, which a
 * client reaches at "host[port]") and for the COM server it starts. Usage:
 *   ActivationServer [-auth] port clsid=javaClass ...
 * It starts this runtime's listener (JINTEGRA_DCOM_PORT) and listens on port (0: any free one) on
 * loopback, printing "ActivationServer listening on host[port]". Each RemoteActivation (opnum 0) is
 * answered by instantiating the Java class mapped to the CLSID asked for and returning its OXID,
 * the runtime's bindings, the IRemUnknown IPID, the COM version and the object's objref for the
 * requested IID; an unknown CLSID gets REGDB_E_CLASSNOTREG. It prints the caller's domain and user name for
 * each NTLM-authenticated bind; with -auth it answers unauthenticated binds with a bind_nak.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class ActivationServer {
  private static final Hashtable classes = new Hashtable(); // Uuid to class name
  private static boolean authRequired;
  private static int port;

  public static void main(String[] args) throws IOException {
    int a = 0;
    if (args.length > 0 && args[0].equals("-auth")) {
      authRequired = true;
      a++;
    }
    if (args.length <= a) {
      System.err.println("usage: ActivationServer [-auth] port clsid=javaClass ...");
      System.exit(2);
    }
    // It accepts only loopback connections, unlike the Windows service control manager, which is
    // reachable from other hosts.
    ServerSocket server = new ServerSocket(Integer.parseInt(args[a++]), 50, InetAddress.getLoopbackAddress());
    port = server.getLocalPort();
    for (; a < args.length; a++) {
      int eq = args[a].indexOf('=');
      classes.put(new Uuid(args[a].substring(0, eq)), args[a].substring(eq + 1));
    }
    OXIDResolver.getBinding(); // starts the runtime's listener
    System.out.println("ActivationServer listening on " + server.getInetAddress().getHostAddress() + "[" + port + "]");
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket), "ActivationServer connection").start();
    }
  }

  private static void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        byte[] pdu = new byte[RpcCommonHeader.HEADER_LENGTH];
        in.readFully(pdu);
        byte[] whole = new byte[RpcCommonHeader.extractFragLength(pdu, true)];
        System.arraycopy(pdu, 0, whole, 0, pdu.length);
        in.readFully(whole, pdu.length, whole.length - pdu.length);
        NDRInputStream nis = new NDRInputStream(true, new ByteArrayInputStream(whole), null);
        int type = RpcCommonHeader.extractPduType(whole);
        NDROutputStream nos = new NDROutputStream(true, null);
        if (type == RpcCommonHeader.PTYPE_BIND) {
          RpcBind bind = new RpcBind(nis);
          if (authRequired && bind.getAuthLength() == 0) {
            System.out.println("Refusing an unauthenticated bind");
            new RpcCommonHeader(RpcCommonHeader.PTYPE_BIND_NAK, 3, bind.getCallId()).write(nos);
            nos.writeNDRUnsignedShort(9, "p_reject_reason_t", "provider_reject_reason");
            nos.writeNDRUnsignedSmall(1, "u_int8", "n_protocols");
            nos.writeNDRUnsignedSmall(5, "u_int8", "major");
            nos.writeNDRUnsignedSmall(0, "u_int8", "minor");
            send(out, nos, 0);
          } else {
            RpcBindAck ack = new RpcBindAck(bind, 1, port + "\0");
            ack.write(nos);
            send(out, nos, ack.getAuthLength());
          }
        } else if (type == RpcCommonHeader.PTYPE_ALTER_CONTEXT) {
          RpcCommonHeader header = new RpcCommonHeader(nis);
          AlterContext context = new AlterContext(nis, header);
          new AlterContextResponse(context, context.getAssocGroupId(), port + "\0").write(nos);
          send(out, nos, 0);
        } else if (type == RpcCommonHeader.PTYPE_AUTH3) {
          SecretPDU secret = new SecretPDU(nis, new RpcCommonHeader(nis));
          System.out.println("Caller is " + secret.domain + "\\" + secret.user);
        } else if (type == RpcCommonHeader.PTYPE_REQUEST) {
          RpcCommonHeader header = new RpcCommonHeader(nis);
          nis.readNDRUnsignedLong("u_int32", "alloc_hint");
          int contextId = nis.readNDRUnsignedShort("p_context_id_t", "p_cont_id");
          if (nis.readNDRUnsignedShort("u_int16", "opnum") != 0) {
            throw new IOException("Only IRemoteActivation::RemoteActivation (opnum 0) is served");
          }
          nis.setAligned(true);
          NDROutputStream body = nos.newNos();
          body.setAligned(true);
          activate(nis, body);
          byte[] stub = body.toByteArray();
          new RpcCommonHeader(RpcCommonHeader.PTYPE_RESPONSE, 3, header.getCallId()).write(nos);
          nos.writeNDRUnsignedLong(stub.length, "u_int32", "alloc_hint");
          nos.writeNDRUnsignedShort(contextId, "p_context_id_t", "p_cont_id");
          nos.writeNDRUnsignedShort(0, "u_int16", "cancel_count, reserved");
          nos.write(stub, 0, stub.length, null);
          send(out, nos, 0);
        } else {
          throw new IOException("Unexpected PDU type " + type);
        }
      }
    } catch (IOException e) {
      // the client closed the connection
    }
  }

  private static void send(OutputStream out, NDROutputStream nos, int authLength) throws IOException {
    byte[] pdu = nos.toByteArray();
    RpcCommonHeader.updateHeaderLengths(pdu, pdu.length, authLength, true);
    out.write(pdu);
    out.flush();
  }

  /** Reads a RemoteActivation request as RemoteActivation.buildRequest writes it, and answers it. */
  private static void activate(NDRInputStream nis, NDROutputStream nos) throws IOException {
    nis.readNDRUnsignedShort("u_int16", "COMVERSION major");
    nis.readNDRUnsignedShort("u_int16", "COMVERSION minor");
    nis.readNDRUnsignedLong("u_int32", "flags");
    nis.readNDRUnsignedLong("u_int32", "reserved1");
    nis.readUuid("GUID", "cid");
    nis.readNDRUnsignedLong("u_int32", "extensions");
    Uuid clsid = nis.readUuid("GUID", "clsid");
    nis.readNDRUnsignedLong("u_int32", "pwszObjectName");
    nis.readNDRUnsignedLong("u_int32", "pObjectStorage");
    nis.readNDRUnsignedLong("u_int32", "ClientImpLevel");
    nis.readNDRUnsignedLong("u_int32", "Mode");
    nis.readNDRUnsignedLong("u_int32", "Interfaces");
    nis.readNDRUnsignedLong("u_int32", "pIIDs");
    // Only the first requested IID is read and answered, with one-element result arrays; the
    // Windows service control manager returns a result for each of the Interfaces IIDs asked for.
    nis.readNDRUnsignedLong("u_int32", "<array count>");
    Uuid iid = nis.readUuid("GUID", "iid");

    StdObjRef objRef = null;
    long hresult = 0x80040154L; // REGDB_E_CLASSNOTREG
    String className = (String)classes.get(clsid);
    if (className != null) {
      try {
        objRef = ObjectExporter.toStdObjRef(Class.forName(className).newInstance(), iid, null);
        hresult = objRef == null ? 0x80004002L : 0; // E_NOINTERFACE
      } catch (Exception e) {
        Log.logError("Cannot create " + className + ": " + e);
        hresult = 0x80080005L; // CO_E_SERVER_EXEC_FAILURE
      }
    }
    System.out.println("Activation of " + clsid + " (" + className + ") for " + iid + ": 0x" + Long.toHexString(hresult));

    PDUFeeder.addOrpcThat(nos, null);
    nos.writeNDRHyper(ObjectExporter.getOxid(), "hyper", "oxid");
    DualStringArray binding = OXIDResolver.getBinding();
    nos.writeNDRUnsignedLong(nos.getNextPtrId(), "u_int32", "ppdsaOxidBindings");
    nos.writeNDRUnsignedLong(binding.getLength() - 2, "u_int32", "<array count>");
    binding.write(nos);
    nos.write(ObjectExporter.getIpid(), "pipidRemUnknown");
    nos.writeNDRUnsignedLong(1, "u_int32", "pAuthnHint");
    // COM version 5.7, that of the Windows service control managers this stands in for
    nos.writeNDRUnsignedShort(5, "u_int16", "COMVERSION major");
    nos.writeNDRUnsignedShort(7, "u_int16", "COMVERSION minor");
    nos.writeNDRUnsignedLong(hresult, "u_int32", "phr");
    nos.writeNDRUnsignedLong(1, "u_int32", "<array count>");
    nos.writeNDRUnsignedLong(objRef == null ? 0 : nos.getNextPtrId(), "u_int32", "ppInterfaceData[0]");
    if (objRef != null) {
      objRef.write(nos, iid, false);
    }
    nos.writeNDRUnsignedLong(1, "u_int32", "<array count>");
    nos.writeNDRUnsignedLong(hresult, "u_int32", "pResults[0]");
    nos.writeNDRUnsignedLong(0, "u_int32", "error_status_t");
  }
}
