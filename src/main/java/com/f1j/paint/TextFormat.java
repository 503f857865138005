package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * How a text is laid out: its font runs, alignment, rotation, wrapping and spacing.
 * Horizontal alignments are the cell codes (1 left, 2 center, 3 right, 5 justify), vertical ones
 * 0 top, 1 center, 2 bottom, 3 justify. The flow (orientation) is 0 horizontal, 1 stacked, 2 up
 * (90 degrees counter-clockwise), 3 down; any other angle is kept as the rotation in degrees.
 */
public class TextFormat extends Obj {
    /**
     * Null means no runs. isEmpty and sameAs treat null and an empty set alike.
     */
    private FontSet runs;
    private int horizontalAlignment;
    private int verticalAlignment;
    /**
     * Holds a flow from 0 to 3. After setRotation, either this or rotation is zero.
     */
    private int orientation;
    private int rotation;
    private boolean stacked;
    private int readingOrder;
    private int indent;
    private int lineSpacing;
    private int tabWidth;
    private int mode;
    private boolean wordWrap;
    private boolean charWrap;
    private boolean autoFit;
    /**
     * autoText and locked start true, and clear sets them true again; every other field resets to
     * zero or false.
     */
    private boolean autoText = true;
    private boolean hidden;
    private boolean locked = true;

    /** From the text box codes 1 left, 2 center, 3 right, 4 justify. */
    public static int toInternalHorizontal(int alignment) {
        // Only justify moves: 4 gives 5, while 1, 2 and 3 pass through unchanged.
        return alignment == 4 ? 5 : alignment;
    }

    public static int toHorizontalAlignment(int internal) {
        // 0 (nothing set) reads as 1, left; 5 goes back to 4.
        return internal == 5 ? 4 : internal == 0 ? 1 : internal;
    }

    /** From the text box codes 1 top, 2 center, 3 bottom, 4 justify. */
    public static int toInternalVertical(int alignment) {
        // Shifts down by one: 1 (top) gives 0 and 4 (justify) gives 3.
        return alignment - 1;
    }

    public static int toVerticalAlignment(int internal) {
        return internal + 1;
    }

    public static int horizontalAlign(short code) {
        return toInternalHorizontal(code);
    }

    public static int verticalAlign(short code) {
        return toInternalVertical(code);
    }

    public void clear() {
        runs = null;
        horizontalAlignment = verticalAlignment = orientation = rotation = readingOrder = 0;
        indent = lineSpacing = tabWidth = mode = 0;
        wordWrap = charWrap = autoFit = hidden = stacked = false;
        autoText = locked = true;
    }

    public void copyFrom(TextFormat f) {
        // A new FontSet is made, so the two formats never share one.
        if (f.runs == null) {
            runs = null;
        } else {
            runs = new FontSet();
            runs.copyFrom(f.runs);
        }
        horizontalAlignment = f.horizontalAlignment;
        verticalAlignment = f.verticalAlignment;
        orientation = f.orientation;
        rotation = f.rotation;
        stacked = f.stacked;
        readingOrder = f.readingOrder;
        indent = f.indent;
        lineSpacing = f.lineSpacing;
        tabWidth = f.tabWidth;
        mode = f.mode;
        wordWrap = f.wordWrap;
        charWrap = f.charWrap;
        autoFit = f.autoFit;
        autoText = f.autoText;
        hidden = f.hidden;
        locked = f.locked;
    }

    public boolean sameAs(TextFormat f) {
        // Null runs here count as equal to an empty set in f.
        return (runs == null ? f.runs == null || f.runs.getCount() == 0 : runs.matches(f.runs))
                && horizontalAlignment == f.horizontalAlignment && verticalAlignment == f.verticalAlignment
                && orientation == f.orientation && rotation == f.rotation && stacked == f.stacked
                && readingOrder == f.readingOrder && indent == f.indent
                && lineSpacing == f.lineSpacing && tabWidth == f.tabWidth && mode == f.mode
                && wordWrap == f.wordWrap && charWrap == f.charWrap && autoFit == f.autoFit
                && autoText == f.autoText && hidden == f.hidden && locked == f.locked;
    }

    public boolean isEqualTo(TextFormat f) {
        // Checks f for null, which sameAs itself does not do.
        return f != null && sameAs(f);
    }

    public boolean isEmpty() {
        return runs == null || runs.getCount() == 0;
    }

    // font runs

    public FontSet getFontSet() {
        return runs;
    }

    public FontSet getAttributes() {
        return runs;
    }

    public void setAttributes(FontSet source) {
        // Keeps the caller's set, not a copy, so later changes to it show here.
        runs = source;
    }

    public void setRuns(FontSet source) {
        runs = source;
    }

    private FontSet fonts() {
        // Created on the first write, so getters can go on returning null until then.
        if (runs == null)
            runs = new FontSet();
        return runs;
    }

    public int getRunCount() {
        return runs == null ? 0 : runs.getCount();
    }

    public Font2 getRunFont(int run) {
        return runs == null ? null : runs.getFont(run);
    }

    public int getRunStart(int run) {
        return runs == null ? 0 : runs.getRunStart(run);
    }

    public Font2 getFont(int run) {
        return getRunFont(run);
    }

    public Font2 getFontAt(int run) {
        return getRunFont(run);
    }

    public int getFormatCount() {
        return getRunCount();
    }

    /** The start offset of run n. */
    public int getFormatValue(int n) {
        return getRunStart(n);
    }

    /** The run that holds the character at charIndex. */
    public int getFormatAt(int charIndex) {
        return runs == null ? 0 : runs.runIndexAt(charIndex);
    }

    public int getFormatMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean setFont(Font2 font) {
        return fonts().setFontAll(font);
    }

    public boolean setFontRange(Font2 font, int start, int count, int length) {
        return fonts().setFontRange(font, start, count, length);
    }

    /** Sets runs from fonts and their start offsets. */
    public boolean setFonts(Font2[] fonts, int[] starts) {
        // starts must be at least as long as fonts, or this throws ArrayIndexOutOfBoundsException.
        FontRun[] r = new FontRun[fonts.length];
        for (int i = 0; i < fonts.length; i++)
            r[i] = new FontRun(fonts[i], starts[i]);
        FontSet set = new FontSet(r);
        // Returns false and keeps the old runs when nothing would change.
        if (runs != null && runs.matches(set))
            return false;
        runs = set;
        return true;
    }

    private boolean eachFont(int what, boolean on) {
        boolean changed = false;
        FontSet f = fonts();
        // An empty set gets the default font first, so the change has a font to apply to.
        if (f.getCount() == 0)
            f.setDefaultFont(FontSet.defaultFont);
        for (int i = 0; i < f.getCount(); i++) {
            Font2 font = f.getFont(i);
            boolean old = what == 0 ? font.bold : what == 1 ? font.italic : font.underline;
            // Fonts already in the wanted state are left alone and do not count as a change.
            if (old == on)
                continue;
            // The change goes onto a copy, so the original Font2 object is never modified.
            Font2 copy = new Font2();
            copy.copyFrom(font);
            if (what == 0) {
                copy.bold = on;
                // Weight follows bold: 700 when bold, 400 when not.
                copy.weight = on ? 700 : 400;
            } else if (what == 1) {
                copy.italic = on;
            } else {
                copy.underline = on;
            }
            f.setFont(i, copy);
            changed = true;
        }
        return changed;
    }

    public boolean setBold(boolean on) {
        return eachFont(0, on);
    }

    public boolean setItalic(boolean on) {
        return eachFont(1, on);
    }

    public boolean setUnderline(boolean on) {
        return eachFont(2, on);
    }

    // alignment

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    public int getHorzAlign() {
        return horizontalAlignment;
    }

    public void setHorzAlign(int a) {
        horizontalAlignment = a;
    }

    public int getAlignment() {
        return horizontalAlignment;
    }

    public boolean setAlignment(int a) {
        // This setter, like setIndent, setLineSpacing and setTabWidth, reports whether the value
        // changed; the plain setters return nothing.
        if (horizontalAlignment == a)
            return false;
        horizontalAlignment = a;
        return true;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int a) {
        verticalAlignment = a;
    }

    public int getVertAlign() {
        return verticalAlignment;
    }

    public void setVertAlign(int a) {
        verticalAlignment = a;
    }

    public int getReadingOrder() {
        return readingOrder;
    }

    public void setReadingOrder(int r) {
        readingOrder = r;
    }

    public int getIndent() {
        return indent;
    }

    public boolean setIndent(int i) {
        if (indent == i)
            return false;
        indent = i;
        return true;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public boolean setLineSpacing(int s) {
        if (lineSpacing == s)
            return false;
        lineSpacing = s;
        return true;
    }

    public boolean setTabWidth(int w) {
        if (tabWidth == w)
            return false;
        tabWidth = w;
        return true;
    }

    // rotation

    /** The angle code of cell formats: -90..90 degrees, 91 for stacked letters. */
    public int getRotation() {
        // A kept angle wins. Otherwise the flows map back to codes: 1 gives 91, 2 gives 90 and 3
        // gives -90.
        return rotation != 0 ? rotation : orientation == 1 ? 91 : orientation == 2 ? 90 : orientation == 3 ? -90 : 0;
    }

    /** From an angle code; 91, 90 and -90 become the flows 1, 2 and 3. */
    public void setRotation(int r) {
        // Example: 45 stores orientation 0 and rotation 45, while 90 stores orientation 2 and
        // rotation 0; getRotation returns the code given in both cases.
        orientation = r == 91 ? 1 : r == 90 ? 2 : r == -90 ? 3 : 0;
        rotation = orientation == 0 ? r : 0;
        // Cleared even for 91; only setStacked sets this flag.
        stacked = false;
    }

    public void setAngle(int a) {
        setRotation(a);
    }

    /** The flow 0..3, or 4 for text at the angle getRotation gives. */
    public int getOrientation() {
        // 4 is never stored in orientation; it stands for any kept angle.
        return rotation != 0 ? 4 : orientation;
    }

    /** The flow as text records keep it: 0 horizontal, 1 stacked, 2 up, 3 down. */
    public void setOrientation(int o) {
        orientation = o;
        // The angle is dropped so that the flow shows through getRotation.
        rotation = 0;
        stacked = false;
    }

    /** Whether the text stands at an angle other than the four flows. */
    public boolean hasRotation() {
        return rotation != 0;
    }

    public boolean isRotated() {
        // Flows 2 and 3 count as rotated; flow 1, stacked letters, does not.
        return rotation != 0 || orientation > 1;
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        // Turning stacking off resets the flow to horizontal only if this format was stacked.
        if (stacked)
            setOrientation(1);
        else if (this.stacked)
            orientation = 0;
        // Assigned last, because setOrientation clears the flag.
        this.stacked = stacked;
    }

    // wrapping and the rest

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean w) {
        wordWrap = w;
    }

    public void setWrapText(boolean w) {
        wordWrap = w;
    }

    public void setMultiLine(boolean w) {
        wordWrap = w;
    }

    public boolean isWrapped() {
        return wordWrap;
    }

    public boolean isCharWrap() {
        return charWrap;
    }

    public void setCharWrap(boolean w) {
        charWrap = w;
    }

    public void setAutoFit(boolean a) {
        autoFit = a;
    }

    public void setAutoText(boolean a) {
        autoText = a;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }
}
