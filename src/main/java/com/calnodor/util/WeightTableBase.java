/*
 * Holds per-character collation weights for a locale: sort and search tables split into 64 pages
 * of 1024 entries, covering every char value, plus flat caches for Latin-1 and for one
 * locale-specific char range. init allocates empty pages and lets initAllWeightData fill them
 * through addWeightData, setSortSequences, setCompressions and localeAdjustments. Only after that
 * does it copy weights into the caches, so later page changes are not seen by cached lookups. A
 * null page stands for identity weights computed on demand. The helper methods classify or fold
 * weights by reading bit fields, with bits 26 to 30 forming the field tested by isUpper,
 * isAlternateWidth and isKana.
 */
package com.calnodor.util;

public class WeightTableBase extends LocaleObj implements WeightSource {

    /**
     * The page index is char >>> 10 and the entry is char & 0x3ff; a null page means no stored
     * weights, and lookups fall back to an identity value.
     */
    public int[][] m_sortTable;
    public int[][] m_searchTable;
    public int[] m_sortSequences;
    public int[] m_compressions;
    public short m_eCollationType;

    /**
     * init fills these for chars 0 to 255; getCompareWeight and getParseWeight read the search
     * cache instead of the pages.
     */
    public int[] m_latin1SortTable = new int[256];
    public int[] m_latin1SearchTable = new int[256];
    /**
     * Cover chars m_chLocalTableMin to m_chLocalTableMax inclusive, and stay null when init finds
     * no range.
     */
    public int[] m_localSortTable;
    public int[] m_localSearchTable;
    public char m_chLocalTableMin;
    public char m_chLocalTableMax;

    public static final short eCollationTypeDefault = 0;
    public static final short eCollationTypeFrench = 1;
    public static final short eCollationTypeJapanese = 2;

    /**
     * Class-wide object type taken once from LocaleObj when the class loads; the constructors
     * without an explicit type use it.
     */
    private static int s_nObjType;

    static {
        s_nObjType = LocaleObj.getNextObjType();
    }

    protected WeightTableBase(int objType, int lcid) {
        super(objType, lcid, lcid);
    }

    protected WeightTableBase(int lcid) {
        this(s_nObjType, lcid);
    }

    protected WeightTableBase() {
        this(0);
    }

    /**
     * The low 11 bits of the locale id pick the collation type: 210 selects type 1, 321 selects
     * type 2, and any other value leaves the field as it was. Fresh page arrays are allocated, so
     * calling init again drops all earlier weight data.
     */
    private void _init(int lcid) {
        m_lcidUI = lcid;
        m_lcidFormat = lcid;
        switch(lcid & 0x7ff) {
        default:
            break;

        case 210:
            m_eCollationType = 1;
            break;

        case 321: // '\u0141'
            m_eCollationType = 2;
            break;
        }
        m_sortTable = new int[64][];
        m_searchTable = new int[64][];
    }

    public void init(int i) {
        _init(i);
        initAllWeightData();
        // The caches hold unprocessed weights; compression and sequence flags in them are resolved
        // at lookup time by getCompareWeight.
        for(int j = 0; j < 256; j++) {
            m_latin1SortTable[j] = getUnprocessedSortWeight((char)j);
            m_latin1SearchTable[j] = getUnprocessedSearchWeight((char)j);
        }

        // The range comes packed with min in the high 16 bits and max in the low 16. For example,
        // 0x01000120 gives 0x0100 to 0x0120, which is 33 cached entries; a max of 0 means no local
        // cache.
        i = Locale.getCodePageOptimizationRange(i);
        m_chLocalTableMin = (char)(i >>> 16);
        m_chLocalTableMax = (char)i;
        if(m_chLocalTableMax > 0) {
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

    /**
     * Empty here; init calls it after allocating empty pages and before building the caches, so an
     * override fills in weight data at that point.
     */
    protected void initAllWeightData() {
    }

    /**
     * Fills all 64 pages with identity weights. For 'A' (0x41) the sort entry is 0x08410041, the
     * same value getUnprocessedSortWeight returns for a null page, and the search entry is 0x41.
     */
    protected void initForCompile() {
        _init(0);
        for(int i = 0; i < 64; i++) {
            m_sortTable[i] = new int[1024];
            m_searchTable[i] = new int[1024];
            for(int j = 0; j < 1024; j++) {
                m_sortTable[i][j] = 0x400000 | (i << 10 | j) | 0x10000 | 0x8000000;
                m_searchTable[i][j] = (i << 10 | j) & 0xffff;
            }

        }
    }

    /**
     * Uses flag true: inside the range, new pages get identity weights with 0x10000 clear, and
     * existing pages lose that bit.
     */
    protected void initWeightData(char first, char last) {
        initWeightData(first, last, true);
    }

    /**
     * Fills entries from start up to end, excluding end, of the page with identity weights; when
     * flag is false bit 0x10000 is left clear.
     */
    private void initWeightData(int page, int start, int end, boolean flag) {
        // With flag set this equals the fallback value from getUnprocessedSortWeight, so entries
        // outside a range look as if the page had never been stored.
        int weight = 0x400000 | (flag ? 0x10000 : 0) | 0x8000000;
        int sortPage[] = m_sortTable[page];
        int searchPage[] = m_searchTable[page];
        for(int index = start; index < end; index++) {
            sortPage[index] = weight | (page << 10 | index);
            searchPage[index] = (page << 10 | index) & 0xffff;
        }

    }

    /**
     * Covers the range first to last with both ends included. A new page gets identity weights
     * before first and after last; inside the range only flag adds identity weights with 0x10000
     * clear. On an existing page, flag clears bit 0x10000 across the range.
     */
    private void initWeightData(char first, char last, boolean flag) {
        // Example: first 0x0405 and last 0x0410 both fall in page 1. A new page gets entries 0 to
        // 4 and 0x11 to 1023 as identities; entries 5 to 0x10 are filled only when flag is set and
        // otherwise stay 0 for the caller to write.
        int lastPage = last >>> 10;
        for(int page = first >> 10; page <= lastPage; page++)
            if(m_sortTable[page] == null) {
                m_sortTable[page] = new int[1024];
                m_searchTable[page] = new int[1024];
                int start = 0;
                if(page == first >>> 10) {
                    initWeightData(page, start, first & 0x3ff, true);
                    start = first & 0x3ff;
                }
                if(page == last >> 10) {
                    int end = (last & 0x3ff) + 1;
                    if(flag)
                        initWeightData(page, start, end, false);
                    initWeightData(page, end, 1024, true);
                } else
                if(flag)
                    initWeightData(page, start, 1024, false);
            } else
            if(flag) {
                int index = page != first >> 10 ? 0 : first & 0x3ff;
                int end = page != last >> 10 ? 1024 : (last & 0x3ff) + 1;
                while(index < end)  {
                    int sortPage[] = m_sortTable[page];
                    int entry = index++;
                    sortPage[entry] &= 0xfffeffff;
                }
            }
    }

    /**
     * Each char from first to last takes four chars of weights: sort low, sort high, search low,
     * search high. weights must hold 4 times (last - first + 1) chars.
     */
    protected void addWeightData(char first, char last, String weights) {
        if (weights.length() == 0) { // no weight data: search weights are the upper-cased char, the case in bit 0x10000 (see getCompareMask)
            initWeightData(first, last);
            // Example: 'a' gets search weight 0x10041 and sort weight 0x08400041, while 'A' gets
            // search weight 0x41 and sort weight 0x20400041.
            for (int j = first; j <= last; j++) {
                m_searchTable[j >>> 10][j & 0x3ff] = Character.toUpperCase((char) j) | (Character.isLowerCase((char) j) ? 0x10000 : 0);
                // sort weights likewise: the upper-cased char as primary, the case as tertiary (8 upper, see isUpper), which foldCaseAndWidth drops
                m_sortTable[j >>> 10][j & 0x3ff] = 0x400000 | Character.toUpperCase((char) j) | (Character.isUpperCase((char) j) ? 0x20000000 : 0x8000000);
            }
            return;
        }
        // With flag false, the range entries on new pages stay 0; the loop below overwrites each
        // of them.
        initWeightData(first, last, false);
        int pos = 0;
        for(int j = first; j <= last; ++j) {
            int page = j >>> 10;
            int index = j & 0x3ff;
            // The low char comes first, then the high char: weight chars 0x0041 and 0x0841 store
            // 0x08410041.
            m_sortTable[page][index] = weights.charAt(pos) | weights.charAt(pos + 1) << 16;
            m_searchTable[page][index] = weights.charAt(pos + 2) | weights.charAt(pos + 3) << 16;
            pos += 4;
        }
    }

    protected void setSortSequences(String s) {
        // Each pair of chars forms one int with the low half first, so chars 0x0005 and 0x0001
        // yield 0x00010005; an odd trailing char is ignored.
        m_sortSequences = new int[s.length() / 2];
        int pos = 0;
        for(int j = 0; j < m_sortSequences.length; j++) {
            m_sortSequences[j] = s.charAt(pos) | s.charAt(pos + 1) << 16;
            pos += 2;
        }
    }

    protected void setCompressions(String s) {
        // Same packing as setSortSequences. getFinalSortWeight and localeAdjustments treat the
        // entries as chained pairs, where 0xffff0000 ends a chain.
        m_compressions = new int[s.length() / 2];
        int pos = 0;
        for(int j = 0; j < m_compressions.length; j++) {
            m_compressions[j] = s.charAt(pos) | s.charAt(pos + 1) << 16;
            pos += 2;
        }
    }

    /**
     * lcids lists locale ids and scripts their edit scripts; a matching id with a null script falls
     * through to the next non-null script.
     */
    protected void localeAdjustments(int lcids[], char scripts[][]) {
        // Matches against the low 11 bits of m_lcidFormat. After a match, the outer loop goes on
        // from the index of the script it used, so later ids can match again.
        for(int i = 0; i < lcids.length; i++)
            if(lcids[i] == (m_lcidFormat & 0x7ff)) {
                while(scripts[i] == null)
                    i++;
                char script[] = scripts[i];
                for(int j = 0; j < script.length; j++) {
                    // An opcode 1 record takes ten chars and an opcode 2 record takes eleven; the
                    // last two of each are skipped by j += 2 and the loop step. Any other opcode,
                    // 0 included, ends the whole method.
                    switch(script[j]) {
                    case 2: {
                        // chain a new compression entry in front of the character's existing ones
                        char ch = script[++j];
                        int page = ch >> 10;
                        int index = ch & 0x3ff;
                        int weight = m_sortTable[page][index];
                        int link;
                        int head;
                        if((weight & 0xa0000000) != 0xa0000000) {
                            link = m_compressions == null ? 0 : m_compressions.length;
                            head = link + 2;
                            if(link == 0) {
                                m_compressions = new int[4];
                            } else {
                                int grown[] = new int[link + 4];
                                System.arraycopy(m_compressions, 0, grown, 0, link);
                                m_compressions = grown;
                            }
                            m_compressions[link] = 0xffff0000;
                            m_compressions[link + 1] = weight;
                        } else {
                            head = m_compressions.length;
                            link = weight & 0xffff;
                            int grown[] = new int[head + 2];
                            System.arraycopy(m_compressions, 0, grown, 0, head);
                            m_compressions = grown;
                        }
                        m_sortTable[page][index] = 0xa0000000 | head;
                        m_compressions[head] = link << 16 | script[++j];
                        // Each field is copied from a reference char's weight and shifted by an
                        // offset: bits 0-16 from the first reference char, bits 17-25 from the
                        // second and bits 26-30 from the third.
                        int newWeight = getUnprocessedSortWeight(script[++j]) & 0x1ffff;
                        newWeight += script[++j];
                        newWeight |= getUnprocessedSortWeight(script[++j]) & 0x3fe0000;
                        newWeight += script[++j] << 17;
                        newWeight |= getUnprocessedSortWeight(script[++j]) & 0x7c000000;
                        newWeight += script[++j] << 26;
                        m_compressions[head + 1] = newWeight;
                        j += 2;
                        break;
                    }

                    case 1: {
                        // replace the sort weight of a single character
                        char ch = script[++j];
                        // Built the same way as in opcode 2, then written over the char's sort
                        // entry without touching the compressions.
                        int newWeight = getUnprocessedSortWeight(script[++j]) & 0x1ffff;
                        newWeight += script[++j];
                        newWeight |= getUnprocessedSortWeight(script[++j]) & 0x3fe0000;
                        newWeight += script[++j] << 17;
                        newWeight |= getUnprocessedSortWeight(script[++j]) & 0x7c000000;
                        newWeight += script[++j] << 26;
                        m_sortTable[ch >>> 10][ch & 0x3ff] = newWeight;
                        j += 2;
                        break;
                    }

                    default:
                        return;
                    }
                }
            }

    }

    /**
     * Starts with bit 30 cleared, then ignoreCase clears bit 16 and ignoreWidth clears bit 17.
     */
    public static final int getCompareMask(boolean ignoreCase, boolean ignoreWidth) {
        // Example: ignoring both case and width gives 0xbffcffff.
        int mask = 0xbfffffff;
        if(ignoreCase)
            mask &= 0xbffeffff;
        if(ignoreWidth)
            mask &= 0xbffdffff;
        return mask;
    }

    public final int getCompareWeight(char c) {
        // Looks in the Latin-1 cache first, then the local cache, then the pages; a missing page
        // gives 0x40000000 | c.
        int weight = 0;
        if(c < '\u0100')
            weight = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            weight = m_localSearchTable[c - m_chLocalTableMin];
        else {
            int page[] = m_searchTable[c >>> 10];
            if(page == null)
                return 0x40000000 | c;
            weight = page[c & 0x3ff];
        }
        // Bit 31 marks a weight that gets replaced. The result starts as 0x40000000; if bit 30 is
        // also set, it gains 0x20000 and is narrowed by sequence entries. These start at index
        // weight & 0xffff, number as many as bits 16-20 say, and are walked backward. Each step
        // keeps the bits the result shares with the entry and takes over the entry's bit 16,
        // stopping early once the result is 0. Example: 0xC0030005 reads entries 7, 6 and 5.
        if((weight & 0x80000000) != 0) {
            int result = 0x40000000;
            if((weight & 0x40000000) != 0) {
                result |= 0x20000;
                int first = weight & 0xffff;
                for(int index = first + ((weight & 0x1f0000) >>> 16); index-- > first && result != 0;) {
                    int sequence = m_sortSequences[index];
                    result = result & (sequence | 0x10000) | sequence & 0x10000;
                }

            }
            weight = result;
        }
        return weight;
    }

    public final short getParseWeight(char c) {
        // Chars below 'a' map to themselves. Otherwise the low 16 bits of the search weight are
        // used, or the char itself when the page is missing or bit 31 is set. The short cast turns
        // values from 0x8000 up into negative numbers.
        if(c < 'a')
            return (short)c;
        int weight = 0;
        if(c < '\u0100')
            weight = m_latin1SearchTable[c];
        else
        if(c <= m_chLocalTableMax && c >= m_chLocalTableMin)
            weight = m_localSearchTable[c - m_chLocalTableMin];
        else {
            int page[] = m_searchTable[c >>> 10];
            if(page == null)
                return (short)c;
            weight = page[c & 0x3ff];
        }
        if((weight & 0x80000000) != 0)
            return (short)c;
        return (short)weight;
    }

    public final short[] getParseWeights(char ac[]) {
        // Fills from the end; an empty input gives an empty array.
        short weights[] = new short[ac.length];
        int i = ac.length;
        do {
            if(i-- <= 0)
                break;
            weights[i] = getParseWeight(ac[i]);
        } while(true);
        return weights;
    }

    public final int getUnprocessedSortWeight(char c) {
        int page[] = m_sortTable[c >>> 10];
        if(page == null)
            return 0x400000 | c | 0x10000 | 0x8000000;
        else
            return page[c & 0x3ff];
    }

    /**
     * A weight with bits 31 and 30 both set resolves to the identity weight. With only bit 31 set,
     * the low 16 bits index a compression chain whose high halves link backward to the 0xffff0000
     * terminator. The slot after the terminator holds the weight from before localeAdjustments.
     * Example: entry 0xa0000002 over [0xffff0000, old, c, new] reads slot 2, links to slot 0 and
     * returns old.
     */
    public final int getFinalSortWeight(char c) {
        int weight = getUnprocessedSortWeight(c);
        if((weight & 0x80000000) != 0) {
            if((weight & 0x40000000) != 0) {
                return 0x400000 | c | 0x10000 | 0x8000000;
            } else {
                int index;
                for(index = weight & 0xffff; m_compressions[index] != 0xffff0000;)
                    index = m_compressions[index] >>> 16;

                return m_compressions[index + 1];
            }
        } else {
            return weight;
        }
    }

    public final int getUnprocessedSearchWeight(char c) {
        // A missing page gives the char value itself as its search weight.
        int page[] = m_searchTable[c >>> 10];
        if(page == null)
            return c;
        else
            return page[c & 0x3ff];
    }

    public final boolean isDigit(short ch) {
        return ch <= 57 && ch >= 48;
    }

    public final boolean isLetter(short ch) {
        // Takes parse weights: 'A' to 'Z', 192 to 255 except 215 and 247, or any value whose
        // compare weight has bit 30 set. A negative short is cast to a char from 0x8000 up.
        return ch <= 90 && ch >= 65 || ch <= 255 && ch >= 192 && ch != 215 && ch != 247 || (getCompareWeight((char)ch) & 0x40000000) != 0;
    }

    public final boolean isLetterOrDigit(short ch) {
        return ch <= 57 && ch >= 48 || ch <= 90 && ch >= 65 || ch <= 255 && ch >= 192 && ch != 215 && ch != 247 || (getCompareWeight((char)ch) & 0x40000000) != 0;
    }

    public final boolean isSymbol(short ch) {
        // Extends isLetterOrDigit with '_' (95), -4 and -3, the short forms of 0xfffc and 0xfffd.
        return ch <= 57 && ch >= 48 || ch <= 90 && ch >= 65 || ch <= 255 && ch >= 192 && ch != 215 && ch != 247 || ch == 95 || (getCompareWeight((char)ch) & 0x40000000) != 0 || ch == -4 || ch == -3;
    }

    public final boolean isCombiningChar(short ch) {
        // Only values above 255 are checked, using bit 29 of the compare weight.
        return ch > 255 && (getCompareWeight((char)ch) & 0x20000000) != 0;
    }

    public final boolean isSameCase(short ch1, short ch2) {
        // Compares bit 16 of the two compare weights, the bit that getCompareMask clears when case
        // is ignored.
        return ch1 == ch2 || (getCompareWeight((char)ch1) & 0x10000) == (getCompareWeight((char)ch2) & 0x10000);
    }

    public final boolean needsQuotes(short ch) {
        // True unless the value is a symbol or one of '.', ':', '[', ']', 12539 and 12540.
        return !isSymbol(ch) && ch != 46 && ch != 58 && ch != 91 && ch != 93 && ch != 12539 && ch != 12540;
    }

    /**
     * Converts each char through getParseWeight first; a null buffer, or one with no char that
     * fails the test, gives false.
     */
    public final boolean needsQuotes(TextBuffer text) {
        if(text != null) {
            for(int i = 0; i < text.length; i++) {
                short ch = getParseWeight(text.chars[i]);
                if(!isSymbol(ch) && ch != 46 && ch != 58 && ch != 91 && ch != 93 && ch != 12539 && ch != 12540)
                    return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Same test as the TextBuffer form, but scanning from the end; null or empty strings give
     * false.
     */
    public final boolean needsQuotes(String s) {
        if(s != null) {
            int i = s.length();
            do {
                if(i-- <= 0)
                    break;
                short ch = getParseWeight(s.charAt(i));
                if(!isSymbol(ch) && ch != 46 && ch != 58 && ch != 91 && ch != 93 && ch != 12539 && ch != 12540)
                    return true;
            } while(true);
            return false;
        }
        return false;
    }

    public static final boolean isUpper(int weight) {
        // Reads bits 26-30: values 8 to 12 and 29 count as upper, so isLower is true for
        // everything else, including weights with no case.
        switch((weight & 0x7c000000) >>> 26) {
        default:
            break;

        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11:
        case 12: // '\f'
        case 29:
            return true;
        }
        return false;
    }

    public static final boolean isLower(int weight) {
        return !isUpper(weight);
    }

    public static final boolean isAlternateWidth(int weight) {
        // Values 3, 9, 14 and 16 in bits 26-30 count as alternate width.
        switch((weight & 0x7c000000) >>> 26) {
        default:
            break;

        case 14:
        case 16:
        case 3:
        case 9: // '\t'
            return true;
        }
        return false;
    }

    public static final boolean isDefaultWidth(int weight) {
        return !isAlternateWidth(weight);
    }

    public static final boolean isKana(int weight) {
        // Values 13 to 19 in bits 26-30 count as kana.
        switch((weight & 0x7c000000) >>> 26) {
        default:
            break;

        case 13: // '\r'
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            return true;
        }
        return false;
    }

    public static final int foldCaseAndWidth(int weight) {
        // Shifts the whole weight, so bit 31 takes part and flagged weights fall to the default
        // branch. A mapped value returns only the folded field, with all lower bits 0. Value 8
        // (0x20000000) becomes 2, the lowercase field written by addWeightData; 10, 11, 12, 14, 16
        // and 29 become 4, 5, 6, 13, 15 and 28. Unmapped values come back whole.
        switch(weight >>> 26) {
        case 3:
        case 8: // '\b'
        case 9: // '\t'
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            return 0x8000000;

        case 10: // '\n'
            return 0x10000000;

        case 11:
            return 0x14000000;

        case 12: // '\f'
            return 0x18000000;

        case 14:
            return 0x34000000;

        case 16:
            return 0x3c000000;

        case 29:
            return 0x70000000;

        case 4:
        case 5:
        case 6:
        case 7:
        case 13: // '\r'
        case 15:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 28:
        default:
            return weight;
        }
    }

    public final int foldKana(int weight) {
        // Maps 18 to 13 and 19 to 15, the same targets foldCaseAndWidth gives for 14 and 16; as
        // there, a mapped value keeps only the field.
        switch(weight >>> 26) {
        case 18:
            return 0x34000000;

        case 19:
            return 0x3c000000;
        }
        return weight;
    }

    public final int foldCaseAndWidthAndKana(int weight) {
        // Combines foldCaseAndWidth and foldKana in one switch, with the same mapped results.
        switch(weight >>> 26) {
        case 3:
        case 8: // '\b'
        case 9: // '\t'
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            return 0x8000000;

        case 10: // '\n'
            return 0x10000000;

        case 11:
            return 0x14000000;

        case 12: // '\f'
            return 0x18000000;

        case 14:
            return 0x34000000;

        case 16:
            return 0x3c000000;

        case 18:
            return 0x34000000;

        case 19:
            return 0x3c000000;

        case 29:
            return 0x70000000;

        case 4:
        case 5:
        case 6:
        case 7:
        case 13: // '\r'
        case 15:
        case 17:
        case 20:
        case 21:
        case 28:
        default:
            return weight;
        }
    }

    public static int getObjType() {
        return s_nObjType;
    }
}
