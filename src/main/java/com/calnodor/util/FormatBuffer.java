package com.calnodor.util;

/**
 * The text of a formatted value together with what the format asked for besides the characters:
 * a color, a fill character repeated to fill the cell, spaces as wide as a given character, and,
 * for the general format, where the number stands so it can be shortened to fit.
 */
public class FormatBuffer extends TextBuffer {
    /** A space as wide as the character ch, at position in the text. */
    public static class SpaceChar {
        public char ch;
        public int position;
        public int offset;
        public int width;
    }

    public int m_iColor;
    public boolean m_bIsColorIndex;
    public char m_cFillChar;
    public int m_nFillPos;
    public SpaceChar[] m_spaceChars = new SpaceChar[4];
    public int m_nSpaceChars;
    public boolean m_bIsGeneral;
    public double m_nGeneralValue;
    public int m_nGeneralPrecision;
    public int m_nGeneralStart;
    public int m_nGeneralEnd;
    public boolean m_bAllYearsYYYY;

    /** Turns a typed entry into the text that is stored: line ends become a single '\n'. */
    public static String normalizeEntry(String entry) {
        if (entry == null)
            return null;
        // "\r\n" is replaced first, so a CR LF pair becomes one '\n' and not two. A lone '\r' then
        // becomes '\n' too. Null stays null.
        return entry.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Forgets the text, color, fill, spaces and general number. */
    public void resetFormat() {
        // Only the space count is cleared. The SpaceChar objects stay in the array for
        // addSpaceChar to reuse.
        length = 0;
        m_iColor = 0;
        m_bIsColorIndex = false;
        m_cFillChar = '\0';
        m_nFillPos = 0;
        m_nSpaceChars = 0;
        m_bIsGeneral = false;
        m_nGeneralValue = 0;
        m_nGeneralPrecision = 0;
        m_nGeneralStart = 0;
        m_nGeneralEnd = 0;
    }

    public void set(String text) {
        assignString(text);
    }

    public void setText(String text) {
        assignString(text);
    }

    public void append(String text) {
        appendString(text);
    }

    public void append(TextBuffer text) {
        appendBuffer(text);
    }

    public void append(char ch) {
        appendChar(ch);
    }

    public void appendString(CellReference text) {
        appendSlice(text);
    }

    /** Makes the text count copies of ch. */
    public void fill(char ch, int count) {
        clear();
        appendRepeated(ch, count);
    }

    public void removeLast() {
        if (length > 0)
            deleteLast();
    }

    /** Appends a copy of count characters from start. */
    public void repeat(int start, int count) {
        appendOwnRange(start, count);
    }

    /** The first line break at or after start, or -1. */
    public int findLineBreak(int start) {
        for (int i = start; i < length; i++)
            if (chars[i] == '\n' || chars[i] == '\r')
                return i;
        return -1;
    }

    /** Inserts count fill characters where the format put its fill. */
    public void insertFillChar(int count) {
        insertRepeated(m_cFillChar, m_nFillPos, count);
        // Recorded positions at or after the fill move by count so they still point at the same
        // characters. For example, fill at 3, a space at 5 and count 4 move the space to 9.
        for (int i = 0; i < m_nSpaceChars; i++)
            if (m_spaceChars[i].position >= m_nFillPos)
                m_spaceChars[i].position += count;
        // The general number range moves only when it starts at or after the fill. A range
        // starting before it keeps its positions.
        if (m_nGeneralStart >= m_nFillPos && m_bIsGeneral) {
            m_nGeneralStart += count;
            m_nGeneralEnd += count;
        }
    }

    public void addSpaceChar(CharWeight c, int position) {
        addSpaceChar(c.ch, position);
    }

    /** Records a space as wide as ch at position. */
    public void addSpaceChar(char ch, int position) {
        // Doubles the array. It starts at 4, so it never doubles from 0.
        if (m_nSpaceChars == m_spaceChars.length) {
            SpaceChar[] n = new SpaceChar[m_nSpaceChars * 2];
            System.arraycopy(m_spaceChars, 0, n, 0, m_nSpaceChars);
            m_spaceChars = n;
        }
        // A reused object gets all four fields set, so nothing from an earlier format is left in
        // it.
        SpaceChar s = m_spaceChars[m_nSpaceChars];
        if (s == null)
            s = m_spaceChars[m_nSpaceChars] = new SpaceChar();
        s.ch = ch;
        s.position = position;
        s.offset = 0;
        s.width = 0;
        m_nSpaceChars++;
    }

    /**
     * Writes the general number again with one significant digit less; false when it cannot get
     * shorter.
     */
    public boolean shrinkGeneralFormattedString() {
        // There must be at least two significant digits to drop, and the recorded range must lie
        // inside the text.
        if (!m_bIsGeneral || m_nGeneralPrecision <= 1 || m_nGeneralEnd > length)
            return false;
        int oldLength = m_nGeneralEnd - m_nGeneralStart;
        char sep = '.';
        // Any character other than a digit, sign or 'E' is taken as the decimal separator, the
        // last one found winning. Otherwise it is '.'.
        for (int i = m_nGeneralStart; i < m_nGeneralEnd; i++)
            if ("0123456789-+E".indexOf(chars[i]) < 0)
                sep = chars[i];
        while (m_nGeneralPrecision > 1) {
            m_nGeneralPrecision--;
            // The rounded text can be in exponent form. For example, 1234 at two digits gives
            // "1.2E+3", which is why 'E' is in the scan set.
            String text = new java.math.BigDecimal(m_nGeneralValue)
                    .round(new java.math.MathContext(m_nGeneralPrecision)).stripTrailingZeros().toString();
            TextBuffer digits = new TextBuffer(text.replace('.', sep));
            // The new text is taken only when it is strictly shorter; otherwise one more digit is
            // dropped. For example, 1234.5678 shown as "1234.568" becomes "1234.57" at six digits.
            if (digits.length < oldLength) {
                replaceRangeWith(m_nGeneralStart, oldLength, digits);
                // Keeps the range in step with the shortened text, so a later call finds it.
                m_nGeneralEnd = m_nGeneralStart + digits.length;
                return true;
            }
        }
        return false;
    }

    public int getLength() {
        return length;
    }
}
