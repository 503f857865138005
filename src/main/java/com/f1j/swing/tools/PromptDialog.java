package com.f1j.swing.tools;

/**
 * Asks the user to confirm a message, as OptionDialog does.
 */
public class PromptDialog extends OptionDialog
	{
	}
