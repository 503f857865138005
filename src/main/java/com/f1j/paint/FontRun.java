package com.f1j.paint;

/**
 * A run of text in one font: the font and the offset where the run starts.
 */
public class FontRun {
    public Font2 font;
    public int start;

    public FontRun() {
    }

    /**
     * start is the character offset where this font begins.
     */
    public FontRun(Font2 font, int start) {
        this.font = font;
        this.start = start;
    }
}
