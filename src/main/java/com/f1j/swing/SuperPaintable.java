package com.f1j.swing;

import com.f1j.awt.Paintable;

import java.awt.Graphics;

/**
 * A Paintable that can also paint through its superclass.
 *
 */
public interface SuperPaintable extends Paintable {

	/**
	 * Paints with the superclass paint logic instead of the override.
	 */
	public abstract void superPaint(Graphics g);
}
