package com.lantelio.jintegra;

import java.rmi.server.Unreferenced;

/**
 * Tells an exported Java object that implements Unreferenced when no DCOM client references it
 * any more.
 */
final class UnreferencedNotifier {

  static void unreferenced(Object o) {
    if (!(o instanceof Unreferenced)) {
      return;
    }
    // Any Throwable from the callback is logged and swallowed, so it never reaches the caller.
    try {
      ((Unreferenced) o).unreferenced();
    }
    catch (Throwable t) {
      Log.logError(Strings.UNREFERENCED_NOTIFIER_GOT_EXCEPTION + t);
    }
  }
}
