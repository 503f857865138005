package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

/** A fill (pattern and colours) shared by cell formats. */
public class FillSpec extends Obj {
    CachedRange cachedRange;
}
