package com.f1j.swing.tools;

import javax.swing.JPasswordField;

/**
 * A text field that shows its text as echo characters.
 */
public class PasswordTextField extends JPasswordField {

	public static final long serialVersionUID = 1L;

	public PasswordTextField(int columns) {
		// columns sets the preferred width in characters, not a limit on length.
		super(columns);
	}

}
