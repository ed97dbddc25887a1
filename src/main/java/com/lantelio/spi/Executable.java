package com.lantelio.spi;

/**
 * An executable action, as run by an Executor.
 */
public interface Executable {
    /**
     * Execute this action.
     */
    public void execute();
}
