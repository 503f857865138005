package com.f1j.spreadsheet;

public class RecordWriter {

    public void writeShort(short s) {
    }

    public void writeByte(byte orientation) {
    }
}
