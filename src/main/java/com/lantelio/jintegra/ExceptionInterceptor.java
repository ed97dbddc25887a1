package com.lantelio.jintegra;

/**
 * Installed with AutomationException.setExceptionInterceptor to choose the AutomationException
 * returned to a DCOM client when a Java method it called throws.
 */
public interface ExceptionInterceptor {
  /**
   * Returns the exception to send for the throwable, or null to let the default one be built.
   */
  AutomationException handleException(Throwable t);
}
