package com.f1j.spreadsheet;

public class ChangeEntry {
    Object change;
    Object value;
    Object next;
}
