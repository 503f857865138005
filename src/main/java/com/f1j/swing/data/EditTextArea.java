package com.f1j.swing.data;

import javax.swing.JTextArea;

/**
 * Text area of a text control; it keeps the measured width of one character column.
 */
public class EditTextArea extends JTextArea {
	/** Width of one character column in pixels, as last measured. */
	public int charWidth = 0;

	/**
	 * charWidth starts at 0 and nothing in this class measures it.
	 */
	public EditTextArea(int rows, int columns) {
		super(rows, columns);
	}

	/**
	 * Sets the columns at which guide lines are drawn; a text control's area draws them.
	 */
	public void setDataPositions(int[] positions) {
	}
}
