package com.f1j.paint;

import java.util.EventObject;

/**
 * A change of the palette entries from startIndex to endIndex.
 */
public class PaletteEvent extends EventObject {
    /**
     * The range is inclusive: setDefaults reports 0 to 74, and setColor(i, ...) reports i to i.
     */
    private final int startIndex;
    private final int endIndex;

    public PaletteEvent(Palette source, int startIndex, int endIndex) {
        super(source);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
