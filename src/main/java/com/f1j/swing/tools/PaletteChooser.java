package com.f1j.swing.tools;

import com.f1j.awt.Adapter;

public class PaletteChooser extends PreviewBase
{
	private PaletteGrid paletteGrid;

	/**
	 * Constructs a new palette chooser (for picture fills).
	 */
	public PaletteChooser(Adapter inAdapter)
	{
		super(inAdapter);

		// Pictures draw with fixed color indexes, so this chooser has no swatch setters.
		paletteGrid = new PaletteGrid(inAdapter);
		setChooser(paletteGrid);
	}


}
