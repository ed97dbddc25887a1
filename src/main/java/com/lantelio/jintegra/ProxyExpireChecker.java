package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

// This class is called periodically to check for expired proxies
class ProxyExpireChecker implements Executable {
  public void execute() {
    ObjectExporter.checkExpiredProxies();
  }

  private static ProxyExpireChecker countZeroTimer = null;

  static synchronized void init() {
    // Only schedule this once
    if (countZeroTimer != null)
      return;
    // Creation and the null check share the class lock, so only the first call schedules the
    // checker.
    countZeroTimer = new ProxyExpireChecker();
    // The repeat interval is the proxy keep-alive value as read at the first init.
    Dispatch.getExecutor().executeRepeatedly(countZeroTimer, ObjectProxy.proxyKeepAlive);
  }
}
