package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.DrawContext;

import java.awt.Graphics;

/**
 * Class for choosing static formatting methods such as pictures.
 */
public class PaletteGrid extends SampleCanvas
{

	/**
	 * The number of columns in the palette chooser. 
	 */
	private static final int PaletteShow_COLUMNS = 6;

	/**
	 * The number of rows in the palette chooser.
	 */
	private static final int PaletteShow_ROWS = 4;

	/**
	 * Used to get the DrawContext and the lock
	 */
	private Adapter adapter;

	/**
	 * Constructs a new palette chooser (for picture fills).
	 */
	public PaletteGrid(Adapter adapter)
	{
		// 6 columns by 4 rows give 24 cells, all used: indexes 0 to 23 map to picture types 65 to
		// 88.
		super(PaletteShow_COLUMNS,PaletteShow_ROWS,32,4);
		this.adapter = adapter;
	}

	/**
	 * Paints a Sample with a static fill for picture fills.
	 * @param g The graphics object used to display the swatch in the
	 * rendering destination.
	 * @param idx The zero-based index of the picture to visualize.
	 * @param width The Sample width, in device units. 
	 * @param height The Sample height, in device units.
	 */
	public void paintSample(Graphics g, int idx, int x, int y, int width, int height)
	{
		//	check if the pattern index is valid
		if (idx < 24){
			adapter.getLock();
			try
			{
				DrawContext dc = adapter.getDC(this, g, adapter, false);
				// Pictures use index 0 for both the background and the pattern colors, whatever
				// the panel colors are.
				dc.setBackgroundIndex(0);
				// picture pattern types start at 65
				dc.setPattern(idx + 65, 0, 0);
				dc.fillRect(x, y, width, height);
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
	 * Called when a mouse presses down and releases in the same sample.
	 * @param x The x-coordinate over the chooser.
	 * @param y The y-coordinate over the chooser.
	 */
	protected int getIndexAt(int x, int y)
	{
		int idx=super.getIndexAt(x,y);
		//	matching pattern defined ?
		if (idx + 65 <= 88)
			return idx;
		else
			return -1;
	}
}
