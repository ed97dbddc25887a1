/*
 * Compile-time stand-in for the pre-1.4 JDK-internal type sun.awt.DrawingSurface, which
 * PreJDK14WindowsHandle uses. Newer JDKs no longer have it; nothing implements it here.
 */
package sun.awt;

public interface DrawingSurface {
  DrawingSurfaceInfo getDrawingSurfaceInfo();
}
