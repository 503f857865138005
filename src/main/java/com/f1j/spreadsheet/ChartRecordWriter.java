package com.f1j.spreadsheet;

public class ChartRecordWriter {

    public ChartRecordWriter(GRChart gRChart, DataWriter dataWriter, boolean flag) {
    }
}
