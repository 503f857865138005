package com.f1j.spreadsheet;

/**
 * Fields are untyped and package-private. text is set only through setText.
 */
public class BoundsRecord {
    Object left;
    Object top;
    Object width;
    Object height;
    Object enabled;
    String text;

    void setText(String text) {
        this.text = text;
    }
}
