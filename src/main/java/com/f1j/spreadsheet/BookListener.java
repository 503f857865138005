package com.f1j.spreadsheet;

import com.calnodor.util.TextBuffer;
import com.f1j.paint.Palette;
import com.f1j.paint.TextContext;

/**
 * Told by a book of its changes: modified cells and settings, objects to redraw, recalculation
 * and failed validations. A listener may also supply the palette and text layout the book uses.
 */
public interface BookListener {

    Palette createPalette();

    TextContext createTextLayout();

    /** Book-level changes, by flag bits and the part of them that matters. */
    void modified(int flags, int mask);

    /** Changes to the cells from sheet1, row1, col1 to sheet2, row2, col2. */
    void modified(int flags, int mask, int sheet1, int row1, int col1, int sheet2, int row2, int col2);

    void objectValueChanged(GRObject object);

    /**
     * full and layoutOnly are passed through as given; the book says what changed.
     */
    void invalidateObject(GRObject object, boolean full, boolean layoutOnly);

    void invalidateObjects(Sheet sheet, boolean full, boolean layoutOnly);

    void startRecalc();

    void endRecalc(boolean cancelled);

    /** Asked when an entry fails validation; returns how to go on. */
    short validationFailed(Sheet sheet, int row, int col, short result, TextBuffer text, TextBuffer title);

    /** The model of the view this listener serves, or null. */
    Object getBookModel();
}
