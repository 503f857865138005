package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.DrawContext;

import java.awt.Graphics;

public class ColorGrid extends SampleCanvas
{
	/**
	 *This is the number of columns and rows for the gradient component.
	 */
	private static final int COLORROWS=3;
	private static final int GRADIENTCOLUMNS=5;
	private Adapter adapter;

	/**
	 * Foreground and background palette indexes used for the swatches.
	 */
	private int swatchX = 4;
	private int swatchY = 5;

	public ColorGrid(Adapter inAdapter)
	{
		// 5 columns by 3 rows give 15 cells. Only indexes 0 to 13 map to gradient types 51 to 64,
		// so the last cell stays blank.
		super(GRADIENTCOLUMNS,COLORROWS,30,4);
		//initializes the reference
		adapter=inAdapter;
	}


	/**
	 * Paints one gradient sample.
	 * @param g The graphics object used to display the swatch.
	 * @param idx The zero-based index of the gradient to visualize.
	 * @param width The Sample width, in device units. 
	 * @param height The Sample height, in device units.
	 */
	public void paintSample(Graphics g, int idx, int x, int y, int width, int height)
	{
		// gradient pattern types start at 51
		idx+=51;
		//	is this pattern supported ?
		if (idx<=64){
			// The lock is held for the whole draw and released in finally, even if drawing throws.
			adapter.getLock();
			try
			{
				DrawContext dc = adapter.getDC(this, g, adapter, false);
				dc.reset();
				// Set the pattern and colors on the drawcontext
				dc.setPattern(idx,swatchX, swatchY);
				dc.fillRect(x,y,width,height);
				
				// Free the DrawContext.
				adapter.release(dc);
			}
			finally
			{
				adapter.releaseLock();
			};
		}
	}
	/**
	 * Set the color indexes of the swatch used to
	 * preview the gradient in each cell.
	 * @param x The foreground palette index.
	 * @param y The background palette index.
	 */
	public void setSwatchOffset(int x, int y)
	{
		swatchX = x;
		swatchY = y;
		repaint();
	}

	/**
	 * Set the foreground color index of the swatch.
	 * @param x The foreground palette index.
	 */
	public void setSwatchX(int x)
	{
		setSwatchOffset(x,swatchY);
	}

	/**
	 * Set the background color index of the swatch.
	 * @param y The background palette index.
	 */
	public void setSwatchY(int y)
	{
		setSwatchOffset(swatchX,y);
	}

	/**
	 * Called when a mouse presses down and releases in the same sample.
	 * @param x The x-coordinate over the chooser.
	 * @param y The y-coordinate over the chooser.
	 * @return idx Index of the item, or -1 if no gradient matches.
	 */
	protected int getIndexAt(int x, int y)
	{
		int idx=super.getIndexAt(x,y);
		// Index 13 maps to type 64 and is accepted; index 14 would be 65 and returns -1.
		if (idx+51<=64)
			return idx;
		else
			return -1;
	}
}
