package com.f1j.swing.tools;

import javax.swing.JRadioButton;

/**
 * A radio button of a dialog description.
 */
public class RadioButtonControl extends JRadioButton {

	public static final long serialVersionUID = 1L;

	public RadioButtonControl(String text) {
		// Starts unselected and outside any button group.
		super(text);
	}
}
