package com.calnodor.util;

/**
 * A scanner over the text of a buffer, weighted by the given table.
 */
public class TextScanner extends NumberParser {
    public TextScanner(WeightTable weights, TextBuffer text) {
        super((Group) null);
        // Both fields get the same table, so lookups through either one agree.
        this.weights = this.charTable = weights;
        setSourceBuffer(text);
    }
}
