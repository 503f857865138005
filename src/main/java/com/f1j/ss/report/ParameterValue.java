/*
 * Holds one report parameter value under a numeric type code, in one of three slots: a string, a
 * double or an int. The public constructor parses text, using the group's locale separators for
 * types 3 and 5 and an integer parse for type 2, and stores any other type as the raw string. The
 * package constructor takes an already evaluated result instead. Each getter checks the type code
 * before returning its slot and fails with error code 73 for types it does not serve.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.EvalResult;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

/**
 *
 * <p>Typed value of a report parameter.</p>
 *
 */
public class ParameterValue {
	
	// type codes: 1 string, 2 integer, 3 double, 4 date, 5 currency, 6 formula, 7 boolean
	private final short  type;
	private String stringValue;
	private double doubleValue;
	private int intValue;
    private boolean empty;

    public ParameterValue(Group g, short type, String value)
            throws F1Exception
    {
        this.type = type;
        // Null or "" sets the empty flag and leaves every slot at its default, so a getter with a
        // matching type then returns 0, 0.0 or null instead of failing.
        empty = value == null || value.length() == 0;
        if (!empty)
        {
            // parse the various types of values
            if ((type == 5)
                    || (type == 3)
                    || (type == 2))
            {
                // numeric values are parsed with the locale's separators
                BasicLocaleInfo bli = g.getBasicLocaleInfo();
                StringParser stringParser = g.getStringParser(value);
                if (type == 5 || type == 3)
                {
                    if (stringParser.parseNumber(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator))
                        doubleValue = stringParser.numberValue;
                    else
                        Obj.throwF1Exception((short) 73);
                }
                else
                {
                    // A parse failure is reported with the same error code 73 that the getters use
                    // for a type mismatch.
                    if (stringParser.parseInteger())
                        this.intValue = stringParser.intValue;
                    else
                        Obj.throwF1Exception((short) 73);
                }
            }
            else
            {
                // everything else must be a string
                stringValue = value;
            }
        }
    }

    ParameterValue(short type, EvalResult er)
    {
        this.type = type;
        // A missing result marks the value empty, and no slot is filled.
        empty = er == null;
        if (!empty)
        {
            switch (type)
            {
                case 3:
                case 5:
                    doubleValue = er.getNumber();
                    break;
                case 2:
                    // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                    intValue = (int) er.getNumber();
                    break;
                case 7:
                    // Booleans are kept as 1 for true and 0 for false in the int slot.
                    intValue = er.isTrue() ? 1 : 0;
                    break;
                default:
                    // everything else must be a string
                    TextBuffer tb = new TextBuffer();
                    er.appendText(tb);
                    stringValue = tb.toString();
                    // The rendered text can be empty even though a result was given, so the empty
                    // flag is computed again here.
                    empty = stringValue == null || stringValue.length() == 0;
                    break;
            }
        }
    }

    public boolean isEmpty()
    {
        return empty;
    }
	
	public short getType() {
		return type;
	}

	public String getString() throws F1Exception
    {
		switch (type) {
        // Types 1, 4 and 6 are stored as text, so date and formula values come back exactly as
        // they were given.
        case 1:
        case 4:
        case 6:
			return stringValue;

		default:
            Obj.throwF1Exception((short) 73);
            return null;
		}
	}

	public double getDouble() throws F1Exception
    {
		switch (type) {
        case 3:
        case 5:
			return doubleValue;
		default:
            throw new F1Exception((short) 73);
		}
	}

	public int getInt() throws F1Exception
    {
		switch (type) {
        case 2:
			return intValue;
		default:
            throw new F1Exception((short) 73);
		}
	}

}
