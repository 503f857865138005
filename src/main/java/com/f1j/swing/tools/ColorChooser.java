package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class ColorChooser extends PreviewBase
{

	/**
	 * The gradient grid component.
	 */
	private ColorGrid colorGrid;

	/**
	 * Constructs a new gradient chooser.
	 */
	public ColorChooser(Adapter inAdapter)
	{
		super(inAdapter);

		// The grid belongs to this chooser. The swatch setters forward to it and repaint the
		// button, so the closed-state sample matches.
		colorGrid = new ColorGrid(inAdapter);
		setChooser(colorGrid);
	}
	/**
	 * Set the color indexes of the swatch used to
	 * preview the gradient in each cell.
	 * @param x The foreground palette index.
	 * @param y The background palette index.
	 */
	public void setSwatchOffset(int x, int y)
	{
		colorGrid.setSwatchOffset(x,y);
		repaint();
	}

	/**
	 * Set the foreground color index of the swatch.
	 * @param x The foreground palette index.
	 */
	public void setSwatchX(int x)
	{
		colorGrid.setSwatchX(x);
		repaint();
	}

	/**
	 * Set the background color index of the swatch.
	 * @param y The background palette index.
	 */
	public void setSwatchY(int y)
	{
		colorGrid.setSwatchY(y);
		repaint();
	}
}
