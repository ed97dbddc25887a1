package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Native mode on the stand-in libraries of stubs/native. The mode is fixed per JVM, so the
 * checks run in a child JVM started in native mode, as COM would load it in process.
 */
class NativeModeTest {

  @Test
  void nativeModeRunsInProcessOnTheStandInLibraries() throws Exception {
    File out = File.createTempFile("native-mode", ".log");
    out.deleteOnExit();
    // The child gets the same class and library paths. The properties select native mode, the
    // COINIT value 2 that NativeInitThread reports as threadingModel=2, no GIT, and level-3
    // logging for the caller line checked below.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Dcom.lantelio.jintegra.server=127.0.0.1", "-DJINTEGRA_NATIVE_MODE", "-DJINTEGRA_COINIT_VALUE=2", "-DJINTEGRA_NOGIT", "-DJINTEGRA_LOG_LEVEL=3",
        Child.class.getName());
    // The caller name expected in the log, "\nativeuser", takes its user part from this variable.
    pb.environment().put("USER", "nativeuser");
    // stderr goes to the log file too, so a child stack trace appears in the assertion message.
    pb.redirectErrorStream(true).redirectOutput(out);
    Process child = pb.start();
    boolean ended = child.waitFor(60, TimeUnit.SECONDS);
    // A child that does not end within 60 seconds is killed and reported as exit value -1.
    if (!ended) child.destroyForcibly();
    String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
    assertEquals(0, ended ? child.exitValue() : -1, log);
    // the server side of the bind read the authenticate message NativeAuth sent in the auth3
    assertTrue(log.contains("COM Caller is \\nativeuser"), log);
  }

  /** The child JVM: a failed check exits with 1. */
  static class Child {
    public static void main(String[] args) {
      try {
        // COM loads the JVM in process; the bootstrap main registers it from its own thread
        String line = NativeInitInproc.init(Bootstrap.class.getName() + " bootjvm", "bootjvm");
        check(line.startsWith("Initialize suceeded: ") && line.contains("noGIT=true"), line);
        check(Jvm.getInstanciator("bootjvm") != null, "bootstrap registration");
        // without a bootstrap class, getThunkForJvm registers the JVM and returns its thunk
        check(NativeInitInproc.getThunkForJvm("", "jvm") != 0 && Jvm.getInstanciator("jvm") != null, "thunk");

        check(Dispatch.isNativeMode(), "native mode");
        line = NativeInitThread.init(0, false);
        check(line.contains("threadingModel=2 inproc=true noGIT=true"), line);

        Object target = new Object();
        StdObjRef ref = ObjectExporter.toStdObjRef(target, null, null);
        check(ref instanceof NativeObjRef, "native objref " + ref); // made only for a non-zero thunk
        ObjectProxy proxy = ObjectExporter.objectProxyFor(target);
        check(proxy instanceof NativeObjectProxy && proxy.target == target, "native proxy");

        // NativeAuth's negotiate goes in the bind, its authenticate in the auth3
        AuthInfo authInfo = new AuthInfo("DOMAIN", "user", "password");
        check(Auth.getAuth(authInfo) instanceof NativeAuth, "native auth");
        RpcConnectionHandler h = RpcConnectionHandler.get(OXIDResolver.getBinding(), Constant.IID_IOXID_RESOLVER,
            authInfo); // this runtime's own listener
        h.alterContextTo(Constant.IID_IREM_UNKNOWN); // answered once the server has read the auth3
        // Released before exiting so the connection is given back.
        RpcConnectionHandler.release(h);
        // Exit value 0 is what the parent asserts. Every failure path exits with 1.
        System.exit(0);
      }
      catch (Throwable t) {
        t.printStackTrace();
        System.exit(1);
      }
    }

    private static void check(boolean ok, String what) {
      // AssertionError is a Throwable, so main catches it, prints it and exits with 1.
      if (!ok) throw new AssertionError(what);
    }
  }

  /** A bootstrap main as COM names it to NativeInitInproc.init. */
  static class Bootstrap {
    public static void main(String[] args) throws InterruptedException {
      Thread.sleep(200); // NativeInitInproc.waitForJvm is waiting by now
      // Registers under the name that init passed as this main's argument.
      Jvm.register(args[0]);
    }
  }
}
