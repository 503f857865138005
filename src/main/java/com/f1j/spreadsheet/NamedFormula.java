package com.f1j.spreadsheet;

public class NamedFormula {
    Object name;
    Object formula;
}
