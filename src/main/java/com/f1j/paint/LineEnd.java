package com.f1j.paint;

/**
 * An arrow at one end of a line: its style, width and length codes, and whether it is the head.
 */
public class LineEnd {
    /**
     * Style, width and length are short codes stored as given. They all start at 0, and head
     * starts false.
     */
    private boolean head;
    private short style;
    private short width;
    private short length;

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public short getStyle() {
        return style;
    }

    public void setStyle(short style) {
        this.style = style;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }
}
