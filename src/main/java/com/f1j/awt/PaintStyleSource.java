package com.f1j.awt;

import java.awt.BasicStroke;

/**
 * Makes the Java 2D strokes of the line styles and the paints of the fills, and writes the
 * drawing trace.
 */
public class PaintStyleSource
{
	/**
	 * Dash patterns of the line styles, in multiples of the line width, by the pens' style numbers
	 * (as GRObject.readPenFormat sets them): 1 solid, 2 and 3 dot, 4 dash, 5 dash-dot, 9
	 * dash-dot-dot; the others are solid.
	 */
	private static final float[][] DASHES = {
		null,
		null,
		{1f, 2f},
		{1f, 2f},
		{6f, 3f},
		{6f, 3f, 1f, 3f},
		null,
		null,
		null,
		{6f, 3f, 1f, 3f, 1f, 3f}
	};

	/**
	 * The stroke of a line style and width; an unknown style is drawn solid.
	 */
	public BasicStroke getStroke(int style, int width)
	{
		float[] dash = style >= 0 && style < DASHES.length ? DASHES[style] : null;
		if (dash == null)
		{
			return new BasicStroke(width);
		}
		float[] scaled = new float[dash.length];
		for (int i = 0; i < dash.length; i++)
		{
			// A width of 0 still scales the dashes as 1, so a hairline keeps its pattern. Style 4
			// at width 3 gives dashes of 18 and 9.
			scaled[i] = dash[i] * Math.max(width, 1);
		}
		// Dashes need the full constructor. The miter limit of 10 is the Java 2D default.
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, scaled, 0f);
	}

	/**
	 * The paint of a fill over the box x, y, w, h: its texture image (a blank one when the image
	 * cannot be read), a gradient from the foreground to the background colour (51 top to bottom,
	 * 52 left to right, 53 and 54 along the diagonals), else the plain foreground colour. resX and
	 * resY are the device pixels per inch, by which a texture is scaled from 96 dpi.
	 */
	public java.awt.Paint getPaint(Adapter palette, com.f1j.paint.ClipHelper fill, int x, int y, int w, int h, int resX, int resY)
	{
		if (fill.isTexture())
		{
			java.awt.image.BufferedImage image = null;
			try
			{
				// Any failure to read the file falls back to the blank image below.
				image = javax.imageio.ImageIO.read(new java.io.File(fill.getTextureName()));
			}
			catch (Exception e)
			{
			}
			if (image == null)
				image = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			// The tile is the image size scaled from 96 dpi, at least 1 pixel, and anchored at x,
			// y. A 48-pixel image at 192 dpi repeats every 96 pixels.
			return new java.awt.TexturePaint(image, new java.awt.geom.Rectangle2D.Double(x, y,
				Math.max(1.0, image.getWidth() * resX / 96.0), Math.max(1.0, image.getHeight() * resY / 96.0)));
		}
		java.awt.Color fore = palette.getColor(fill.getForeground());
		java.awt.Color back = palette.getColor(fill.getBackground());
		switch (fill.getFillMode())
		{
		case 51:
			return new java.awt.GradientPaint(x, y, fore, x, y + h, back);
		case 52:
			return new java.awt.GradientPaint(x, y, fore, x + w, y, back);
		case 53:
			return new java.awt.GradientPaint(x, y, fore, x + w, y + h, back);
		case 54:
			// This gradient runs from the bottom left to the top right.
			return new java.awt.GradientPaint(x, y + h, fore, x + w, y, back);
		default:
			return fore;
		}
	}

	/**
	 * Writes a line of the drawing trace.
	 */
	public static void trace(String message)
	{
		System.err.println(message);
	}
}
