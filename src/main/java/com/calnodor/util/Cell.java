package com.calnodor.util;

/**
 * A value: empty (type 0), a number (1), text (2), a logical (3, value 1 or 0) or an error (4, the
 * error code in value). Error codes are 1 #NULL!, 2 #DIV/0!, 3 #VALUE!, 4 #REF!, 5 #NAME?,
 * 6 #NUM! and 7 #N/A. Subclasses use higher types for references and arrays. key is a sort key.
 */
public class Cell extends Obj {
    public static final short EMPTY = 0;
    public static final short NUMBER = 1;
    public static final short TEXT = 2;
    public static final short LOGICAL = 3;
    public static final short ERROR = 4;

    private static final String[] ERROR_NAMES = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
    private static final short[] BIFF_ERRORS = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

    public short type;
    public double value;
    public TextBuffer text;
    public double key;

    /** The file format code of an error code. */
    public static short toBiffError(short code) {
        // Every code outside 1 to 7 maps to the same entry as code 7.
        return code >= 1 && code <= 7 ? BIFF_ERRORS[code - 1] : 0x2A;
    }

    /** The file format code of an error code, as a formula's error constant writes it. */
    public static short toErrorCode(short code) {
        return toBiffError(code);
    }

    // ------------------------------------------------------------------ kind

    public short getType() {
        return type;
    }

    public short getKind() {
        return type;
    }

    public boolean isEmpty() {
        return type == EMPTY;
    }

    public boolean isBlankCell() {
        return type == EMPTY;
    }

    public boolean hasValue() {
        return type != EMPTY;
    }

    public boolean isSet() {
        return type != EMPTY;
    }

    public boolean isNumber() {
        return type == NUMBER;
    }

    public boolean isText() {
        return type == TEXT;
    }

    public boolean isLogical() {
        return type == LOGICAL;
    }

    public boolean isError() {
        return type == ERROR;
    }

    public boolean isNegative() {
        return type == NUMBER && value < 0;
    }

    public boolean isZero() {
        return type == NUMBER && value == 0;
    }

    /** Whether the value counts as true: a nonzero number or logical. */
    public boolean isFlagged() {
        return (type == NUMBER || type == LOGICAL) && value != 0;
    }

    /** Whether this is a logical, or, unless strict, a number. */
    public boolean matches(boolean strict) {
        return type == LOGICAL || !strict && type == NUMBER;
    }

    /** The value as a logical; text TRUE or FALSE counts, anything else gives dflt. */
    public boolean toBoolean(Group group, boolean dflt) {
        if (type == NUMBER || type == LOGICAL)
            return value != 0;
        if (type == TEXT && text != null) {
            String s = text.toString().trim();
            if (s.equalsIgnoreCase("TRUE"))
                return true;
            if (s.equalsIgnoreCase("FALSE"))
                return false;
        }
        return dflt;
    }

    // ------------------------------------------------------------------ reading

    public double getNumber() {
        return value;
    }

    public double getValue(Group group) {
        return value;
    }

    public boolean getBoolean() {
        return value != 0;
    }

    public boolean getLogical() {
        return value != 0;
    }

    public boolean booleanValue() {
        return value != 0;
    }

    public short getError() {
        return (short) value;
    }

    public short getErrorCode() {
        return (short) value;
    }

    /** The number format of the value; plain values have none. */
    public FormatSpec getFormat() {
        return null;
    }

    public String getText(Group group) {
        TextBuffer tb = new TextBuffer();
        formatGeneral(tb, group);
        return tb.toString();
    }

    /** The value as general-format text: the InfoBus tables read their item names so. */
    public String toString() {
        return getText(null);
    }

    /** Puts the value, as general-format text, into buf in place of what it held. */
    public void getText(TextBuffer buf, Group group) {
        buf.clear();
        formatGeneral(buf, group);
    }

    // ------------------------------------------------------------------ writing

    public void clear() {
        type = EMPTY;
        value = 0;
        text = null;
    }

    public void setBlank() {
        clear();
    }

    /** An argument left out; reads as empty. */
    public void setMissing() {
        clear();
    }

    public void setNumber(double d) {
        type = NUMBER;
        value = d;
    }

    public void setValue(double d) {
        setNumber(d);
    }

    public void setInteger(int i) {
        setNumber(i);
    }

    public void setZero() {
        setNumber(0);
    }

    public void setBoolean(boolean b) {
        type = LOGICAL;
        value = b ? 1 : 0;
    }

    public void setLogical(boolean b) {
        setBoolean(b);
    }

    public void setError(short code) {
        type = ERROR;
        value = code;
    }

    public void setError(int code) {
        setError((short) code);
    }

    public void setErrorCode(int code) {
        setError((short) code);
    }

    /** Makes this an empty text of the given capacity, without an old text's font runs, and returns it to be filled. */
    public TextBuffer prepareText(int capacity) {
        type = TEXT;
        value = 0;
        // The buffer is kept and reused once made, so a returned TextBuffer is cleared by the next
        // prepareText on this cell. A capacity of 0 still gets room for one character.
        if (text == null)
            text = new TextBuffer(Math.max(capacity, 1));
        text.clear();
        text.setOwner(null);
        return text;
    }

    public TextBuffer prepareString(int capacity) {
        return prepareText(capacity);
    }

    public TextBuffer textAt(int capacity) {
        return prepareText(capacity);
    }

    public void setString(String s) {
        prepareText(s.length()).appendString(s);
    }

    public void setText(TextBuffer tb) {
        prepareText(tb.length).appendBuffer(tb);
    }

    public void setValue(TextBuffer tb) {
        setText(tb);
    }

    /** The text of the parser's remaining characters. */
    public void setText(NumberParser parser) {
        int n = parser.remaining();
        prepareText(n).appendChars(parser.text, parser.pos, n);
    }

    public void assign(Cell c) {
        type = c.type;
        value = c.value;
        if (c.text == null || c.type != TEXT) {
            text = null;
        } else {
            // The characters are copied into this cell's own buffer, so later changes to c.text do
            // not show here. prepareText zeroes value, so a copied text always holds value 0.
            prepareText(c.text.length).appendBuffer(c.text);
            type = c.type;
        }
    }

    public void copyFrom(Cell c) {
        assign(c);
    }

    public void copyValue(Cell c) {
        assign(c);
    }

    // ------------------------------------------------------------------ comparing

    /**
     * Orders numbers before text before logicals before errors, empty last; numbers and logicals
     * by value, text by the group's weights (without a group, by character).
     */
    public int compare(Group group, Cell c) {
        // Empty is ranked as 99, so it sorts after errors and after any subclass type below 99.
        int t1 = type == EMPTY ? 99 : type, t2 = c.type == EMPTY ? 99 : c.type;
        if (t1 != t2)
            return t1 < t2 ? -1 : 1;
        if (type == TEXT) {
            if (text == null || c.text == null)
                return text == c.text ? 0 : text == null ? -1 : 1;
            if (group != null)
                return text.compareWith(group, c.text);
            int r = text.toString().compareToIgnoreCase(c.text.toString());
            return r < 0 ? -1 : r > 0 ? 1 : 0;
        }
        // Logicals and errors compare by value, errors by their code. NaN compares equal to
        // everything, because both tests are false.
        return value < c.value ? -1 : value > c.value ? 1 : 0;
    }

    public int compare(Cell c) {
        return compare(null, c);
    }

    public boolean sameAs(Cell c) {
        if (type != c.type)
            return false;
        if (type == TEXT)
            return text == null ? c.text == null : c.text != null && text.contentEquals(c.text);
        // The types must match exactly, so the number 1 differs from TRUE. NaN counts as the same
        // as NaN here, although == says otherwise.
        return type == EMPTY || value == c.value || Double.isNaN(value) && Double.isNaN(c.value);
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Reads the parser's remaining text as a number (with a currency symbol or a percent sign), a
     * date or time, TRUE or FALSE, or an error name; false, and no change, when it is none of these.
     */
    public boolean parse(Group group, NumberParser parser, Object info) {
        int from = parser.pos;
        parser.skipLeadingSpaces();
        BasicLocaleInfo li = group == null ? null : group.getBasicLocaleInfo();
        // A currency symbol is taken before the number, or after it when there is none in front
        // and no percent sign.
        boolean currency = li != null && parser.matchText(li.m_stCurrencySymbol);
        if (parser.scanNumber(li == null ? null : li.m_ctThousandsSeparator, li == null ? null : li.m_ctDecimalSeparator)) {
            boolean percent = !currency && parser.accept((short) '%');
            parser.skipLeadingSpaces();
            if (!currency && !percent && li != null)
                parser.matchText(li.m_stCurrencySymbol);
            parser.skipLeadingSpaces();
            if (parser.atEnd() && parser.isValid()) {
                // A percent divides by 100, so "50%" gives 0.5.
                setNumber(percent ? parser.value / 100 : parser.value);
                return true;
            }
        }
        // The parser is rewound, so the date reader sees the whole text again, even after a
        // partial number match.
        parser.pos = from;
        DateTime date = new DateTime();
        // Dates are tried before TRUE, FALSE and error names, so text that reads as a date always
        // becomes a number.
        if (date.stringToDateTime(group, parser, info)) {
            setNumber(date.m_nNumber);
            return true;
        }
        String s = parser.substring(parser.pos, parser.remaining()).trim();
        if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("FALSE")) {
            setBoolean(s.equalsIgnoreCase("TRUE"));
            parser.pos = parser.end;
            return true;
        }
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            if (s.equalsIgnoreCase(ERROR_NAMES[i])) {
                // The error code is the index plus one, so ERROR_NAMES must stay in code order 1
                // to 7.
                setError((short) (i + 1));
                parser.pos = parser.end;
                return true;
            }
        }
        return false;
    }

    /** Reads an error name at the parser's position, such as #REF!, and moves past it. */
    public boolean parseErrorValue(StringParser parser) {
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            if (parser.matchesName(ERROR_NAMES[i])) {
                setError((short) (i + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Turns text into a number if it reads as one with the group's settings; true when this
     * holds a number then.
     */
    public boolean isInGroup(Group group) {
        if (type == NUMBER)
            return true;
        if (type != TEXT || text == null)
            return false;
        NumberParser parser = new NumberParser(group, text);
        boolean parsed = parse(group, parser, null);
        // setBoolean and setError leave text alone, so setting type back restores the original
        // text. Text that reads as a logical or an error stays text.
        if (parsed && type != NUMBER) {
            type = TEXT;
            value = 0;
        }
        return parsed && type == NUMBER;
    }

    // ------------------------------------------------------------------ formatting

    /** Appends the value as text in the general format. */
    public void formatGeneral(TextBuffer buf, Group group) {
        switch (type) {
        case NUMBER:
            if (group != null) {
                group.append(value, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            } else {
                String s = Double.toString(value);
                // Without a group, 3.0 shows as "3", while a form such as "1.0E10" stays as
                // Double.toString gives it.
                buf.appendString(s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
            }
            break;
        case TEXT:
            if (text != null)
                buf.appendBuffer(text);
            break;
        case LOGICAL:
            if (group != null)
                buf.appendBoolean(value != 0, group);
            else
                buf.appendString(value != 0 ? "TRUE" : "FALSE");
            break;
        case ERROR:
            int code = (int) value;
            // An error code outside 1 to 7 shows as #N/A.
            buf.appendString(code >= 1 && code <= 7 ? ERROR_NAMES[code - 1] : "#N/A");
            break;
        default:
            break;
        }
    }

    /** The value's text in buf, as getText gives it. */
    public void format(TextBuffer buf, Group group) {
        buf.clear();
        formatGeneral(buf, group);
    }

    public void formatTo(TextBuffer buf, Group group) {
        formatGeneral(buf, group);
    }

    /** As format, writing numbers with the decimal separator of settings. */
    public void format(TextBuffer buf, Group group, BasicLocaleInfo settings) {
        if (type == NUMBER && group != null && settings != null)
            group.append(value, buf, settings.m_ctDecimalSeparator);
        else
            formatGeneral(buf, group);
    }

    /** Writes the value into a format buffer; false when there is nothing to show. */
    public boolean formatInto(FormatBuffer buf, Group group) {
        buf.clear();
        buf.resetFormat();
        formatGeneral(buf, group);
        return type != EMPTY;
    }

    /** Appends a value that a format section does not format itself. */
    public void renderTo(FormatBuffer buf, Group group, ExtendedLocaleInfo info) {
        formatGeneral(buf, group);
    }

    /** The name of an error code, such as #REF!. */
    public static String errorName(short code, Group group, int lcid) {
        return code >= 1 && code <= 7 ? ERROR_NAMES[code - 1] : "#N/A";
    }

    public static String getErrorText(short code, Group group, int lcid) {
        return errorName(code, group, lcid);
    }

    public boolean isTrue(Group group) {
        return toBoolean(group, false);
    }

    public void assignFrom(Cell c) {
        assign(c);
    }

    public void setFrom(Cell c) {
        assign(c);
    }

    public void set(Cell c) {
        assign(c);
    }

    /** Writes the value as an eight-byte little-endian double at b[pos]. */
    public void writeNumber(byte[] b, int pos) {
        // Low byte first, so 1.0 (0x3FF0000000000000) puts 0xF0 at pos+6 and 0x3F at pos+7.
        // doubleToLongBits writes every NaN with the same bits.
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++)
            b[pos + i] = (byte) (bits >>> (8 * i));
    }
}
