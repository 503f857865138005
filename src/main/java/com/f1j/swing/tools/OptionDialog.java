package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks the user to confirm the message with the given resource id. The style gives the buttons:
 * 1 OK, 3 OK and Cancel, 12 Yes and No, 14 Yes, No and Cancel. The answer is 1 when the user
 * confirmed (OK or Yes), otherwise 0.
 */
public class OptionDialog
	{
	public static int ask(Component parent, Adapter adapter, int messageId, int style)
		{
		Resources resources = Resources.forGroup(adapter.getGroup());
		int options;
		switch (style)
			{
			case 3:
				options = JOptionPane.OK_CANCEL_OPTION;
				break;
			case 12:
				options = JOptionPane.YES_NO_OPTION;
				break;
			case 14:
				options = JOptionPane.YES_NO_CANCEL_OPTION;
				break;
			default:
				// Any other style, 1 included, shows OK only.
				options = JOptionPane.DEFAULT_OPTION;
			}
		int answer = JOptionPane.showConfirmDialog(parent, resources.getString(messageId),
			javax.swing.UIManager.getString("OptionPane.titleText"), options, JOptionPane.WARNING_MESSAGE);
		// YES_OPTION equals OK_OPTION, so Yes counts as confirmed. No, Cancel and closing the
		// window give 0.
		return answer == JOptionPane.OK_OPTION ? 1 : 0;
		}
	}
