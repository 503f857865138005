package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A check box with a third, undefined state (for a selection whose values differ): 0 unchecked,
 * 1 checked, 2 undefined. When the undefined state is allowed, clicks cycle through all three.
 */
public class TriStateCheckBox extends JCheckBox {

	public static final long serialVersionUID = 1L;

	private boolean undefined;
	private boolean undefinedAllowed;

	public TriStateCheckBox(String text) {
		super(text);
	}

	public int getTriState() {
		return undefined ? 2 : (isSelected() ? 1 : 0);
	}

	public void setTriState(int state) {
		undefined = state == 2;
		super.setSelected(state == 1);
		repaint();
	}

	public boolean isDefined() {
		return !undefined;
	}

	public boolean isDetermined() {
		return !undefined;
	}

	public void setUndefinedAllowed(boolean allowed) {
		undefinedAllowed = allowed;
		if (!allowed && undefined) {
			setTriState(0);
		}
	}

	public boolean isUndefinedAllowed() {
		return undefinedAllowed;
	}

	public void setSelected(boolean selected) {
		undefined = false;
		super.setSelected(selected);
	}

	/**
	 * A click on a checked box goes to undefined when that is allowed; from undefined it goes to
	 * unchecked.
	 */
	protected void fireActionPerformed(java.awt.event.ActionEvent e) {
		if (undefinedAllowed) {
			if (undefined) {
				undefined = false;
				super.setSelected(false);
			} else if (!isSelected()) {
				undefined = true;
				super.setSelected(false);
			}
		} else {
			undefined = false;
		}
		super.fireActionPerformed(e);
	}

	/** The undefined state shows as a greyed box. */
	public void paint(Graphics g) {
		super.paint(g);
		if (undefined) {
			Color c = g.getColor();
			g.setColor(new Color(128, 128, 128, 96));
			g.fillRect(0, 0, getHeight(), getHeight());
			g.setColor(c);
		}
	}
}
