package com.lantelio.jintegra;

/**
 * Releases references to DCOM objects before the garbage collector would.
 */
public class Cleaner {

  private static boolean releasedAll = false;

  private Cleaner() {
  }

  /**
   * Releases the references held by a Dispatch, a RemoteObjRef or a StdObjRef.
   */
  public static void release(Object o) {
    if (o instanceof RemoteObjRef) {
      // A RemoteObjRef is unwrapped to its Dispatch and a Dispatch to its reference, in that
      // order, so both reach the StdObjRef.
      o = ((RemoteObjRef) o).getJintegraDispatch();
    }
    if (o instanceof Dispatch) {
      o = ((Dispatch) o).getObjRef();
    }
    if (!(o instanceof StdObjRef)) {
      // Anything else, null included, throws IllegalArgumentException.
      throw new IllegalArgumentException(Strings.translate(Strings.OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT, o));
    }
    ((StdObjRef) o).release(null);
  }

  /**
   * Releases every reference to every DCOM server and closes the connections. The DCOM objects
   * can no longer be used afterwards.
   */
  public static synchronized void releaseAll() {
    // A second call always throws; nothing resets the flag.
    if (releasedAll) {
      throw new RuntimeException(Strings.ATTEMPT_TO_RELEASE_ALL_TWICE);
    }
    releasedAll = true;
    // References are released before the connections they travel over are closed.
    RemOXIDResolver.releaseAll();
    RpcConnectionHandler.closeAll();
  }

  /**
   * Starts tracking the references the current thread obtains.
   */
  public static void trackObjectsInCurrentThread() {
    StdObjRef.trackObjectsInCurrentThread();
  }

  /**
   * Releases the references tracked since trackObjectsInCurrentThread, and stops tracking.
   */
  public static void releaseAllInCurrentThread() {
    StdObjRef.releaseAllInCurrentThread();
  }
}
