package com.f1j.spreadsheet;

public class EnumeratedNameLookup {

}
