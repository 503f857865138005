package com.f1j.data;

import com.calnodor.util.CellReference;
import com.calnodor.util.CharWeight;
import com.calnodor.util.DateTime;
import com.calnodor.util.ExtendedLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/**
 * Translates and sets the value of a range from an arbitrary text buffer.
 */
public class ValueParser extends Obj {

    final Group group;

    final boolean useDefaultLocale;

    /**
     * Constructs an value parser.
     *
     * @param group             group
     * @param useDefaultLocale  flag which determines if the default locale should be used
     */
    public ValueParser(Group group, boolean useDefaultLocale)
    {
        this.group = group;
        this.useDefaultLocale = useDefaultLocale;
    }

    /**
     * Parses input data and sets the result back into range collection.
     *
     * @param value     value to set
     * @param format    format string
     * @param formatted format indicator
     * @param hint      hint for result range
     * @param defs      definitions for the parser
     * @throws F1Exception
     */
    public void parseInto(TextBuffer value, String format, boolean formatted, int hint, DataRangeDefCollection defs)
        throws F1Exception
    {
        int type = resolveFormatType(format, formatted, defs);
        // Type 8, the "text" format, stores the raw buffer without parsing.
        if (type == 8) {
            defs.setTextValue(value);
        } else {
            class DataConverter {

                private final Group group;

                private final CellReference trueText;

                private final CellReference falseText;

                private final ExtendedLocaleInfo localeInfo;

                private NumberParser numberParser;

                private double number = 0.;

                private String valueFormat = null;

                {
                    group = ValueParser.this.group;
                    // With the default locale, the group's own locale and TRUE/FALSE texts are
                    // used. Otherwise a fixed locale id with literal "TRUE" and "FALSE" is used,
                    // so parsing ignores the group's locale settings.
                    if (useDefaultLocale) {
                        localeInfo = group.getExtendedLocaleInfo();
                        trueText = group.m_stTrue;
                        falseText = group.m_stFalse;
                    } else {
                        localeInfo = group.getExtendedLocaleInfo(536870913);
                        trueText = new CellReference(group, 536870913, "TRUE");
                        falseText = new CellReference(group, 536870913, "FALSE");
                    }
                }

                /**
                 * Gets a string parser for the value.
                 *
                 * @param value the text to parse
                 * @return the parser
                 */
                private NumberParser getParser(TextBuffer value)
                {
                    return group.getStringParser(value);
                }

                /**
                 * Gets the value format of the last parsed number.
                 *
                 * @return the value format
                 */
                public String getValueFormat()
                {
                    return valueFormat;
                }

                /**
                 * Try to interpret a value as date, time or date time. Returns recognized type if succeeded, -1 else.
                 *
                 * @return the result type or -1 if not successful
                 */
                private int tryDateTime()
                {
                    int result = -1;
                    DateTime dt = new DateTime();
                    if (dt.stringToDateTime(group, numberParser, null, localeInfo)) {
                        if (dt.dateTimeToNumber()) {
                            // Date plus time gives type 22 and date alone gives 14. Time alone
                            // takes the locale's preferred time format index. A parse with neither
                            // part displayable still returns -1.
                            if (DateTime.hasDisplayableDateComponent(dt.m_nNumber) && DateTime.hasValidTimeComponent(dt.m_nNumber)) {
                                result = 22;
                                number = dt.m_nNumber;

                            } else if (DateTime.hasDisplayableDateComponent(dt.m_nNumber)) {
                                result = 14;
                                number = dt.m_nNumber;
                            } else if (DateTime.hasValidTimeComponent(dt.m_nNumber)) {
                                /* the preferred time format depends on the locale */
                                result = group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(false);
                                number = dt.m_nNumber;
                            }
                        }
                    }
                    return result;
                }

                /**
                 * Try to interpret a value as floating point number. Returns recognized type if succeeded, -1 else.
                 *
                 * @return the result type or -1 if not successful
                 */
                private int tryNumber()
                {
                    int result = -1;
                    // A trailing '%' gives 9, or 10 with decimals, and divides by 100, so "12.5%"
                    // yields 0.125 as type 10. A trailing currency symbol gives 5 or 7, an
                    // exponent gives 11, thousands separators give 3 or 4, and anything else gives
                    // 0. Percent or currency together with an exponent stays -1.
                    if (numberParser.scanNumber(localeInfo.m_ctThousandsSeparator, localeInfo.m_ctDecimalSeparator)) {
                        numberParser.skipLeadingSpaces();
                        if (numberParser.matchChar(new CharWeight(group, '%'))) {
                            if (numberParser.hasExponent == false) {
                                result = (numberParser.hasDecimals ? 10 : 9);
                                number = numberParser.value / 100.;
                            }
                        } else if (numberParser.matchText(group.getBasicLocaleInfo().m_stCurrencySymbol)) {
                            if (numberParser.hasExponent == false) {
                                result = (numberParser.hasDecimals ? 7 : 5);
                                number = numberParser.value;
                            }
                        } else if (numberParser.hasExponent) {
                            result = 11;
                            number = numberParser.value;
                        } else if (numberParser.hasThousands) {
                            result = (numberParser.hasDecimals ? 4 : 3);
                            number = numberParser.value;
                        } else {
                            result = 0;
                            number = numberParser.value;
                        }
                        numberParser.skipTrailingSpaces();
                        // Any text left after the trailing spaces rejects the match, so "12 abc"
                        // returns -1.
                        if (numberParser.atEnd() == false) result = -1;
                    }
                    return result;
                }

                /**
                 * Try to interpret a value as currency followed by floating point number. Returns recognized type if
                 * succeeded, -1 else.
                 *
                 * @return the result type or -1 if not successful
                 */
                private int tryCurrencyNumber()
                {
                    int result = -1;
                    // The reset discards whatever tryNumber consumed. This pass accepts the
                    // currency symbol before the number, with optional spaces between, giving 5 or
                    // 7.
                    numberParser.reset();
                    numberParser.skipLeadingSpaces();
                    if (numberParser.matchText(group.getBasicLocaleInfo().m_stCurrencySymbol)) {
                        numberParser.skipLeadingSpaces();
                        if (numberParser.scanNumber(localeInfo.m_ctThousandsSeparator, localeInfo.m_ctDecimalSeparator)) {
                            if (numberParser.hasExponent == false) {
                                result = (numberParser.hasDecimals ? 7 : 5);
                                number = numberParser.value;
                            }
                            numberParser.skipTrailingSpaces();
                            if (numberParser.atEnd() == false) result = -1;
                        }
                    }
                    return result;
                }

                /**
                 * Parses a value as a date/time, number, currency or boolean value. Date and time are tried first
                 * for the format types 3 and 4.
                 *
                 * @param value       the text to parse
                 * @param formatIndex the resolved format type
                 * @return a Double, a Boolean or the original text
                 */
                public Object parseWithType(TextBuffer value, int formatIndex)
                {
                    numberParser = getParser(value);
                    int type = -1;
                    // Format types 3 and 4 try date/time first and all others try a number first.
                    // If the first kind fails, the other kind is tried once, with the parser reset
                    // in between.
                    int attempt = (formatIndex == 3
                        || formatIndex == 4 ? 1 : 0);
                    try {
                        for (int i = 0; i < 2; i++) {
                            numberParser.skipLeadingSpaces();
                            type = attempt != 0 ? tryDateTime() : tryNumber();
                            if (type != -1) break;
                            attempt = (attempt == 0 ? 1 : 0);
                            numberParser.reset();
                        }
                        if (type == -1) type = tryCurrencyNumber();
                        // The last fallback is the locale's TRUE/FALSE text. bFailed separates "no
                        // match" from a match of the false text.
                        if (type == -1) {
                            numberParser.reset();
                            numberParser.skipLeadingSpaces();
                            boolean bFailed = false;
                            boolean bResult = false;
                            if (numberParser.matchText(trueText)) bResult = true;
                            else if (numberParser.matchText(falseText)) bResult = false;
                            else bFailed = true;
                            // Unparsable input comes back unchanged, and parseInto stores it as
                            // text.
                            if (bFailed) return value;
                            return new Boolean(bResult);
                        }
                        // The detected type indexes m_valueFormats, so every type returned by the
                        // try methods must be a valid index there.
                        valueFormat = group.getExtendedLocaleInfo().m_valueFormats[type];
                        return new Double(number);
                    } finally {
                        // The parser goes back to the group on every exit, including exceptions.
                        group.release(numberParser);
                        numberParser = null;
                    }
                }

                /**
                 * Parses a plain number.
                 *
                 * @param value the text to parse
                 * @return a Double or the original text
                 */
                public Object parseNumber(TextBuffer value)
                {
                    // This path serves only the "double" format. Dates, percent, currency and
                    // booleans are not recognised, and the value format is always entry 0.
                    numberParser = group.getStringParser(value);
                    try {
                        if (numberParser.parseDouble()) {
                            valueFormat = group.getExtendedLocaleInfo().m_valueFormats[0];
                            return new Double(numberParser.value);
                        }
                        return value;
                    } finally {
                        group.release(numberParser);
                        numberParser = null;
                    }
                }

            } // DataConverter
            DataConverter converter = new DataConverter();
            Object parsed = format.equalsIgnoreCase("double") ? converter.parseNumber(value) : converter.parseWithType(
                value, type);

            // The number is stored with the requested format type from resolveFormatType, together
            // with the value format of the type that was detected.
            if (parsed instanceof Double) defs.setNumberValue(((Double)parsed).doubleValue(), type, converter.getValueFormat());
            else if (parsed instanceof Boolean) defs.setBooleanValue(((Boolean)parsed).booleanValue());
            else if (parsed instanceof TextBuffer) defs.setTextValue((TextBuffer)parsed);
        }
    }

    /**
     * Resolves the value format type from the format name or from the formats of the first range.
     *
     * @param format    the format name
     * @param formatted whether the range formats are used
     * @param defs      the range definitions
     * @return the value format type
     */
    private int resolveFormatType(String format, boolean formatted, DataRangeDefCollection defs)
        throws F1Exception
    {
        // "number" gives 1 and "text" gives 8, ignoring case. Otherwise, when formatted, the first
        // range's cell format decides, falling back to its row format. Unformatted input gives 0.
        short type = 0;
        if (format.equalsIgnoreCase("number")) type = 1;
        else if (format.equalsIgnoreCase("text")) type = 8;
        else if (formatted) {
            DataRangeImpl range = defs.getRange(0);
            FormatImpl cellFormat = range.getCellFormat();
            if (cellFormat.hasUsedValueFormat() == true) type = cellFormat.getValueFormatType();
            else type = range.getRowFormat().getValueFormatType();
        }
        return type;
    }
}
