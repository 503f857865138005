package com.calnodor.util;

import java.util.Vector;

/**
 * A list of texts that auto fill steps through, such as the names of the days. It is parsed from
 * one string with the items separated by the separator character; texts match an item when their
 * weights are the same, so case does not count.
 */
public class FillList extends Obj {
    private final WeightTable weights;
    private final char separator;
    private final Vector items = new Vector();
    private final Vector itemWeights = new Vector();
    /** The list as parsed. */
    public char[] text = new char[0];

    public FillList(WeightTable weights, CharWeight separator) {
        this.weights = weights;
        // A null separator means ','.
        this.separator = separator == null ? ',' : separator.ch;
    }

    /** Takes the items from s; blanks around them are dropped, empty items skipped. */
    public void parse(String s) {
        // s must not be null; toCharArray would throw.
        text = s.toCharArray();
        items.removeAllElements();
        itemWeights.removeAllElements();
        int start = 0;
        // The <= lets the text after the last separator be read. For "a,b", start goes 0, 2, then
        // 4 and stops. For an empty s, the one item is empty and skipped.
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0)
                end = s.length();
            String item = s.substring(start, end).trim();
            if (item.length() > 0) {
                items.addElement(item);
                // Without a weight table, the upper-cased characters serve as weights, so case
                // still does not count.
                itemWeights.addElement(weights == null ? toUpper(item) : weights.getParseWeights(item.toCharArray()));
            }
            start = end + 1;
        }
    }

    private static short[] toUpper(String s) {
        short[] w = new short[s.length()];
        for (int i = 0; i < w.length; i++)
            w[i] = (short) Character.toUpperCase(s.charAt(i));
        return w;
    }

    public int getCount() {
        return items.size();
    }

    public String getItem(int i) {
        return (String) items.elementAt(i);
    }

    /** Whether text is item i. */
    public boolean matches(TextBuffer text, int i) {
        if (text == null)
            return false;
        // Only the first text.length characters count. They are trimmed as in parse, so
        // surrounding blanks do not stop a match.
        char[] chars = new char[text.length];
        System.arraycopy(text.chars, 0, chars, 0, text.length);
        String trimmed = new String(chars).trim();
        short[] w = weights == null ? toUpper(trimmed) : weights.getParseWeights(trimmed.toCharArray());
        // i must be below getCount, or elementAt throws.
        return java.util.Arrays.equals(w, (short[]) itemWeights.elementAt(i));
    }
}
