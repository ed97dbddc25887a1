package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * The identity a DCOM caller gave in its NTLM authentication, and whether it was validated.
 */
class CallerCredentialsImpl implements CallerCredentials {
  private String domain;
  private String user;
  /**
   * When false, user and domain are only what the caller claimed.
   */
  private boolean authenticated;

  CallerCredentialsImpl(String domain, String user, boolean authenticated) {
    this.domain = domain;
    this.user = user;
    this.authenticated = authenticated;
  }

  public boolean isCallerAuthenticated() {
    return authenticated;
  }

  public String getCallerUser() {
    return user;
  }

  public String getCallerDomain() {
    return domain;
  }
}
