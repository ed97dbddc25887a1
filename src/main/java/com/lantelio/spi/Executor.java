package com.lantelio.spi;

/**
 * Service Provider Interface for controlling execution and scheduling of
 * actions.
 */
public interface Executor {
    /**
     * Return the current thread's context.
     */
    public Object getCurrentThreadContext();

    /**
     * Set the current thread's context.
     */
    public void setCurrentThreadContext(Object threadContext);

    /**
     * Clear the current thread's context.
     */
    public void clearCurrentThreadContext();

    /**
     * Runs the executable repeatedly at the given interval.
     */
    public void executeRepeatedly(Executable runnable, long interval);

    /**
     * Releases a thread context.
     */
    public void releaseThreadContext(Object threadContext);

    /**
     * Runs the executable once with the given thread context and credentials.
     */
    public boolean executeOnce(Executable runnable, Object threadContext, CallerCredentials credentials);

    /**
     * Sets the idle time in msec after which an execution thread dies.
     */
    public void setIdleThreadTimeout(long idleTime);

    /**
     * Returns whether threading is available.
     */
    public boolean isThreadingAvailable();
}
