package com.lantelio.jintegra;

/**
 * Proxy of a Java object that COM, in process, calls through a native thunk (ntvinv library).
 */
class NativeObjectProxy extends ObjectProxy {

  /** Maps each Java object to its proxy. */
  private static JHashtable objectsToProxies = new JHashtable();

  static {
    NativeObjRef.loadLibrary();
  }

  private NativeObjectProxy(Object target) {
    super(target, null);
  }

  /**
   * Returns the proxy of the object, creating it the first time.
   */
  static ObjectProxy proxyFor(Object obj) {
    // Holding the table's lock across get and put stops two threads making two proxies for one
    // object. JHashtable's methods lock the same monitor.
    synchronized (objectsToProxies) {
      NativeObjectProxy proxy = (NativeObjectProxy) objectsToProxies.get(obj);
      if (proxy == null) {
        proxy = new NativeObjectProxy(obj);
        objectsToProxies.put(obj, proxy);
      }
      return proxy;
    }
  }

  void proxyHasExpired() {
    // Removes the entry by identity, so the next proxyFor for this object makes a new proxy.
    objectsToProxies.remove(target);
  }

  /**
   * Returns a COM interface pointer, for the interface with the given IID, through which COM
   * calls the object; 0 on failure.
   */
  static native long thunkFor(Object obj, String iid);
}
