/*
 * Reads the native window handle of an AWT canvas through the canvas peer's drawing-surface info,
 * fetching it only in native mode.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;
import sun.awt.Win32DrawingSurface;

class PreJDK14WindowsHandle implements WindowsHandleGettable {
  private long windowHandle;

  public long getHandleForCanvas(Canvas canvas) {
    DrawingSurfaceInfo info = ((DrawingSurface)canvas.getPeer()).getDrawingSurfaceInfo();
    if (info == null)
      throw new RuntimeException(Strings.FAILED_TO_GET_DRAWING_SURFACE_INFO);
    // Only fetch the native handle when running in native mode
    if (Dispatch.isNativeMode(true)) {
      // Unlocking in finally releases the surface lock even if the cast or handle read throws.
      try {
        info.lock();
        windowHandle = ((Win32DrawingSurface)info.getSurface()).getHWnd();
      }
      finally {
        info.unlock();
      }
    }
    // Outside native mode this returns the last stored handle, which is 0 if none was ever
    // fetched.
    return windowHandle;
  }
}
