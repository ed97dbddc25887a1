package com.lantelio.spi;

import java.io.PrintStream;

/**
 * Log output.
 */
public interface Logger {
    /**
     * Suggests a stream to write the log output to.
     */
    public void suggestOutput(PrintStream out);
    
    /**
     * Output one line with the given severity.
     */
    public void println(int severity, String message);

    /**
     * Flush all output immediately.
     */
    public void flush();
}
