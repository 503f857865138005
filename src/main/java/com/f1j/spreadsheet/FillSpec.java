package com.f1j.spreadsheet;

public class FillSpec {
    CachedRange cachedRange;
}
