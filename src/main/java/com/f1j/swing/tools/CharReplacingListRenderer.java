package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Replaces any occurrence of a single given character in a list item
 * by another character.
 */
public class CharReplacingListRenderer extends DefaultListCellRenderer
{
	private char from = '.';
	private char to = '.';

	public CharReplacingListRenderer(char from, char to)
	{
		this.from = from;
		this.to = to;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Null shows as empty text instead of "null".
		String text = value == null ? "" : value.toString();
		// When both characters are equal the replace would change nothing, so it is skipped.
		if (from != to)
		{
			text = text.replace(from, to);
		}
		// The replaced text is passed on, not the value, so that the default renderer shows the
		// replaced text.
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
