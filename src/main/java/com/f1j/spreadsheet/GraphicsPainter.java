package com.f1j.spreadsheet;

import com.calnodor.util.FormatBuffer;
import com.calnodor.util.TextBuffer;
import com.f1j.paint.Bounds;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.Painter;
import com.f1j.paint.PenStyle;
import com.f1j.paint.Point2;
import com.f1j.paint.TextExtent;
import com.f1j.paint.TextSize;

/**
 * The painter a sheet view draws its cells with, passing each call on to the graphics
 * (com.f1j.paint.DrawContext) it was given.
 */
class GraphicsPainter extends Painter {
    /**
     * Every call goes on to g. The painter keeps no drawing state of its own beyond size.
     */
    private final com.f1j.paint.DrawContext g;
    /**
     * One TextSize is reused by every measureChars call, so concurrent calls would share it.
     */
    private final TextSize size = new TextSize();

    GraphicsPainter(com.f1j.paint.DrawContext g) {
        this.g = g;
    }

    public int getResolutionX() {
        return g.getResolutionX();
    }

    public int getResolutionY() {
        return g.getResolutionY();
    }

    public int getScale() {
        return g.getScale();
    }

    public void setScale(int percent) {
        g.setScale(percent);
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    public void save() {
        g.save();
    }

    public void restore() {
        g.restore();
    }

    public int clip(Bounds b) {
        return g.clipAndTest(b);
    }

    public void clipRect(int left, int top, int right, int bottom) {
        g.clipBetween(left, top, right, bottom);
    }

    public void setColor(int color) {
        g.setColor(color);
    }

    public void setPen(int width, int color) {
        g.setPen(width, color);
    }

    public void moveTo(int x, int y) {
        // Sets the start point for the next lineTo.
        g.setCursor(x, y);
    }

    public void lineTo(int x, int y) {
        g.lineTo(x, y);
    }

    public void fillRect(int x, int y, int width, int height, int color) {
        g.fillRectWithColor(x, y, width, height, color);
    }

    public void setPattern(int pattern, int foreground, int background) {
        g.setPattern(pattern, foreground, background);
    }

    public void fillPattern(int x, int y, int width, int height) {
        g.fillRectangle(x, y, width, height);
    }

    public void setFont(Font2 font) {
        g.setFont(font);
    }

    public void applyFontState(Font2 font, int zoom, int resolution) {
        g.applyFontState(font, zoom, resolution);
    }

    public int charWidth(char c) {
        return g.measureCharCopy(c);
    }

    public int textWidth(FormatBuffer text) {
        return g.measureText(text);
    }

    public void measureChars(FormatBuffer text, int start, int length, TextExtent extent) {
        // Measured into the shared size and then copied out, so extent never refers to it.
        g.measureTextAndHeight(text, start, length, size);
        extent.width = size.width;
        extent.height = size.height;
    }

    public void drawText(TextBuffer text, Bounds bounds, int flags) {
        g.drawText(text, bounds, flags);
    }

    public void drawTextAt(int x, int y, boolean baseline, Bounds clip, FormatBuffer text) {
        g.drawTextAt(x, y, baseline, clip, text);
    }

    public void drawFormatted(FormatBuffer text, Bounds bounds, int flags, FontSet runs) {
        g.layoutTextIn(text, bounds, flags, runs);
    }

    public void drawClipped(FormatBuffer text, Bounds bounds, Bounds clip) {
        g.drawFormatted(text, bounds, clip);
    }

    public void drawFormattedClipped(FormatBuffer text, Bounds bounds, Bounds clip, FontSet runs) {
        g.drawTextInBounds(text, bounds, clip, runs);
    }

    public void setBrush(ClipHelper brush) {
        g.setClipState(brush);
    }

    public void setPenStyle(PenStyle pen) {
        g.setPenStyle(pen);
    }

    public void drawRect(int x, int y, int width, int height) {
        g.drawRectangle(x, y, width, height);
    }

    public void setPoint(Point2 p) {
        g.setPoint(p);
    }

    public void lineToPoint(Point2 p) {
        g.lineToPoint(p);
    }

    /**
     * The twips are converted by g at its own scale.
     */
    public int scaleX(int twips) {
        return g.scaleX(twips);
    }

    public int scaleY(int twips) {
        return g.scaleY(twips);
    }

    public void drawPolygon(Point2[] points, int count, boolean closed, int numeratorX, int numeratorY,
            int denominatorX, int denominatorY) {
        // The scale numerators and denominators are passed on to g unchanged.
        g.drawScaledPoints(points, count, closed, numeratorX, numeratorY, denominatorX, denominatorY);
    }
}
