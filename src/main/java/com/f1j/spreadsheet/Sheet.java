/*
 * Declares the operations on one worksheet that the rest of the spreadsheet code works against.
 * They cover cell values, formulas and text; formatting and copying rectangular ranges; outlines,
 * hidden rows and columns and page breaks; and hyperlinks, graphical objects, protection and view
 * settings. Cells are addressed by int row and column and ranges by two corners or a CellRange,
 * and range results come back as a RangeRef. Many mutators and a few getters declare F1Exception.
 * Extending Constants and ParseConstants puts their constants in scope for implementers and
 * callers.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ParseConstants;

public interface Sheet extends Constants, ParseConstants
{

    public abstract void addColPageBreak(int col);

    /**
     * Unlike the cell methods, the bounds here are doubles given as left, top, right and bottom
     * rather than row and column indices.
     */
    public abstract GRObject addGRObject(short type, double left, double top, double right, double bottom)
    throws F1Exception;

    public abstract void addRowPageBreak(int row);

    /**
     * Range methods take the corners in the order row1, col1, row2, col2, here followed by a short
     * type value.
     */
    public abstract void clearRange(int row1, int col1, int row2, int col2, short type)
    throws F1Exception;

    /**
     * copyDataFromArray and copyDataToArray have identical parameter lists, so calling one in
     * place of the other still compiles.
     */
    public abstract void copyDataFromArray(int row1, int col1, int row2, int col2, double data[][])
    throws F1Exception;

    public abstract void copyDataToArray(int row1, int col1, int row2, int col2, double data[][])
    throws F1Exception;

    /**
     * The destination corners come first, then the source sheet and its corners; since all eight
     * corners are ints, swapping the two groups still compiles.
     */
    public abstract void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2, Sheet src, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short type)
    throws F1Exception;

    /**
     * A RangeRef carries a sheet for each corner as well as the coordinates.
     */
    public abstract RangeRef getActiveRange();

    public abstract RangeRef getArrayFormulaRange(int row, int col);

    public abstract Book getBook();

    public abstract int getColOutlineLevel(int col);

    public abstract short getColOutlineType(int col);

    public abstract int getColWidth(int col);

    public abstract String getColText(int col);

    /**
     * Conditional formats can be read and set either for an array of CellRange or for one cell;
     * neither setter declares an exception.
     */
    public abstract ConditionalFormat[] getConditionalFormats(CellRange ranges[]);

    public abstract ConditionalFormat[] getConditionalFormats(int row, int col);

    public abstract DataRangeCollection getDataRangeCollection();

    public abstract int getDefaultColWidth();

    public abstract int getDefaultRowHeight();

    public abstract String getEntry(int row, int col);

    /**
     * The String-reference form declares F1Exception, while the row/column form does not.
     */
    public abstract String getEntry(String ref)
    throws F1Exception;

    public abstract GRObject getFirstGRObject();

    public abstract String getFormattedText(int row, int col)
    throws F1Exception;

    public abstract String getFormula(int row, int col)
    throws F1Exception;

    /**
     * Graphical objects can be reached by int id, by name, or starting from getFirstGRObject.
     */
    public abstract GRObject getGRObject(int id);

    public abstract GRObject getGRObject(String name);

    public abstract int getHeaderHeight();

    public abstract int getHeaderWidth();

    /**
     * The hidden state goes in and out as a short; only the setter declares F1Exception.
     */
    public abstract short getHiddenState();

    public abstract String getHyperlinkText(int row, int col)
    throws F1Exception;

    public abstract String getHyperlinkToolTipText(int row, int col)
    throws F1Exception;

    public abstract int getHyperlinkType(int row, int col)
    throws F1Exception;

    public abstract int getLastCol();

    public abstract int getLastColForRow(int row);

    public abstract int getLastDataCol();

    public abstract int getLastDataColForRow(int row);

    public abstract int getLastDataRow();

    public abstract int getLastRow();

    public abstract boolean getLogical(int row, int col)
    throws F1Exception;

    public abstract String getTitle(boolean full);

    public abstract double getNumber(int row, int col);

    public abstract int getFirstVisibleRow();

    public abstract String getRowText(int row);

    public abstract String getName();

    public abstract int getRowOutlineLevel(int row);

    public abstract short getRowOutlineType(int row);

    public abstract int getRowHeight(int row);

    public abstract int getSheetNumber();

    public abstract short getSheetType();

    public abstract SheetViewInfo getViewInfo();

    public abstract boolean isRowFiltered(int flag);

    public abstract boolean isArrayFormula(int row, int col);

    public abstract boolean isDefaultRowHeightAutomatic();

    public abstract boolean isColHidden(int col);

    public abstract boolean isRowHeightAutomatic(int row);

    public abstract boolean isRowHidden(int row);

    public abstract String getText(int row, int col);

    public abstract String getTopLeftText();

    public abstract CellFormat2 getRowHeaderFormat();

    public abstract CellFormat2 getColHeaderFormat();

    public abstract CellFormat2 getCornerFormat();

    public abstract short getType(int row, int col);

    /**
     * Protection is read through isWriteProtected, isEnableProtection and isPasswordProtected and
     * switched through the setEnableProtection overloads.
     */
    public abstract boolean isWriteProtected();

    public abstract boolean isEnableProtection();

    public abstract boolean isHyperlink(int row, int col);

    public abstract boolean isLotusEvaluation();

    public abstract boolean isPasswordProtected();

    public abstract void removeGRObject(GRObject object)
    throws F1Exception;

    /**
     * An array formula is set over a whole four-corner range, while isArrayFormula and
     * getArrayFormulaRange start from a single cell.
     */
    public abstract void setArrayFormula(int row1, int col1, int row2, int col2, String formula)
    throws F1Exception;

    /**
     * Outline levels are set over a span with a collapse flag, while setColOutlineCollapsed works
     * on one column; the row methods below follow the same pattern.
     */
    public abstract void setColOutlineLevel(int col1, int col2, int level, boolean collapse)
    throws F1Exception;

    public abstract void setColOutlineCollapsed(int col, boolean collapse)
    throws F1Exception;

    public abstract void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefault)
    throws F1Exception;

    public abstract void setConditionalFormats(ConditionalFormat formats[], CellRange ranges[]);

    public abstract void setConditionalFormats(ConditionalFormat formats[], int row, int col);

    public abstract void setColText(int col, String text)
    throws F1Exception;

    /**
     * Only the overload that takes a password declares F1Exception.
     */
    public abstract void setEnableProtection(boolean enable);

    public abstract void setEnableProtection(boolean enable, String password)
    throws F1Exception;

    public abstract void setEntry(int row, int col, String text)
    throws F1Exception;

    public abstract void setEntry(String ref, String text)
    throws F1Exception;

    public abstract void setFormula(int row, int col, String formula)
    throws F1Exception;

    public abstract void setHiddenState(short state)
    throws F1Exception;

    public abstract void setLogical(int row, int col, boolean value)
    throws F1Exception;

    /**
     * setLotusEvaluation pairs with isLotusEvaluation, and neither declares an exception.
     */
    public abstract void setLotusEvaluation(boolean on);

    public abstract void setNumber(int row, int col, double value)
    throws F1Exception;

    public abstract void setRowOutlineLevel(int row1, int row2, int level, boolean collapse)
    throws F1Exception;

    public abstract void setRowOutlineCollapsed(int row, boolean collapse)
    throws F1Exception;

    public abstract void setRowText(int row, String text)
    throws F1Exception;

    public abstract void setName(String name)
    throws F1Exception;

    public abstract void setSheetType(short type);

    public abstract void setText(int row, int col, String text)
    throws F1Exception;

    public abstract void setTopLeftText(String text);

    public abstract void setViewInfo(SheetViewInfo info);

    /**
     * Sort keys are given as an int array together with a byRows flag; filterRange takes a byRows
     * flag as well.
     */
    public abstract void sort(int row1, int col1, int row2, int col2, boolean byRows, int keys[])
    throws F1Exception;

    /**
     * Applies to a four-corner range and also carries undo, type, flags and notify arguments.
     */
    public abstract void setRangeFormat(int row1, int col1, int row2, int col2, boolean undo, short type, short flags, boolean notify)
    throws F1Exception;

    /**
     * copyRangeTo takes a from range, a target sheet with a to range, and a last sheet;
     * copyRangeTo3D adds an explicit fromSheet, and both carry type, undo and flags.
     */
    public abstract void copyRangeTo(CellRange from, Sheet toSheet, CellRange to, Sheet lastSheet, short type, boolean undo, short flags)
    throws F1Exception;

    public abstract void copyRangeTo3D(CellRange from, Sheet fromSheet, CellRange to, Sheet toSheet, Sheet lastSheet, short type, boolean undo, 
                                       short flags)
    throws F1Exception;

    /**
     * Lower-level accessors follow for cells, row and column info, iterators, the selection and
     * merged cells; several of them return CellFormat2.
     */
    public abstract FormulaCell2 getCell(int row, int col);

    public abstract FormatRun getRowInfo(int row);

    public abstract FormatRun getColInfo(int col);

    public abstract CellFormat2 getCellIterator(FormulaCell2 cell, int row, int col, int flags);

    public abstract CellFormat2 getRangeIterator(int row, int col, int flags);

    public abstract PageSetup getFormatTable();

    public abstract int getRowCount();

    public abstract CellFormat2 getSelection();

    public abstract CellFormat2 getSelectionCells();

    public abstract CellFormat2 getMergedCells();

    /**
     * Takes a CellGrid with row and column index arrays and returns a CellGrid, with unique,
     * byRows and copy flags alongside.
     */
    public abstract CellGrid filterRange(CellGrid grid, int rows[], int cols[], boolean unique, boolean byRows, boolean copy);

    /**
     * The link is applied to a four-corner range with an int type, matching what getHyperlinkType
     * returns, and a tip string.
     */
    public abstract void setHyperlink(int row1, int col1, int row2, int col2, String link, int type, String tip)
    throws F1Exception;

    public abstract Hyperlink[] getHyperlinks();

    public abstract CellRange getMergedArea(int row, int col);

    /**
     * The three int parameters are named col1, col2 and width; compare setColHiddenRange, which
     * takes only a column span and a flag.
     */
    public abstract void setRowHidden(int col1, int col2, int width, boolean hide)
    throws F1Exception;

    public abstract void setColHiddenRange(int col1, int col2, boolean hide)
    throws F1Exception;

    /** Whether the sheet offers the feature of the given flag bit. */
    public abstract boolean isFlagSet(int flag);
}
