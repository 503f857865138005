package com.f1j.spreadsheet;

public class PaintContext {
    Object drawContext;
}
