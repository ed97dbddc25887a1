package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

/**
 * Each instance of this class represents a single incoming COM request
 * (represented by a PDU).
 *
 * As soon as the request has been read in, it is passed as an <code>Executable</code> to the
 * run time environment.  At some point in the future when the run time environment decides it's
 * time to run this code, the <code>execute</code> method is invoked and finds its way through 
 * to <code>handleRequest</code>.
 */

final class RequestHandler implements Executable 
{
  /**
   * Constructor
   */
  private RequestHandler()
  {
  }

  /**
   * Constructor
   */
  RequestHandler(ObjectExporter objectExporter, PDUFeeder feeder, NDRInputStream nis, 
    NDROutputStream nos, int opNum, long callId, int contId, Uuid ipid, 
    Uuid causalityId, int authLen, CallerCredentials callerCredentials)
  {
	  super();
    this.feeder = feeder;
    this.objectExporter = objectExporter;
    this.nis = nis;
    this.nos = nos;
    this.opNum = opNum;
    this.callId = callId;
    this.contId = contId;
    this.ipid = ipid;
    this.causalityId = causalityId;
    this.authLen = authLen;
    this.callerCredentials = callerCredentials;
  }

  /**
   * Called by the protocol stack code (ObjectExporter) when a new request has been received.
   */
  static void addRequest(RequestHandler requestHandler)
  {
    Object threadContext = null;

    // When configured, a call on a known object runs in that object's thread context; otherwise,
    // or for an unknown IPID, the causality id groups related calls onto one context.
    if (runInParentsContext) 
    {
      // try to find existing parent thread context
      ObjectProxy op = ObjectExporter.forIpid(requestHandler.ipid);
      threadContext = op == null ? requestHandler.causalityId : op.getThreadContext();
    }
    else 
    {
      threadContext = requestHandler.causalityId;
    }

    Log.logVerbose("Using thread context " + threadContext);

    // A refused request is answered at once with an RPC fault, so the caller does not wait for a
    // reply that will never come.
    if (!Dispatch.getExecutor().executeOnce(requestHandler, 
      threadContext, requestHandler.callerCredentials))
    {
        /* The executor refused the request, so we return an RPC fault to reject the call */
        try 
        {
          requestHandler.feeder.sendResponse(
            new RpcFault(AutomationException.RPC_E_CALL_REJECTED), requestHandler.callId, requestHandler.contId);
        }
        catch (Throwable t)
        {
          Log.logError(Strings.translate(Strings.EXCEPTION_REJECTING_CALL, t));
        }
    }
  }

  /**
   * Called each time the Executable is run by the runtime code.
   */
  public void execute() 
  {
    handleRequest();
  }

  /**
   * Handle an incoming request - implements the <code>IRemUnknown</code> interface required by
   * DCOM
   */
  private void handleRequest()
  {
    try 
    {
      // Both the reply body and, later, the fresh stream holding the ORPC_THAT are written
      // aligned.
      nos.setAligned(true);
      AutomationException ex = null;

      if (ipid == null) 
      {
        Log.log(1, Strings.RECEIVED_A_REQUEST_WITH_NO_IPID);
        // A request without an IPID cannot be routed and gets the same fault as an unknown IPID.
        throw new RpcFault(AutomationException.RPC_E_INVALID_IPID);
      }

      CausalityIdMgr.setCausalityIdFromInboundRequest(causalityId);
      Log.log(3, "Received an ORPC request on IPID " + ipid + " opNum is " + opNum);

      // The exporter's own IPID serves IRemUnknown; only opnums 3, 4 and 5 are implemented there,
      // all others get fault 1745.
      if (ipid.equals(ObjectExporter.getIpid())) 
      {
        switch (opNum) 
        {
        case 3:
          objectExporter.remQueryInterface(nis, nos);
          break;

        case 4:
          objectExporter.remAddRef(nis, nos);
          break;

        case 5:
          objectExporter.remRelease(nis, nos);
          break;

        default:
          Log.log(1, Strings.translate(Strings.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, 
            Integer.toString(opNum)));
          throw new RpcFault(AutomationException.RPC_S_PROCNUM_OUT_OF_RANGE);
        }
      }
      else 
      {
        // a call on an exported object
        DCOMObjectProxy dop = ObjectExporter.forIpid(ipid);
        if (dop == null) 
        {
          Log.log(1, 
            Strings.translate(Strings.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer.toString(opNum)));
          Log.log(1, Strings.translate(Strings.OBJECT_EXPORTER_IPID_IS, ObjectExporter.getIpid()));

          throw new RpcFault(AutomationException.RPC_E_INVALID_IPID);
        }
        // An AutomationException returned by the object is reported through the ORPC_THAT, not as
        // an RPC fault.
        ex = dop.handleCall(nis, nos, ipid, opNum);
      }

      // Finally, worry about the authInfo
      long authContextId = 0L;
      if (authLen != 0)
      {
        // Auth info follows the stub data, so it is read only after the call has consumed its
        // arguments.
        authContextId = readAuthInfo(nis);
      }

      // The ORPC_THAT must precede the reply body but depends on ex, so the body is buffered first
      // and copied in behind it.
      byte[] returnBuf = nos.toByteArray();

      nos = nos.newNos();
      nos.setAligned(true);

      /* and write an ORPC_THAT */
      PDUFeeder.addOrpcThat(nos, ex);
      nos.write(returnBuf, 0, returnBuf.length, null);

      feeder.sendResponse(nos, callId, contId, authContextId);

    } 
    catch (RpcFault e) 
    {
      feeder.sendResponse(e, callId, contId);
    }
    catch (IOException e) 
    {
      Log.log(1, Strings.translate(Strings.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
      // RPC_E_UNEXPECTED, so the caller does not wait for a reply that will never come
      feeder.sendResponse(new RpcFault(AutomationException.RPC_E_UNEXPECTED), callId, contId);
    }
    finally
    {
      // Cleared in finally so the causality id never leaks into the next request run on this
      // thread.
      CausalityIdMgr.clearCausalityIdFromInboundRequest();
    }
  }

  /**
   * Read the optional authentication info field of an incoming request
   */
   long readAuthInfo(NDRInputStream nis) throws IOException
   {
      nis.begin("authInfo");

      // The trailer is taken as the last 24 bytes: 8 bytes of header plus a 16-byte verifier;
      // everything before it is skipped as padding. For example, 40 bytes left means 16 skipped.
      int toRead = nis.available() - 24;
      if (toRead < 0) 
      {
        Log.logError(Strings.NOT_ENOUGH_DATA_IN_PDU);
        throw new IOException(Strings.NOT_ENOUGH_DATA_IN_PDU);
      }

      byte[] b = new byte[toRead];
      nis.readFully(b, "who knows"); 

      int authType = nis.readNDRUnsignedSmall("u_int8", "auth_type");
      // A mismatch is only logged; parsing continues and the context id is still returned.
      if (authType != RpcBind.AUTH_TYPE_NTLM) 
      {
        Log.logError(Strings.translate(Strings.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
      }

      int authLevel = nis.readNDRUnsignedSmall("u_int8", "auth_level");
      int authPadLen = nis.readNDRUnsignedSmall("u_int8", "auth_pad_length");
      int authReserved = nis.readNDRUnsignedSmall("u_int8", "auth_reserved");
      long authCtx = nis.readNDRUnsignedLong("u_int32", "auth_context_id");

      b = new byte[16];
      nis.readFully(b, "Auth Verifier");
      nis.end();

      return authCtx;
   }

  private ObjectExporter objectExporter;
  private NDRInputStream nis;
  private NDROutputStream nos;
  private int opNum;
  private long callId;
  private int contId;
  private Uuid ipid;
  private int authLen;
  private Uuid causalityId;
  private PDUFeeder feeder;
  CallerCredentials callerCredentials;
  
  private static boolean runInParentsContext = Properties.runInParentsContext();
}
