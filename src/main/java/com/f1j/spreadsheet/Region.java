package com.f1j.spreadsheet;

public class Region {
    Object sheet;
}
