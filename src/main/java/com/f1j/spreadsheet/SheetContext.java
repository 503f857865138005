package com.f1j.spreadsheet;

/** The sheet a spreadsheet function is evaluated on, kept by the function while it runs. */
public class SheetContext {
    /**
     * The sheet whose cells the running function reads.
     */
    public SheetImpl sheet;
}
