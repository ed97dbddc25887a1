package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * This JVM as COM sees it. Registered under a name, it is the instanciator that creates Java
 * objects by class name for COM clients.
 */
public class Jvm {

  /**
   * The one instance. Every registered name maps to it, so getInstanciator gives the same object
   * for any name that has been registered.
   */
  private static Jvm jvm = new Jvm();

  /** Maps each registered name to its instanciator. */
  private static Hashtable namesToInstanciators = new Hashtable();

  private Jvm() {
  }

  /**
   * Registers this JVM under the given name, and wakes those waiting for it.
   */
  public static void register(String jvmName) {
    Log.log(3, "Registering JVM as " + jvmName);
    // Registering a name again just replaces the entry. A null name throws from Hashtable before
    // anyone waiting is woken.
    namesToInstanciators.put(jvmName, jvm);
    NativeInitInproc.jvmAdded();
  }

  /**
   * Returns the instanciator registered under the name, or null.
   */
  static Object getInstanciator(String jvmName) {
    return namesToInstanciators.get(jvmName);
  }

  static Object getJvm() {
    return jvm;
  }

  /**
   * Creates an instance of the named Java class with its no-argument constructor.
   */
  public Object instanciate(String javaClass) throws AutomationException {
    if (javaClass == null || javaClass.length() == 0) {
      throw new AutomationException(0x80004005L, "Jvm", Strings.JAVA_CLASS_NOT_SPECIFIED);
    }
    try {
      // Needs an accessible no-argument constructor. Any failure, including an error from class
      // initialization, is logged and turned into an AutomationException.
      return Class.forName(javaClass).newInstance();
    }
    catch (Throwable t) {
      String msg = Strings.translate(Strings.CREATE_INSTANCE_FAILED, javaClass, t);
      Log.logError(msg);
      throw new AutomationException(0x80004005L, "Jvm", msg);
    }
  }
}
