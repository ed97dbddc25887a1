package com.lantelio.jintegra;

/**
 * Reference to a COM object in this process (native mode): it holds the native interface
 * pointer, and the cookie under which it is kept in the global interface table (0 if not).
 */
class NativeObjRef extends StdObjRef {

  private long ptr;

  private int gitCookie;

  static {
    // Runs at class initialization, so the natives below can resolve.
    loadLibrary();
  }

  /** Loads ntvinv, which also holds NativeObjectProxy's natives */
  static void loadLibrary() {
    try {
      System.loadLibrary("ntvinv");
    }
    catch (Throwable t) {
      Log.logError(Strings.translate(Strings.FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION, t));
    }
  }

  NativeObjRef(String iid, int gitCookie, long ptr) {
    super(new Uuid(iid));
    this.gitCookie = gitCookie;
    this.ptr = ptr;
  }

  /**
   * Initializes COM for the calling thread; returns a description of the result, null on failure.
   */
  static native String initializeCOM(int threadingModel, boolean inproc, boolean noGIT,
    boolean dontDetachJNIThreads, boolean matchThreads);

  /**
   * Releases the interface pointer (and its global interface table entry).
   */
  private static native void releasePtr(long ptr, int gitCookie);

  void release(AuthInfo authInfo) {
    // ptr 0 means already released, so a second release throws.
    if (ptr == 0) {
      String errMsg = Strings.translate(Strings.ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT, this);
      Log.logError(errMsg);
      throw new RuntimeException(errMsg);
    }
    try {
      releasePtr(ptr, gitCookie);
    }
    catch (Throwable t) {
      Log.logError(Strings.translate(Strings.EXCEPTION_RELEASING_NATIVE_OBJ_REF, this, t));
    }
    ptr = 0;
  }

  protected void finalize() throws Throwable {
    // Only unreleased refs are released here, so finalize never reaches the double-release error.
    if (ptr != 0) {
      release(null);
    }
  }

  public String toString() {
    return Strings.translate(Strings.NATIVE_OBJECT_REF_VIA_IID,
      new Object[] {iid, Long.toHexString(ptr), Integer.toString(gitCookie)});
  }
}
