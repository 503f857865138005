package com.f1j.swing.tools;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Replaces any occurrence of a single given character in the table cell
 * by another character.
 */
public class CharReplacingCellRenderer extends DefaultTableCellRenderer
{
	private char from = '.';
	private char to = '.';


	/**
	 * Creates a new instance of CharReplacingCellRenderer
	 */
	public CharReplacingCellRenderer(char from, char to)
	{
		this.from = from;
		this.to = to;
	}


	/**
	 * overrides to replace characters in the table cell content
	 */
	@Override
	protected void setValue(Object value)
	{

		if (value == null)
		{
			// Null shows as empty text instead of "null".
			setText("");
		}
		else
		{
			String tmpValue = value.toString();

			// Equal characters would leave the text unchanged, so the replace is skipped.
			if (from != to)
			{
				tmpValue = tmpValue.replace(from, to);
			}

			setText(tmpValue);
		}

	}

}
