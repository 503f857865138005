package com.f1j.spreadsheet;

public class GridBorderSet {
    Object vertical;
    Object horizontal;
}
