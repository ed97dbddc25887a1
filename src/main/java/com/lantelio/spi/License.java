package com.lantelio.spi;

/**
 * A pluggable interface to perform license checks.
 */
public interface License {
    /**
     * Performs the license check.
     */
    public boolean check(boolean versionsMatch, StringBuffer warning, StringBuffer details);
}
