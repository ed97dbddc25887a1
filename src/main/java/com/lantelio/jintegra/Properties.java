package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class Properties {

  // The source all properties are read from
  private static PropertySource propertySource;

  // cached reference to the Properties class
  static Class propertiesClass;

  // cached reference to the PropertySource class
  static Class propertySourceClass;

  /**
   * Runs once at class load; the caches stay null until here, and the lookup needs both classes
   * loaded first.
   */
  static
  {
    if (propertiesClass == null) {
      propertiesClass = loadClass("com.lantelio.jintegra.Properties");
    }
    if (propertySourceClass == null) {
      propertySourceClass = loadClass("com.lantelio.spi.PropertySource");
    }
    // Look up the installed property source
    propertySource = (PropertySource)Manager.get(propertiesClass, propertySourceClass);
  }

  static Class loadClass(String classname) {
    try {
        return Class.forName(classname);
    }
    catch (ClassNotFoundException ex) {
        // A missing class surfaces as an Error, so class initialization fails rather than leaving
        // propertySource null.
        throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  // If true then close OXID connections
  static boolean closeConnections() {
    return isPropertyDefined("JINTEGRA_CLOSE_OXID_CONNECTIONS");
  }

  // If defined then do not detach JNI threads
  static boolean dontDetachJNIThreads() {
    return isPropertyDefined("JINTEGRA_DONT_DETACH_JNI_THREADS");
  }

  // If this is true then free unused ROEs when possible
  static boolean freeUnusedROEs() {
    return isPropertyDefined("JINTEGRA_FREE_UNUSED_ROES");
  }

  // return the value used for CoInitialize
  static int getCoInitValue() {
    return getIntProperty("JINTEGRA_COINIT_VALUE", 0);
  }

  // return the configured workstation name
  static String getHost() {
    return getStringProperty("JINTEGRA_WS_NAME");
  }

  // return the idle thread timeout in milliseconds
  static long getIdleThreadTimeout() {
    // Default is 5 * 60 * 1000 = 300000 ms, five minutes; read as an int, then widened.
    return getIntProperty("JINTEGRA_IDLE_THREAD_TIMEOUT", 5 * 60 * 1000);
  }

  // return the max number of milliseconds to wait for an incoming connection
  static int getIncomingConnectionTimeout() {
    return getIntProperty("JINTEGRA_INCOMING_CONNECTION_TIMEOUT", 0);
  }

  // convert the named property to an int - on error, return the default value
  private static int getIntProperty(String name, int defaultValue) {
    try {
      String s = getStringProperty(name);
      // A value that does not parse, such as "abc" or an out-of-range number, falls back to the
      // default rather than failing.
      return s != null
              ? Integer.parseInt(s)
              : defaultValue;
    }
    catch (Throwable t) {
      return defaultValue;
    }
  }

  // return the name of the local host
  static String getLocalHost() {
    String s = getStringProperty("com.lantelio.jintegra.server");
    if (s != null)
      return s;
    // The first property takes priority; null is returned when neither is set.
    return getStringProperty("java.rmi.server.hostname");
  }

  // get the end of the local port range
  static int getLocalPortEnd() {
    // -1 is the default when no range end is configured.
    return getIntProperty("JINTEGRA_LOCAL_PORT_END", -1);
  }

  // get the start of the local port range
  static int getLocalPortStart() {
    return getIntProperty("JINTEGRA_LOCAL_PORT_START", -1);
  }

  // return the name of the log file
  static String getLogFileName() {
    return getStringProperty("JINTEGRA_LOG_FILE");
  }

  // return the log level
  static int getLogLevel() {
    return getIntProperty("JINTEGRA_LOG_LEVEL", 0);
  }

  // get the log rollover line count
  static long getLogRolloverLineCount() {
    // Parsed as a long, so values above Integer.MAX_VALUE are accepted here.
    return getLongProperty("JINTEGRA_LOG_ROLLOVER_LINECOUNT", 0);
  }

  // convert the named property to a long - on error, return the default value
  private static long getLongProperty(String name, long defaultValue) {
    try {
      String s = getStringProperty(name);
      return s != null
              ? Long.parseLong(s)
              : defaultValue;
    }
    catch (Throwable t) {
      return defaultValue;
    }
  }

  // maximum number of concurrent request handlers
  static int getMaxRequestHandlers() {
    return getIntProperty("JINTEGRA_MAX_REQUEST_HANDLERS", 20);
  }

  // return the NT server name to authenticate against, or null
  static String getNTAuthHost() {
    return getStringProperty("JINTEGRA_NTAUTH_HOST");
  }

  // return the outgoing connection timeout in milliseconds
  static int getOutgoingConnectionTimeout() {
    // Default is 30 * 60 * 1000 = 1800000 ms, thirty minutes.
    return getIntProperty("JINTEGRA_OUTGOING_CONNECTION_TIMEOUT", 30 * 60 * 1000);
  }

  // get the DCOM port - the default is the supplied parameter, or
  // a random port between 1025 and 4024 if that is -1
  static int getPortStart(int defaultValue) {
    if (defaultValue == -1)
      defaultValue = 1025 + (int) (Math.random() * 3000.0);
    // A configured JINTEGRA_DCOM_PORT overrides the default, including the random one.
    return getIntProperty("JINTEGRA_DCOM_PORT", defaultValue);
  }

  // return the proxy keep alive in milliseconds
  static long getProxyKeepAlive() {
    // Read as an int and widened, so values beyond the int range fall back to 0.
    return getIntProperty("JINTEGRA_PROXY_KEEPALIVE", 0);
  }

  // return the proxy package name
  static String getProxyPackage() {
    return getStringProperty("JINTEGRA_PROXY_PACKAGE");
  }

  // Find a named property
  private static String getStringProperty(String aName) {
    // Every getter reads the source on each call, so nothing is cached; a null source from the
    // lookup would fail here.
    return propertySource.getStringProperty(aName);
  }

  // return true if a certain property is defined
  private static boolean isPropertyDefined(String aName) {
    // Any value, even an empty string or "false", counts as defined and turns the flag on.
    return getStringProperty(aName) != null;
  }

  // return true if the log should show memory levels
  static boolean logMemory() {
    return isPropertyDefined("JINTEGRA_LOG_MEMORY");
  }

  // return true if incoming and outgoing threads should be matched
  static boolean matchThreads() {
    return isPropertyDefined("JINTEGRA_MATCH_THREADS");
  }

  // if using native mode
  static boolean nativeMode() {
    return isPropertyDefined("JINTEGRA_NATIVE_MODE");
  }

  // suppress the usage of the global interface table
  static boolean noGIT() {
    return isPropertyDefined("JINTEGRA_NOGIT");
  }

  // Switch off multithreading
  static boolean noThreads() {
    return isPropertyDefined("JINTEGRA_NO_THREADS");
  }

  // If this is true then up-front creation of variant enums is performed.
  static boolean prefetchEnums() {
    return isPropertyDefined("JINTEGRA_PREFETCH_ENUMS");
  }

  // return true if work should run in the parent's context
  static boolean runInParentsContext() {
    return isPropertyDefined("JINTEGRA_RUN_IN_PARENTS_CONTEXT");
  }

  // If this is true then closing is skipped
  static boolean skipClose() {
    return isPropertyDefined("JINTEGRA_SKIP_CLOSE");
  }

  // return whether or not to use the Nodelay socket option
  static boolean tcpNoDelay() {
    return isPropertyDefined("ENABLE_TCP_NODELAY");
  }

  // return true if the log file should be timestamped
  static boolean timeStampLogFile() {
    return isPropertyDefined("JINTEGRA_TIMESTAMP_LOG_FILE");
  }

  // return true if null is to be translated to an object
  static boolean translateNullToObject() {
    return isPropertyDefined("JINTEGRA_TRANSLATE_NULL_TO_OBJECT");
  }

  // return true if the old activation should be used
  static boolean useOldActivate() {
    return isPropertyDefined("JINTEGRA_OLD_ACTIVATE");
  }

  // return true if the original UUID should be used
  static boolean useOrigUUID() {
    return isPropertyDefined("JINTEGRA_ORIG_UUID");
  }
}
