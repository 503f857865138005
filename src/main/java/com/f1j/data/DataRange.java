package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Sheet;
import com.calnodor.util.F1Exception;

/**
 * A block of cells on a sheet filled with the rows of a data query. During a refresh it takes
 * the data through the start and end calls below, in the order a CellAdapter sends them.
 * Insert modes: 1 insert cells, 2 overwrite, 3 insert whole rows. Cell formatting modes: 1 none,
 * 2 from the first row, 3 from the cells, 5 from the data (DRML).
 */
public interface DataRange {
    String getName();

    void setName(String name) throws F1Exception;

    /** 0 for a data range, 1 for a report range. */
    short getType();

    /**
     * A report range is type 1 of getType.
     */
    boolean isReportRange();

    Sheet getSheet();

    CellRange getRange();

    int getRowNumber();

    int getColumnNumber();

    /**
     * Moves the range to the target sheet at row and col, and returns the range to use from then
     * on.
     */
    DataRange move(Sheet target, int row, int col) throws F1Exception;

    DataQuery getQuery();

    XSLTDocument getXSLTDocument();

    /**
     * The field names, row numbers and column width settings shape how a refresh lays out the
     * block.
     */
    boolean isIncludeFieldNames();

    void setIncludeFieldNames(boolean include);

    boolean isIncludeRowNumbers();

    void setIncludeRowNumbers(boolean include);

    boolean isAdjustColWidth();

    void setAdjustColWidth(boolean adjust);

    void setResetAutoColumnWidthsAfterFirstRefresh(boolean reset);

    boolean isFillDownFormulasAdjacentToRange();

    void setFillDownFormulasAdjacentToRange(boolean fillDown);

    short getInsertMode();

    /**
     * mode takes the insert mode values listed above: 1, 2 or 3.
     */
    void setInsertMode(short mode) throws F1Exception;

    short getCellFormattingMode();

    /**
     * mode takes the cell formatting values listed above: 1, 2, 3 or 5.
     */
    void setCellFormattingMode(short mode) throws F1Exception;

    /**
     * DRML formatting is cell formatting mode 5 in the list above.
     */
    boolean isUseDrmlFormatting();

    void invokeDesignMode();

    void invokeRunMode();

    void update() throws F1Exception;

    /**
     * The start and end calls come in pairs; during a refresh they arrive in the order a
     * CellAdapter sends them.
     */
    void startRange() throws F1Exception;

    void endRange() throws F1Exception;

    void startMetaData() throws F1Exception;

    void endMetaData() throws F1Exception;

    void startFieldInfo() throws F1Exception;

    void endFieldInfo() throws F1Exception;

    void setFieldName(String fieldName) throws F1Exception;

    void setFieldLabel(String label) throws F1Exception;

    void setTableName(String tableName) throws F1Exception;

    void startColumnName() throws F1Exception;

    void setColumnName(String columnName) throws F1Exception;

    void endColumnName() throws F1Exception;

    /**
     * A row's cells come between its startRow and endRow.
     */
    void startRow() throws F1Exception;

    void endRow() throws F1Exception;

    void startCell() throws F1Exception;

    void endCell() throws F1Exception;

    /**
     * The setCell overloads take a cell's value as a string, a number or a boolean.
     */
    void setCell(String data) throws F1Exception;

    void setCell(double data) throws F1Exception;

    void setCell(boolean data) throws F1Exception;

    /**
     * Used for a value given as text instead of through setCell.
     */
    void setCellAsText(String text) throws F1Exception;

    void setCellHyperlink(String linkName, int displayType, String linkTo) throws F1Exception;
}
