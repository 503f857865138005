package com.calnodor.util;

/**
 * Characters read in order: chars from pos on.
 */
public class CharStream {
    public char[] chars;
    public int pos;

    public CharStream(char[] chars) {
        this.chars = chars;
    }
}
