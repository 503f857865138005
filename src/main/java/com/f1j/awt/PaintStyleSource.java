package com.f1j.awt;

import java.awt.BasicStroke;

/**
 * Makes the Java 2D strokes for the line styles, and writes the drawing trace.
 */
public class PaintStyleSource
{
	/**
	 * Dash patterns of the line styles, in multiples of the line width: solid, dash, dot,
	 * dash-dot, dash-dot-dot.
	 */
	private static final float[][] DASHES = {
		null,
		{6f, 3f},
		{1f, 2f},
		{6f, 3f, 1f, 3f},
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
			scaled[i] = dash[i] * Math.max(width, 1);
		}
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, scaled, 0f);
	}

	/**
	 * Writes a line of the drawing trace.
	 */
	public static void trace(String message)
	{
		System.err.println(message);
	}
}
