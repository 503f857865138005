package com.f1j.spreadsheet;

/**
 * A drawing object that stands for something other than a picture (type -79): it is prepared
 * before each paint and has no picture of its own.
 */
public abstract class ControlObject extends GRObject {

    ControlObject(SheetImpl sheet) {
        super(sheet);
    }

    /**
     * The drawing object type that marks a control, the same for every subclass.
     */
    public short getType() {
        return -79;
    }

    /** Called before the sheet is painted with dc. */
    void prepare(DrawContext dc) {
    }

    void draw(DrawContext dc, ControlNode node, int i, int j, com.f1j.paint.Bounds bounds) {
    }
}
