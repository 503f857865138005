/*
 * Numeric text field whose typed characters are filtered by the locale parse weights of a Group.
 * Parsing and formatting run under that group's lock. The custom document rejects a whole
 * insertion with a beep if any character is not allowed. After an accepted insertion, it selects
 * all text when the value fails to parse or falls out of range. Changing the range or integer mode
 * resets the column count.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.calnodor.util.CharWeight;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;

import java.awt.Toolkit;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class SizeField extends FormatFieldBase
{
	double minValue = Double.NEGATIVE_INFINITY;
	double maxValue = Double.POSITIVE_INFINITY;
	boolean integerOnly = false;
	public Group group;
	public WeightTable weights;
	public CharWeight decimalSep;

	public SizeField(Group group)
	{
		this(group, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	public SizeField(Group g, double min, double max)
	{
		this(g, false, min, max);
	}

	public SizeField(Group g, boolean integerOnly, double min, double max)
	{
		super();

		group = g;
		// Weights and the decimal separator come from the group's locale; insertString compares
		// characters by these weights.
		weights = WeightTable.getInstance(g);
		decimalSep = g.getBasicLocaleInfo().m_ctDecimalSeparator;

		setHorizontalAlignment(SwingConstants.RIGHT);

		setIntegerOnly(integerOnly);
		setRange(min, max);

		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	public double getValue() throws ComponentException
	{
		double result;

		group.getLock();
		try
		{
			NumberParser parser = new NumberParser(group, new TextBuffer(getText()));
	
			parser.skipWhitespace();
			// A parse failure and an out-of-range value give the same error, code 34.
			if (!parser.parseNumber(decimalSep) || parser.value < minValue ||
				parser.value > maxValue)
			{
				Resources.getResources(group);
				throw new ComponentException(this, 34);
			}
			
			parser.skipWhitespace();
			// Text after the number, such as "12abc", is rejected even when the number itself is
			// valid.
			if (!parser.atEnd())
			{
				Resources.getResources(group);
				throw new ComponentException(this, 34);
			}
				
			result = parser.value;
		}
		finally
		{
			group.releaseLock();
		}
		return result;
	}

	public void setValue(double value)
	{
		TextBuffer buf;
		
		group.getLock();
		
		try
		{
			buf = new TextBuffer();
			group.append(value, buf, decimalSep);
			setText(buf.toString());
		}
		finally
		{
			group.releaseLock();
		}
	}

	public void setIntegerOnly(boolean integerOnly)
	{
		this.integerOnly = integerOnly;
		setColumns(computeColumns());
	}

	public void setRange(double min, double max)
	{
		minValue = min;
		maxValue = max;
		setColumns(computeColumns());
	}

	public boolean isIntegerOnly()
	{
		return integerOnly;
	}

	int computeColumns()
	{
		String min, max;

		if (integerOnly)
		{
			// The casts truncate, and infinite bounds become the int extremes, which give
			// 11-character strings before the cap of 9.
			int mini = ((int) minValue);
			int maxi = ((int) maxValue);
			min = ""+mini;
			max = ""+maxi;
		}
		else
		{
			min = ""+minValue;
			max = ""+maxValue;
		}
		// For example, integer range 0 to 100 gives "0" and "100", so 3 columns; the same range as
		// doubles gives "100.0", so 5.
		int r = Math.max(min.length(), max.length());
		return (r > 9 ? 9 : r);
	}

 	protected Document createDefaultModel()
	{
		return new PlainDocument()
		{
			// The document is built during the JTextField constructor, but it reads the field's
			// settings only when text is inserted.
			private SizeField owner;
			
			public void insertString(int offset, String string, AttributeSet attr)
				throws BadLocationException
			{
				int i;
				short weight;

				for (i = 0; i < string.length(); i++)
				{
					weight = weights.getParseWeight(string.charAt(i));
					// Digits are always allowed. A minus sign is allowed only if the minimum is
					// negative. The decimal separator, e and E are allowed only when the field is
					// not integer-only.
					if ((weight >= '0' && weight <= '9') ||
							(weight == '-' && owner.minValue < 0) ||
							(weight == owner.decimalSep.weight ||
							weight == 'e' || weight == 'E') && !owner.isIntegerOnly())
					{
						continue;
					}

					// One bad character drops the whole insertion, so a paste with any invalid
					// character inserts nothing.
					Toolkit.getDefaultToolkit().beep();
					return;
				}
		
				super.insertString(offset, string, attr);
				// Only insertions are range-checked; removals leave out-of-range text unmarked.
				checkRange();
			}

			private void checkRange()
			{
				try
				{
					double value = getValue();
	
					if (value > maxValue || value < minValue)
					{
						// Selecting all the text flags the bad value, and the next typed text
						// replaces it.
						selectAll();
					}
				}
				catch (ComponentException e)
				{
					selectAll();
				}
			}
			
			{
				owner = SizeField.this;
			}
		};
	}
}
