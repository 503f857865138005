package com.f1j.swing.tools;

import com.calnodor.util.Group;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * Asks the user for the password of a workbook.
 */
public class PasswordPrompt
	{
	/**
	 * What askSavePassword returns when the user chose to open the book read-only; compare it by
	 * reference.
	 */
	public static final String READ_ONLY_CHOICE = new String("");

	/**
	 * Asks for the password to open a book; null when the user cancels.
	 */
	public static String askPassword(Component parent, Group group, String title, String prompt, String label)
		{
		// 20 columns sets the field's width, not a limit on the password's length.
		JPasswordField field = new JPasswordField(20);
		JPanel panel = buildPanel(new String[] {prompt}, label, field);
		int answer = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog counts as cancelling and gives null.
		return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
		}

	/**
	 * Asks for the password that allows saving a book, offering to open it read-only instead;
	 * returns the password, READ_ONLY_CHOICE, or null when the user cancels.
	 */
	public static String askSavePassword(Component parent, Group group, String title, String prompt, String user,
		String noEditPrompt, String label, String readOnlyText, char readOnlyMnemonic)
		{
		JPasswordField field = new JPasswordField(20);
		// buildPanel leaves out null and empty lines.
		JPanel panel = buildPanel(new String[] {prompt, user, noEditPrompt}, label, field);
		// a blank label is an empty text: JOptionPane takes no null option
		Object[] options = {UIManager.getString("OptionPane.okButtonText"), readOnlyText == null ? "" : readOnlyText,
			UIManager.getString("OptionPane.cancelButtonText")};
		// With custom options the three labels are the buttons, and the answer is the index of the
		// one pressed. options[0] is the initial button.
		int answer = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// 2 (Cancel) and -1 (window closed) both give null.
		switch (answer)
			{
			case 0:
				return new String(field.getPassword());
			case 1:
				// The shared instance, so that callers can tell it apart from a typed empty
				// password with ==.
				return READ_ONLY_CHOICE;
			default:
				return null;
			}
		}

	private static JPanel buildPanel(String[] lines, String label, JPasswordField field)
		{
		// One column, with one row per shown line.
		JPanel text = new JPanel(new GridLayout(0, 1));
		for (int i = 0; i < lines.length; i++)
			{
			if (lines[i] != null && lines[i].length() > 0)
				{
				text.add(new JLabel(lines[i]));
				}
			}
		JPanel entry = new JPanel(new BorderLayout(5, 0));
		JLabel fieldLabel = new JLabel(label);
		// Ties the label to the field, so the label's mnemonic moves the focus into the field.
		fieldLabel.setLabelFor(field);
		entry.add(fieldLabel, BorderLayout.WEST);
		entry.add(field, BorderLayout.CENTER);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(text, BorderLayout.NORTH);
		panel.add(entry, BorderLayout.SOUTH);
		return panel;
		}
	}
