package com.f1j.spreadsheet;

public class FillSpec {
    Object cachedRange;
}
