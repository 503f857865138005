package com.calnodor.util;

/**
 * A string together with its parse weights, the codes a weight table compares characters by;
 * two of them match when their weights do. pattern and bytes are the same array as weights;
 * parts[0] is the string.
 */
public class CellReference {
    public char[] chars;
    public short[] weights;
    public short[] pattern;
    public short[] bytes;
    public String[] parts;

    public CellReference() {
        this((WeightTable) null, new char[0]);
    }

    public CellReference(WeightTable table, char[] text) {
        chars = text == null ? new char[0] : text;
        if (table == null) {
            // Without a table, each weight is the character code, so matching is exact and
            // case-sensitive.
            weights = new short[chars.length];
            for (int i = 0; i < chars.length; i++)
                weights[i] = (short) chars[i];
        } else {
            weights = table.getParseWeights(chars);
        }
        pattern = bytes = weights;
        parts = new String[] { new String(chars) };
    }

    public CellReference(WeightTable table, String text) {
        this(table, text == null ? null : text.toCharArray());
    }

    public CellReference(Group group, String text) {
        this(WeightTable.getInstance(group), text);
    }

    public CellReference(Group group, char[] text) {
        this(WeightTable.getInstance(group), text);
    }

    /** Weighted by the weight table of the given type (a locale id) of the group. */
    public CellReference(Group group, int type, String text) {
        this(WeightTable.getTable(group, type), text);
    }

    /** The text of parser's range. */
    public CellReference(NumberParser parser) {
        this((WeightTable) null, parser.substring(parser.start, parser.end - parser.start).toCharArray());
        // The char-code weights are replaced by the parser's weights for the same range, so
        // weightedText must cover start to end.
        System.arraycopy(parser.weightedText, parser.start, weights, 0, weights.length);
    }

    public boolean matches(CellReference other) {
        // Only the weights are compared, so different strings match when the table gives them
        // equal weights.
        return other != null && java.util.Arrays.equals(weights, other.weights);
    }

    public String toString() {
        return parts[0];
    }
}
