package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;

/**
 * The head token (eExp) of an array or shared formula: the range of cells the formula was
 * entered over. It is skipped in evaluation and writes no text.
 */
public class RangeToken extends ParsedToken {
    public int row1;
    public short col1;
    public int row2;
    public short col2;

    public RangeToken(int row1, int col1, int row2, int col2, int position) {
        super(eExp, position);
        this.row1 = row1;
        this.col1 = (short) col1;
        this.row2 = row2;
        this.col2 = (short) col2;
    }

    public ParsedToken copy(CopyContext context) {
        return new RangeToken(row1, col1, row2, col2, position());
    }

    public boolean isEqual(ParsedToken other) {
        if (!super.isEqual(other)) {
            return false;
        }
        RangeToken range = (RangeToken) other;
        return row1 == range.row1 && col1 == range.col1 && row2 == range.row2 && col2 == range.col2;
    }

    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.mixHash(row1);
        formula.mixHash(col1);
        formula.mixHash(row2);
        formula.mixHash(col2);
    }

    public void pushValue(EvalContext context) {
        context.nextToken = next;
    }

    public void renderTo(FormatContext context) {
    }

    /** Written as the range: first and last row, first and last column (the area's layout). */
    public void encodeTo(BiffWriter writer) {
        writer.writeToken(eExp);
        writer.writeArea(row1, col1, row2, col2, false, false, false, false, -1, eExp);
    }

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }

    void setRow1(int row) {
        row1 = row;
    }

    void setCol1(int col) {
        col1 = (short) col;
    }

    void setRow2(int row) {
        row2 = row;
    }

    void setCol2(int col) {
        col2 = (short) col;
    }
}
