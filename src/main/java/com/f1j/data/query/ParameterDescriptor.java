/*
 * Describes one parameter found in SQL text: its flags, name, type, value and an optional label.
 * Flag bits 0x08 and 0x10 mark the two ad hoc kinds. SqlParameterParser creates these and removes
 * duplicates by name through equals.
 */
package com.f1j.data.query;

public class ParameterDescriptor implements QueryParamInfo
{
	protected int type;
	protected String label;
	protected String name;
	protected String value;
	protected int flags;
	protected int position;

	public ParameterDescriptor(int flags, String name)
	{
		this(flags, name, 16385, "");
	}
	
	public ParameterDescriptor(int flags, String name, int type, String value)
	{
		super();
		this.type = type;
		this.name = name;
		this.value = value;
		this.flags = flags;
		label = null;
		this.position = -1;
	}
	
	/**
	 * Two descriptors are equal when their names match. With a null name it falls back to
	 * identity, so Vector.indexOf in the parser never merges unnamed descriptors.
	 */
	public boolean equals(Object obj)
	{
		if (name != null && obj instanceof ParameterDescriptor)
			return (name.equals(((ParameterDescriptor) obj).getName()));
		else
			return (super.equals(obj));
	}
	
	/**
	 * Strips a leading ':' and one following '?' or '!', so ":?city" gives "city" and ":x" gives
	 * "x". An empty name, or the single character ":", throws StringIndexOutOfBoundsException.
	 */
	public String toString()
	{
		if (name.charAt(0) == ':')
		{
			if (name.charAt(1) == '?' || name.charAt(1) == '!')
				return (name.substring(2));
			else
				return (name.substring(1));
		}
		else
			return (name);
	}

	public String getColumnName()
	{
		return label;
	}

	public int getFlags()
	{
		return (flags);
	}

	public String getLabel()
	{
		return label;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
	
	public boolean isAdHoc()
	{
		return (isAdHocEvaluated() || isAdHocLiteral());
	}
	
	public boolean isAdHocEvaluated()
	{
		return ((flags & 0x08) != 0);
	}
	
	public boolean isAdHocLiteral()
	{
		return ((flags & 0x10) != 0);
	}
	
	public void setPosition(int pos)
	{
		position = pos;
	}
	
	public void setType(int datatype)
	{
		type = datatype;
	}
	
	public void setLabel(String text)
	{
		label = text;
	}
}
