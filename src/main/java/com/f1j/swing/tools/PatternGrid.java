package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;

import java.awt.Graphics;

/** class for choosing patterns and brushes  */
public class PatternGrid extends SampleCanvas {
	private Adapter adapter;
	/**
	 * Foreground and background palette indexes used for the swatches.
	 */
	private int swatchX = 4;
	private int swatchY = 5;

	/**
	 * Paints one pattern sample.
	 * @param g The graphics object used to display the swatch.
	 * @param idx The zero-based index of the pattern to visualize.
	 */
	public void paintSample(Graphics g, int idx,int x, int y, int width, int height){
		//	check if the pattern index is valid
		if (idx<48){
			adapter.getLock();
			try{
				DrawContext dc = adapter.getDC(this, g, adapter, false);

			dc.setBackgroundIndex(0);
			// Fall back to the default colors if a swatch index is
			// outside the palette.
			boolean fEnable = swatchX >= 0 && swatchX < Palette.getColorCount()
						&& swatchY >= 0 && swatchY < Palette.getColorCount();
			// Pattern types start at 2: index 0 is type 2.
			dc.setPattern(idx+2, fEnable ? swatchX : 4, fEnable ? swatchY : 5);
			dc.fillRect(x, y, width, height);

			// Free the DrawContext.
			adapter.release(dc);
			}finally{
				adapter.releaseLock();
			};
		}
	}

	/**
	 * Set the color indexes of the swatch used to
	 * preview the pattern in each cell.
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
	public void setSwatchX(int x){
		setSwatchOffset(x,swatchY);
	}

	/**
	 * Set the background color index of the swatch.
	 * @param y The background palette index.
	 */
	public void setSwatchY(int y){
		setSwatchOffset(swatchX,y);
	}



	/**
	 * Called when a mouse presses down and releases in the same sample.
	 * @param x The x-coordinate over the pattern chooser.
	 * @param y The y-coordinate over the pattern chooser.
	 * @return idx Index of the item, or -1 if no pattern matches.
	 */
	protected int getIndexAt(int x, int y)
	{
		int idx=super.getIndexAt(x,y);
		//	matching pattern defined ?
		if (idx+2<=49)
			return idx;
		else
			//	matching pattern not defined
			return -1;
	}


	public PatternGrid(Adapter inAdapter, boolean showReset)
	{
		// The 6x3 layout has 18 cells, so only pattern types 2 to 19 can be picked from it.
		super(6,3,17,16,16,4,4, null, null);
		adapter=inAdapter;
	}
	
	public PatternGrid(Adapter inAdapter)
	{
		// 8 columns by 6 rows give 48 cells, covering pattern types 2 to 49.
		super(8,6,16,4);
		//	the adapter is used for getting the DrawContext and the Lock
		adapter=inAdapter;
	}
}
