package com.f1j.swing.tools;

/**
 * The state of a command that a key binding asks its handler for before running the command;
 * the handler fills in the same fields as for a menu item.
 */
public class CommandEvent extends ToolSpec
	{
	}
