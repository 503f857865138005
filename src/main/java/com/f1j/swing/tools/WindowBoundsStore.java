package com.f1j.swing.tools;

import com.f1j.math.MathUtil;
import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Support window position state as semicolon-delimited list
 * of integers to be stored in Properties.
 */
public class WindowBoundsStore extends Obj
{
/**
 * Clamp the given rectangle using the screen size.
 * Screen size is obtained from java.awt.ToolKit or,
 * if that fails, a generic 640x480.
 * <i><b>Note:</b></i> Does not support -x values.
 */
	protected void clampToScreen(Rectangle r)
	  {

		Dimension d = getScreenSize2();

		// Size is clamped before position, so the limits d.width - r.width and d.height - r.height
		// are not negative. On a 1024x768 screen, a 300-wide window at x=900 moves to x=724.
		r.width = MathUtil.clamp(0, r.width, d.width);
		r.height = MathUtil.clamp(0, r.height, d.height);
		r.x = MathUtil.clamp(0, r.x, d.width - r.width);
		r.y = MathUtil.clamp(0, r.y, d.height - r.height);
	  }

/**
 * Get screen dimensions, or 640x480 if they cannot be obtained.
 */
	protected Dimension getScreenSize2()
	  {
		try
		  {
			return Toolkit.getDefaultToolkit().getScreenSize();
		  }
		catch (Throwable t)
		  {
			return new Dimension(640, 480);
		  }
	  }

/**
 * Restore window bounds from a Property value.
 */
	protected void restoreBounds(String value, Rectangle bounds)
	  {
		if (value == null) // no value stored
			return;

		// The value must hold at least four integers in x;y;width;height order. Fewer throws
		// ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
		int[] coords = parseInts(value);

		bounds.setBounds(coords[0], coords[1], coords[2], coords[3]);

		clampToScreen(bounds);
	  }

	protected int[] parseInts(String s)
	  {
		String[] vals = splitValues(s);

		int[] x = new int[vals.length];

		for (int i = 0; i < vals.length; i++)
			x[i] = Integer.valueOf(vals[i]).intValue();

		return x;
	  }

	protected String[] splitValues(String s)
	  {
		return tokenize(s);
	  }

/**
 * Save window bounds to a Properties object.
 */
	protected void saveBounds(Properties p, String key, Rectangle r)
	  {
		// Saved as for example "10;20;800;600", the order restoreBounds reads back.
		int x[] = {r.x, r.y, r.width, r.height};
		saveInts(p, key, x);
	  }

	protected void saveInts(Properties p, String key, int[] ia)
	  {
		String[] sa = new String[ia.length];

		for (int i = 0; i < ia.length; i++)
			sa[i] = String.valueOf(ia[i]);

		saveStrings(p, key, sa);
	  }

	protected void saveStrings(Properties p, String key, String[] sa)
	  {
		p.put(key, join(sa));
	  }

	protected String[] tokenize(String s)
	  {
		// StringTokenizer skips empty fields, so "10;;20" yields two values, not three.
		StringTokenizer st = new StringTokenizer(s, ";");

		int n = st.countTokens();
		String[] sa = new String[n];
		for (int i = 0; i < n; i++)
			sa[i] = st.nextToken();

		return sa;
	  }

	protected String join(String[] sa)
	  {
		String s = "";

		// A null or empty array is stored as "".
		if (sa != null)
		  {
			for (int i = 0; i < sa.length; i++)
			  {
				if (i == 0)
					s = sa[i];
				else
					s += sa[i];

				if (i < sa.length - 1)
					s += ";";
			  }
		  }

		return s;

	  }

}
