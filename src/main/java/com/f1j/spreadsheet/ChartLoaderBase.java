package com.f1j.spreadsheet;

public class ChartLoaderBase {

    public ChartLoaderBase(GRChart gRChart, boolean flag) {
    }
}
