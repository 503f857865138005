package com.f1j.spreadsheet;

public class RecordReader {
    Object fillColor;
    Object lineColor;
    Object drawingType;
    boolean busy;

    public Object getDrawingType() {
        return drawingType;
    }

    public Object getLineColor() {
        return lineColor;
    }

    public Object getFillColor() {
        return fillColor;
    }

    public Object readUShort() {
        return null;
    }

    public Object readUByte() {
        return null;
    }

    public void skipBytes(int i) {
    }
}
