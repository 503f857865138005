package com.f1j.spreadsheet;

import com.calnodor.util.TextBuffer;

public class FormulaValue {
    boolean vector;
    boolean array;
    boolean region;
    boolean text;
    TextBuffer textFrom;
    boolean empty;
    boolean col1;
    boolean row1;
    int count;
    boolean colCount;
    boolean rowCount;
    boolean sheet;
    boolean range;
    boolean cell;

    public void clear() {
    }

    public Object getCell(int i, int i2) {
        return null;
    }

    public boolean getRegions(NameExpression pOld) {
        return false;
    }

    public boolean isCell() {
        return cell;
    }

    public boolean isRange() {
        return range;
    }

    public void getBounds(CellRange aRange) {
    }

    public boolean getSheet() {
        return sheet;
    }

    public boolean getRowCount() {
        return rowCount;
    }

    public boolean getColCount() {
        return colCount;
    }

    public int getCount() {
        return count;
    }

    public boolean getRow1() {
        return row1;
    }

    public boolean getCol1() {
        return col1;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setTextFrom(TextBuffer textBuffer) {
        this.textFrom = textBuffer;
    }

    public void set(FormulaValue formulaValue) {
    }

    public void appendTo(TextBuffer szTmp) {
    }

    public boolean isText() {
        return text || textFrom != null;
    }

    public boolean isRegion() {
        return region;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isVector() {
        return vector;
    }

    public void setText(String szFormula) {
        this.textFrom = szFormula == null ? null : new TextBuffer(szFormula);
        this.text = szFormula != null;
    }
}
