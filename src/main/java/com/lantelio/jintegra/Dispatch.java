package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.io.IOException;

/**
 * A reference to a COM object, used from Java. Generated <Interface>Proxy classes extend it and
 * call the methods of their interface by opnum through vtblInvoke.
 */
public class Dispatch implements java.io.Serializable {

  private static Executor executor;

  /** Null until the mode is first asked for; from then on fixed */
  private static Boolean nativeMode;

  private static final Object nativeModeLock = new Object();

  private StdObjRef objRef;

  private transient AuthInfo authInfo;

  /**
   * Wraps an object reference: a StdObjRef as it is, or an "objref:" moniker string; given a
   * Dispatch or a RemoteObjRef, asks its object for this class's interface.
   */
  public Dispatch(Object objRef) throws IOException {
    // A moniker is decoded first, so that what it decodes to goes through the same checks below as
    // a reference passed in directly.
    Object ref = objRef instanceof String ? StdObjRef.decodeObjRefMoniker((String)objRef) : objRef;
    if (ref instanceof RemoteObjRef)
      ref = ((RemoteObjRef)ref).getJintegraDispatch();
    if (ref instanceof Dispatch) {
      // authInfo is copied before queryInterface because that call passes it on. The source
      // Dispatch keeps its own reference; only this one's is replaced.
      authInfo = ((Dispatch)ref).authInfo;
      this.objRef = ((Dispatch)ref).objRef;
      queryInterface();
      return;
    }
    if (!(ref instanceof StdObjRef))
      throw new IllegalArgumentException(Strings.translate(Strings.ARGUMENT_NOT_REMOTE_OBJECT, objRef));
    this.objRef = (StdObjRef)ref;
  }

  /**
   * Creates an instance of the class clsid on host ("name[port]", or "name" for the DCOM service
   * control manager's port 135) and holds a reference to this class's interface. A refused
   * connection or a failing HRESULT is thrown as an AutomationException.
   */
  public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException {
    this.authInfo = authInfo;
    Uuid iid = iidOf(getClass());
    try {
      objRef = RemOXIDResolver.forTCPIPHost(host).activate(new Uuid(clsid), iid, authInfo);
    }
    catch (IOException e) {
      Log.logError(Strings.translate(Strings.ERROR_ACTIVATING, new Object[] { clsid, iid, e }));
      // An AutomationException is rethrown as it is, so it is never wrapped twice.
      throw e instanceof AutomationException ? (AutomationException)e : new AutomationException(e);
    }
  }

  /**
   * The one Executor, found through Manager (ExecutorImpl) on first use.
   */
  public static synchronized Executor getExecutor() {
    if (executor == null) {
      // The lookup happens once, under the class lock; a failed lookup is retried on the next
      // call.
      executor = (Executor)Manager.get(Dispatch.class, Executor.class);
      if (executor == null)
        throw new RuntimeException(Strings.NO_SPI_THREAD_MANAGER);
    }
    return executor;
  }

  /**
   * The interface of the InterfaceDesc a generated <Interface>Proxy registers as its wrapper
   * class; IDispatch for Dispatch itself.
   */
  private static Uuid iidOf(Class c) {
    InterfaceDesc desc = InterfaceDesc.get(c);
    // A class with no registered description, Dispatch itself included, asks for IDispatch.
    return desc == null ? Constant.IID_IDISPATCH : desc.iid;
  }

  StdObjRef getObjRef() {
    return objRef;
  }

  private static boolean initNativeMode() {
    try {
      String result = NativeInitThread.init(Properties.getCoInitValue(), NativeInitInproc.inproc,
        Properties.noGIT(), Properties.dontDetachJNIThreads(), Properties.matchThreads());
      // A non-null result is the message to log on success; null means native initialisation
      // failed.
      if (result != null) {
        Log.log(3, result);
        return true;
      }
      Log.logError(Strings.CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED);
    }
    catch (InterruptedException e) {
      Log.logError(Strings.translate(Strings.FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION, e));
    }
    return false;
  }

  /**
   * Native mode (COM through the native libraries) is asked for with JINTEGRA_NATIVE_MODE, or
   * implied when COM loaded this JVM in process. Native initialisation failing leaves DCOM mode.
   */
  public static boolean isNativeMode() {
    return isNativeMode(false);
  }

  /**
   * @param activeX true when the caller needs native mode (ActiveX controls): native mode is
   * then chosen if no mode is in use yet, and DCOM mode is an error
   */
  public static boolean isNativeMode(boolean activeX) {
    synchronized (nativeModeLock) {
      if (nativeMode == null) {
        // The first call fixes the mode for the life of the JVM
        boolean wanted = activeX || Properties.nativeMode() || NativeInitInproc.inproc;
        // initNativeMode runs only when native mode is wanted. If it fails, DCOM mode stays fixed
        // and initialisation is never tried again.
        nativeMode = Boolean.valueOf(wanted && initNativeMode());
      }
      else if (activeX && !nativeMode.booleanValue()) {
        Log.logError(Strings.ATTEMPT_TO_SET_NATIVE_MODE);
      }
      // This also covers a first call whose native initialisation failed, which is not logged by
      // the branch above.
      if (activeX && !nativeMode.booleanValue())
        throw new RuntimeException(Strings.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE);
      return nativeMode.booleanValue();
    }
  }

  /**
   * False when JINTEGRA_NO_THREADS is set: no background threads are then started.
   */
  public static boolean isThreadingAllowed() {
    return !Properties.noThreads();
  }

  /**
   * Replaces the held reference with one to this class's interface, got from the object with
   * RemQueryInterface. The old reference stays with the caller.
   */
  void queryInterface() throws IOException {
    StdObjRef ref = objRef.queryInterface(iidOf(getClass()), authInfo);
    if (ref == null)
      throw new AutomationException(AutomationException.E_NOINTERFACE);
    objRef = ref;
  }

  /**
   * Calls method opnum of interface iid (as described by its InterfaceDesc). params holds a value
   * for each in-parameter, and a one-element array for each out-parameter and for the return
   * value, which receive the results. A failing HRESULT, or an error the server sent in the
   * ORPC_THAT, is thrown as an AutomationException.
   */
  protected void vtblInvoke(String iid, int opnum, Object[] params) throws IOException {
    Uuid interfaceId = new Uuid(iid);
    Marshaller marshaller = new Marshaller(interfaceId, opnum, params);
    String methodName = marshaller.getMethodName();
    // Request writes the marshalled body as it is, so the causality id goes in here; Rpc.invoke
    // clears it after the call.
    Uuid cid = CausalityIdMgr.getCausalityIdForOutboundRequestTo(objRef.getOxid(), methodName);
    marshaller.setCid(cid);
    marshaller.setComVersion(objRef.getCOMVersionMajor(), objRef.getCOMVersionMinor());
    Request request = new Request(opnum, marshaller.writeInParams().toByteArray(), methodName, cid);
    objRef.invoke(request, interfaceId, authInfo);

    NDRInputStream nis = request.getNis();
    // Out-parameters are read before the HRESULT, which is the last value in the response body.
    marshaller.readOutParams(nis);
    long hresult = nis.readNDRUnsignedLong("u_int32", "HRESULT");
    nis.end();

    AutomationException error = request.getOrpcThatException();
    // Only the severity bit marks failure: 0x80004005 throws, while S_FALSE (1) returns normally.
    if (error == null && (hresult & 0x80000000L) == 0)
      return;
    if (error == null)
      throw new AutomationException(hresult);
    // An error from the ORPC_THAT is thrown with this call's HRESULT as its code.
    error.setCode(hresult);
    throw error;
  }
}
