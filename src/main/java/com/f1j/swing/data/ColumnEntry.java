package com.f1j.swing.data;

import com.f1j.stdgui.Resources;

/**
 * Containing class for column item, resolves correct field name.
 */
class ColumnEntry
{
	// instance data--
	String name;
	/**
	 * The column's table position when OptionsDialog opened, which its applyValues uses to compute
	 * moves.
	 */
	int index;
	Resources res;
	
	// construction--
	
	ColumnEntry(String name, int index, Resources res)
	{
		this.name = name;
		this.index = index;
		this.res = res;
	}
	
	public int getIndex()
	{
		return index;
	}

	// methods --
	
	public String toString()
	{
		// A null or empty name falls back to a resource string.
		if (this.name == null || this.name.length() <= 0)
		{
			return res.getString(206);
		}
		else
		{
			return name;
		}
	}
}
