package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.VersionInfo;

/**
 * CellRefToken
 *
 * A reference to one cell: the cell's row and column and whether each of
 * them is relative to the position of the formula.
 */
public class CellRefToken extends ParsedToken {
    /**
     * cell row
     */
    public int row;
    /**
     * cell column
     */
    public short col;

    /**
     * set if row is relative.
     */
    public boolean rowRelative;

    /**
     * set if col is relative.
     */
    public boolean colRelative;

    /**
     * cached result of isExternalMode().
     */
    public boolean externalMode;

    /** Constructor */
    public CellRefToken(short cat, int options) {
        super(cat, options);
        // The external-mode result is cached, so setTokenType must refresh it whenever the type
        // changes.
        externalMode = isExternalMode();
    }

    /** Constructor */
    public CellRefToken(int row, int col, boolean rowRelative, boolean colRelative, short cat, int options) {
        super(cat, options);

        this.row = row;
        this.col = (short)col;
        this.rowRelative = rowRelative;
        this.colRelative = colRelative;
        externalMode = isExternalMode();
    }

    /** copies */
    public ParsedToken copy(CopyContext context) {
        return new CellRefToken(
            row, col, rowRelative, colRelative, getTokenType(), position());
    }

    /** Compares tokens for equality. */
    public boolean isEqual(ParsedToken other) {
        CellRefToken cmpToken;
        if (!super.isEqual(other)) {
            return false;
        }
        cmpToken = (CellRefToken)other;

        return (row == cmpToken.row && col == cmpToken.col &&
             rowRelative == cmpToken.rowRelative &&
             colRelative == cmpToken.colRelative);
    }

    /** Calculate the value of this Token. */
    public void pushValue(EvalContext context) throws InterruptedException {
        context.nextToken = next;
        if (externalMode) {
            context.pushExternalCellValue(row, rowRelative, col, colRelative);
        }
        else {
            context.pushCellValue(row, rowRelative, col, colRelative);
        }
    }

    /** ParsedToken method */
    public void accept(CalcEngine engine) {
        engine.fixupRef(this);
    }

    /** @return flags */
    public int getFlags() {
        // Both parts relative give 32, neither gives 16, a mix gives 48.
        return (rowRelative & colRelative) ? 32 :
            (!(rowRelative | colRelative)) ? 16 :
                48;
    }

    /** Include this token in Formula hash code & equality. */
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.mixHash(col);
        formula.mixHash(row);
    }

    /** Evaluate current position of reference for sorting. */
    public void pushPosition(EvalContext context) throws InterruptedException {
        context.positionCursor = next;
        context.pushCellPosition(row, rowRelative, col, colRelative);
    }

    public void setAll(int row, int col, boolean rowRel, boolean colRel) {
        this.row = row;
        this.col = (short)col;
        rowRelative = rowRel;
        colRelative = colRel;
    }

    /** Sets the token type and refreshes the cached mode. */
    public void setTokenType(short type) {
        super.setTokenType(type);
        externalMode = isExternalMode();
    }

    /**  Convert parse tree to formula. */
    public void renderTo(FormatContext context) {
        // Relative parts are moved by the format offset and wrapped with the masks: rows use 30
        // bits and columns 15 bits, so a negative offset wraps instead of going below zero.
        VersionInfo.appendCellRef(rowRelative ? row + context.getBaseRow() & 0x3fffffff : row,
            colRelative ? col + context.getBaseCol() & 0x7fff : (int) col,
            !rowRelative, !colRelative, context.buffers[++context.top]);
    }

    /** Write ptg to file. */
    public void encodeTo(BiffWriter writer) {
        short cat = getTokenType();

        // Unless option bit 2 is set, the type is written 8 higher.
        writer.writeToken((writer.options & 2) != 0 ? (int) cat : cat + 8);
        writer.writeCellRef(row, col, rowRelative, colRelative, -1, (short) 42);
    }

    public int getCol1() {
        return col;
    }

    public int getRow1() {
        return row;
    }

    public boolean isCol1Relative() {
        return colRelative;
    }

    public boolean isCellRef() {
        return true;
    }

    public boolean isRow1Relative() {
        return rowRelative;
    }

    void setCol1(int col) {
        this.col = (short)col;
    }

    void setRow1(int row) {
        this.row = row;
    }

}  // class CellRefToken
