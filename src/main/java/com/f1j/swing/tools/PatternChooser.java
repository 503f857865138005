package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class PatternChooser extends PreviewBase
{

	/**
	 * The pattern grid component.
	 */
	private PatternGrid patternGrid;
	
	/**
	 * Constructs a new pattern chooser. The chooser includes only patterns, not
	 * pictures, URL's, or formulas.
	 **/
	public PatternChooser(Adapter inAdapter, boolean showReset)
	{
		super(inAdapter);
		
		// True picks the 8x6 grid; false picks the 6x3 layout from the other constructor.
		if (showReset)
			patternGrid = new PatternGrid(inAdapter);
		else
			patternGrid = new PatternGrid(inAdapter,false);
			
		setChooser(patternGrid);
	}

	/**
	 * Set the color indexes of the swatch used to
	 * preview the pattern in each cell.
	 * @param x The foreground palette index.
	 * @param y The background palette index.
	 */
	public void setSwatchOffset(int x, int y)
	{
		// The swatch setters forward to the grid and repaint the button, so the closed-state
		// sample uses the new colors.
		patternGrid.setSwatchOffset(x,y);
		repaint();
	}

	/**
	 * Set the foreground color index of the swatch.
	 * @param x The foreground palette index.
	 */
	public void setSwatchX(int x)
	{
		patternGrid.setSwatchX(x);
		repaint();
	}

	/**
	 * Set the background color index of the swatch.
	 * @param y The background palette index.
	 */
	public void setSwatchY(int y)
	{
		patternGrid.setSwatchY(y);
		repaint();
	}
}
