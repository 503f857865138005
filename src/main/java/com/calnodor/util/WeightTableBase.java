package com.calnodor.util;

/**
 * Holds per-character sort and search weights in 64 pages of 1024 entries, indexed by the top 6
 * and low 10 bits of the char, with flat caches for Latin-1 and one locale range.
 */
public class WeightTableBase extends LocaleObj implements WeightSource {

    public int[][] m_sortTable;
    public int[][] m_searchTable;
    public int[] m_sortSequences;
    public int[] m_compressions;
    public short m_eCollationType;

    public int[] m_latin1SortTable = new int[256];
    public int[] m_latin1SearchTable = new int[256];
    public int[] m_localSortTable;
    public int[] m_localSearchTable;
    public char m_chLocalTableMin;
    public char m_chLocalTableMax;

    public static final short eCollationTypeDefault = 0;
    public static final short eCollationTypeFrench = 1;
    public static final short eCollationTypeJapanese = 2;

    private static int s_nObjType;

    static {
        s_nObjType = LocaleObj.getNextObjType();
    }

    /**
     * The object type is passed twice to the base constructor.
     */
    protected WeightTableBase(int i, int j) {
        super(i, j, j);
    }

    protected WeightTableBase(int i) {
        this(s_nObjType, i);
    }

    protected WeightTableBase() {
        this(0);
    }

    /**
     * Only the low 11 bits of the id pick the collation type; every other id keeps the default
     * type 0.
     */
    private void _init(int i) {
        m_lcidUI = i;
        m_lcidFormat = i;
        switch(i & 0x7ff) {
        default:
            break;

        case 210: // '\322'
            m_eCollationType = 1;
            break;

        case 321: // '\u0141'
            m_eCollationType = 2;
            break;
        }
        // Pages start as null and are filled lazily, so every reader must handle a null page.
        m_sortTable = new int[64][];
        m_searchTable = new int[64][];
    }

    /**
     * The caches are filled after initAllWeightData, so they hold the final table values and go
     * stale if the tables change later.
     */
    public void init(int i) {
        _init(i);
        initAllWeightData();
        for(int j = 0; j < 256; j++) {
            m_latin1SortTable[j] = getUnprocessedSortWeight((char)j);
            m_latin1SearchTable[j] = getUnprocessedSearchWeight((char)j);
        }

        // The packed range holds the low char in the high 16 bits and the high char in the low 16
        // bits; a high char of 0 means no local cache.
        i = Locale.getCodePageOptimizationRange(i);
        m_chLocalTableMin = (char)(i >>> 16);
        m_chLocalTableMax = (char)i;
        if(m_chLocalTableMax > 0) {
            // Both local tables hold max minus min plus one entries, with both ends included; for
            // a range 0x0400 to 0x04FF that is 256 entries.
            m_localSortTable = new int[(m_chLocalTableMax - m_chLocalTableMin) + 1];
            m_localSearchTable = new int[(m_chLocalTableMax - m_chLocalTableMin) + 1];
            int c = m_chLocalTableMin;
            while(c <= m_chLocalTableMax)  {
                m_localSortTable[c - m_chLocalTableMin] = getUnprocessedSortWeight((char)c);
                m_localSearchTable[c - m_chLocalTableMin] = getUnprocessedSearchWeight((char)c);
                c++;
            }
        }
    }

    protected void initAllWeightData() {
    }

    /**
     * Fills all 64 pages with identity weights, so no page is left null.
     */
    protected void initForCompile() {
        _init(0);
        for(int i = 0; i < 64; i++) {
            m_sortTable[i] = new int[1024];
            m_searchTable[i] = new int[1024];
            for(int j = 0; j < 1024; j++) {
                // The default sort weight ORs the char code with the bits 0x400000, 0x10000 and
                // 0x8000000; the same constant appears in getUnprocessedSortWeight and
                // getFinalSortWeight and must stay in step with them.
                m_sortTable[i][j] = 0x400000 | (i << 10 | j) | 0x10000 | 0x8000000;
                m_searchTable[i][j] = (i << 10 | j) & 0xffff;
            }

        }
    }

    protected void initWeightData(char c, char c1) {
        initWeightData(c, c1, true);
    }

    /**
     * Fills entries from j up to k, excluding k, of page i with identity weights; when flag is
     * false bit 0x10000 is left clear.
     */
    private void initWeightData(int i, int j, int k, boolean flag) {
        int l = 0x400000 | (flag ? 0x10000 : 0) | 0x8000000;
        int ai[] = m_sortTable[i];
        int ai1[] = m_searchTable[i];
        for(int i1 = j; i1 < k; i1++) {
            ai[i1] = l | (i << 10 | i1);
            ai1[i1] = (i << 10 | i1) & 0xffff;
        }

    }

    /**
     * Covers the range c to c1 with both ends included. A new page gets identity weights before c
     * and after c1; inside the range only flag adds identity weights with 0x10000 clear. On an
     * existing page, flag clears bit 0x10000 across the range.
     */
    private void initWeightData(char c, char c1, boolean flag) {
        int i = c1 >>> 10;
        for(int j = c >> 10; j <= i; j++)
            if(m_sortTable[j] == null) {
                m_sortTable[j] = new int[1024];
                m_searchTable[j] = new int[1024];
                int k = 0;
                if(j == c >>> 10) {
                    initWeightData(j, k, c & 0x3ff, true);
                    k = c & 0x3ff;
                }
                if(j == c1 >> 10) {
                    int i1 = (c1 & 0x3ff) + 1;
                    if(flag)
                        initWeightData(j, k, i1, false);
                    initWeightData(j, i1, 1024, true);
                } else
                if(flag)
                    initWeightData(j, k, 1024, false);
            } else
            if(flag) {
                int l = j != c >> 10 ? 0 : c & 0x3ff;
                int j1 = j != c1 >> 10 ? 1024 : (c1 & 0x3ff) + 1;
                while(l < j1)  {
                    int ai[] = m_sortTable[j];
                    int k1 = l++;
                    ai[k1] &= 0xfffeffff;
                }
            }
    }

    /**
     * Each char from c to c1 takes four chars of s: sort low, sort high, search low, search high.
     * s must hold 4 times (c1 - c + 1) chars.
     */
    protected void addWeightData(char c, char c1, String s) {
        if (s.length() == 0) { // no weight data: search weights are the upper-cased char, the case in bit 0x10000 (see getCompareMask)
            initWeightData(c, c1);
            for (int j = c; j <= c1; j++) {
                m_searchTable[j >>> 10][j & 0x3ff] = Character.toUpperCase((char) j) | (Character.isLowerCase((char) j) ? 0x10000 : 0);
                // sort weights likewise: the upper-cased char as primary, the case as tertiary (8 upper, see isUpper), which foldCaseAndWidth drops
                m_sortTable[j >>> 10][j & 0x3ff] = 0x400000 | Character.toUpperCase((char) j) | (Character.isUpperCase((char) j) ? 0x20000000 : 0x8000000);
            }
            return;
        }
        // Makes sure every page in the range exists before the direct index below.
        initWeightData(c, c1, false);
        int i = 0;
        for(int j = c; j <= c1; ++j) {
            int k = j >>> 10;
            int l = j & 0x3ff;
            m_sortTable[k][l] = s.charAt(i) | s.charAt(i + 1) << 16;
            m_searchTable[k][l] = s.charAt(i + 2) | s.charAt(i + 3) << 16;
            i += 4;
        }
    }

    /**
     * Two chars per entry, low half first; an odd trailing char is dropped.
     */
    protected void setSortSequences(String s) {
        m_sortSequences = new int[s.length() / 2];
        int i = 0;
        for(int j = 0; j < m_sortSequences.length; j++) {
            m_sortSequences[j] = s.charAt(i) | s.charAt(i + 1) << 16;
            i += 2;
        }
    }

    protected void setCompressions(String s) {
        m_compressions = new int[s.length() / 2];
        int i = 0;
        for(int j = 0; j < m_compressions.length; j++) {
            m_compressions[j] = s.charAt(i) | s.charAt(i + 1) << 16;
            i += 2;
        }
    }

    /**
     * ai lists locale ids and ac their edit scripts; a matching id with a null script falls
     * through to the next non-null script.
     */
    protected void localeAdjustments(int ai[], char ac[][]) {
        for(int i = 0; i < ai.length; i++)
            if(ai[i] == (m_lcidFormat & 0x7ff)) {
                // This scan has no bound check and assumes a later non-null script exists.
                while(ac[i] == null)
                    i++;
                char ac1[] = ac[i];
                for(int j = 0; j < ac1.length; j++) {
                    switch(ac1[j]) {
                    case 2: { // '\002'
                        // chain a new compression entry in front of the character's existing ones
                        char c = ac1[++j];
                        int k = c >> 10;
                        int l = c & 0x3ff;
                        int i1 = m_sortTable[k][l];
                        int j1;
                        int k1;
                        // When the top bits 0xa0000000 are not both set, the char has no chain
                        // yet. Its old weight is saved as a terminal pair marked 0xffff0000, and
                        // the new pair goes right after it.
                        if((i1 & 0xa0000000) != 0xa0000000) {
                            j1 = m_compressions == null ? 0 : m_compressions.length;
                            k1 = j1 + 2;
                            if(j1 == 0) {
                                m_compressions = new int[4];
                            } else {
                                int ai1[] = new int[j1 + 4];
                                System.arraycopy(m_compressions, 0, ai1, 0, j1);
                                m_compressions = ai1;
                            }
                            m_compressions[j1] = 0xffff0000;
                            m_compressions[j1 + 1] = i1;
                        } else {
                            // When the char already has a chain, the new pair is appended and
                            // linked to the old head index.
                            k1 = m_compressions.length;
                            j1 = i1 & 0xffff;
                            int ai2[] = new int[k1 + 2];
                            System.arraycopy(m_compressions, 0, ai2, 0, k1);
                            m_compressions = ai2;
                        }
                        // The table entry now points at the new head pair, with the index in the
                        // low 16 bits.
                        m_sortTable[k][l] = 0xa0000000 | k1;
                        m_compressions[k1] = j1 << 16 | ac1[++j];
                        // The new weight is built from three fields: base 0x1ffff, 0x3fe0000 and
                        // 0x7c000000. Each is taken from a reference char and shifted by an
                        // offset; an addition that carries past a field changes the field above
                        // it.
                        int l1 = getUnprocessedSortWeight(ac1[++j]) & 0x1ffff;
                        l1 += ac1[++j];
                        l1 |= getUnprocessedSortWeight(ac1[++j]) & 0x3fe0000;
                        l1 += ac1[++j] << 17;
                        l1 |= getUnprocessedSortWeight(ac1[++j]) & 0x7c000000;
                        l1 += ac1[++j] << 26;
                        m_compressions[k1 + 1] = l1;
                        // Skips two script chars that are not read.
                        j += 2;
                        break;
                    }

                    case 1: { // '\001'
                        // replace the sort weight of a single character
                        char c2 = ac1[++j];
                        int i3 = getUnprocessedSortWeight(ac1[++j]) & 0x1ffff;
                        i3 += ac1[++j];
                        i3 |= getUnprocessedSortWeight(ac1[++j]) & 0x3fe0000;
                        i3 += ac1[++j] << 17;
                        i3 |= getUnprocessedSortWeight(ac1[++j]) & 0x7c000000;
                        i3 += ac1[++j] << 26;
                        m_sortTable[c2 >>> 10][c2 & 0x3ff] = i3;
                        j += 2;
                        break;
                    }

                    // Any other opcode ends processing for all locales, not just this script.
                    default:
                        return;
                    }
                }
            }

    }

    /**
     * Starts with bit 30 cleared, then flag clears bit 16 and flag1 clears bit 17.
     */
    public static final int getCompareMask(boolean flag, boolean flag1) {
        int i = 0xbfffffff;
        if(flag)
            i &= 0xbffeffff;
        if(flag1)
            i &= 0xbffdffff;
        return i;
    }

    /**
     * The result has bit 31 cleared, or is a synthesized letter weight. A null page yields
     * 0x40000000 ORed with the char.
     */
    public final int getCompareWeight(char c) {
        int j = 0;
        if(c < '\u0100')
            j = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            j = m_localSearchTable[c - m_chLocalTableMin];
        else {
            int ai[] = m_searchTable[c >>> 10];
            if(ai == null)
                return 0x40000000 | c;
            j = ai[c & 0x3ff];
        }
        // A special entry is reduced to 0x40000000. When bit 30 is also set, it is ANDed over a
        // run of sort sequences whose start is in the low 16 bits and whose count is in bits 16 to
        // 20; bit 16 is ORed in from the sequences.
        if((j & 0x80000000) != 0) {
            int i = 0x40000000;
            if((j & 0x40000000) != 0) {
                i |= 0x20000;
                int k = j & 0xffff;
                for(int l = k + ((j & 0x1f0000) >>> 16); l-- > k && i != 0;) {
                    int i1 = m_sortSequences[l];
                    i = i & (i1 | 0x10000) | i1 & 0x10000;
                }

            }
            j = i;
        }
        return j;
    }

    /**
     * Chars below 'a' and special entries return the char itself; other chars return the low 16
     * bits of the search weight.
     */
    public final short getParseWeight(char c) {
        if(c < 'a')
            return (short)c;
        int i = 0;
        if(c < '\u0100')
            i = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            i = m_localSearchTable[c - m_chLocalTableMin];
        else {
            int ai[] = m_searchTable[c >>> 10];
            if(ai == null)
                return (short)c;
            i = ai[c & 0x3ff];
        }
        if((i & 0x80000000) != 0)
            return (short)c;
        return (short)i;
    }

    public final short[] getParseWeights(char ac[]) {
        short aword0[] = new short[ac.length];
        int i = ac.length;
        do {
            if(i-- <= 0)
                break;
            aword0[i] = getParseWeight(ac[i]);
        } while(true);
        return aword0;
    }

    public final int getUnprocessedSortWeight(char c) {
        int ai[] = m_sortTable[c >>> 10];
        if(ai == null)
            return 0x400000 | c | 0x10000 | 0x8000000;
        else
            return ai[c & 0x3ff];
    }

    /**
     * A compression chain is followed to its terminal pair marked 0xffff0000, and the weight
     * stored after that pair is returned. If bit 30 is set, the identity weight is returned.
     */
    public final int getFinalSortWeight(char c) {
        int i = getUnprocessedSortWeight(c);
        if((i & 0x80000000) != 0) {
            if((i & 0x40000000) != 0) {
                return 0x400000 | c | 0x10000 | 0x8000000;
            } else {
                int j;
                for(j = i & 0xffff; m_compressions[j] != 0xffff0000;)
                    j = m_compressions[j] >>> 16;

                return m_compressions[j + 1];
            }
        } else {
            return i;
        }
    }

    public final int getUnprocessedSearchWeight(char c) {
        int ai[] = m_searchTable[c >>> 10];
        if(ai == null)
            return c;
        else
            return ai[c & 0x3ff];
    }

    public final boolean isDigit(short word0) {
        return word0 <= 57 && word0 >= 48;
    }

    public final boolean isLetter(short word0) {
        // Accepts ASCII uppercase letters, Latin-1 letters from 192 to 255 except 215 and 247, and
        // any char whose compare weight has bit 30 set.
        return word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 215 && word0 != 247 || (getCompareWeight((char)word0) & 0x40000000) != 0;
    }

    public final boolean isLetterOrDigit(short word0) {
        return word0 <= 57 && word0 >= 48 || word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 215 && word0 != 247 || (getCompareWeight((char)word0) & 0x40000000) != 0;
    }

    public final boolean isSymbol(short word0) {
        // Values -4 and -3 also count, which allows negative short codes.
        return word0 <= 57 && word0 >= 48 || word0 <= 90 && word0 >= 65 || word0 <= 255 && word0 >= 192 && word0 != 215 && word0 != 247 || word0 == 95 || (getCompareWeight((char)word0) & 0x40000000) != 0 || word0 == -4 || word0 == -3;
    }

    public final boolean isCombiningChar(short word0) {
        return word0 > 255 && (getCompareWeight((char)word0) & 0x20000000) != 0;
    }

    public final boolean isSameCase(short word0, short word1) {
        return word0 == word1 || (getCompareWeight((char)word0) & 0x10000) == (getCompareWeight((char)word1) & 0x10000);
    }

    /**
     * Besides symbols, the chars '.', ':', '[', ']' and the values 12539 and 12540 need no quotes.
     */
    public final boolean needsQuotes(short word0) {
        return !isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93 && word0 != 12539 && word0 != 12540;
    }

    public final boolean needsQuotes(TextBuffer textbuffer) {
        if(textbuffer != null) {
            for(int i = 0; i < textbuffer.length; i++) {
                short word0 = getParseWeight(textbuffer.chars[i]);
                if(!isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93 && word0 != 12539 && word0 != 12540)
                    return true;
            }

            return false;
        }
        return false;
    }

    public final boolean needsQuotes(String s) {
        if(s != null) {
            int i = s.length();
            do {
                if(i-- <= 0)
                    break;
                short word0 = getParseWeight(s.charAt(i));
                if(!isSymbol(word0) && word0 != 46 && word0 != 58 && word0 != 91 && word0 != 93 && word0 != 12539 && word0 != 12540)
                    return true;
            } while(true);
            return false;
        }
        return false;
    }

    /**
     * Reads the 5-bit field in bits 26 to 30 of a sort weight.
     */
    public static final boolean isUpper(int i) {
        switch((i & 0x7c000000) >>> 26) {
        default:
            break;

        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 29: // '\035'
            return true;
        }
        return false;
    }

    public static final boolean isLower(int i) {
        return !isUpper(i);
    }

    public static final boolean isAlternateWidth(int i) {
        switch((i & 0x7c000000) >>> 26) {
        default:
            break;

        case 14: // '\016'
        case 16: // '\020'
        case 3: // '\003'
        case 9: // '\t'
            return true;
        }
        return false;
    }

    public static final boolean isDefaultWidth(int i) {
        return !isAlternateWidth(i);
    }

    public static final boolean isKana(int i) {
        switch((i & 0x7c000000) >>> 26) {
        default:
            break;

        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            return true;
        }
        return false;
    }

    /**
     * Unlike the is-methods, this switch shifts the whole int, so bit 31 joins the selector.
     */
    public static final int foldCaseAndWidth(int i) {
        switch(i >>> 26) {
        case 3: // '\003'
        case 8: // '\b'
        case 9: // '\t'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
            return 0x8000000;

        case 10: // '\n'
            return 0x10000000;

        case 11: // '\013'
            return 0x14000000;

        case 12: // '\f'
            return 0x18000000;

        case 14: // '\016'
            return 0x34000000;

        case 16: // '\020'
            return 0x3c000000;

        case 29: // '\035'
            return 0x70000000;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 13: // '\r'
        case 15: // '\017'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 28: // '\034'
        default:
            return i;
        }
    }

    /**
     * Maps field values 18 and 19 to the same results as 14 and 16 give in foldCaseAndWidth.
     */
    public final int foldKana(int i) {
        switch(i >>> 26) {
        case 18: // '\022'
            return 0x34000000;

        case 19: // '\023'
            return 0x3c000000;
        }
        return i;
    }

    public final int foldCaseAndWidthAndKana(int i) {
        switch(i >>> 26) {
        case 3: // '\003'
        case 8: // '\b'
        case 9: // '\t'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
            return 0x8000000;

        case 10: // '\n'
            return 0x10000000;

        case 11: // '\013'
            return 0x14000000;

        case 12: // '\f'
            return 0x18000000;

        case 14: // '\016'
            return 0x34000000;

        case 16: // '\020'
            return 0x3c000000;

        case 18: // '\022'
            return 0x34000000;

        case 19: // '\023'
            return 0x3c000000;

        case 29: // '\035'
            return 0x70000000;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 13: // '\r'
        case 15: // '\017'
        case 17: // '\021'
        case 20: // '\024'
        case 21: // '\025'
        case 28: // '\034'
        default:
            return i;
        }
    }

    public static int getObjType() {
        return s_nObjType;
    }
}
