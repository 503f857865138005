/*
 * Loads the native library once at class load; if loading fails, the wrappers return null instead
 * of calling native code.
 */
package com.calnodor.util;

import java.awt.Color;

public class JNIMethods {
    private static boolean loaded = false;
	static {
		try {
			System.loadLibrary("jnimethods");
			loaded = true;
		} catch (Throwable ex) {
			loaded = false;
		}
	}
	
	public static native String _getDSNs();
	
	private static native int _getWindowsSystemColor(int colorConst);

	public static Color getSystemColor(int colorConst)
	{
		if (!loaded) return null;
		int clr = _getWindowsSystemColor(colorConst);
		// A result of -1 gives null; otherwise red is the lowest byte, so 0x336699 gives red 0x99,
		// green 0x66 and blue 0x33.
		return (clr != -1) ? new Color(clr & 0x000000FF,(clr & 0x0000FF00) >> 8,(clr & 0x00FF0000) >> 16) : null;
	}
	public static String getDataSourceNames()
	{
		return (loaded)? _getDSNs() : null;
	}
}
