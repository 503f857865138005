/*
 * Panel with a title drawn at its top left and an etched line, shadow above highlight, running
 * from the end of the title to the right edge. Its insets leave room for the title above any
 * children, with a right inset only when indented. Its size is grown to fit the title, minWidth
 * and the font height. getTarget returns the set target or the panel itself.
 */
package com.f1j.swing.tools;

import com.f1j.swing.ComponentSizer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class LabeledLinePanel extends JPanel implements PanelHolder {
	private String text;
	private Color enabledColor;
	private Color disabledColor;
	private Color highlightColor;
	private Color shadowColor;
	private int minWidth = 0;
	boolean indented = false;

	private Container target;


	public void setMinWidth(int width) {
		this.minWidth = width;
	}

	public Insets getInsets() {
		return ComponentSizer.componentScaleInsets(this, new Insets(11, 9, 0, indented ? 9 : 0));
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.repaint();
	}

	public LabeledLinePanel(String string) {
		this.text = string;

		this.enabledColor = SystemColor.textText;
		this.disabledColor = SystemColor.textInactiveText;

		this.highlightColor = SystemColor.controlLtHighlight;
		this.shadowColor = SystemColor.controlShadow;
	}

	public void paint(Graphics g) {
		super.paint(g);

		FontMetrics fm = g.getFontMetrics();

		// The etched line sits at this height, passed through ComponentSizer, and starts one pixel
		// after the title's width.
		int line = ComponentSizer.componentScaleHeight(this, 4);
		int w = fm.stringWidth(this.text);

		g.setColor(this.isEnabled() ? this.enabledColor : this.disabledColor);

		g.drawString(this.text,0,fm.getMaxAscent());

		g.setColor(shadowColor);

		g.drawLine(w + 1,line,this.getWidth(),line);

		g.setColor(highlightColor);

		g.drawLine(w + 1,line + 1,this.getWidth(),line + 1);
	}

	/**
	 * Changes the given Dimension in place and returns it; an invisible panel takes no space.
	 * Width is the largest of the incoming width, the title width plus twice the adjusted 9, and
	 * minWidth. Height is the font height plus the adjusted 2 when the panel has no children, and
	 * otherwise at least the font height.
	 */
	public Dimension computeSize(Dimension size) {
		if (!isVisible()) {
			return new Dimension(0,0);
		}
		FontMetrics fontmetrics = getFontMetrics(getFont());

		int hTextSpace = fontmetrics.stringWidth(text) + ComponentSizer.componentScaleWidth(this, 9) * 2;

		if (hTextSpace > size.width) {
			size.width = hTextSpace;
		}

		if (minWidth > size.width) {
			size.width = minWidth;
		}

		if (getComponentCount() == 0) {
			size.height = fontmetrics.getHeight() + ComponentSizer.componentScaleHeight(this, 2);
		} else if (size.height < fontmetrics.getHeight()) {
			size.height = fontmetrics.getHeight();
		}

		return size;
	}

	public Dimension getMinimumSize() {
		return computeSize(super.getMinimumSize());
	}

	public Dimension getPreferredSize() {
		return computeSize(super.getPreferredSize());
	}

	public float getAlignmentX() {
		return 0.0f;
	}

	public float getAlignmentY() {
		return 0.0f;
	}

	public Container getTarget() {
		return target == null ? (Container)this : target;
	}

	public void setTarget(Container c) {
		target = c;
	}
}
