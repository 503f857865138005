package com.f1j.spreadsheet;

public class SizeRange {
    Object start;
    Object end;
}
