package com.f1j.spreadsheet;

/** The cell format a named style applies. */
public class StyleFormat extends CellFormat2 {
}
