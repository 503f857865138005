package com.f1j.spreadsheet;

public class Anchor {
    Object firstColOffset;
    Object lastColOffset;
    Object firstRowOffset;
    Object lastRowOffset;
}
