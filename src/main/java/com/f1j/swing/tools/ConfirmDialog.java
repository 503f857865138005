package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;

import java.awt.Component;

/**
 * Asks the user to confirm a message, as OptionDialog does.
 */
public class ConfirmDialog extends OptionDialog
	{
	public static int confirm(Component parent, Adapter adapter, int messageId, int style)
		{
		// The answer is whatever OptionDialog.ask returns for the message id and style.
		return ask(parent, adapter, messageId, style);
		}
	}
