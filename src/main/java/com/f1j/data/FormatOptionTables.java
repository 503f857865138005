package com.f1j.data;

/**
 * Translation tables for format options.
 */
class FormatOptionTables {

    /**
     * Array positions are the stored codes, shared by the parse and name methods, so existing
     * entries must keep their index.
     */
    private static final String[] conditionNames = {"none", "between", "notbetween", "=", "!=", ">", "<", ">=", "<="};

    private static final String[] alignNames = {"general", "left", "center", "right","fill", "justify", "across"};

    private static final String[] verticalAlignNames = {"top", "center", "bottom"};

    /**
     * Parse the condition name represented by {@code conditionNames}.
     *
     * @param attr  the condition name
     * @return the short representation of the name
     */
    public static short parseCondition(String attr)
    {
        // Searches indexes 0 to 8. An unknown name falls back to 1, "between", not 0, "none".
        return indexOfOption(conditionNames, attr, (short)8, (short)1);
    }

    /**
     * Gets the condition name for the stored short value.
     *
     * @param condition the short representation of the condition
     *
     * @return the name
     */
    public static String conditionName(int condition)
    {
        // There is no bounds check; a code outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        return conditionNames[condition];
    }

    /**
     * Parse a text alignment value.
     *
     * @param attr  the alignment as string
     * @return the short represenation of the alignment
     */
    public static short parseAlign(String attr)
    {
        // Searches indexes 0 to 6, and an unknown name gives 0, "general".
        return indexOfOption(alignNames, attr, (short)6, (short)0);
    }

    /**
     * Gets the string representation of the alignment.
     *
     * @param align the short representation of the alignment
     * @return the string representation of the alignment
     */
    public static String alignName(int align)
    {
        return alignNames[align];
    }

    /**
     * Parses a vertical alignment value.
     *
     * @param attr  the alignment as a string
     * @return the short representation of the alignment
     */
    public static short parseVerticalAlign(String attr)
    {
        // Searches indexes 0 to 2, and an unknown name gives 2, "bottom".
        return indexOfOption(verticalAlignNames, attr, (short)2, (short)2);
    }

    /**
     * Gets the string representation of the vertical alignment.
     *
     * @param align the vertical alignment
     *
     * @return the string representation of the vertical alignment
     */
    public static String verticalAlignName(int align)
    {
        return verticalAlignNames[align];
    }

    /**
     * Finds the index of an option.
     *
     * @param options   possible options
     * @param attr      the attribute to find
     * @param last      the last option index
     * @param fallback  the fallback value
     *
     * @return the index of the found option
     */
    public static short indexOfOption(String[] options, String attr, short last, short fallback)
    {
        // last is inclusive and must be below options.length. Matching is case-sensitive, and a
        // null attr throws NullPointerException.
        for (short i = 0; i <= last; i++) {
            if (attr.equals(options[i])) return i;
        }

        // default
        return fallback;
    }
}
