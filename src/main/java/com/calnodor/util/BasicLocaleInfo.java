/*
 * Holds a locale's number, currency, date and separator settings and turns the currency and sign
 * settings into text placed before and after a number's digits. The get methods return format-code
 * text: literal characters escaped with a backslash, an underscore before each character whose
 * width is only reserved, '* ' between prefix and digits when aligned, and the symbol quoted or in
 * a [$...] bracket. The append methods write plain display text instead. Index 0 of the two
 * currency flag arrays describes positive numbers and index 1 negative ones, and aligned positive
 * text reserves the width of the negative sign characters.
 */
package com.calnodor.util;

public class BasicLocaleInfo extends LocaleObj {
    public static final short eDateOrderMdy = 0;
    public static final short eDateOrderDmy = 1;
    public static final short eDateOrderYmd = 2;
    public static final short eDateTimeTypeDefault = 0;
    public static final short eDateTimeTypeGerman = 1;
    public static final short eDateTimeTypeHungarian = 2;
    public static final short eDateTimeTypeAlbanian = 3;
    public static final short eDateTimeTypeBulgarian = 4;
    public static final short eDateTimeTypePRC = 5;
    public static final short eDateTimeTypeTaiwan = 6;
    public static final short eDateTimeTypeCzech = 7;
    public static final short eDateTimeTypeJapanese = 8;
    public static final short eDateTimeTypeKorean = 9;
    public static final short eDateTimeTypeLatvian = 10;
    public static final short eDateTimeTypeSlovak = 11;
    public static final short eDateTimeTypeBrazilian = 12;
    public CharWeight m_ctDateSeparator;
    public short m_eDateOrder;
    public short m_eDateTimeType;
    public boolean m_bDateSeparatorMismatch;
    public CellReference m_stAM;
    public CellReference m_stPM;
    public CellReference m_stAMPM;
    public CharWeight m_ctTimeSeparator;
    public CellReference m_stCurrencySymbol;
    public CharWeight m_ctDecimalSeparator;
    public CharWeight m_ctThousandsSeparator;
    public int m_nCurrencyDecimalPlaces;
    /**
     * Indexed 0 for positive and 1 for negative numbers, so it must hold both entries;
     * cloneCurrency shares this array with the clone.
     */
    public boolean[] m_currencySymbolOnRight;
    /**
     * Same indexing; cloneCurrency gives each clone its own array built from its arguments.
     */
    public boolean[] m_currencySymbolSeparated;
    public boolean m_bCurrencySymbolOutsideNegative;
    public boolean m_bNegativeOnRight;
    public boolean m_bNegativeParentheses;
    public boolean m_bPercentSignSeparated;
    /**
     * Negative selects the quoted symbol form in finalizeCurrencySymbol, zero the bracket with no
     * number, positive the bracket ending in -number.
     */
    protected int m_nCurrencyLocale = -1;
    public CharWeight m_ctUserEscape;
    public CharWeight m_ctAutoFillSeparator;
    public CharWeight m_ctListSeparator;
    /**
     * One-element array that cloneCurrency shares rather than copies.
     */
    public char[] m_listSepAsArray = new char[1];
    public CharWeight m_ctArrayColSeparator;
    public CharWeight m_ctArrayRowSeparator;
    public boolean m_bA4Paper;
    public boolean m_bMetric;
    /**
     * Assigned once at class initialisation from getNextObjType and passed by the public
     * constructor.
     */
    private static int s_nObjType;

    /**
     * Lets a caller supply its own object type instead of s_nObjType.
     */
    protected BasicLocaleInfo(int nObjType, int nLcidFormat, int nLcidUI) {
        super(nObjType, nLcidFormat, nLcidUI);
    }

    public BasicLocaleInfo(int nLcidFormat, int nLcidUI) {
        super(s_nObjType, nLcidFormat, nLcidUI);
    }

    /**
     * Builds a locale copy with a new currency symbol, decimal places, separation flags and
     * currency locale. Other settings are copied by reference, m_currencySymbolOnRight included;
     * the date order, date separator, date-time type, separator-mismatch flag, m_stAM, m_stPM and
     * m_bPercentSignSeparated are not copied and keep their defaults. currencySymbol must have at
     * least one byte.
     */
    public final BasicLocaleInfo cloneCurrency(CellReference currencySymbol, int currencyDecimalPlaces, boolean separatedPos, boolean separatedNeg, int currencyLocale) {
        BasicLocaleInfo info = new BasicLocaleInfo(this.m_lcidFormat, this.m_lcidUI);
        info.m_stAMPM = this.m_stAMPM;
        info.m_ctTimeSeparator = this.m_ctTimeSeparator;
        info.m_stCurrencySymbol = currencySymbol;
        info.m_ctDecimalSeparator = this.m_ctDecimalSeparator;
        info.m_ctThousandsSeparator = this.m_ctThousandsSeparator;
        info.m_nCurrencyDecimalPlaces = currencyDecimalPlaces;
        info.m_currencySymbolOnRight = this.m_currencySymbolOnRight;
        info.m_currencySymbolSeparated = new boolean[2];
        info.m_currencySymbolSeparated[0] = separatedPos;
        info.m_currencySymbolSeparated[1] = separatedNeg;
        info.m_bCurrencySymbolOutsideNegative = this.m_bCurrencySymbolOutsideNegative;
        info.m_bNegativeOnRight = this.m_bNegativeOnRight;
        info.m_bNegativeParentheses = this.m_bNegativeParentheses;
        info.m_nCurrencyLocale = currencyLocale;
        // If the new symbol starts with the current escape character, the clone switches to one of
        // two fixed alternatives, taking the other one when the current escape already is the
        // first, so the escape differs from the symbol's first character.
        if (this.m_ctUserEscape.weight == currencySymbol.bytes[0]) {
            WeightTable table = WeightTable.getInstance(null, this.m_lcidUI);
            info.m_ctUserEscape = new CharWeight(table, (char) (this.m_ctUserEscape.weight == 92 ? 33 : 92));
        } else {
            info.m_ctUserEscape = this.m_ctUserEscape;
        }

        info.m_ctAutoFillSeparator = this.m_ctAutoFillSeparator;
        info.m_ctListSeparator = this.m_ctListSeparator;
        info.m_listSepAsArray = this.m_listSepAsArray;
        info.m_ctArrayColSeparator = this.m_ctArrayColSeparator;
        info.m_ctArrayRowSeparator = this.m_ctArrayRowSeparator;
        info.m_bA4Paper = this.m_bA4Paper;
        info.m_bMetric = this.m_bMetric;
        return info;
    }

    /**
     * Prefixes each symbol character with an underscore so it only takes up width. Example: a
     * two-character symbol ab becomes _a_b.
     */
    protected final TextBuffer toSpacers(CellReference symbol) {
        TextBuffer result = new TextBuffer();

        for (int i = 0; i < symbol.chars.length; ++i) {
            result.appendChar('_');
            result.appendChar(symbol.chars[i]);
        }

        return result;
    }

    /**
     * Quotes the symbol when m_nCurrencyLocale is negative; otherwise wraps it as [$symbol],
     * adding -n when the locale is positive. Example: locale 5 gives [$symbol-5].
     */
    protected final void finalizeCurrencySymbol(TextBuffer buffer) {
        if (this.m_nCurrencyLocale < 0) {
            buffer.appendChar('"');
        } else {
            buffer.appendString("[$");
        }

        buffer.appendSlice(this.m_stCurrencySymbol);
        if (this.m_nCurrencyLocale < 0) {
            buffer.appendChar('"');
        } else {
            if (this.m_nCurrencyLocale > 0) {
                buffer.appendChar('-');
                buffer.appendInt(this.m_nCurrencyLocale);
            }

            buffer.appendChar(']');
        }

    }

    /**
     * Here and in the getPos and getNeg methods the sign counts as outside when the symbol sits
     * outside the sign on the same side as it, or when aligned with parentheses. This returns the
     * leading spacer getPosPrefix emits when aligned: _( for parentheses with the symbol on the
     * left, an underscore and space when outside or with parentheses, otherwise _-.
     */
    public final TextBuffer getAccountingAlignPrefix() {
        return new TextBuffer(this.m_bNegativeParentheses && !this.m_currencySymbolOnRight[1] ? "_(" : (this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || this.m_bNegativeParentheses ? "_ " : "_-"));
    }

    /**
     * Same choice as the prefix, with _) in place of _(.
     */
    public final TextBuffer getAccountingAlignSuffix() {
        return new TextBuffer(this.m_bNegativeParentheses && !this.m_currencySymbolOnRight[1] ? "_)" : (this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || this.m_bNegativeParentheses ? "_ " : "_-"));
    }

    /**
     * Example: 2 decimal places give 00.
     */
    public final TextBuffer getCurrencyDigitsStr() {
        TextBuffer result = new TextBuffer();
        result.appendRepeated('0', this.m_nCurrencyDecimalPlaces);
        return result;
    }

    /**
     * Empty when this sign's symbol goes on the right; the separating space is escaped as a
     * literal.
     */
    public final TextBuffer getCurrencyPrefix(int index) {
        TextBuffer result = new TextBuffer();
        if (!this.m_currencySymbolOnRight[index]) {
            this.finalizeCurrencySymbol(result);
            if (this.m_currencySymbolSeparated[index]) {
                result.appendString("\\ ");
            }
        }

        return result;
    }

    /**
     * Plain-text counterpart: the raw symbol and an unescaped space, without quotes or brackets.
     */
    public final TextBuffer appendCurrencyPrefix(TextBuffer buffer, int index) {
        if (!this.m_currencySymbolOnRight[index]) {
            buffer.appendSlice(this.m_stCurrencySymbol);
            if (this.m_currencySymbolSeparated[index]) {
                buffer.appendChar(' ');
            }
        }

        return buffer;
    }

    /**
     * When this sign's symbol goes on the right it follows an optional escaped space, written as
     * spacers only when spacersOnly. When it goes on the left but aligned and the other sign's
     * symbol is on the right, that width is reserved with spacers so both line up.
     */
    public final TextBuffer getCurrencySuffix(int index, boolean aligned, boolean spacersOnly) {
        TextBuffer result = new TextBuffer();
        if (this.m_currencySymbolOnRight[index]) {
            if (this.m_currencySymbolSeparated[index]) {
                result.appendString("\\ ");
            }

            if (spacersOnly) {
                result.appendBuffer(this.toSpacers(this.m_stCurrencySymbol));
            } else {
                this.finalizeCurrencySymbol(result);
            }
        } else if (aligned) {
            // (index + 1) & 1 flips 0 and 1, since + binds tighter than &.
            int other = index + 1 & 1;
            if (this.m_currencySymbolOnRight[other]) {
                if (this.m_currencySymbolSeparated[other]) {
                    result.appendString("_ ");
                }

                result.appendBuffer(this.toSpacers(this.m_stCurrencySymbol));
            }
        }

        return result;
    }

    public final TextBuffer appendCurrencySuffix(TextBuffer buffer, int index) {
        if (this.m_currencySymbolOnRight[index]) {
            if (this.m_currencySymbolSeparated[index]) {
                buffer.appendChar(' ');
            }

            buffer.appendSlice(this.m_stCurrencySymbol);
        }

        return buffer;
    }

    /**
     * Builds what precedes a negative number's digits: a sign first, or when outside only an
     * aligned spacer, then the currency prefix, then '* ' when aligned, and last the outside sign
     * next to the digits. Example: parentheses, symbol on the left, aligned: _( then the symbol,
     * then '* ', then \( .
     */
    public final TextBuffer getNegPrefix(boolean aligned, boolean withCurrency) {
        TextBuffer result = new TextBuffer();
        boolean outside = this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || aligned && this.m_bNegativeParentheses;
        if (outside) {
            if (aligned) {
                result.appendString(this.m_bNegativeParentheses && !this.m_currencySymbolOnRight[1] ? "_(" : "_ ");
            }
        } else if (this.m_bNegativeParentheses) {
            result.appendString("\\(");
        } else if (!this.m_bNegativeOnRight) {
            result.appendString("\\-");
        } else if (aligned) {
            result.appendString("_-");
        }

        if (withCurrency) {
            result.appendBuffer(this.getCurrencyPrefix(1));
        }

        if (aligned) {
            result.appendString("* ");
        }

        if (outside) {
            if (this.m_bNegativeParentheses) {
                result.appendString("\\(");
            } else if (!this.m_bNegativeOnRight) {
                result.appendString("\\-");
            }
        }

        return result;
    }

    /**
     * Plain text: the symbol comes before the sign when m_bCurrencySymbolOutsideNegative is set
     * and after it otherwise; the same-side test of the get methods is not applied.
     */
    public final TextBuffer appendNegPrefix(TextBuffer buffer, boolean withCurrency) {
        if (withCurrency && this.m_bCurrencySymbolOutsideNegative) {
            this.appendCurrencyPrefix(buffer, 1);
        }

        if (this.m_bNegativeParentheses) {
            buffer.appendChar('(');
        } else if (!this.m_bNegativeOnRight) {
            buffer.appendChar('-');
        }

        if (withCurrency && !this.m_bCurrencySymbolOutsideNegative) {
            this.appendCurrencyPrefix(buffer, 1);
        }

        return buffer;
    }

    /**
     * Mirrors getNegPrefix: an outside closing sign comes first, next to the digits, then the
     * currency suffix, then an aligned spacer; otherwise the sign follows the currency suffix.
     * Passing !withCurrency as spacersOnly still reserves a right-side symbol's width when no
     * symbol is wanted.
     */
    public final TextBuffer getNegSuffix(boolean aligned, boolean withCurrency) {
        TextBuffer result = new TextBuffer();
        boolean outside = this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || aligned && this.m_bNegativeParentheses;
        if (outside) {
            if (this.m_bNegativeParentheses) {
                result.appendString("\\)");
            } else if (this.m_bNegativeOnRight) {
                result.appendString("\\-");
            }
        }

        result.appendBuffer(this.getCurrencySuffix(1, aligned, !withCurrency));
        if (outside) {
            if (aligned && (this.m_currencySymbolOnRight[1] || !this.m_bNegativeParentheses)) {
                result.appendString("_ ");
            }
        } else if (this.m_bNegativeParentheses) {
            result.appendString("\\)");
        } else if (this.m_bNegativeOnRight) {
            result.appendString("\\-");
        } else if (aligned) {
            result.appendString("_-");
        }

        return result;
    }

    /**
     * Plain-text mirror of appendNegPrefix: the symbol follows the sign when
     * m_bCurrencySymbolOutsideNegative is set, otherwise it precedes it.
     */
    public final TextBuffer appendNegSuffix(TextBuffer buffer, boolean withCurrency) {
        if (withCurrency && !this.m_bCurrencySymbolOutsideNegative) {
            this.appendCurrencySuffix(buffer, 1);
        }

        if (this.m_bNegativeParentheses) {
            buffer.appendChar(')');
        } else if (this.m_bNegativeOnRight) {
            buffer.appendChar('-');
        }

        if (withCurrency && this.m_bCurrencySymbolOutsideNegative) {
            this.appendCurrencySuffix(buffer, 1);
        }

        return buffer;
    }

    /**
     * A positive number shows no sign, so when aligned the leading spacer reserves the width of
     * the negative's leading character, the same choice getAccountingAlignPrefix makes.
     */
    public final TextBuffer getPosPrefix(boolean aligned, boolean withCurrency) {
        TextBuffer result = new TextBuffer();
        boolean outside = this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || aligned && this.m_bNegativeParentheses;
        if (aligned) {
            result.appendString(this.m_bNegativeParentheses ? (this.m_currencySymbolOnRight[1] ? "_ " : "_(") : (outside ? "_ " : "_-"));
        }

        if (withCurrency) {
            result.appendBuffer(this.getCurrencyPrefix(0));
        }

        if (aligned) {
            result.appendString("* ");
        }

        return result;
    }

    /**
     * Reserves the width of the negative's trailing sign with _) or _- where getNegSuffix writes
     * it. Example: parentheses, both symbols on the left, aligned: the negative suffix is \) and
     * the positive suffix _) .
     */
    public final TextBuffer getPosSuffix(boolean aligned, boolean withCurrency) {
        TextBuffer result = new TextBuffer();
        boolean outside = this.m_bCurrencySymbolOutsideNegative && this.m_bNegativeOnRight == this.m_currencySymbolOnRight[1] || aligned && this.m_bNegativeParentheses;
        if (outside) {
            if (this.m_bNegativeParentheses) {
                result.appendString("_)");
            } else if (this.m_bNegativeOnRight) {
                result.appendString("_-");
            }
        }

        result.appendBuffer(this.getCurrencySuffix(0, aligned, !withCurrency));
        if (outside) {
            if (aligned && (this.m_currencySymbolOnRight[1] || !this.m_bNegativeParentheses)) {
                result.appendString("_ ");
            }
        } else if (this.m_bNegativeParentheses) {
            result.appendString("_)");
        } else if (this.m_bNegativeOnRight || aligned) {
            result.appendString("_-");
        }

        return result;
    }

    public static int getObjType() {
        return s_nObjType;
    }

    static {
        s_nObjType = getNextObjType();
    }
}
