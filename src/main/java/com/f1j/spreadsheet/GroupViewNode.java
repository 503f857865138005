package com.f1j.spreadsheet;

/** The view node of a group of drawing objects (a radio group). */
class GroupViewNode extends ControlNode {

    GroupViewNode(DrawContext view, GRObject object, int left, int top, int right, int bottom) {
        super(view, object, left, top, right, bottom);
    }
}
