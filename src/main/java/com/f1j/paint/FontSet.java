package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * The fonts of a rich text: runs, each a start offset and a font, in increasing start order. The
 * first run starts at 0.
 */
public class FontSet extends Obj {
    /**
     * Used for the text after a range when there are no runs to take a font from.
     */
    public static Font2 defaultFont = new Font2("SansSerif", 200, false, false);

    /**
     * Parallel arrays: starts[i] and fonts[i] make up run i, and only the first count entries are
     * in use.
     */
    private int[] starts = new int[2];
    private Font2[] fonts = new Font2[2];
    private int count;
    private int index;

    public FontSet() {
    }

    public FontSet(FontRun[] runs) {
        // Runs are appended in array order, so the array must already be sorted by start.
        for (int i = 0; i < runs.length; i++)
            insertRun(count, runs[i].start, runs[i].font);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCount() {
        return count;
    }

    public int size() {
        return count;
    }

    public Font2 getFont(int run) {
        return run >= 0 && run < count ? fonts[run] : null;
    }

    public Font2 get(int run) {
        return getFont(run);
    }

    public int getRunStart(int run) {
        // Unlike getFont, this has no range check, so run must be below count.
        return starts[run];
    }

    /** The font list index of the font of a run. */
    public int indexAt(int run) {
        Font2 f = getFont(run);
        // Returns 0 when run is out of range or has no font.
        return f == null ? 0 : f.index;
    }

    /** The run that holds the character at pos. */
    public int runIndexAt(int pos) {
        // Scans back to the last run that starts at or before pos. With starts 0, 5, 9, pos 7
        // gives 1 and pos 9 gives 2; with no runs it gives -1.
        int i = count - 1;
        while (i > 0 && starts[i] > pos)
            i--;
        return i;
    }

    public int findRun(int pos) {
        return runIndexAt(pos);
    }

    public int getRunIndex(int pos) {
        return runIndexAt(pos);
    }

    public int getFontIndexAt(int pos) {
        return runIndexAt(pos);
    }

    public void set(int run, Font2 font) {
        fonts[run] = font;
    }

    public void setFont(int run, Font2 font) {
        fonts[run] = font;
    }

    public void setFontAt(int run, Font2 font) {
        fonts[run] = font;
    }

    /** Gives text without runs a first run in font. */
    public void setDefaultFont(Font2 font) {
        // Acts only when there are no runs; existing runs are left as they are.
        if (count == 0)
            insertRun(0, 0, font);
    }

    /** One run in font for the whole text; returns whether anything changed. */
    public boolean setFontAll(Font2 font) {
        // Nothing changes when a null font meets no runs, or when a single run already has the
        // same font.
        if (font == null ? count == 0 : count == 1 && same(fonts[0], font))
            return false;
        count = 0;
        if (font != null) // no font leaves no runs: the text takes the default font
            insertRun(0, 0, font);
        return true;
    }

    /**
     * Sets font on charCount characters from start, in a text of length characters; returns
     * whether anything changed.
     */
    public boolean setFontRange(Font2 font, int start, int charCount, int length) {
        if (charCount <= 0)
            return false;
        // Clips the range to the text: start 3, charCount 10 and length 8 give end 8.
        int end = Math.min(start + charCount, length);
        if (start >= end)
            return false;
        boolean changed = false;
        // Math.max covers the -1 that runIndexAt returns when there are no runs.
        for (int i = Math.max(runIndexAt(start), 0); i < count && starts[i] < end; i++)
            if (!same(fonts[i], font))
                changed = true;
        if (count == 0)
            changed = true;
        if (!changed)
            return false;
        // Read before runs are removed, so the text after the range keeps its old font.
        Font2 after = count == 0 ? defaultFont : fonts[runIndexAt(end)];
        // drop the runs that start inside the range
        int i = 0;
        while (i < count) {
            if (starts[i] >= start && starts[i] < end)
                removeRun(i);
            else
                i++;
        }
        int at = 0;
        // The runs inside the range are gone, so at is the first run at or after end.
        while (at < count && starts[at] < start)
            at++;
        insertRun(at, start, font);
        // Restores the old font at end, unless the text ends there or a run already starts at end.
        if (end < length && (at + 1 >= count || starts[at + 1] != end))
            insertRun(at + 1, end, after);
        // Happens when there were no runs and start is above 0: the text before the range then
        // gets defaultFont.
        if (count > 0 && starts[0] != 0)
            insertRun(0, 0, after);
        // Merges the new run with any equal neighbours.
        commit();
        return true;
    }

    public void applyFont(Font2 font, int start, int charCount, int length) {
        setFontRange(font, start, charCount, length);
    }

    /** Joins neighbouring runs that have the same font. */
    public void commit() {
        // Drops the later of two equal neighbours, so the earlier start covers both.
        int i = 1;
        while (i < count) {
            if (same(fonts[i - 1], fonts[i]))
                removeRun(i);
            else
                i++;
        }
    }

    public void copyFrom(FontSet f) {
        // Shares the Font2 objects with f rather than copying them.
        count = 0;
        for (int i = 0; i < f.count; i++)
            insertRun(count, f.starts[i], f.fonts[i]);
        index = f.index;
    }

    public void addAll(FontSet f) {
        // Appends f's runs with their starts unshifted.
        for (int i = 0; i < f.count; i++)
            insertRun(count, f.starts[i], f.fonts[i]);
    }

    public boolean matches(FontSet f) {
        if (f == null || f.count != count)
            return false;
        for (int i = 0; i < count; i++)
            if (starts[i] != f.starts[i] || !same(fonts[i], f.fonts[i]))
                return false;
        return true;
    }

    public boolean equalsRuns(FontSet f) {
        return matches(f);
    }

    /** Moves the runs after pos on by n inserted characters. */
    public void insertChars(int pos, int n) {
        // A run that starts exactly at pos stays there, so the inserted characters take its font.
        // With starts 0, 5, inserting 2 at 4 gives 0, 7.
        for (int i = 0; i < count; i++)
            if (starts[i] > pos)
                starts[i] += n;
    }

    /** Moves the runs after pos back by n removed characters. */
    public void removeChars(int pos, int n) {
        for (int i = 0; i < count; i++) {
            // Runs starting inside the removed span collapse to pos, and of runs with equal starts
            // only the later one is kept. With starts 0, 3, 6, removing 4 at 2 leaves 0, 2.
            if (starts[i] >= pos + n)
                starts[i] -= n;
            else if (starts[i] > pos)
                starts[i] = pos;
        }
        int i = 1;
        while (i < count) {
            if (starts[i] == starts[i - 1])
                removeRun(i - 1);
            else
                i++;
        }
    }

    /**
     * Checks both color and colorIndex, but not charSet, outline or shadow.
     */
    private static boolean same(Font2 a, Font2 b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return a.size == b.size && a.bold == b.bold && a.italic == b.italic && a.underline == b.underline
                && a.strikeout == b.strikeout && a.color == b.color && a.colorIndex == b.colorIndex
                && (a.name == null ? b.name == null : a.name.equals(b.name));
    }

    private void insertRun(int at, int start, Font2 font) {
        // Doubles the capacity when full, so the arrays grow 2, 4, 8 and so on.
        if (count == starts.length) {
            int[] s = new int[count * 2];
            Font2[] f = new Font2[count * 2];
            System.arraycopy(starts, 0, s, 0, count);
            System.arraycopy(fonts, 0, f, 0, count);
            starts = s;
            fonts = f;
        }
        System.arraycopy(starts, at, starts, at + 1, count - at);
        System.arraycopy(fonts, at, fonts, at + 1, count - at);
        starts[at] = start;
        fonts[at] = font;
        count++;
    }

    private void removeRun(int at) {
        System.arraycopy(starts, at + 1, starts, at, count - at - 1);
        System.arraycopy(fonts, at + 1, fonts, at, count - at - 1);
        count--;
        // Clears the freed slot so the dropped font is no longer referenced.
        fonts[count] = null;
    }

    public Font2 getRunFont(int run) {
        return getFont(run);
    }
}
