/*
 * Draws onto an AWT Graphics for the paint layer. Shape, line and text calls are turned into
 * Graphics calls after the matching colour index is applied through the Adapter. init binds the
 * component, graphics and adapter, picks the resolution and loads the locale's font table, so it
 * must run before any drawing or font lookup; release drops those bindings. Font requests pass
 * through resolveFontName, which maps a requested name onto an installed one, and then through the
 * FontCache. Clips are saved and restored as a stack by flushPending and finishPending, and
 * beginPaint and endPaint switch XOR mode on and off.
 */
package com.f1j.awt;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.PolygonData;
import com.f1j.ui.ImageControl;
import com.calnodor.util.Group;
import com.calnodor.util.Mapper;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class BaseRenderer extends DrawContext
{
	/**
	 * Installed font names collected by loadFonts, in both localized and English spellings;
	 * resolveFontName searches it.
	 */
	private StringList fontTable = null;

	/**
	 * docSerif and docSansSerif are the locale's preferred names; serif and sansSerif are the
	 * names actually used, which fall back to the logical Serif and SansSerif when the preferred
	 * name is not installed.
	 */
	private String docSerif = null;

	private String serif = null;

	private String docSansSerif = null;

	private String sansSerif = null;

	private int uiLocale = -1; // not-yet-set

	protected Graphics graphics;

	protected java.awt.Component component;

	private int screenResolution;

	protected Adapter adapter2;

	protected boolean xorMode = false;

	/**
	 * Reused by getPenState on every call, so a rectangle it returned is overwritten by the next
	 * call.
	 */
	private BoundsRect clipBounds = new BoundsRect();

	private FontCache fontCache;

	/**
	 * Saved clips, pushed by flushPending and popped by finishPending; it holds at most eight
	 * nested saves.
	 */
	private Shape[] clipStack = new Shape[8];

	private int stackDepth = 0;

	/**
	 * Set by applyFontNative; the measure methods and the ascent, descent and text-height getters
	 * all report on the last font applied.
	 */
	FontMetrics fontMetrics;

	private int ascent;

	private int descent;

	private int lineHeight;

	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{
		graphics.copyArea(x, y, width, height, dx, dy);
	}

	public void release()
	{
		super.release();
		component = null;
		if (graphics != null)
		{
			// clips a paint left pushed, by an early return or an error, are given back
			while (stackDepth > 0)
				finishPending();
			// Only a printing painter disposes the graphics; otherwise the reference is just
			// dropped.
			if (printing)
				graphics.dispose();
			graphics = null;
		}
	}

	public void drawImage(ImageControl imgCtrl, int x, int y, int width, int height, Object obj)
	{
		imgCtrl.drawImage(this, x, y, width, height, obj);
	}

	public void drawChars(char[] chars, int off, int len, int x, int y)
	{
		// Render text.
		applyTextColor();
		graphics.drawChars(chars, off, len, x, y);
	}

	public void drawCharsSpaced(char[] chars, int off, int len, int x, int y, double spaceFactor)
	{
		// The spacing factor is ignored here.
		drawChars(chars, off, len, x, y);
	}

	public void fillArc(int iX, int iY, int iCX, int iCY, int iStart, int iDelta)
	{
		getRenderer();
		graphics.fillArc(iX, iY, iCX - 1, iCY - 1, iStart, iDelta);
	}

	public void drawLineOutline(int x, int y, int width, int height)
	{
		getRenderer();
		graphics.fillOval(x, y, width, height);
	}

	public void fillPolygon(PolygonData polyData)
	{
		drawPolyline(polyData.xs, polyData.ys, polyData.count);
	}

	public void drawPolyline(int[] ix, int[] iy, int pCount)
	{
		getRenderer();
		graphics.fillPolygon(ix, iy, pCount);
	}

	public void fillRect(int iX, int iY, int iCX, int iCY)
	{
		getRenderer();
		graphics.fillRect(iX, iY, iCX, iCY);
	}

	public void drawArc(int iX, int iY, int iCX, int iCY, int iStart, int iDelta)
	{
		// With an invisible pen nothing is drawn and the colour is left unchanged.
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			// AWT outlines cover width+1 by height+1 pixels, so one is taken off: with iCX 10 the
			// arc spans exactly 10 pixels across.
			graphics.drawArc(iX, iY, iCX - 1, iCY - 1, iStart, iDelta);
		}
	}

	public void drawOval(int iX, int iY, int iCX, int iCY)
	{
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			// Same minus-one adjustment as drawArc, so the oval fits inside iCX by iCY.
			graphics.drawOval(iX, iY, iCX - 1, iCY - 1);
		}
	}

	public void fillPolygon(int[] pPointX, int[] pPointY, int nPointCount)
	{
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			graphics.drawPolyline(pPointX, pPointY, nPointCount);
		}
	}

	public void drawPolygon(PolygonData polyData)
	{
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			graphics.drawPolygon(polyData.xs, polyData.ys, polyData.count);
		}
	}

	public void drawRect(int iX, int iY, int iCX, int iCY)
	{
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			// Same minus-one adjustment, so a rectangle with iCX 10 covers pixels x to x+9.
			graphics.drawRect(iX, iY, iCX - 1, iCY - 1);
		}
	}

	/**
	 * Resolves the name to an installed font, then asks the cache for that pixel size and style.
	 */
	public FontEntry findFont(Font2 font, int pixelHeight)
	{
		String name = resolveFontName(font.getName());
		boolean bold = font.isBold();
		boolean italic = font.isItalic();

		// When the name was substituted, style words in the requested name that the substitute
		// lacks become flags: a request for "Serif Bold" resolved to "Serif" comes back bold. The
		// first comparison is a cheap identity test before equals.
		if ((!bold || !italic) &&
				(name != font.getName()) && !name.equals(font.getName()))
		{
			String upperName = name.toUpperCase();
			String fontEName = font.getName().toUpperCase();

			if (!bold && fontEName.indexOf("BOLD") >= 0 && upperName.indexOf("BOLD") < 0)
				bold = true;
			if (!italic && fontEName.indexOf("ITALIC") >= 0 && upperName.indexOf("ITALIC") < 0)
				italic = true;
		}
		return fontCache.getFont(name, pixelHeight, bold, italic);
	}

	/**
	 * Copies the graphics' current clip bounds into clipBounds; with no clip set it reports a
	 * 64000-pixel square starting at -32000 on both axes.
	 */
	public BoundsRect getPenState()
	{
		Rectangle rect = graphics.getClipBounds();

		if (rect != null)
		{
			clipBounds.left = rect.x;
			clipBounds.top = rect.y;
			clipBounds.width = rect.width;
			clipBounds.height = rect.height;
		}
		else
		{
			// Use a huge clip rect if there is no clip.
			clipBounds.top = clipBounds.left = -32000;
			clipBounds.height = 64000;
			clipBounds.width = 64000;
		}
		return clipBounds;
	}

	/**
	 * Returns the AWT Graphics itself; ImageHolder.draw casts the result back to Graphics.
	 */
	public Object getNativeFont()
	{
		return graphics;
	}

	public int getAscent()
	{
		return ascent;
	}

	public int getDescent()
	{
		return descent;
	}

	public int getTextHeight()
	{
		return lineHeight;
	}

	public int measureChar(char c)
	{
		return fontMetrics.charWidth(c);
	}

	public int measureString(String text)
	{
		return fontMetrics.stringWidth(text);
	}

	public int measureChars(char[] data, int off, int len)
	{
		return fontMetrics.charsWidth(data, off, len);
	}

	/**
	 * Rebuilds the table only when the group's UI locale differs from the last one loaded or a
	 * serif or sans-serif name is still unset, so repeated init calls do not rescan the installed
	 * fonts.
	 */
	private void loadFonts(Group grp)
	{
		if (grp.getUILocale() != uiLocale || docSerif == null || serif == null || docSansSerif == null || sansSerif == null)
		{
			uiLocale = grp.getUILocale();
			if (fontTable == null)
				fontTable = new StringList(null, true, true, false);
			else
				fontTable.clear();
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			String[] fontFamilyNames = env.getAvailableFontFamilyNames(grp.getJavaUILocale());
			// Each family is entered under its listed name plus the 12-point plain font's face and
			// family names, so a lookup matches any of these spellings.
			for (int i = 0; i < fontFamilyNames.length; i++)
			{
				String fn = fontFamilyNames[i];
				if (fn != null && fn.length() > 0)
				{
					fontTable.add(fn);
					Font font = new Font(fn, Font.PLAIN, 12);
					fontTable.add(font.getFontName());
					fontTable.add(font.getFamily());
					// add the English names too
					fontTable.add(font.getFontName(java.util.Locale.ENGLISH));
					fontTable.add(font.getFamily(java.util.Locale.ENGLISH));
				}
			}
			docSerif = com.calnodor.util.Locale.getDocFontSerif(grp.getUILocale());
			if (docSerif == null || docSerif.length() < 0)
				docSerif = "Serif";
			// The locale's serif font is used only if the table holds it, otherwise the logical
			// Serif; the sans-serif choice below works the same way.
			serif = (fontTable.indexOf(docSerif) < 0) ? "Serif" : docSerif;
			docSansSerif = com.calnodor.util.Locale.getDocFontSansSerif(grp.getUILocale());
			if (docSansSerif == null || docSansSerif.length() < 0)
				docSansSerif = "SansSerif";
			sansSerif = (fontTable.indexOf(docSansSerif) < 0) ? "SansSerif" : docSansSerif;
		}
	}

	/**
	 * Needs the table built by loadFonts. It tries an exact table entry first, then the locale's
	 * document serif and sans-serif names ignoring case, then the first table entry that contains,
	 * or is contained in, the name ignoring case; null, empty or unmatched names get sansSerif.
	 */
	private String resolveFontName(String name)
	{
		if (name != null && name.length() > 0)
		{
			if (fontTable.indexOf(name) >= 0)
				return name;
			if (name.equalsIgnoreCase(docSansSerif))
				return sansSerif;
			if (name.equalsIgnoreCase(docSerif))
				return serif;
			String upperName = name.toUpperCase();
			int size = fontTable.count();
			for (int i = 0; i < size; i++)
			{
				String upperFont = fontTable.get(i).toUpperCase();
				// For example "Mono" matches an entry "Monospaced", since "MONOSPACED" contains
				// "MONO"; the earliest matching entry in table order wins.
				if (upperFont.indexOf(upperName) >= 0 || upperName.indexOf(upperFont) >= 0)
					return fontTable.get(i);
			}
		}
		// default font
		return sansSerif;
	}

	/**
	 * source must be a Component, target a Graphics and adapter this package's Adapter, because
	 * each is cast here. The font cache, font table and colours are all set up here, so init has
	 * to run before any text or colour call.
	 */
	public void init(Object source, Object target, com.f1j.mvc.Adapter adapter, boolean printing, Group group)
	{
		super.init(source, target, adapter, printing, group);
		component = (java.awt.Component) source;
		graphics = (Graphics) target;
		adapter2 = (Adapter) adapter;
		setDirty(graphics instanceof PrintGraphics);
		if (isFilled())
		{
			// This branch casts to PrintGraphics and clips to the print job's page size, measured
			// from the origin.
			Dimension pageSize = ((PrintGraphics) graphics).getPrintJob().getPageDimension();

			graphics.setClip(0, 0, pageSize.width, pageSize.height);
		}
		// The printing case uses Obj.SCREEN_YPI instead of the screen's resolution, for both axes.
		screenResolution =
			isFilled() ? Obj.SCREEN_YPI : component.getToolkit().getScreenResolution();
		setResolution(screenResolution, screenResolution);
		// findFont depends on this cache, which is fetched from the group with getTLS.
		fontCache = (FontCache) group.getTLS(Mapper.m_strMap[3]);
		setSelected(false);
		adapter2.initColors();
		loadFonts(group);
	}

	public void drawLine(int nStartX, int nStartY, int nEndX, int nEndY)
	{
		if (!penStyle.isInvisible())
		{
			// Set up the line style.
			flushPoints();
			graphics.drawLine(nStartX, nStartY, nEndX, nEndY);
		}
	}

	/**
	 * Restores the most recently saved clip and clears its slot; calling it when nothing is saved
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void finishPending()
	{
		graphics.setClip(clipStack[--stackDepth]);
		clipStack[stackDepth] = null;
	}

	/**
	 * Saves the current clip, which may be null for an unclipped graphics, so that a later setClip
	 * can be undone.
	 */
	public void flushPending()
	{
		clipStack[stackDepth++] = graphics.getClip();
	}

	/**
	 * Intersects with the current clip rather than replacing it, so only finishPending can widen
	 * the clip again.
	 */
	public void setClip(int left, int top, int width, int height)
	{
		graphics.clipRect(left, top, width, height);
	}

	/**
	 * While XOR mode is on, colour changes are ignored so the black set by beginPaint stays in
	 * force; with no adapter the colour is also left unchanged.
	 */
	public void applyColorIndex(int colorIndex)
	{
		if (!xorMode && adapter2 != null)
			setColor(adapter2.getColor(colorIndex));
	}

	void setColor(Color color)
	{
		graphics.setColor(color);
	}

	public void endPaint()
	{
		graphics.setPaintMode();
		xorMode = false;
	}

	/**
	 * XOR against white with black means drawing the same shape twice restores the pixels
	 * underneath; endPaint returns to normal painting.
	 */
	public void beginPaint()
	{
		graphics.setXORMode(Color.white);
		setColor(Color.black);
		xorMode = true;
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	/**
	 * Each kind of drawing takes its colour from its own index: penStyle for outlines, clipState
	 * for fills, fontIndex for text.
	 */
	protected void flushPoints()
	{
		if (!penStyle.isInvisible())
			applyColorIndex(penStyle.getColorIndex());
	}

	protected void getRenderer()
	{
		applyColorIndex(clipState.getColorIndex());
	}

	private void applyTextColor()
	{
		applyColorIndex(fontIndex);
	}

	public void applyFontNative(Font2 font, int percentZoom, int linkResolution)
	{
		int pixelHeight;

		// Zoom is left out when percentZoom is 100 or when the zoomed Y resolution already equals
		// linkResolution; otherwise it is folded into the divisor, 144000 being 1440 times 100.
		if (percentZoom == 100 || DrawContext.setCursorScaled(getScaledResolutionY() * percentZoom, 100) == linkResolution)
			pixelHeight = DrawContext.setCursorScaled(font.size * linkResolution, 1440);
		else
			pixelHeight = DrawContext.setCursorScaled(font.size * linkResolution * percentZoom, 144000);
		// don't ever permit font height of less than 1
		if (pixelHeight < 1)
			pixelHeight = 1;
		FontEntry fontEntry = findFont(font, pixelHeight);

		graphics.setFont(fontEntry.font);
		fontMetrics = fontEntry.metrics;
		// Maximum ascent and descent are used, so lineHeight fits the tallest glyphs; no leading
		// is added.
		ascent = fontMetrics.getMaxAscent();
		descent = fontMetrics.getMaxDescent();
		lineHeight = ascent + descent;
	}

	/**
	 * Corners may come in either order and are swapped first: x1 50 and x2 10 fill from 10 with a
	 * width of 40.
	 */
	public void fillRoundRect(int x1, int y1, int x2, int y2, int width, int height)
	{
		if (x1 > x2)
		{
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		if (y1 > y2)
		{
			int temp = y1;
			y1 = y2;
			y2 = temp;
		}
		fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	/** Moves the pen to (x, y), where the next lineTo starts. */
	public void moveTo(int x, int y)
	{
		setCursor(x, y);
	}

	protected void offsetDevice(int dx, int dy)
	{
		graphics.translate(dx, dy);
	}

	/** An arc from start through delta degrees; a delta of 0 fills the whole ellipse. */
	public void fillEllipse(int x, int y, int width, int height, int start, int delta)
	{
		fillArc(x, y, width, height, start, delta == 0 ? 360 : delta);
	}

	/**
	 * A delta of 0 draws the full ellipse, as in fillEllipse.
	 */
	public void drawEllipse(int x, int y, int width, int height, int start, int delta)
	{
		drawArc(x, y, width, height, start, delta == 0 ? 360 : delta);
	}

	/** A quadratic curve from (x1, y1) through the control point (x2, y2) to (x3, y3). */
	public void drawBezier(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// The cast below requires the graphics to be a Graphics2D; an invisible pen draws nothing.
		if (!penStyle.isInvisible())
		{
			flushPoints();
			((java.awt.Graphics2D) graphics).draw(new java.awt.geom.QuadCurve2D.Float(x1, y1, x2, y2, x3, y3));
		}
	}

	public void strokeRect(int x, int y, int width, int height)
	{
		drawOval(x, y, width, height);
	}

	public void fillPoly(PolygonData polyData)
	{
		fillPolygon(polyData);
	}

	public void strokePoly(PolygonData polyData)
	{
		drawPolygon(polyData);
	}

	public void lineSegment(int x1, int y1, int x2, int y2)
	{
		drawLine(x1, y1, x2, y2);
	}

	/** Draws the characters turned by angle radians about (x, y). */
	public void drawRotatedChars(char[] chars, int off, int len, int x, int y, double angle)
	{
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics;
		// The transform is saved and restored so that drawing after this call is not rotated.
		java.awt.geom.AffineTransform saved = g2.getTransform();
		g2.rotate(angle, x, y);
		drawChars(chars, off, len, x, y);
		g2.setTransform(saved);
	}

	/**
	 * Holds only one saved colour, so a second pushStyle before popStyle overwrites the first.
	 */
	private Color savedColor;

	/** Paints with the pen's colour until popStyle. */
	public void pushStyle()
	{
		savedColor = graphics.getColor();
		flushPoints();
	}

	public void popStyle()
	{
		if (savedColor != null)
			graphics.setColor(savedColor);
		// Cleared so that a repeated popStyle leaves the colour alone.
		savedColor = null;
	}

	/**
	 * Fills the area from (x0, y0) to (x1, y1) with the brush; a renderer that can paint
	 * textures tiles the image tileX by tileY times there instead.
	 */
	public void drawTiledImage(int x0, int y0, int x1, int y1, int tileX, int tileY)
	{
		// min and abs normalise the corners, so either corner order fills the same rectangle.
		fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
	}
}
