package com.calnodor.util;

/**
 * A scanner over a range of characters, text[start] to text[end - 1], reading from pos.
 * Next to each character it keeps its parse code (weightedText[i], the character as the group's weight
 * table compares it), and it parses numbers into value, number and doubleValue (the same result),
 * intValue and the hasDecimals, hasExponent and hasThousands flags.
 */
public class NumberParser {
    public char[] text = new char[0];
    public short[] weightedText = new short[0];
    public int start;
    public int end;
    public int pos;
    public WeightTableBase weights;
    public WeightTableBase charTable;
    public Group group;
    public boolean ownsChars;
    public Object source;
    public StringParser nextParser;

    public double value;
    public double number;
    public double doubleValue;
    public double numberValue;
    public double parsedDate;
    public int intValue;
    public boolean hasDecimals;
    public boolean hasExponent;
    public boolean hasThousands;
    public int matchLen;
    private boolean valid = true;

    public NumberParser(Group group) {
        this.group = group;
        // Both tables start as the group's weight table. With no group, code() uses each
        // character's own value as its code.
        weights = charTable = group == null ? null : group.getWeightTable();
    }

    public NumberParser(Group group, TextBuffer text) {
        this(group);
        setSourceBuffer(text);
    }

    /** Chars that can be typed into an entry: any but the control chars. */
    public static boolean isNumericChar(char c) {
        return c >= ' ' && c != 0x7f;
    }

    // ------------------------------------------------------------------ source

    private short code(char c) {
        // Without a weight table the code is the char value, so accept((short) '-') matches a
        // plain minus.
        return weights == null ? (short) c : weights.getParseWeight(c);
    }

    private void computeCodes() {
        // The array needs one slot past end for the 0 written there. It is only regrown when too
        // short, and codes before start are left as they were.
        if (weightedText.length <= end)
            weightedText = new short[Math.max(end + 1, 16)];
        for (int i = start; i < end; i++)
            weightedText[i] = code(text[i]);
        // scans that run to a non-name character stop at the end of the text
        weightedText[end] = 0;
    }

    public void setSource(char[] source, int begin, int end) {
        this.text = source;
        this.source = source;
        this.start = this.pos = begin;
        this.end = end;
        ownsChars = false;
        computeCodes();
    }

    public void setRange(char[] source, int begin, int end) {
        setSource(source, begin, end);
    }

    public void setSourceBuffer(TextBuffer buffer) {
        // A buffer without chars reads as an empty array, so its length must then be 0.
        setSource(buffer.chars == null ? new char[0] : buffer.chars, 0, buffer.length);
        // Set after setSource, which stores the array itself as source.
        source = buffer;
    }

    /** Takes buffer as the text to parse and returns a cursor over it. */
    public TextCursor parse(TextBuffer buffer) {
        setSourceBuffer(buffer);
        return new TextCursor(text, start, end);
    }

    public void setSourceRange(NumberParser parser, int begin, int end) {
        setSource(parser.text, begin, end);
    }

    public void setString(String string) {
        text = string.toCharArray();
        source = null;
        start = pos = 0;
        end = text.length;
        ownsChars = true;
        computeCodes();
    }

    public void setText(String string) {
        setString(string);
    }

    public void copyFrom(NumberParser p) {
        text = p.text;
        // The codes are cloned, so computeCodes on this parser leaves p's codes alone; the chars
        // are shared.
        weightedText = p.weightedText.clone();
        start = p.start;
        end = p.end;
        pos = p.pos;
        source = p.source;
        ownsChars = false;
    }

    /** Appends the text of key to the characters. */
    public void append(TextBuffer key) {
        // This copies from index 0, so characters before start are kept. key.chars must hold at
        // least key.length characters.
        char[] n = new char[end + key.length];
        System.arraycopy(text, 0, n, 0, end);
        System.arraycopy(key.chars, 0, n, end, key.length);
        text = n;
        end += key.length;
        ownsChars = true;
        computeCodes();
    }

    public void clear() {
        text = new char[0];
        start = end = pos = 0;
        source = null;
        reset();
    }

    /** Back to the start, with no number parsed. */
    public void reset() {
        pos = start;
        value = number = doubleValue = numberValue = 0;
        intValue = 0;
        hasDecimals = hasExponent = hasThousands = false;
        valid = true;
        matchLen = 0;
    }

    public String substring(int from, int length) {
        return new String(text, from, length);
    }

    /** The text of the range, start to end. */
    public String toString() {
        return new String(text, start, end - start);
    }

    // ------------------------------------------------------------------ reading

    public boolean atEnd() {
        return pos >= end;
    }

    public boolean isAtEnd() {
        return pos >= end;
    }

    public boolean isComplete() {
        return pos >= end;
    }

    public int remaining() {
        return Math.max(0, end - pos);
    }

    /** The character offset characters from pos; charAt(-1) is the one just read. */
    public char charAt(int offset) {
        // Not limited to start..end: an offset outside the array throws
        // ArrayIndexOutOfBoundsException.
        return text[pos + offset];
    }

    public short peek() {
        return pos < end ? weightedText[pos] : 0;
    }

    public short peek(int offset) {
        int i = pos + offset;
        // Outside start..end this gives 0, the same as past the end.
        return i >= start && i < end ? weightedText[i] : 0;
    }

    public short peekAt(int offset) {
        return peek(offset);
    }

    public short peekCode() {
        return peek();
    }

    public short peekNext() {
        return peek(1);
    }

    public char peekChar() {
        return pos < end ? text[pos] : '\0';
    }

    public char current() {
        return peekChar();
    }

    public short next() {
        return pos < end ? weightedText[pos++] : 0;
    }

    public short nextCode() {
        return next();
    }

    /** The next character, '\0' past the end; it counts as read either way, so back() undoes it. */
    public char nextChar() {
        // pos moves even past end. With end 5 and pos 5 this gives '\0' and pos 6, and back()
        // returns pos to 5.
        return pos++ < end ? text[pos - 1] : '\0';
    }

    public void advance() {
        if (pos < end)
            pos++;
    }

    /** Steps back over the character just read. */
    public void skipChar() {
        back();
    }

    public void skip(int count) {
        // Clamped to end, so skip(100) with 3 characters left stops at end.
        pos = Math.min(end, pos + count);
    }

    public void back() {
        if (pos > start)
            pos--;
    }

    public void pushBack() {
        back();
    }

    private static boolean isSpace(char c) {
        // U+00A0 and U+3000 count as spaces here, unlike skipSpaces, which takes only ' '.
        return c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000';
    }

    public void skipLeadingSpaces() {
        while (pos < end && isSpace(text[pos]))
            pos++;
    }

    public void skipWhitespace() {
        while (pos < end && Character.isWhitespace(text[pos]))
            pos++;
    }

    public void skipTrailingSpaces() {
        // This moves end, not pos, so trailing spaces drop out of the range for later reads and
        // for toString.
        while (end > pos && isSpace(text[end - 1]))
            end--;
    }

    public void trim() {
        skipLeadingSpaces();
        skipTrailingSpaces();
    }

    // ------------------------------------------------------------------ matching

    public boolean accept(short code) {
        // Codes are compared, so with a weight table a character matches any character the table
        // weighs the same.
        if (pos < end && weightedText[pos] == code) {
            pos++;
            return true;
        }
        return false;
    }

    public boolean matchChar(short code) {
        return accept(code);
    }

    public boolean matchCode(short code) {
        return accept(code);
    }

    public boolean matchChar(CharWeight c) {
        return accept(c.weight);
    }

    public boolean matchSymbol(CharWeight c) {
        return accept(c.weight);
    }

    /** Reads a number written with the decimal separator c; whether there was one. */
    public boolean consumeSymbol(CharWeight c) {
        return scanNumber(null, c);
    }

    /** Matches a run of the character's code; matchLen is the length of the run. */
    public boolean matchExact(CharWeight c) {
        int n = 0;
        while (pos + n < end && weightedText[pos + n] == c.weight)
            n++;
        matchLen = n;
        pos += n;
        return n > 0;
    }

    /**
     * The parameter shadows the field: this.text is the characters and text is the codes to match.
     */
    private boolean matchCodes(short[] text, boolean wholeWord) {
        int n = text.length;
        if (pos + n > end)
            return false;
        for (int i = 0; i < n; i++)
            if (weightedText[pos + i] != text[i])
                return false;
        // A whole word must not run on into a letter; a following digit still matches.
        if (wholeWord && pos + n < end && Character.isLetter(this.text[pos + n]))
            return false;
        matchLen = n;
        pos += n;
        return true;
    }

    public boolean matchPrefix(short[] text) {
        return matchCodes(text, false);
    }

    public boolean matchText(CellReference text) {
        return matchCodes(text.weights, false);
    }

    public boolean consumeSymbol(CellReference text) {
        return matchCodes(text.weights, false);
    }

    public boolean matchToken(CellReference text) {
        return matchCodes(text.weights, true);
    }

    /** Whether the range of this parser holds the same text as the range of other. */
    public boolean matchesAt(NumberParser other) {
        // Only codes are compared, and only within the ranges; two empty ranges match.
        if (end - start != other.end - other.start)
            return false;
        for (int i = 0; i < end - start; i++)
            if (weightedText[start + i] != other.weightedText[other.start + i])
                return false;
        return true;
    }

    /** The index of the first code at or after pos, or -1. */
    public int indexOf(short code) {
        for (int i = pos; i < end; i++)
            if (weightedText[i] == code)
                return i;
        return -1;
    }

    public int indexOfCode(short code) {
        return indexOf(code);
    }

    public int indexOfSymbol(CharWeight c) {
        return indexOf(c.weight);
    }


    // ------------------------------------------------------------------ formula text

    /** Scans the text of other from its position on. */
    public void setSource(NumberParser other) {
        text = other.text;
        weightedText = other.weightedText.clone();
        start = other.start;
        end = other.end;
        pos = other.pos;
        source = other.source;
        ownsChars = false;
    }

    /** Scans the characters of s, already weighted. */
    public void restart(CellReference s) {
        text = s.chars;
        weightedText = s.weights.clone();
        source = s;
        start = pos = 0;
        end = s.chars.length;
        ownsChars = false;
    }

    public boolean consume(CharWeight c) {
        return accept(c.weight);
    }

    /** Skips the code if it is next; whether it was. */
    public boolean skip(short code) {
        return accept(code);
    }

    public void skipSpaces() {
        while (pos < end && text[pos] == ' ')
            pos++;
    }

    /** Skips spaces and line breaks. */
    public void skipBlanks() {
        while (pos < end && (text[pos] == ' ' || text[pos] == '\n' || text[pos] == '\r' || text[pos] == '\t'))
            pos++;
    }

    /** Reads a number with the given decimal separator if one is next; whether it did. */
    public boolean matches(CharWeight decimal) {
        if (pos >= end)
            return false;
        char c = text[pos];
        // A number starts with a digit, or with the decimal separator followed by a digit, so ".5"
        // is read but a lone "." is not.
        if (!(c >= '0' && c <= '9') && !(pos + 1 < end && weightedText[pos] == decimal.weight && text[pos + 1] >= '0' && text[pos + 1] <= '9'))
            return false;
        return scanNumber(null, decimal);
    }

    /** Reads a number if one is next; whether it did. */
    public boolean isNumberNext() {
        // No sign is taken here, so a leading '-' gives false even though scanNumber accepts one.
        if (pos >= end || text[pos] < '0' || text[pos] > '9')
            return false;
        return scanNumber(null, null);
    }

    public boolean isNameCharAt(int offset) {
        int i = pos + offset;
        if (i < start || i >= end)
            return false;
        char c = text[i];
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\' || c == '?';
    }

    /** Whether name, in any case, is next and is not followed by more of a name; if so, moves past it. */
    public boolean matchesName(String name) {
        int n = name.length();
        if (pos + n > end)
            return false;
        for (int i = 0; i < n; i++)
            if (Character.toUpperCase(text[pos + i]) != Character.toUpperCase(name.charAt(i)))
                return false;
        // This fails only when the name ends in a letter or digit and a name character follows.
        // "SUM" does not match in "SUMIF", but a name ending in '(' may be followed by anything.
        if (isNameCharAt(n) && Character.isLetterOrDigit(name.charAt(n - 1)))
            return false;
        pos += n;
        return true;
    }

    /** The index of the ']' that closes the bracket at or before pos, skipping quoted text; -1 if none. */
    public int scanEnd() {
        boolean quoted = false;
        for (int i = pos; i < end; i++) {
            char c = text[i];
            // Each quote toggles quoting, so a ']' between quotes is passed over; two quotes in a
            // row toggle twice.
            if (c == '\'')
                quoted = !quoted;
            else if (c == ']' && !quoted)
                return i;
        }
        return -1;
    }

    /**
     * Ends the text at newEnd for a while; returns what reset needs to restore the end and go on
     * after newEnd.
     */
    public long mark(int newEnd) {
        // end goes in the high 32 bits and newEnd + 1 in the low. With end 20 and newEnd 7 this
        // saves (20 << 32) | 8, and reset(saved) sets end 20 and pos 8.
        long saved = (long) end << 32 | (newEnd + 1) & 0xffffffffL;
        end = newEnd;
        return saved;
    }

    public void reset(long saved) {
        end = (int) (saved >>> 32);
        pos = (int) saved;
    }

    // ------------------------------------------------------------------ numbers

    private void setResult(double d) {
        value = number = doubleValue = numberValue = parsedDate = d;
        // The cast truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2 and 1e12 gives
        // Integer.MAX_VALUE.
        intValue = (int) d;
    }

    private int digits(StringBuffer into) {
        int n = 0;
        while (pos < end && text[pos] >= '0' && text[pos] <= '9') {
            into.append(text[pos++]);
            n++;
        }
        return n;
    }

    /** Reads an unsigned run of digits into intValue. */
    public boolean parseInt() {
        StringBuffer sb = new StringBuffer();
        int from = pos;
        if (digits(sb) == 0)
            return false;
        try {
            // Only digits reach here, so the exception means a value over Integer.MAX_VALUE, such
            // as "3000000000".
            setResult(Integer.parseInt(sb.toString()));
        } catch (NumberFormatException e) {
            pos = from;
            return false;
        }
        valid = true;
        return true;
    }

    /** An optionally signed integer. */
    public boolean parseInteger() {
        int from = pos;
        boolean negative = accept((short) '-');
        if (!negative)
            accept((short) '+');
        if (!parseInt()) {
            pos = from;
            return false;
        }
        // The sign is applied after parseInt, so "-2147483648" fails because 2147483648 overflows.
        if (negative)
            setResult(-intValue);
        return true;
    }

    /** Reads hexadecimal digits, as the locale id of a format, if there are any; true either way. */
    public boolean parseOptionalInt() {
        int v = 0;
        // Reads every hex digit with no limit, so more than eight wrap the int. With no digit,
        // intValue is 0 and the result is still true.
        while (pos < end && Character.digit(text[pos], 16) >= 0)
            v = v * 16 + Character.digit(text[pos++], 16);
        intValue = v;
        return true;
    }

    /**
     * Reads a number: sign, digits with thousands separators, decimal separator, digits and an
     * exponent. Leaves pos after it, or where it was when there is no number.
     */
    public boolean scanNumber(CharWeight thousands, CharWeight decimal) {
        int from = pos;
        // value and intValue keep the last result when this scan fails.
        hasDecimals = hasExponent = hasThousands = false;
        StringBuffer sb = new StringBuffer();
        if (accept((short) '-'))
            sb.append('-');
        else
            accept((short) '+');
        int n = digits(sb);
        // A thousands separator counts only after a digit and before exactly three digits. With
        // ',' "1,234,567" reads as 1234567, while "1,23" stops before the ','.
        while (thousands != null && n > 0 && pos < end && weightedText[pos] == thousands.weight
                && allDigits(pos + 1, 3)) {
            pos++;
            hasThousands = true;
            n += digits(sb);
        }
        // With no decimal separator given, a plain '.' is matched by character, not by code.
        if (pos < end && (decimal == null ? text[pos] == '.' : weightedText[pos] == decimal.weight)) {
            pos++;
            sb.append('.');
            hasDecimals = true;
            n += digits(sb);
        }
        // A sign or separator with no digit is no number, as in "-.", and pos goes back to where
        // the scan began.
        if (n == 0) {
            pos = from;
            valid = false;
            return false;
        }
        // An 'E' not followed by digits is left unread, so "2E" reads 2 and stops at the 'E'.
        if (pos < end && (text[pos] == 'E' || text[pos] == 'e')) {
            int mark = pos;
            StringBuffer exp = new StringBuffer("E");
            pos++;
            if (pos < end && (text[pos] == '+' || text[pos] == '-'))
                exp.append(text[pos++]);
            if (digits(exp) > 0) {
                sb.append(exp);
                hasExponent = true;
            } else {
                pos = mark;
            }
        }
        try {
            setResult(Double.parseDouble(sb.toString()));
        } catch (NumberFormatException e) {
            pos = from;
            valid = false;
            return false;
        }
        // An exponent that is too large, as in "1E999", gives infinity. That makes isValid false,
        // but the call still returns true.
        valid = !Double.isInfinite(value) && !Double.isNaN(value);
        return true;
    }

    private boolean allDigits(int from, int count) {
        if (from + count > end)
            return false;
        for (int i = from; i < from + count; i++)
            if (text[i] < '0' || text[i] > '9')
                return false;
        // The group must end after three digits, so a fourth digit fails it.
        return from + count == end || text[from + count] < '0' || text[from + count] > '9';
    }

    public boolean parseNumber(CharWeight thousands, CharWeight decimal) {
        return scanNumber(thousands, decimal);
    }

    public boolean parseNumber(CharWeight decimal) {
        return scanNumber(null, decimal);
    }

    public boolean parseNumber() {
        return scanNumber(null, null);
    }

    public boolean parseDouble() {
        return scanNumber(null, null);
    }

    /** False once a number read was not a finite number; true before any is read. */
    public boolean isValid() {
        return valid;
    }

    /** Reads an optionally signed integer into intValue; whether the whole rest of the text is one. */
    public boolean isInteger() {
        // pos stays after the integer even when text follows it and the answer is false.
        return parseInteger() && atEnd();
    }

    /** Reads the text of a buffer. */
    public void load(TextBuffer buffer) {
        setSourceBuffer(buffer);
    }
}
