package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

// This class is called periodically to check for orphaned exported objects
class Pong implements Executable {
  public void execute() {
    ObjectExporter.checkForOrphans();
  }

  private static Pong pong = null;

  static synchronized void init() {
    // Only schedule this once
    if (pong != null)
      return;
    pong = new Pong();
    // The guard above and this assignment run under the class lock, so concurrent callers schedule
    // only one repeating check, every 120000 ms.
    Dispatch.getExecutor().executeRepeatedly(pong, 120000);
  }
}
