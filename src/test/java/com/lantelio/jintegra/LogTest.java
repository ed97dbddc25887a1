package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LogTest {

  @Test
  void writesMessagesUpToTheLevelAndAllErrorsToTheFile() throws Exception {
    File file = File.createTempFile("log", ".txt");
    // Level 1 lets level-1 warnings through and hides level-2 messages. Errors are written at any
    // level.
    System.setProperty("JINTEGRA_LOG_LEVEL", "1");
    System.setProperty("JINTEGRA_LOG_FILE", file.getPath());
    try {
      // configure reads the properties, so they must be set before this call.
      Log.configure();
      Log.log(1, "warning shown");
      Log.log(2, "info hidden");
      Log.logError("error shown");
      // Flushed before the file is read.
      Log.flush();
    }
    finally {
      System.clearProperty("JINTEGRA_LOG_LEVEL");
      System.clearProperty("JINTEGRA_LOG_FILE");
      // Reconfigured after clearing the properties, so later tests get the default logging.
      Log.configure();
    }
    String text = new String(Files.readAllBytes(file.toPath()));
    file.delete();
    assertTrue(text.contains("WARNING warning shown"));
    assertTrue(text.contains("ERROR error shown"));
    assertFalse(text.contains("info hidden"));
  }
}
