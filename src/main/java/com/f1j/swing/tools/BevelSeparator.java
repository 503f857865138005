/*
 * Draws a two-pixel etched line, a shadow-coloured line beside a highlight-coloured one, running
 * down the panel when vertical and across it otherwise. Minimum and preferred sizes are fixed at 2
 * by 2. The maximum size keeps 2 pixels across the line while letting it stretch along its length.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class BevelSeparator extends JPanel {
	private Color lightColor = SystemColor.controlLtHighlight;
	private Color shadowColor = SystemColor.controlShadow;
	private boolean vertical;

	public BevelSeparator(boolean vertical) {
		this.vertical = vertical;
	}

	public void paint(Graphics g) {
		if (vertical) {
			g.setColor(shadowColor);
			g.drawLine(0, 0, 0, getHeight());
			g.setColor(lightColor);
			g.drawLine(1, 0, 1, getHeight());
		} else {
			g.setColor(shadowColor);
			g.drawLine(0, 0, getWidth(), 0);
			g.setColor(lightColor);
			g.drawLine(0, 1, getWidth(), 1);
		}
	}

	public Dimension getMinimumSize() {
		return new Dimension(2,2);
	}

	public Dimension getPreferredSize() {
		return new Dimension(2,2);
	}

	public Dimension getMaximumSize() {
		if (vertical) {
			return new Dimension(2, super.getMaximumSize().height);
		} else {
			return new Dimension(super.getMaximumSize().width, 2);
		}
	}
}
