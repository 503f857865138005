package com.calnodor.util;

/**
 * The <b>GroupSettings</b> class holds flags and a level for a group.
 */
public class GroupSettings extends NumberParser
{
	public boolean visible;
	public boolean selected;
	public int level;

	public GroupSettings(Group info)
	{
		// Only info goes to the superclass. The flags start false and level starts at 0.
		super(info);
	}

	/** Reads the digits in text. */
	public void load(TextBuffer text)
	{
		setSourceBuffer(text);
	}

	/** Whether all the digits are zeros (or there are none). */
	public boolean isZero()
	{
		for (int i = start; i < end; i++)
			if (text[i] != '0')
				return false;
		return true;
	}
}
