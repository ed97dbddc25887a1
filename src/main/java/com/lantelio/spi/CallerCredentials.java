package com.lantelio.spi;

/**
 * Describes the identity of the caller and whether it is authenticated.
 */
public interface CallerCredentials {
    /**
     * Return true if the caller is an authenticated user.
     */
    public boolean isCallerAuthenticated();
    
    /**
     * Return the caller's user name.
     */
    public String getCallerUser();
    
    /**
     * Return the caller's domain name.
     */
    public String getCallerDomain();
}
