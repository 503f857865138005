package com.f1j.spreadsheet;

/**
 * A marker with no members. Implementing it adds no methods.
 */
public interface FormulaHolder {

}
