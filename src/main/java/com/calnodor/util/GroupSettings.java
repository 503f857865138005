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
}
