/*
 * Builds per-row display state for a block of sheet cells given by ascending row and column index
 * lists. refreshCells first resets a flags grid whose value 8 makes formula cells load their text
 * from getFormulaText. The flag is set on every cell when reports are suppressed, otherwise from
 * active report ranges in report mode 1. It then fills each row's reused CellState objects from
 * the sheet's row data, formats, merges and hyperlinks. Last, for each row it looks beyond the
 * block's left and right edges for the nearest qualifying cell and keeps it in that row's overflow
 * state.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.ss.report.ReportRange;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.io.Serializable;

public class CellGrid extends Obj implements Serializable {

    /**
     * One RowCells per requested row, grown but not shrunk here, so its CellState objects are
     * reused between refreshes.
     */
    RowCells[] rowEntries;
    /**
     * Per-cell flags of the last refresh, stored row by row with colCount per row; the array may
     * be longer than needed.
     */
    int[] flags;
    /**
     * Column count of the last refresh, used as the row stride into flags.
     */
    int colCount;
    // flag 8 marks a cell inside an active report range
    final boolean hasReportFlag(int row, int col) {
        return (flags[row * colCount + col]
                & 8) != 0;
    }

    /**
     * rows and cols must be ascending, as the range test reads only their first and last items and
     * the scans walk upward. Each refresh rewrites the first cols.length states of every requested
     * row and resets both overflow states.
     */
    void refreshCells(
        int[] rows,
        int[] cols,

        boolean bIncludeRelatedCells,
        boolean bIncludeNeighborBorders,
        boolean suppressReports,
        SheetImpl pSheet)
    {
        int rowCount = rows.length;
        int curCol;
        int colCount = cols.length;
        this.colCount = colCount;

        if (flags == null || flags.length < rowCount * colCount) {
            flags = new int[rowCount * colCount];
        }

        {
            int i = flags.length;
            // With reports suppressed every cell starts flagged 8; otherwise flags start at 0.
            int value = suppressReports == true
                ? 8
                : 0;
            while (i-- > 0) {
                flags[i] = value;
            }
        }

        // Report ranges are scanned only in report mode 1, with reports not suppressed and at
        // least one column.
        if (colCount > 0
                && !suppressReports
                && pSheet.getBook().getReportMode()
                == 1) {
            DataRangeCollection dataRanges =
                                  pSheet.getDataRangeCollection();

            int ii = dataRanges.getSize();
            while (ii-- > 0) {
                DataRange range = dataRanges
                                  .getDataRange(ii);
                if (range.isReportRange()) {
                    ReportRange report =
                        (ReportRange) range;

                    if (!report.isActive())
                        continue;
                    CellRange r = range.getRange();
                    // The range's left..right span is tested against the row list and its
                    // top..bottom span against the column list.
                    if (r.left <= rows[rowCount - 1] &&
                        r.right >= rows[0] &&
                        r.top <= cols[colCount - 1] &&
                        r.bottom >= cols[0]) {
                        int m, n;
                        m = 0;
                        // The overlap test guarantees a row, and a column, at or past the range
                        // start, so these scans stop inside the lists.
                        while (rows[m] < r.left)
                            ++m;
                        while (m < rowCount && rows[m] <= r.right) {
                            n = 0;
                            while (cols[n] < r.top)
                                ++n;
                            while (n < colCount &&
                                   cols[n] <= r.bottom) {
                                flags
                                [m * colCount + n] |= 8;
                                ++n;
                            }
                            ++m;
                        }
                    }
                }
            }
        }

        // Existing RowCells are copied over, so their CellState arrays survive the growth.
        if (rowEntries == null || rowEntries.length < rowCount) {
            RowCells[]           oldEntries = rowEntries;
            rowEntries = new RowCells[rowCount];
            if (oldEntries != null) {
                System.arraycopy(oldEntries, 0, rowEntries, 0,
                                 oldEntries.length);
            }
        }

        for (int curRow = 0; curRow < rowCount; curRow++) {
            RowCells entry = rowEntries[curRow];
            int iRow = rows[curRow];

            FormulaCell2 cell;

            if (entry == null) {
                entry = rowEntries[curRow] = new RowCells();
                entry.leftOverflow = new CellState();
                entry.rightOverflow = new CellState();
            }

            CellState[] states = entry.cells;

            int prevLength = (states != null
                              ? states.length
                              : 0);
            if (prevLength < colCount) {
                CellState[] tmp = new CellState[colCount];
                if (prevLength > 0)
                    System.arraycopy(states, 0, tmp, 0, prevLength);
                while (prevLength < colCount) {
                    tmp[prevLength++] = new CellState();
                }
                entry.cells = tmp;
                states = tmp;
            }
            FormulaCell2[] cells;
            RowData row;
            // Without row data the row has no cells and lastCol is -1, which keeps both overflow
            // scans from running.
            if ((row = pSheet.getRowData(iRow)) != null) {
                cells = row.cells;
                entry.lastCol =
                    (short)(row.getSize() - 1);
            } else {
                cells = null;
                entry.lastCol = -1;
            }
            entry.leftOverflow.clear();
            entry.rightOverflow.clear();
            for (curCol = 0; curCol < colCount; ++curCol) {
                int           iCol = cols[curCol];
                CellState       state = states[curCol];
                // These fields are reset on every refresh because the states are reused.
                state.note = null;
                state.fill = null;
                state.shared = false;
                state.hyperlink = pSheet.isHyperlink(iRow, iCol);

                cell = row != null
                    ? row.getCell(iCol)
                    : null;

                if (cell != null) {
                    state.empty = false;
                    // Formula cells are marked shared; report-flagged ones take their text from
                    // getFormulaText, using the book's basic locale info, instead of loadFromCell.
                    if (cell.isFormula()) {
                        state.shared = true;
                        if (!hasReportFlag(curRow, curCol)) {
                            state.loadFromCell(cell);
                        } else {
                            TextBuffer result =
                                pSheet.getFormulaText
                                (cell, iRow, iCol,
                                 pSheet.book.getGroup().
                                 getBasicLocaleInfo());
                            state.loadFromCellWith(cell, result);
                        }
                    } else {
                        state.loadFromCell(cell);
                    }
                    // A merged format stores the merge range in note.
                    if (state.format.merged)
                        state.note = pSheet.getMergeRange(iRow, iCol);
                } else {
                    state.empty = true;
                    // clear() also resets hyperlink, so an empty cell ends with hyperlink false.
                    state.clear();
                    state.format = pSheet.getFormat(iRow, iCol, 0);
                    // When the sheet's default format object comes back, state.format becomes a
                    // clone of it; if cloning throws, the default itself is kept.
                    if (state.format == pSheet.defaultFormats[0]) {
                        try {
                            state.format = (CellFormat2) state.format.clone(BookImpl.cloneContext);
                        } catch (Throwable e) {
                        }
                    }
                }
                // resolveFormat gets the last word for both filled and empty cells, receiving cell
                // as null for empty ones.
                state.format = pSheet.
                               resolveFormat(cell,
                                 iRow,
                                 iCol,
                                 state.format);
            }
            if (colCount > 0) {
                // text of the nearest non-empty cell to the left may spill into the first cell
                CellState state = states[0];
                if (state.isEmpty() &&
                    !state.format.merged) {
                    // The scan starts just left of the first requested column, capped at the row's
                    // last column.
                    curCol = cols[0] - 1;
                    if (curCol > entry.lastCol)
                        curCol = entry.lastCol;
                    while (curCol >= 0) {
                        cell = cells[curCol];
                        if (cell != null) {
                            CellFormat2 format = cell.formulaRef;
                            // The nearest non-empty or merged cell in a visible column ends the
                            // scan whether or not it qualifies. It is kept only when it is not a
                            // formula under suppressed reports and not merged, and is either text
                            // that spills right or a non-text cell whose format fontSize is 6.
                            if ((!cell.isEmpty() || format.merged)
                                    && !pSheet.isColHidden(curCol)) {
                                if (!(suppressReports && cell.isFormula())
                                        && (cell.isText()
                                            ? format.spillsRight()
                                            : format.fontSize == 6)
                                        && !format.merged) {
                                    entry.leftOverflow.loadFromCell(cell);
                                    entry.leftOverflowCol = (short) curCol;
                                }
                                break;
                            }
                        }
                        --curCol;
                    }
                }
                // text of the nearest non-empty cell to the right may spill into the last cell
                state = states[colCount - 1];
                if (state.isEmpty() &&
                    !state.format.merged) {
                    // Scans right from past the last requested column up to lastCol, skipping
                    // empty unmerged cells and hidden columns; the first other cell ends the scan
                    // and is kept under the same test, using spillsLeft.
                    curCol = cols[colCount - 1];
                    while (++curCol <= entry.lastCol) {
                        cell = cells[curCol];

                        if (cell != null) {
                            CellFormat2 format = cell.formulaRef;

                            if ((cell.isEmpty() && !format.merged)
                                    || pSheet.isColHidden(curCol))
                                continue;
                            if (!(suppressReports && cell.isFormula())
                                    && (cell.isText()
                                        ? format.spillsLeft()
                                        : format.fontSize == 6)
                                    && !format.merged) {
                                entry.rightOverflow.loadFromCell(cell);
                                entry.rightOverflowCol = (short) curCol;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

}
