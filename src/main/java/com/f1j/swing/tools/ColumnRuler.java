package com.f1j.swing.tools;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A ruler over a fixed-width text: one tick per character column, and a marker at each column
 * where a field starts (its values). Its look, BasicRulerUI, lets the user add, move and remove
 * markers; every change fires the property "value".
 */
public class ColumnRuler extends JComponent {

	public static final long serialVersionUID = 1L;

	private static final String uiClassID = "com.f1j.swing.tools.RulerUI";

	private int tickWidth = 7;
	private int[] values;

	public ColumnRuler() {
		updateUI();
	}

	public String getUIClassID() {
		return uiClassID;
	}

	/** Takes the ruler look registered for the class id, or the basic one. */
	public void updateUI() {
		// The basic look is registered only when the class id has none, so a look registered
		// earlier wins. UIManager.getUI needs an entry to find.
		if (UIManager.get(uiClassID) == null) {
			UIManager.put(uiClassID, BasicRulerUI.class.getName());
		}
		setUI(UIManager.getUI(this));
	}

	public int getTickWidth() {
		return tickWidth;
	}

	/** Sets the width of one column in pixels. */
	public void setTickWidth(int tickWidth) {
		// At least 1 pixel, since BasicRulerUI divides by the tick width.
		this.tickWidth = Math.max(1, tickWidth);
		repaint();
	}

	/** The marked columns in ascending order, or null when there are none. */
	public int[] getValues() {
		return values;
	}

	public void setValues(int[] values) {
		int[] old = this.values;
		this.values = values;
		repaint();
		// Fires after the new array is stored. Passing the same array again sends no event,
		// because arrays compare by identity.
		firePropertyChange("value", old, values);
	}
}
