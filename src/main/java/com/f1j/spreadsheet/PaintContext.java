package com.f1j.spreadsheet;

/** The graphics a chart is painted on. */
public class PaintContext {
    /**
     * Fully qualified, since this package has its own DrawContext type.
     */
    com.f1j.paint.DrawContext drawContext;
}
