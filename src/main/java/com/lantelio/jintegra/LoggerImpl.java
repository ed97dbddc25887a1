package com.lantelio.jintegra;

import com.lantelio.spi.Logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The default Logger, found by Log through Manager: writes each line with its time, thread and
 * severity to the stream Log suggests.
 */
public class LoggerImpl implements Logger {
  private static final String[] SEVERITIES = {"ERROR", "WARNING", "INFO", "DEBUG"};

  private PrintStream out = System.err;
  /**
   * SimpleDateFormat keeps state between calls. Every use is inside a synchronized method, so only
   * one thread formats at a time.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  public synchronized void suggestOutput(PrintStream out) {
    this.out = out;
  }

  public synchronized void println(int severity, String message) {
    // severity must be 0 to 3, which Log keeps. Any other value throws
    // ArrayIndexOutOfBoundsException.
    out.println(dateFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] "
        + SEVERITIES[severity] + " " + message);
  }

  public synchronized void flush() {
    out.flush();
  }
}
