package com.f1j.paint;

import java.util.Vector;

/**
 * A table of 75 colors. Entries 0 to 7 are the basic colors, 8 to 63 the workbook's colors, 64 to
 * 74 the fixed colors the adapter sets (Adapter.initColors). Colors are held as 0xRRGGBB.
 */
public class Palette {
    /**
     * Entries 64 to 74 lie past BOOK_COUNT, so a nearest-color search never returns them.
     */
    private static final int COUNT = 75;
    /** Searches for a nearest color stay within the workbook's entries. */
    private static final int BOOK_COUNT = 64;
    /**
     * Holds exactly COUNT entries, because setDefaults copies COUNT of them. A shorter table would
     * throw ArrayIndexOutOfBoundsException there.
     */
    private static final int[] DEFAULTS = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333,
        0x0000FF, 0x808080, 0xC0C0C0, 0xFFFFFF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x404040,
        0x808080, 0xE0E0E0, 0x000080
    };

    private final int[] colors = new int[COUNT];
    private int index;
    private Vector listeners;

    /**
     * No event fires here, because listeners is still null.
     */
    public Palette() {
        setDefaults();
    }

    public static int getColorCount() {
        return COUNT;
    }

    public static int rgb(int red, int green, int blue) {
        // Each channel is masked to 0..255, so an out-of-range part cannot spill into its
        // neighbour: rgb(300, 0, 0) gives 0x2C0000.
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    public static int makeRGB(int red, int green, int blue) {
        return rgb(red, green, blue);
    }

    public static int makeColor(int red, int green, int blue) {
        return rgb(red, green, blue);
    }

    public static int red(int rgb) {
        // The mask drops any alpha byte and the sign bits of the shift: red(0xFF123456) is 0x12.
        return rgb >> 16 & 0xFF;
    }

    public static int green(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    public static int blue(int rgb) {
        return rgb & 0xFF;
    }

    public static int getRed(int rgb) {
        return red(rgb);
    }

    public static int getGreen(int rgb) {
        return green(rgb);
    }

    public static int getBlue(int rgb) {
        return blue(rgb);
    }

    public void setDefaults() {
        System.arraycopy(DEFAULTS, 0, colors, 0, COUNT);
        // The whole table, 0 to 74, is reported as one change.
        fire(0, COUNT - 1);
    }

    public void initialize() {
        setDefaults();
    }

    public void reset() {
        setDefaults();
    }

    public void clear() {
        setDefaults();
    }

    public void copyFrom(Palette p) {
        // Takes p's colors as they are, with no range check; p must not be null.
        System.arraycopy(p.colors, 0, colors, 0, COUNT);
        fire(0, COUNT - 1);
    }

    /** Selects the current entry. */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getColor(int i) {
        // An index out of range reads as black (0) instead of throwing.
        return i >= 0 && i < COUNT ? colors[i] : 0;
    }

    public int getRgb(int i) {
        return getColor(i);
    }

    public void setColor(int i, int rgb) {
        // An index out of range is ignored, and no event fires for it.
        if (i < 0 || i >= COUNT)
            return;
        // The mask keeps a stored entry at 24 bits.
        colors[i] = rgb & 0xFFFFFF;
        fire(i, i);
    }

    public void setColor(int i, int red, int green, int blue) {
        setColor(i, rgb(red, green, blue));
    }

    /**
     * The entry holding the color nearest to rgb among the workbook's entries 8 to 63.
     */
    public int getNearestIndex(int rgb, int first) {
        rgb &= 0xFFFFFF;
        int best = first, bestDist = Integer.MAX_VALUE;
        for (int i = 8; i < BOOK_COUNT; i++) {
            int dr = red(colors[i]) - red(rgb), dg = green(colors[i]) - green(rgb), db = blue(colors[i]) - blue(rgb);
            // The squared RGB distance is at most 3 * 255 * 255 = 195075, well within an int.
            int dist = dr * dr + dg * dg + db * db;
            // Strict < keeps the lowest index on ties. 0x000080 sits at both 18 and 32, so 18 is
            // returned.
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
                // An exact match cannot be beaten, so the scan stops here.
                if (dist == 0)
                    break;
            }
        }
        return best;
    }

    public int findColorIndex(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int getIndex(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int getColorIndex(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int getColorIndex(int rgb) {
        return getNearestIndex(rgb, 0);
    }

    public synchronized void addPaletteListener(PaletteListener l) {
        // The Vector is created for the first listener; until then fire returns at once.
        if (listeners == null)
            listeners = new Vector();
        // A listener added twice is still told only once.
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public synchronized void removePaletteListener(PaletteListener l) {
        if (listeners != null)
            listeners.removeElement(l);
    }

    private void fire(int start, int end) {
        if (listeners == null || listeners.isEmpty())
            return;
        PaletteEvent e = new PaletteEvent(this, start, end);
        // Listeners are called from a snapshot, so one may add or remove listeners while it is
        // being told.
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++)
            ((PaletteListener) ls[i]).modified(e);
    }

    public int findColor(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int nearestIndex(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int toIndex(int rgb, int first) {
        return getNearestIndex(rgb, first);
    }

    public int toRgb(int index) {
        return getColor(index);
    }
}
