/*
 * A JButton with zero margins that clicks when Enter is pressed, and whose size comes from a base
 * width that can be changed. initSize builds and scales the cached preferredSize the first time a
 * size is asked for, and setWidth clears that cache so the next query rebuilds it.
 * getPreferredSize returns getMinimumSize, and getMaximumSize takes its height from it when there
 * is no icon.
 */
package com.f1j.swing;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * Button without margins that also clicks on Enter.
 *
 */
public class CompactButton extends JButton {

	/**
	 * Base width before scaling; initSize pairs it with a height of 14.
	 */
	int width = 50;

	public CompactButton() {
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	public CompactButton(String capt) {
		super(capt);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	@Override
	protected void processKeyEvent(KeyEvent e) {
		// Only the Enter press is consumed, so key release and key typed events for Enter still
		// reach super.
		if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER) {
			e.consume();
			doClick();
		} else {
			super.processKeyEvent(e);
		}
	}

	public void setWidth(int w) {
		width = w;
		preferredSize = null;
	}
	/**
	 * Cached size; null means initSize rebuilds it on the next size query.
	 */
	Dimension preferredSize;

	void initSize() {
		if (preferredSize == null) {
			preferredSize = new Dimension(width, 14);
			ComponentSizer.componentScaleDimension(this, preferredSize);
			setMargin(new Insets(0, 0, 0, 0));
		}
	}

	@Override
	public Dimension getMinimumSize() {
		initSize();
		// A hidden button reports zero size, so the layout leaves no gap for it.
		if (!isVisible()) {
			return new Dimension(0, 0);
		}
		if (preferredSize != null && getIcon() == null) {
			Dimension val = new Dimension(preferredSize);
			FontMetrics fm = getFontMetrics(getFont());
			// The height is added as padding around the text. If the scaled size stays 50x14 and
			// the text is 60 px wide, 14+60=74 exceeds 50, so the width becomes 74.
			int textWidth = val.height + fm.stringWidth(getText());
			if (textWidth > val.width) {
				val.width = textWidth;
			}
			return val;
		}
		return super.getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	@Override
	public Dimension getMaximumSize() {
		// Without an icon, the width follows super but the height stays at the minimum, so the
		// button can stretch only horizontally.
		return (getIcon() == null)
				? new Dimension(super.getMaximumSize().width, getMinimumSize().height)
				: super.getMaximumSize();
	}
}
