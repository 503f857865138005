package com.calnodor.util;

/**
 * Computes the line breaking classes of a text, one int per character:
 * 0x10000 it holds on to the character after it (a letter), 0x20000 it holds on to the character
 * before it (a space, which so stays at the end of its word's line), and a line may break between
 * two characters neither of which holds on to the other; 0x80000 it is white space that
 * justification may stretch and a line's width leaves out, 0x100000 it sticks to the character
 * before it.
 */
public class TextLayoutInfo {
    public static final int HOLDS_NEXT = 0x10000;
    public static final int HOLDS_PREVIOUS = 0x20000;
    public static final int SPACE = 0x80000;
    public static final int NO_BREAK = 0x100000;

    /** Fills info (or a new array when it is too small) for text and returns it. */
    public int[] compute(int[] info, TextBuffer text) {
        int n = text.length;
        if (info == null || info.length < n)
            info = new int[Math.max(n, 16)];
        for (int i = 0; i < n; i++) {
            char c = text.chars[i];
            int f;
            if (c == ' ' || c == '\t' || c == '\u3000') {
                f = SPACE | HOLDS_PREVIOUS;
            } else if (c == '-' || c == '/' || c == '\u2010') {
                f = 0;
            } else if (Character.isLowSurrogate(c) || Character.getType(c) == Character.NON_SPACING_MARK
                    || Character.getType(c) == Character.COMBINING_SPACING_MARK) {
                f = HOLDS_NEXT | HOLDS_PREVIOUS | NO_BREAK;
            } else if (Character.isIdeographic(c)) {
                f = 0;
            } else {
                f = HOLDS_NEXT;
            }
            info[i] = f;
        }
        return info;
    }
}
