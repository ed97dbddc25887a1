/*
 * Runs COM initialisation once on a dedicated daemon thread and hands its result back to every
 * caller. The first caller of init starts the thread and waits on lock. The thread stores result,
 * sets the volatile flag and wakes all waiters, then sleeps forever so the thread that initialised
 * COM stays alive. Later callers see the flag and return the stored result; the settings passed on
 * those calls are ignored.
 */
package com.lantelio.jintegra;

/**
 * Initialises native COM services on one permanent daemon thread.
 */
public class NativeInitThread implements Runnable {

  int threadingModel;

  boolean inproc;

  boolean noGIT;

  boolean dontDetachJNIThreads;

  boolean matchThreads;

  static Object lock = new Object();

  /**
   * Written after result, so a caller that reads it as true also sees result.
   */
  static volatile boolean initialized = false;

  static String result = null;

  private NativeInitThread(int threadingModel, boolean inproc, boolean noGIT, boolean dontDetachJNIThreads,
    boolean matchThreads) {
    this.threadingModel = threadingModel;
    this.inproc = inproc;
    this.noGIT = noGIT;
    this.dontDetachJNIThreads = dontDetachJNIThreads;
    this.matchThreads = matchThreads;
  }

  static String init(int threadingModel, boolean inproc) throws InterruptedException {
    return init(threadingModel, inproc, false, false, false);
  }

  static String init(int threadingModel, boolean inproc, boolean noGIT, boolean dontDetachJNIThreads,
    boolean matchThreads) throws InterruptedException {
    // The unlocked check spares later callers the lock; the second check under the lock stops two
    // first callers from each starting a thread.
    if (initialized) return result;
    synchronized (lock) {
      if (initialized) return result;
      Thread initThread = new Thread(new NativeInitThread(threadingModel, inproc, noGIT, dontDetachJNIThreads,
        matchThreads));
      initThread.setDaemon(true);
      initThread.setName("J-Integra COM initialization thread (please don't touch)");
      initThread.start();

      // Wait for result
      while (!initialized) {
        lock.wait();
      }
    }
    return result;
  }

  public void run() {
    try {
      Log.logVerbose("Calling initializeCOM");
      // If this throws, result stays null, and that is what every caller gets.
      result = NativeObjRef.initializeCOM(threadingModel, inproc, noGIT, dontDetachJNIThreads, matchThreads);
    }
    catch (Throwable t) {
      Log.logError(Strings.translate(Strings.ERROR_CALLING_INITIALIZE_COM, t));
    }
    // Wake the waiting callers
    initialized = true;
    // Notifying under the lock means a caller can't miss the wake-up between testing the flag and
    // waiting.
    synchronized (lock) {
      lock.notifyAll();
    }
    // Wait forever
    try {
      while (true) {
        Thread.sleep(100000);
      }
    }
    catch (InterruptedException e) {}
  }
}
