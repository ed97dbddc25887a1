/*
 * Starts this Java side inside a native host process, once per process. init redirects standard
 * output and error to a log file if one can be opened, loads the ntvinv library and initialises
 * COM through initializeCOM. It then either registers the named JVM directly or runs a bootstrap
 * class's main method on a daemon thread and blocks in waitForJvm until that JVM appears. jvmAdded
 * wakes such waiters through the class monitor, which waitForJvm releases while waiting.
 * getThunkForJvm performs the same setup and returns the native thunk, or 0 after logging any
 * failure.
 */
package com.lantelio.jintegra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class NativeInitInproc implements Runnable {

  String[] parameters;

  private Method initMethod;

  private static boolean initialized = false;

  /**
   * There is no direct access to this constructor. All access goes through the
   * static method <code>init</code>. Only the first Java call is used.
   */
  private NativeInitInproc(Method initMethod, String[] parameters) {
    this.initMethod = initMethod;
    this.parameters = parameters;
  }

  public static synchronized long getThunkForJvm(String bootstrapJava, String jvmName) {
    try {
      init(bootstrapJava, jvmName, null);
      // On a repeated call init returns at once, so a JVM that isn't registered yet is waited for
      // or registered here.
      if (Jvm.getInstanciator(jvmName) == null) {
        if (bootstrapJava != null && bootstrapJava.length() != 0) {
          waitForJvm(jvmName);
        }
        else {
          Jvm.register(jvmName);
        }
        Jvm.getInstanciator(jvmName);
      }
      // Any exception from the steps above is logged and turns into a return value of 0.
      long retVal = NativeObjectProxy.thunkFor(Jvm.getJvm(), "");
      Log.flush();
      return retVal;
    }
    catch (Throwable t) {
      StringWriter writer = new StringWriter();
      PrintWriter pWriter = new PrintWriter(writer);
      t.printStackTrace(pWriter);
      Log.log(3, writer.toString());
    }
    return (0);
  }

  public static synchronized String init(String bootstrapJava, String jvmName) {
    return init(bootstrapJava, jvmName, null);
  }

  public static synchronized String init(String bootstrapJava, String jvmName, String logFileName) {
    if (logFileName != null && logFileName.trim().length() != 0) {
      // Redirect standard output and error to the log file, if it can be opened
      try {
        FileOutputStream redirFile = new FileOutputStream(logFileName);
        PrintStream stream = new PrintStream(redirFile);
        System.setOut(stream);
        System.setErr(stream);
      }
      catch (IOException e) {}
    }

    inproc = true;

    // The flag is set before any work, so a failed first attempt is not retried; later calls get
    // the fixed string instead.
    if (initialized) return "Already initialized";
    initialized = true;

    Log.log(3, "Initializing in process native code mechanism");

    try {

      boolean noGIT = Properties.noGIT();

      boolean dontDetachJNIThreads = Properties.dontDetachJNIThreads();

      boolean matchJniThreads = Properties.matchThreads();

      // The hook is optional; any failure to find or run it is ignored.
      try {
        // Optional hook that sets the native thread class loader
        Class setThreadClass = Class.forName("com.lantelio.jintegra.NativeSetThreadClassLoader");
        Method setClassLoaderMethod = setThreadClass.getMethod("setClassLoader");
        setClassLoaderMethod.invoke(null);
        Log.log(3, "Set native class loader");
      }
      catch (Throwable t) {
      }

      System.loadLibrary("ntvinv");

      // Initialise COM
      String initializeString = initializeCOM(noGIT, dontDetachJNIThreads, matchJniThreads);
      // A null from the native side stops initialisation before any JVM is registered.
      if (initializeString == null) {
        Log.logError(Strings.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY);
        Log.flush();
        return (null);
      }
      Log.log(3, initializeString);

      if (bootstrapJava == null || bootstrapJava.length() == 0) {
        Jvm.register(jvmName);
      }
      else {

        Vector arguments = new Vector();

        // bootstrapJava is split on whitespace: the first token names the main class and the rest
        // become its arguments, so "app.Main -x y" runs app.Main with {"-x", "y"}. A string of
        // only whitespace makes nextToken throw, which the outer catch logs and answers with null.
        StringTokenizer parameters = new StringTokenizer(bootstrapJava);
        String mainClassName = parameters.nextToken();
        while (parameters.hasMoreTokens()) {
          arguments.addElement(parameters.nextElement());
        }

        String[] argumentArray = new String[arguments.size()];
        int index = 0;
        Enumeration enumer = arguments.elements();
        while (enumer.hasMoreElements()) {
          argumentArray[index++] = enumer.nextElement() + "";
        }

        Class classToLoad = Class.forName(mainClassName);
        Method initMethod = classToLoad.getMethod("main", new Class[] {String[].class});

        Thread initThread = new Thread(new NativeInitInproc(initMethod, argumentArray), "NativeInitInProc");
        initThread.setDaemon(true);
        initThread.start();
        // main runs on its own thread while this caller waits, because the bootstrap class is
        // expected to register the JVM.
        waitForJvm(jvmName);
      }
      Log.flush();
      return "Initialize suceeded: " + initializeString;
    }
    catch (Throwable t) {
      Log.logError(Strings.translate(Strings.INITIALIZE_FAILED, t));
    }
    Log.flush();
    return null;
  }

  private static native String initializeCOM(boolean noGIT, boolean dontDetachJNIThreads, boolean matchThreads);

  static synchronized void jvmAdded() {
    NativeInitInproc.class.notifyAll();
  }

  public void run() {
    try {
      // Wrapping the array in an Object[] passes it as main's single String[] argument.
      initMethod.invoke(null, new Object[] { parameters });
    }
    catch (Throwable t) {
      Log.log(3, "Exception invokining main: " + t + " params: " + parameters);
    }
  }

  /**
   * Each wake-up re-checks the named JVM, so a notification meant for another JVM or an interrupt
   * just leads back to waiting.
   */
  static synchronized void waitForJvm(String jvmName) {
    Log.log(3, "Waiting for JVM: " + jvmName + " to be registered");
    while (Jvm.getInstanciator(jvmName) == null) {
      try {
        NativeInitInproc.class.wait();
      }
      catch (InterruptedException e) {}
    }
  }

  /**
   * Set by every init call, including repeated ones.
   */
  static boolean inproc = false;

}
