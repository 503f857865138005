package com.f1j.swing;

import java.awt.Dimension;

/**
 * Supplies a preferred size.
 *
 */
public interface DimensionProvider {

	/**
	 * Return the preferred size.
	 *
	 * @return the preferred size
	 */
	public abstract Dimension getPreferredDimension();
}
