/*
 * Represents a rectangular block of cells as four inclusive int bounds. left and right hold the
 * axis that set and getRow1/getRow2 call rows, with a legal range of 0 to 0x3fffffff. top and
 * bottom hold the axis called columns, with a legal range of 0 to 32767. The plain setters store
 * values unchecked: setBounds validates its input, and isInvalid, normalize and clampBounds let
 * callers test or repair a range. Intersection and union write their result into this object, and
 * subtract splits a range into at most four pieces using a static scratch pool held under a lock.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.io.Serializable;

public class CellRange extends Obj
    implements Serializable
{

    /**
     * Stores the four values with no range or order check: row1 and row2 go to left and right,
     * col1 and col2 to top and bottom. A reversed range is stored as given, and isInvalid reports
     * it until normalize runs.
     */
    public void set(int row1, int col1, int row2, int col2)
    {
        left = row1;
        top = col1;
        right = row2;
        bottom = col2;
    }

    /**
     * Exchanges left and right; normalize calls it when left exceeds right.
     */
    void swapColumns()
    {
        int i = left;
        left = right;
        right = i;
    }

    /**
     * Exchanges top and bottom; normalize calls it when top exceeds bottom.
     */
    void swapRows()
    {
        int i = top;
        top = bottom;
        bottom = i;
    }

    /**
     * Moves address onto the nearest edge, comparing its column with left..right and its row with
     * top..bottom. For example, with left 2 and right 5, a column of 7 becomes 5 and a column of 3
     * stays.
     */
    public void clamp(CellAddress address)
    {
        if(address.getCol() < left)
            address.setCol(left);
        else
        if(address.getCol() > right)
            address.setCol(right);
        if(address.getRow() < top)
            address.setRow(top);
        else
        if(address.getRow() > bottom)
            address.setRow(bottom);
    }

    /**
     * An axis whose span is the full legal extent is not shifted. For example, left 0 with right
     * 0x3fffffff stays put while top and bottom still move by colDelta.
     */
    public void offset(int rowDelta, int colDelta)
    {
        if(!isFullColumns())
        {
            left += rowDelta;
            right += rowDelta;
        }
        if(!isFullRows())
        {
            top += colDelta;
            bottom += colDelta;
        }
    }

    /**
     * A row1 of -1 selects the whole 0..0x3fffffff span and a col1 of -1 the whole 0..32767 span,
     * ignoring row2 or col2. For example, setBounds(-1, 3, 9, 4) stores 0, 3, 0x3fffffff, 4.
     * Reversed or out-of-range input throws error 7 before any field changes.
     */
    public void setBounds(int row1, int col1, int row2, int col2)
        throws F1Exception
    {
        if(row1 == -1)
        {
            row1 = 0;
            row2 = 0x3fffffff;
        }
        if(col1 == -1)
        {
            col1 = 0;
            col2 = 32767;
        }
        if(row1 < 0 || row1 > row2 || row2 > 0x3fffffff || col1 < 0 || col1 > col2 || col2 > 32767)
            Obj.throwF1Exception((short)7);
        set(row1, col1, row2, col2);
    }

    /**
     * Compares only the four bounds; the merged flag plays no part.
     */
    public boolean equalsRange(CellRange range)
    {
        return left == range.left && top == range.top && right == range.right && bottom == range.bottom;
    }

    /**
     * Builds the text through VersionInfo.formatRange with all five flag arguments false.
     */
    public String toString()
    {
        TextBuffer text = new TextBuffer();
        VersionInfo.formatRange(left, top, right, bottom, false, false, false, false, false, text);
        return text.toString();
    }

    /**
     * The copy gets the four bounds only, so its merged flag is false.
     */
    public Obj clone(CopyInfo copyInfo)
    {
        return new CellRange(left, top, right, bottom);
    }

    /**
     * obj must be a CellRange or the cast throws; merged is not copied.
     */
    public void copy(Obj obj, CopyInfo copyInfo)
    {
        CellRange range = (CellRange)obj;
        left = range.left;
        top = range.top;
        right = range.right;
        bottom = range.bottom;
    }

    /**
     * Pulls each bound into its legal range separately without reordering, so a reversed range
     * stays reversed. For example, left -3 becomes 0 and bottom 40000 becomes 32767.
     */
    public void clampBounds()
    {
        if(left < 0)
            left = 0;
        else
        if(left > 0x3fffffff)
            left = 0x3fffffff;
        if(right < 0)
            right = 0;
        else
        if(right > 0x3fffffff)
            right = 0x3fffffff;
        if(top < 0)
            top = 0;
        else
        if(top > 32767)
            top = 32767;
        if(bottom < 0)
            bottom = 0;
        else
        if(bottom > 32767)
            bottom = 32767;
    }

    /**
     * True only when the expression has at least one range and every one lies inside this range;
     * an expression with no ranges gives false.
     */
    public boolean containsAll(NameExpression expression)
    {
        int i = expression.getRangeCount();
        for(int j = 0; j < i; j++)
            if(!contains(expression.getRange(j)))
                return false;

        return i > 0;
    }

    /**
     * Tests the two corners (left, top) and (right, bottom). For ranges whose starts do not exceed
     * their ends, both corners inside means the whole range is inside.
     */
    public boolean contains(CellRange range)
    {
        return contains(range.left, range.top) && contains(range.right, range.bottom);
    }

    /**
     * Compares address.col with left..right and address.row with top..bottom, all edges inclusive.
     */
    public boolean contains(CellAddress address)
    {
        return address.col >= left && address.col <= right && address.row >= top && address.row <= bottom;
    }

    /**
     * Passes the point's row as the first coordinate of contains(int, int).
     */
    public boolean contains(CellPoint point)
    {
        return contains(point.getRow(), point.getCol());
    }

    /**
     * Inclusive on all sides: row is tested against left..right and col against top..bottom.
     */
    public boolean contains(int row, int col)
    {
        return row >= left && row <= right && col >= top && col <= bottom;
    }

    /**
     * True when this range lies wholly within the given bounds, edges included; isWithin applies
     * the same test.
     */
    public boolean isInside(int row1, int col1, int row2, int col2)
    {
        return left >= row1 && top >= col1 && right <= row2 && bottom <= col2;
    }

    public boolean isInside(CellRange range)
    {
        return left >= range.left && top >= range.top && right <= range.right && bottom <= range.bottom;
    }

    /**
     * Checks only the left/right axis; top and bottom are ignored.
     */
    public boolean isInsideColumns(int i, int j)
    {
        return left >= i && right <= j;
    }

    public boolean isInsideRows(int i, int j)
    {
        return top >= i && bottom <= j;
    }

    public void set(CellRange range)
    {
        left = range.left;
        top = range.top;
        right = range.right;
        bottom = range.bottom;
    }

    /** The first row: rows run left to right in this class's fields, columns top to bottom. */
    public final int getRow1()
    {
        return left;
    }

    public final int getCol1()
    {
        return top;
    }

    public final int getRow2()
    {
        return right;
    }

    public final int getCol2()
    {
        return bottom;
    }

    public final int getFirstRow()
    {
        return getRow1();
    }

    public final int getFirstCol()
    {
        return getCol1();
    }

    public final int getLastRow()
    {
        return getRow2();
    }

    public final int getLastCol()
    {
        return getCol2();
    }

    /**
     * Computes bottom - top + 1; for example, top 2 and bottom 5 give 4.
     */
    public int getColCount()
    {
        return (getCol2() - getCol1()) + 1;
    }

    public void setRow1(int row)
    {
        left = row;
    }

    public void setCol1(int col)
    {
        top = col;
    }

    public void setRow2(int row)
    {
        right = row;
    }

    public void setCol2(int col)
    {
        bottom = col;
    }

    public final int getTop()
    {
        return top;
    }

    public final int getBottom()
    {
        return bottom;
    }

    /**
     * Computes bottom - top + 1, so a reversed range gives zero or a negative count.
     */
    public int getRowCount()
    {
        return (bottom - top) + 1;
    }

    /**
     * Computes right - left + 1; isFullColumns compares this with 0x40000000.
     */
    public int getColumnCount()
    {
        return (right - left) + 1;
    }

    public final int getLeft()
    {
        return left;
    }

    public final int getRight()
    {
        return right;
    }

    /**
     * Replaces this range with its overlap with range. It returns false when there is no overlap,
     * leaving crossed bounds that isInvalid reports.
     */
    public boolean intersect(CellRange range)
    {
        return intersect(this, range);
    }

    /**
     * Takes the larger start and the smaller end on each axis. For example, 1..5 and 3..8 give
     * 3..5, while 1..2 and 4..6 give left 4 and right 2, and a false result. Each line reads only
     * the field it writes, so this object may be one of the arguments.
     */
    public boolean intersect(CellRange range1, CellRange range2)
    {
        top = range1.getTop() <= range2.getTop() ? range2.getTop() : range1.getTop();
        bottom = range1.getBottom() >= range2.getBottom() ? range2.getBottom() : range1.getBottom();
        left = range1.getLeft() <= range2.getLeft() ? range2.getLeft() : range1.getLeft();
        right = range1.getRight() >= range2.getRight() ? range2.getRight() : range1.getRight();
        return !isInvalid();
    }

    /**
     * True unless the given block lies wholly past one side of this range. Shared edges count, so
     * right 5 and row1 5 overlap. Nothing is modified.
     */
    public boolean intersects(int row1, int col1, int row2, int col2)
    {
        return row1 > right || row2 < left || col1 > bottom || col2 < top ? false : true;
    }

    public boolean intersects(CellRange range)
    {
        return range.left > right || range.right < left || range.top > bottom || range.bottom < top ? false : true;
    }

    public boolean isWithin(int row1, int col1, int row2, int col2)
    {
        return row1 <= left && row2 >= right && col1 <= top && col2 >= bottom;
    }

    /**
     * True when either axis is reversed or passes its legal limit, for example left -1, or top 3
     * with bottom 2.
     */
    public boolean isInvalid()
    {
        return left < 0 || left > right || right > 0x3fffffff || top < 0 || top > bottom || bottom > 32767;
    }

    public boolean isSingleCell()
    {
        return isSingleColumn() && isSingleRow();
    }

    public boolean isSingleRow()
    {
        return top == bottom;
    }

    public boolean isSingleColumn()
    {
        return left == right;
    }

    /**
     * True when left..right spans 0x40000000 entries, for example 0..0x3fffffff as setBounds(-1,
     * ...) stores.
     */
    public boolean isFullColumns()
    {
        return getColumnCount() == 0x40000000;
    }

    /**
     * True when top..bottom spans 32768 entries, for example 0..32767.
     */
    public boolean isFullRows()
    {
        return getRowCount() == 32768;
    }

    public boolean isFullSheet()
    {
        return isFullColumns() & isFullRows();
    }

    /**
     * Orders each axis so its start does not exceed its end; unlike clampBounds, it ignores the
     * legal limits.
     */
    public void normalize()
    {
        if(left > right)
            swapColumns();
        if(top > bottom)
            swapRows();
    }

    /**
     * Collapses the range to one cell: left and right become row, and top and bottom become col.
     */
    public void set(int row, int col)
    {
        right = row;
        left = row;
        bottom = col;
        top = col;
    }

    /**
     * Takes each address's col for left or right and its row for top or bottom, with no
     * reordering.
     */
    public void set(CellAddress address1, CellAddress address2)
    {
        left = address1.col;
        top = address1.row;
        right = address2.col;
        bottom = address2.row;
    }

    public void set(CellAddress address)
    {
        left = right = address.col;
        top = bottom = address.row;
    }

    public void setTop(int i)
    {
        top = i;
    }

    public void setBottom(int i)
    {
        bottom = i;
    }

    public void setRow(int i)
    {
        bottom = i;
        top = i;
    }

    public void setRows(int i, int j)
    {
        top = i;
        bottom = j;
    }

    public void setLeft(int i)
    {
        left = i;
    }

    public void setRight(int i)
    {
        right = i;
    }

    public void setColumn(int i)
    {
        right = i;
        left = i;
    }

    public void setColumns(int i, int j)
    {
        left = i;
        right = j;
    }

    /**
     * pool is shared and static, so the lock stops concurrent callers from overwriting each
     * other's pieces. Each piece is copied into a new CellRange before the lock is released. With
     * no overlap the result holds one copy of this range; when range covers it entirely, the array
     * is empty.
     */
    public CellRange[] subtract(CellRange range)
    {
        synchronized(pool)
        {
            int i = subtract(range, pool);
            CellRange result[] = new CellRange[i];
            for(int j = 0; j < i; j++)
                result[j] = new CellRange(pool[j]);

            return result;
        }
    }

    // Fills parts with the parts of this range outside other and returns their count.
    public int subtract(CellRange other, CellRange parts[])
    {
        // parts needs four allocated entries. parts[0] starts as a copy of this range and is the
        // only piece (count 1) when there is no overlap. Otherwise parts[0] keeps the piece before
        // the overlap on the left/right axis by trimming its right edge, or is reused when there
        // is no such piece. Then come the pieces above and below the overlap, limited to its
        // left..right, and the piece after it over the full top..bottom. For example, 0..9 by 0..9
        // minus 3..5 by 4..6 gives 0..2 by 0..9, 3..5 by 0..3, 3..5 by 7..9 and 6..9 by 0..9.
        int i = 1;
        CellRange first = parts[0];
        first.set(this);
        CellRange overlap = new CellRange();
        if(overlap.intersect(first, other))
        {
            if(first.getLeft() < overlap.getLeft())
                parts[0].setRight(overlap.getLeft() - 1);
            else
                i = 0;
            if(getTop() < overlap.getTop())
                parts[i++].set(overlap.getLeft(), getTop(), overlap.getRight(), overlap.getTop() - 1);
            if(getBottom() > overlap.getBottom())
                parts[i++].set(overlap.getLeft(), overlap.getBottom() + 1, overlap.getRight(), getBottom());
            if(getRight() > overlap.getRight())
                parts[i++].set(overlap.getRight() + 1, getTop(), getRight(), getBottom());
        }
        return i;
    }

    public CellRange(int row, int col)
    {
        right = row;
        left = row;
        bottom = col;
        top = col;
    }

    /**
     * All bounds start at 0, which is the single cell (0, 0).
     */
    public CellRange()
    {
    }

    /**
     * Copies the bounds only; merged stays false.
     */
    public CellRange(CellRange range)
    {
        left = range.left;
        top = range.top;
        right = range.right;
        bottom = range.bottom;
    }

    public CellRange(int row1, int col1, int row2, int col2)
    {
        left = row1;
        top = col1;
        right = row2;
        bottom = col2;
    }

    /**
     * Takes the smaller start and the larger end on each axis, so the result also covers any gap
     * between the two ranges; for example, 1..2 and 5..6 give 1..6. Each line reads only the field
     * it writes, so this object may be an argument.
     */
    public void union(CellRange range1, CellRange range2)
    {
        top = range1.getTop() < range2.getTop() ? range1.getTop() : range2.getTop();
        bottom = range1.getBottom() > range2.getBottom() ? range1.getBottom() : range2.getBottom();
        left = range1.getLeft() < range2.getLeft() ? range1.getLeft() : range2.getLeft();
        right = range1.getRight() > range2.getRight() ? range1.getRight() : range2.getRight();
    }

    public int left;
    public int top;
    public int right;
    public int bottom;
    /**
     * Scratch ranges used only inside the synchronized block of subtract(CellRange); there are
     * four because subtract writes at most four pieces.
     */
    private static CellRange pool[] = {
        new CellRange(), new CellRange(), new CellRange(), new CellRange()
    };

    // The names other classes use for the bounds and tests above (rows run left to right).

    /** Set on the ranges that stand for merged cells. */
    public boolean merged;

    /**
     * No method in this class sets merged, so it is false unless a caller writes the field.
     */
    public boolean isMerged()
    {
        return merged;
    }

    /**
     * getStartRow through getEndCol return left, top, right and bottom, the same values as getRow1
     * through getCol2.
     */
    public final int getStartRow()
    {
        return left;
    }

    public final int getStartCol()
    {
        return top;
    }

    public final int getEndRow()
    {
        return right;
    }

    public final int getEndCol()
    {
        return bottom;
    }

    /**
     * Copies the four bounds through set(CellRange); merged is not copied.
     */
    public void copyFrom(CellRange range)
    {
        set(range);
    }

    public void copyRange(CellRange range)
    {
        set(range);
    }

    /** Sets the bounds by rows (top, bottom) and columns (left, right). */
    public void setBounds2(int topRow, int leftCol, int bottomRow, int rightCol)
    {
        set(topRow, leftCol, bottomRow, rightCol);
    }

    public void setRange(int row1, int col1, int row2, int col2)
    {
        set(row1, col1, row2, col2);
    }

    public void setCell(int row, int col)
    {
        set(row, col, row, col);
    }

    public void setCell(CellPoint point)
    {
        setCell(point.row, point.col);
    }

    /**
     * No reordering is done: a first point past the last leaves a reversed range until normalize
     * runs.
     */
    public void setCorners(CellPoint first, CellPoint last)
    {
        set(first.row, first.col, last.row, last.col);
    }

    /** Grows the range to take in point. */
    public void include(CellPoint point)
    {
        // point.row widens left..right and point.col widens top..bottom. A range made by new
        // CellRange() starts at (0, 0), so that cell stays inside; for example, including (5, 7)
        // gives 0..5 by 0..7.
        left = Math.min(left, point.row);
        right = Math.max(right, point.row);
        top = Math.min(top, point.col);
        bottom = Math.max(bottom, point.col);
    }

    public void setRowRange(int row1, int row2)
    {
        left = row1;
        right = row2;
    }

    public void setRowIndex(int row)
    {
        setRowRange(row, row);
    }

    public void setColumnRange(int col1, int col2)
    {
        top = col1;
        bottom = col2;
    }

    public void setColumnIndex(int col)
    {
        setColumnRange(col, col);
    }

    public void setTopBottom(int col1, int col2)
    {
        setColumnRange(col1, col2);
    }

    public boolean sameRange(CellRange range)
    {
        return equalsRange(range);
    }

    public boolean overlaps(int row1, int col1, int row2, int col2)
    {
        return intersects(row1, col1, row2, col2);
    }

    public boolean containsRange(CellRange range)
    {
        return contains(range);
    }

    /**
     * Builds a temporary range and applies the corner test of contains(CellRange).
     */
    public boolean containsRange(int row1, int col1, int row2, int col2)
    {
        return contains(new CellRange(row1, col1, row2, col2));
    }

    public boolean containsCell(int row, int col)
    {
        return contains(row, col);
    }

    /**
     * isEntireColumns, isEntireCols, isWholeColumns, isColRange and isColumnRange each return
     * isFullColumns.
     */
    public boolean isEntireColumns()
    {
        return isFullColumns();
    }

    public boolean isEntireCols()
    {
        return isFullColumns();
    }

    public boolean isWholeColumns()
    {
        return isFullColumns();
    }

    public boolean isColRange()
    {
        return isFullColumns();
    }

    public boolean isColumnRange()
    {
        return isFullColumns();
    }

    /**
     * isEntireRows, isWholeRows and isRowRange each return isFullRows.
     */
    public boolean isEntireRows()
    {
        return isFullRows();
    }

    public boolean isWholeRows()
    {
        return isFullRows();
    }

    public boolean isRowRange()
    {
        return isFullRows();
    }

    /**
     * True when either axis spans its full extent.
     */
    public boolean isUnbounded()
    {
        return isFullRows() || isFullColumns();
    }
}
