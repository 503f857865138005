package com.calnodor.util;

/**
 * A text that compares with the weights of its group, from offset on.
 */
public class GroupTextBuffer extends TextBuffer {
    public int offset;
    private final WeightTable weights;

    public GroupTextBuffer(Group group) {
        weights = WeightTable.getInstance(group);
    }

    public void set(TextBuffer text) {
        clear();
        // The offset restarts at 0, and a null text leaves the buffer empty.
        offset = 0;
        if (text != null)
            appendBuffer(text);
    }

    /** Removes the prefix if the text starts with characters of these weights. */
    public boolean matchPrefix(short[] prefix) {
        // Compares the first prefix.length characters by parse weight. On a mismatch the text is
        // left unchanged.
        if (length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (weights.getParseWeight(chars[i]) != prefix[i])
                return false;
        deleteRange(0, prefix.length);
        return true;
    }
}
