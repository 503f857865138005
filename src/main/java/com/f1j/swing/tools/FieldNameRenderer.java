package com.f1j.swing.tools;

/**
 * Shows field names in a list, with the given separator character shown as another one.
 */
public class FieldNameRenderer extends CharReplacingListRenderer
{
	public FieldNameRenderer(char from, char to)
	{
		// from is the separator in the names; to is the character shown for it.
		super(from, to);
	}
}
