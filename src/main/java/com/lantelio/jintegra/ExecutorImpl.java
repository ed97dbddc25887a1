package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs requests on request handler threads. A thread that runs a request with a thread context
 * stays bound to that context, so later requests with the same context (a causality id, say) run
 * on the same thread. A request whose context thread is busy is a nested call made while that
 * thread waits on the network, and runs on another thread with the same context.
 * At most JINTEGRA_MAX_REQUEST_HANDLERS requests run at once; idle threads end after
 * JINTEGRA_IDLE_THREAD_TIMEOUT. With JINTEGRA_NO_THREADS no thread is started at all.
 */
public class ExecutorImpl implements Executor {

  private ThreadLocal currentContext = new ThreadLocal();

  /** Maps each thread context to the Handler bound to it. */
  private Hashtable contextsToHandlers = new Hashtable();

  /** Idle Handlers bound to no context. */
  private Vector freeHandlers = new Vector();

  private int busy = 0;
  private int nextHandlerNumber = 1;
  private int maxRequestHandlers = Properties.getMaxRequestHandlers();
  private long idleThreadTimeout = Properties.getIdleThreadTimeout();
  private boolean threadingAvailable = !Properties.noThreads();

  public Object getCurrentThreadContext() {
    return currentContext.get();
  }

  public void setCurrentThreadContext(Object threadContext) {
    currentContext.set(threadContext);
  }

  public void clearCurrentThreadContext() {
    currentContext.set(null);
  }

  public boolean isThreadingAvailable() {
    return threadingAvailable;
  }

  public synchronized void setIdleThreadTimeout(long idleTime) {
    idleThreadTimeout = idleTime;
    // idle threads recompute their deadline
    notifyAll();
  }

  /**
   * Unbinds the context from its thread; the thread then serves requests of any context.
   */
  public synchronized void releaseThreadContext(Object threadContext) {
    Handler handler = (Handler) contextsToHandlers.remove(threadContext);
    if (handler == null) {
      return;
    }
    handler.context = null;
    handler.setName(Strings.translate(Strings.RH_THREAD_DESC, null, Integer.toString(handler.number)));
    // A busy handler adds itself to the free list when its job ends, because its context is now
    // null. Adding it here too would list it twice.
    if (handler.job == null) {
      freeHandlers.addElement(handler);
    }
  }

  public boolean executeOnce(Executable runnable, Object threadContext, CallerCredentials credentials) {
    if (!threadingAvailable) {
      // no threads: run in the caller's thread
      Object previous = currentContext.get();
      currentContext.set(threadContext);
      try {
        run(runnable);
      }
      finally {
        // The previous context is restored, so nested inline calls keep their caller's context.
        currentContext.set(previous);
      }
      return true;
    }

    Handler handler = null;
    boolean start = false;
    synchronized (this) {
      // busy counts assigned jobs, not threads. A refused request returns false, and the caller
      // handles it.
      if (busy >= maxRequestHandlers) {
        Log.log(2, "Request refused: all " + maxRequestHandlers + " request handlers are busy");
        return false;
      }
      if (threadContext != null) {
        handler = (Handler) contextsToHandlers.get(threadContext);
      }
      // A busy bound handler means a nested call: it runs on another thread with the same job
      // context. That thread is bound only when no handler holds the context yet.
      if (handler == null || handler.job != null) {
        boolean bind = handler == null && threadContext != null;
        if (freeHandlers.isEmpty()) {
          handler = new Handler(nextHandlerNumber++);
          start = true;
        }
        else {
          handler = (Handler) freeHandlers.remove(freeHandlers.size() - 1);
        }
        if (bind) {
          handler.context = threadContext;
          contextsToHandlers.put(threadContext, handler);
          handler.setName(Strings.translate(Strings.CID_RH_THREAD_DESC, null, threadContext));
          Log.log(3, Strings.translate(Strings.REQUEST_HANDLER_THREAD_CREATED_FOR_CID, threadContext));
        }
      }
      handler.job = runnable;
      handler.jobContext = threadContext;
      busy++;
      // This wakes the chosen idle handler. A new handler is started outside the lock, and its run
      // loop takes the lock itself.
      notifyAll();
    }
    if (start) {
      handler.start();
    }
    return true;
  }

  public void executeRepeatedly(final Executable runnable, final long interval) {
    if (!threadingAvailable) {
      Log.log(3, "No threads: " + runnable + " is not scheduled");
      return;
    }
    String name = runnable.getClass().getName();
    if (runnable instanceof Pong) {
      name = Strings.PONG_THREAD_DESC;
    }
    else if (runnable instanceof RemOXIDResolver) {
      name = Strings.translate(Strings.REM_OR_TS, null, ((RemOXIDResolver) runnable).getBinding());
    }
    Thread t = new Thread(name) {
      public void run() {
        while (true) {
          try {
            // The thread sleeps before every run, including the first; an interrupt ends it.
            Thread.sleep(interval);
          }
          catch (InterruptedException e) {
            return;
          }
          ExecutorImpl.this.run(runnable);
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private void run(Executable runnable) {
    try {
      runnable.execute();
    }
    catch (Throwable t) {
      Log.logError(Strings.translate(Strings.EXECUTOR_UNEXPECTED_ERROR, t, runnable));
    }
  }

  /**
   * A request handler thread. Fields are guarded by the executor's lock.
   */
  private class Handler extends Thread {
    int number;
    Object context;
    Executable job;
    Object jobContext;

    Handler(int number) {
      super(Strings.translate(Strings.RH_THREAD_DESC, null, Integer.toString(number)));
      this.number = number;
      setDaemon(true);
    }

    public void run() {
      while (true) {
        Executable runnable;
        synchronized (ExecutorImpl.this) {
          // The deadline is fixed when waiting begins, so spurious wakeups do not extend it; only
          // a changed timeout moves it.
          long idleSince = System.currentTimeMillis();
          while (job == null) {
            long left = idleSince + idleThreadTimeout - System.currentTimeMillis();
            if (left <= 0) {
              // idle for too long: unbind and end
              if (context != null) {
                contextsToHandlers.remove(context);
              }
              // An idle unbound handler is in freeHandlers, while an idle bound one is only in
              // contextsToHandlers; it is removed from both.
              freeHandlers.removeElement(this);
              return;
            }
            try {
              ExecutorImpl.this.wait(left);
            }
            catch (InterruptedException e) {
            }
          }
          runnable = job;
          currentContext.set(jobContext);
        }

        ExecutorImpl.this.run(runnable);
        currentContext.set(null);

        synchronized (ExecutorImpl.this) {
          job = null;
          jobContext = null;
          busy--;
          // A handler that is still bound stays off the free list, reserved for its context.
          if (context == null) {
            freeHandlers.addElement(this);
          }
        }
      }
    }
  }
}
