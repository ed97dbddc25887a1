package com.lantelio.jintegra;

import java.awt.Canvas;

/**
 * Gives the native window handle of an AWT Canvas.
 */
public interface WindowsHandleGettable {

  /**
   * A long holds the handle on both 32-bit and 64-bit Windows.
   */
  public long getHandleForCanvas(Canvas canvas);
}
