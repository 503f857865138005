package com.calnodor.util;

/**
 * Reads the characters of a text one at a time from offset; reading past the end gives 0.
 */
public class TextCursor {
    public char[] chars;
    public int offset;
    public int end;

    /**
     * end is exclusive and not checked against chars.length.
     */
    public TextCursor(char[] chars, int offset, int end) {
        this.chars = chars;
        this.offset = offset;
        this.end = end;
    }

    public TextCursor(String text) {
        this(text.toCharArray(), 0, text.length());
    }

    public boolean atEnd() {
        return offset >= end;
    }

    public char peekChar() {
        return offset < end ? chars[offset] : '\0';
    }

    public char nextChar() {
        // Stops at end: past it this gives '\0' and leaves offset unchanged, unlike
        // NumberParser.nextChar.
        return offset < end ? chars[offset++] : '\0';
    }

    public void advance() {
        if (offset < end)
            offset++;
    }
}
