/*
 * Converts layout sizes given in dialog units into pixels. updateUnits computes the pixel size of
 * one unit from a component's font, or on JDKs below 1.4 from the screen resolution, and caches it
 * in static fields shared by all components. getUnits hands out a copy of that size, findUnits
 * prefers the size from an ancestor implementing DimensionProvider, and the scale methods multiply
 * by the unit size and then divide widths by 4 and heights by 8.
 */
package com.f1j.swing;

import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;

public
class ComponentSizer extends Obj
{
	/**
	 * Units are recomputed only when a different component is passed than on the previous call;
	 * repeat calls with the same component reuse the cached values.
	 */
	private static java.awt.Component lastComponent = null;
	
	private static Dimension 	  	  unitSize      = null;
	private static Font               dialogFont    = null;
	
	private static void updateUnits(java.awt.Component c)
	{
		if (lastComponent != c)
		{
			lastComponent = c;
			
			Font cFont = c.getFont();
			FontMetrics cFontMetrics = c.getFontMetrics(cFont);
			
			if (unitSize == null)
			{
				unitSize = new Dimension();
			}
			
			// On older JDKs units come from screen DPI: at 96 dpi the height is 96*140/960 = 14
			// and the width 96*60/960 = 6 pixels.
			if (getJDKVersionNumber() < 1.4)
			{
				Toolkit tlkt = Toolkit.getDefaultToolkit();

				// Implementation based on dialog units derived from the screen resolution.
				unitSize.height = (tlkt.getScreenResolution() * 140) / 960;
				unitSize.width  = (tlkt.getScreenResolution() * 60)  / 960;
			}
			else
			{
				// The dialog unit is taken as a pixel unit of the dialog font
				// (i.e. the height of a line of text and the width of 2 average characters).

				// Determine Dialog PS unit (based on pixels)
				if (dialogFont == null || dialogFont.getSize() != cFont.getSize())
				{
					// The dialog font is rebuilt only when its size differs from the component
					// font's size, so it always matches that size.
					dialogFont = new Font("Dialog", Font.PLAIN, cFont.getSize());
				}
				
				// Font dependent calc
				unitSize.height = Math.max(cFontMetrics.getHeight(), c.getFontMetrics(dialogFont).getHeight()) - 1;

				// The string has 52 letters, so combinedWidth/26 is the width of two average
				// characters; e.g. 350 px gives 13, then (13+1)/2 = 7, rounding half a pair up.
				int combinedWidth = cFontMetrics.stringWidth("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
				unitSize.width = ((combinedWidth/26) + 1)/2;
			}
		}
	}
	
	public static Dimension getUnits(java.awt.Component c, Dimension dest)
	{
		updateUnits(c);
		// A null dest gets a fresh copy; otherwise dest is overwritten, so the cached Dimension
		// itself is not handed out here.
		if (dest == null)
		{
			return new Dimension(unitSize);
		}
		else
		{
			dest.setSize(unitSize);
			return dest;
		}
	}
	
	/**
	 * Scales pointDim in place and returns it, multiplying before dividing so truncation happens
	 * once: with units 7x14, 40x8 becomes 280/4 = 70 by 112/8 = 14.
	 */
	public static final Dimension scaleDimension(Dimension toBePixel, Dimension pointDim)
	{
		pointDim.width *= toBePixel.width;
		pointDim.width  = pointDim.width / 4;
		pointDim.height *= toBePixel.height;	
		pointDim.height = pointDim.height / 8;
		
		return pointDim;
	}
	
	public static final Insets scaleInsets(Dimension toBePixel, Insets pointInsets)
	{
		pointInsets.left   *= toBePixel.width;
		pointInsets.left   = pointInsets.left / 4;
		pointInsets.right  *= toBePixel.width;
		pointInsets.right  = pointInsets.right / 4;
		pointInsets.top    *= toBePixel.height;
		pointInsets.top    = pointInsets.top / 8;
		pointInsets.bottom *= toBePixel.height;
		pointInsets.bottom = pointInsets.bottom / 8;
	
		return pointInsets;
	}
		
	public static final int scaleWidth(Dimension toBePixel, int width)
	{
		width *= toBePixel.width;
		width = width / 4;
		
		return width;
	}
	
	public static final int scaleHeight(Dimension toBePixel, int height)
	{
		height *= toBePixel.height;
		height = height / 8;
	
		return height;
	}
	
	/**
	 * Walks up the parent chain to the nearest DimensionProvider. Without one, the cached unitSize
	 * object itself is returned rather than a copy, so a caller that changes it changes the cache.
	 */
	public static Dimension findUnits(java.awt.Component root)
	{
		// Find if there is a special ancestor.
		java.awt.Component c = root;
		while (c != null)
		{
			if (c instanceof DimensionProvider)
			{
				// Found one.
				return ((DimensionProvider) c).getPreferredDimension();
			}
			c = c.getParent();
		}
		
		// Default
		updateUnits(root);
		return unitSize;
	}
	
	public static final Insets componentScaleInsets(java.awt.Component root, Insets pointInsets)
	{
		return scaleInsets(findUnits(root), pointInsets);
	}
	
	public static final Dimension componentScaleDimension(java.awt.Component root, Dimension pointDim)
	{
		return scaleDimension(findUnits(root), pointDim);
	}
	
	public static final int componentScaleWidth(java.awt.Component root, int width)
	{
		return (width * findUnits(root).width) / 4;
	}
	
	public static final int componentScaleHeight(java.awt.Component root, int height)
	{
		return (height * findUnits(root).height) / 8;
	}
}
