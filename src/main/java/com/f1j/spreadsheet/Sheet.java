package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ParseConstants;

public interface Sheet extends Constants, ParseConstants
{

    public abstract void addColPageBreak(int i);

    public abstract GRObject addGRObject(short word0, double d, double d1, double d2, double d3)
    throws F1Exception;

    public abstract void addRowPageBreak(int i);

    public abstract void clearRange(int i, int j, int k, int l, short word0)
    throws F1Exception;

    public abstract void copyDataFromArray(int i, int j, int k, int l, double ad[][])
    throws F1Exception;

    public abstract void copyDataToArray(int i, int j, int k, int l, double ad[][])
    throws F1Exception;

    public abstract void copyRange(int i, int j, int k, int l, Sheet sheet, int i1, int j1, int k1, int l1, short word0)
    throws F1Exception;

    public abstract RangeRef getActiveRange();

    public abstract RangeRef getArrayFormulaRange(int i, int j);

    public abstract Book getBook();

    public abstract int getColOutlineLevel(int i);

    public abstract short getColOutlineType(int i);

    public abstract int getColWidth(int i);

    public abstract String getColText(int i);

    public abstract ConditionalFormat[] getConditionalFormats(CellRange acellrange[]);

    public abstract ConditionalFormat[] getConditionalFormats(int i, int j);

    public abstract DataRangeCollection getDataRangeCollection();

    public abstract int getDefaultColWidth();

    public abstract int getDefaultRowHeight();

    public abstract String getEntry(int i, int j);

    public abstract String getEntry(String s)
    throws F1Exception;

    public abstract GRObject getFirstGRObject();

    public abstract String getFormattedText(int i, int j)
    throws F1Exception;

    public abstract String getFormula(int i, int j)
    throws F1Exception;

    public abstract GRObject getGRObject(int i);

    public abstract GRObject getGRObject(String s);

    public abstract int getHeaderHeight();

    public abstract int getHeaderWidth();

    public abstract short getHiddenState();

    public abstract String getHyperlinkText(int i, int j)
    throws F1Exception;

    public abstract String getHyperlinkToolTipText(int i, int j)
    throws F1Exception;

    public abstract int getHyperlinkType(int i, int j)
    throws F1Exception;

    public abstract int getLastCol();

    public abstract int getLastColForRow(int i);

    public abstract int getLastDataCol();

    public abstract int getLastDataColForRow(int i);

    public abstract int getLastDataRow();

    public abstract int getLastRow();

    public abstract boolean getLogical(int i, int j)
    throws F1Exception;

    public abstract String getTitle(boolean flag);

    public abstract double getNumber(int i, int j);

    public abstract int getFirstVisibleRow();

    public abstract String getRowText(int i);

    public abstract String getName();

    public abstract int getRowOutlineLevel(int i);

    public abstract short getRowOutlineType(int i);

    public abstract int getRowHeight(int i);

    public abstract int getSheetNumber();

    public abstract short getSheetType();

    public abstract SheetViewInfo getViewInfo();

    public abstract boolean isRowFiltered(int i);

    public abstract boolean isArrayFormula(int i, int j);

    public abstract boolean isDefaultRowHeightAutomatic();

    public abstract boolean isColHidden(int i);

    public abstract boolean isRowHeightAutomatic(int i);

    public abstract boolean isRowHidden(int i);

    public abstract String getText(int i, int j);

    public abstract String getTopLeftText();

    public abstract CellFormat2 getRowHeaderFormat();

    public abstract CellFormat2 getColHeaderFormat();

    public abstract CellFormat2 getCornerFormat();

    public abstract short getType(int i, int j);

    public abstract boolean isWriteProtected();

    public abstract boolean isEnableProtection();

    public abstract boolean isHyperlink(int i, int j);

    public abstract boolean isLotusEvaluation();

    public abstract boolean isPasswordProtected();

    public abstract void removeGRObject(GRObject grobject)
    throws F1Exception;

    public abstract void setArrayFormula(int i, int j, int k, int l, String s)
    throws F1Exception;

    public abstract void setColOutlineLevel(int i, int j, int k, boolean flag)
    throws F1Exception;

    public abstract void setColOutlineCollapsed(int i, boolean flag)
    throws F1Exception;

    public abstract void setColWidthAuto(int i, int j, int k, int l, boolean flag)
    throws F1Exception;

    public abstract void setConditionalFormats(ConditionalFormat aconditionalformat[], CellRange acellrange[]);

    public abstract void setConditionalFormats(ConditionalFormat aconditionalformat[], int i, int j);

    public abstract void setColText(int i, String s)
    throws F1Exception;

    public abstract void setEnableProtection(boolean flag);

    public abstract void setEnableProtection(boolean flag, String s)
    throws F1Exception;

    public abstract void setEntry(int i, int j, String s)
    throws F1Exception;

    public abstract void setEntry(String s, String s1)
    throws F1Exception;

    public abstract void setFormula(int i, int j, String s)
    throws F1Exception;

    public abstract void setHiddenState(short word0)
    throws F1Exception;

    public abstract void setLogical(int i, int j, boolean flag)
    throws F1Exception;

    public abstract void setLotusEvaluation(boolean flag);

    public abstract void setNumber(int i, int j, double d)
    throws F1Exception;

    public abstract void setRowOutlineLevel(int i, int j, int k, boolean flag)
    throws F1Exception;

    public abstract void setRowOutlineCollapsed(int i, boolean flag)
    throws F1Exception;

    public abstract void setRowText(int i, String s)
    throws F1Exception;

    public abstract void setName(String s)
    throws F1Exception;

    public abstract void setSheetType(short word0);

    public abstract void setText(int i, int j, String s)
    throws F1Exception;

    public abstract void setTopLeftText(String s);

    public abstract void setViewInfo(SheetViewInfo sheetviewinfo);

    public abstract void sort(int i, int j, int k, int l, boolean flag, int ai[])
    throws F1Exception;

    public abstract void setRangeFormat(int i, int j, int k, int l, boolean flag, short word0, short word1, boolean flag1)
    throws F1Exception;

    public abstract void copyRangeTo(CellRange cellrange, Sheet sheet, CellRange cellrange1, Sheet sheet1, short word0, boolean flag, short word1)
    throws F1Exception;

    public abstract void copyRangeTo3D(CellRange cellrange, Sheet sheet, CellRange cellrange1, Sheet sheet1, Sheet sheet2, short word0, boolean flag, 
                                       short word1)
    throws F1Exception;

    public abstract FormulaCell2 getCell(int i, int j);

    public abstract FormatRun getRowInfo(int i);

    public abstract FormatRun getColInfo(int i);

    public abstract CellFormat2 getCellIterator(FormulaCell2 formulacell2, int i, int j, int k);

    public abstract CellFormat2 getRangeIterator(int i, int j, int k);

    public abstract PageSetup getFormatTable();

    public abstract int getRowCount();

    public abstract CellFormat2 getSelection();

    public abstract CellFormat2 getSelectionCells();

    public abstract CellFormat2 getMergedCells();

    public abstract CellGrid filterRange(CellGrid cellgrid, int ai[], int ai1[], boolean flag, boolean flag1, boolean flag2);

    public abstract void setHyperlink(int i, int j, int k, int l, String s, int i1, String s1)
    throws F1Exception;

    public abstract Hyperlink[] getHyperlinks();

    public abstract CellRange getMergedArea(int i, int j);

    public abstract void setRowHidden(int i, int j, int k, boolean flag)
    throws F1Exception;

    public abstract void setColHiddenRange(int i, int j, boolean flag)
    throws F1Exception;

    /** Whether the sheet offers the feature of the given flag bit. */
    public abstract boolean isFlagSet(int flag);
}
