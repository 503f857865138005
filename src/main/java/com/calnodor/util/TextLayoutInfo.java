package com.calnodor.util;

/**
 * Computes the line breaking classes of a text, one int per character, as TextLayoutPainter reads
 * them: a wrapped line may break between two characters where the first lacks 0x10000 and the
 * second lacks 0x20000, so after a run of spaces and before the next word; 0x80000 it is white
 * space that justification may stretch and that a line leaves out at its end, 0x100000 it sticks to
 * the character before it.
 */
public class TextLayoutInfo {
    public static final int NO_BREAK_AFTER = 0x10000;
    public static final int NO_BREAK_BEFORE = 0x20000;
    public static final int SPACE = 0x80000;
    public static final int NO_BREAK = 0x100000;

    /** Fills info (or a new array when it is too small) for text and returns it. */
    public int[] compute(int[] info, TextBuffer text) {
        int n = text.length;
        // A new array is at least 16 long, so info.length may exceed n; only the first n entries
        // are filled.
        if (info == null || info.length < n)
            info = new int[Math.max(n, 16)];
        // the spaces that begin the text or a paragraph hold on to the word after them too
        boolean leading = true;
        for (int i = 0; i < n; i++) {
            char c = text.chars[i];
            int f;
            if (c == ' ' || c == '\t' || c == '\u3000') {
                // A space never allows a break before it, so a line breaks only after the last
                // space of a run.
                f = SPACE | NO_BREAK_BEFORE | (leading ? NO_BREAK_AFTER : 0);
            } else if (c == '-' || c == '/' || c == '\u2010') {
                // a slash, or a minus sign (a hyphen after no letter or digit), holds on to a digit
                boolean digit = i + 1 < n && Character.isDigit(text.chars[i + 1]);
                // "-5" at the start holds together, but in "a-5" the hyphen gets 0 and a break may
                // follow it. In "x/2" the slash holds on to the 2.
                f = digit && (c == '/' || c == '-' && (i == 0 || !Character.isLetterOrDigit(text.chars[i - 1]))) ? NO_BREAK_AFTER : 0;
            } else if (Character.isLowSurrogate(c) || Character.getType(c) == Character.NON_SPACING_MARK
                    || Character.getType(c) == Character.COMBINING_SPACING_MARK) {
                // Marks and low surrogates stay with the character before them, so neither side of
                // them may break.
                f = NO_BREAK_AFTER | NO_BREAK_BEFORE | NO_BREAK;
            } else if (Character.isIdeographic(c)) {
                // Ideographs get 0, so a line may break between two of them and after one before a
                // word.
                f = 0;
            } else {
                f = NO_BREAK_AFTER;
            }
            info[i] = f;
            // Spaces keep the leading state and any other character ends it. A line break starts a
            // new paragraph, so the spaces after it hold on to the next word.
            leading = (f & SPACE) != 0 ? leading : c == '\n' || c == '\r';
        }
        return info;
    }
}
