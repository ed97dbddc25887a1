package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The runtime's log. Messages at or below the level JINTEGRA_LOG_LEVEL (1 warnings, 2 information,
 * 3 debugging; the default 0 shows only errors) go through the Logger SPI to the file
 * JINTEGRA_LOG_FILE, or to System.err when no file is named. With JINTEGRA_TIMESTAMP_LOG_FILE the
 * file name gets the time it was opened; with JINTEGRA_LOG_ROLLOVER_LINECOUNT a new file is
 * started after that many lines (without a timestamp, the full one is kept as name.old); with
 * JINTEGRA_LOG_MEMORY each line shows the free and total heap.
 */
class Log {
  /**
   * These values double as indices into LoggerImpl's SEVERITIES, so a logged severity must stay in
   * 0 to 3.
   */
  private static final int ERROR = 0;
  private static final int WARNING = 1;
  private static final int DEBUG = 3;

  private static Logger logger;
  private static int level;
  private static String fileName;
  private static boolean timeStampFile;
  private static long rolloverLineCount;
  private static boolean logMemory;
  private static PrintStream file;
  private static long lines;

  static {
    // Runs first, so logger is set before anything can log or the shutdown hook can flush.
    configure();
    try {
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
        public void run() {
          // Only flushes. Without it a buffered log file would lose its last lines at exit.
          flush();
        }
      }, Strings.LOGGER_THREAD_DESC));
    }
    catch (IllegalStateException e) {
      // the JVM is already shutting down
    }
  }

  /**
   * Reads the logging properties and opens the output; run when the class loads, and again by
   * whoever changes the properties later.
   */
  static synchronized void configure() {
    // Closing first points the logger back at System.err, so it never writes to a file that is
    // closed while reconfiguring.
    closeFile();
    level = Properties.getLogLevel();
    fileName = Properties.getLogFileName();
    timeStampFile = Properties.timeStampLogFile();
    rolloverLineCount = Properties.getLogRolloverLineCount();
    logMemory = Properties.logMemory();
    // Must be set before openFile, which suggests the output stream to this logger.
    logger = (Logger)Manager.get(Log.class, Logger.class);
    openFile(Strings.UNABLE_TO_CREATE_LOG_FILE);
  }

  static void log(int level, String message) {
    if (level <= Log.level) {
      logImmediately(level, message);
    }
  }

  /**
   * Errors are always logged, whatever the log level.
   */
  static void logError(String message) {
    logImmediately(ERROR, message);
    // Flushed at once so an error reaches its output even if the JVM stops right after.
    flush();
  }

  static boolean verbose() {
    // True only at level 3.
    return level >= DEBUG;
  }

  static void logVerbose(String message) {
    log(DEBUG, message);
  }

  static void printStackTrace(Throwable t) {
    // Stack traces need level 1 or more and are written as warnings.
    if (level >= WARNING) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      logImmediately(WARNING, sw.toString());
    }
  }

  static synchronized void flush() {
    logger.flush();
  }

  private static synchronized void logImmediately(int level, String message) {
    // An out-of-range level is reported as an error, then the message is still written, as DEBUG.
    if (level < ERROR || level > DEBUG) {
      println(ERROR, Strings.LOG_IMMEDIATELY_INVALID_LOG_LEVEL + ": " + level);
      level = DEBUG;
    }
    if (logMemory) {
      Runtime rt = Runtime.getRuntime();
      message = "[" + rt.freeMemory() / 1024 + "K free of " + rt.totalMemory() / 1024 + "K] " + message;
    }
    println(level, message);
  }

  private static void println(int severity, String message) {
    logger.println(severity, message);
    // Lines are counted only for a file with rollover on. With a count of 1000, the 1000th line
    // ends the file and the next line starts a new one.
    if (file != null && rolloverLineCount > 0 && ++lines >= rolloverLineCount) {
      closeFile();
      // A timestamped name is always new, so only a fixed name is moved aside. The old .old is
      // deleted first, as renameTo may not replace an existing file.
      if (!timeStampFile) {
        File old = new File(fileName + ".old");
        old.delete();
        new File(fileName).renameTo(old);
      }
      openFile(Strings.CANNOT_CREATE_LOG_FILE);
    }
  }

  /**
   * Opens the log file, if one is named, and suggests it (or else System.err) to the logger.
   */
  private static void openFile(String failureMessage) {
    // If the file cannot be opened, output falls back to System.err and file stays null, which
    // also stops rollover counting.
    PrintStream out = System.err;
    if (fileName != null) {
      String name = timeStampFile ? timeStamped(fileName) : fileName;
      try {
        // No autoflush: lines reach the file on flush, on close, or when the buffer fills.
        file = new PrintStream(new BufferedOutputStream(new FileOutputStream(name)), false);
        out = file;
      }
      catch (IOException e) {
        System.err.println(Strings.translate(failureMessage, name, e));
      }
    }
    // Each new output starts its own line count.
    lines = 0;
    logger.suggestOutput(out);
  }

  private static void closeFile() {
    if (file != null) {
      logger.suggestOutput(System.err);
      file.close();
      file = null;
    }
  }

  /**
   * Inserts the current time before the extension of the name, and a count if that file exists.
   */
  private static String timeStamped(String name) {
    int dot = name.lastIndexOf('.');
    // A dot before the last separator, or no dot, means no extension. So dir.d/log becomes
    // dir.d/log_<time>, and a/b.log becomes a/b_<time>.log.
    if (dot <= name.lastIndexOf(File.separatorChar)) {
      dot = name.length();
    }
    String stamped = name.substring(0, dot) + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
    String candidate = stamped + name.substring(dot);
    // Two opens in the same millisecond get a counter: a/b_<time>_1.log, then _2, and so on.
    for (int n = 1; new File(candidate).exists(); n++) {
      candidate = stamped + "_" + n + name.substring(dot);
    }
    return candidate;
  }
}
