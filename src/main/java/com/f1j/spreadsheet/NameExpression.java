/*
 * Holds a list of cell ranges on one sheet, stored in a reusable array whose first count slots are
 * in use. grow and appendRange add slots and reuse old CellRange objects where the array is
 * already large enough, so every add path overwrites the slot it gets. The class builds lists cell
 * by cell or range by range, copies and compares them, formats them as text with optional external
 * and sheet prefixes, and writes and reads them as a count, a sheet name and four ints per range.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CharWeight;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.ParseConstants;
import com.calnodor.util.TextBuffer;

import java.io.Serializable;

public class NameExpression extends Obj
   implements ParseConstants, Serializable
   {
    /**
     * Slots past count stay allocated and may hold old values until grow hands them out again.
     */
    public CellRange[] ranges;
    public int count;
    /**
     * Transient, so Java serialization skips it; writeRanges stores the sheet by name instead.
     */
    public transient SheetImpl sheet;

    /**
     * Grows a single-row or single-column range by the given cell, or adds the cell as a new range.
     */
    public void extendOrAdd(int col, int row)
	{
        int size = size();
        boolean extended = false;
        for(int i = 0; i < size; i++)
        {
            CellRange range = ranges[i];
            // The row test comes first, and only the first matching range grows. A single cell at
            // col 3, row 3 grows right for (4, 3) and down for (3, 4).
            if(range.bottom - range.top == 0 && range.top == row && col == range.right + 1)
            {
                extended = true;
                range.right++;
                break;
            }
            range = ranges[i];
            if(range.right - range.left == 0 && range.left == col && row == range.bottom + 1)
            {
                extended = true;
                 range.bottom++;
                break;
            }
        }
        // No range was adjacent, so the cell becomes a new one-cell range.
        if(!extended)
            addRange(col, row, col, row);
    }

    public void addRange(int col1, int row1, int col2, int row2)
	{
        CellRange subrange = appendRange();
        subrange.setRange(col1, row1, col2, row2);
    }

    /** Adds the range row1, col1 to row2, col2 of sheet1, which becomes this expression's sheet. */
    public void addRange(SheetImpl sheet1, int row1, int col1, int row2, int col2)
	{
        sheet = sheet1;
        // the four-argument form fills left/right (rows) first, then top/bottom (columns)
        addRange(row1, col1, row2, col2);
    }

    public void addCell(CellPoint point)
	{
        CellRange subrange = appendRange();
        subrange.setCell(point);
    }

    public void addCellRange(CellPoint point1, CellPoint point2)
	{
        CellRange subrange = appendRange();
        subrange.setCorners(point1, point2);
    }

    public void addRangeItem(CellRange range)
	{
        CellRange subrange = appendRange();
        subrange.copyFrom(range);
    }

    public void insertRanges(int size, CellRange rangeArray[])
	{
        // count grows first, then copying runs from the last new slot down to slot oldSize; a size
        // of 0 or less changes nothing.
        if(size > 0)
        {
            int oldSize = count;
            grow(size);
            for(size--; size >= 0; size--)
                ranges[oldSize + size].copyFrom(rangeArray[size]);
        }
    }

    public void appendRanges(NameExpression nameExpr)
	{
        insertRanges(nameExpr.size(), nameExpr.ranges);
    }

    public void clear()
	{
        // Keeps the array so later appends reuse its CellRange objects.
        count = 0;
        sheet = null;
    }

    public Obj clone(CopyInfo copyInfo) throws F1Exception
	{
        NameExpression nameExpression = new NameExpression();
        nameExpression.copy(this, copyInfo);
        return nameExpression;
    }

    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception
	{
        // The sheet taken over by assignRanges is replaced by the CopyContext's source sheet;
        // copyInfo must be a CopyContext or the cast fails.
        super.copy(obj, copyInfo);
        assignRanges((NameExpression)obj);
        sheet = ((CopyContext) copyInfo).srcSheet;
    }


    public void assignRanges(NameExpression nameExpr)
	{
        clear();
        sheet = nameExpr.sheet;
        insertRanges(nameExpr.size(), nameExpr.ranges);
    }

    public boolean sameRanges(NameExpression oldRanges)
    {
        // Order matters: the same ranges in a different order compare as different.
        if(this.count == oldRanges.count)
        {
            for (int i = 0; i < this.count; i++)
            {
                if (!this.ranges[i].sameRange(oldRanges.ranges[i]))
                    return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public int size()
	{
        return count;
    }

    public CellRange rangeAt(int index)
	{
        // index is not checked against count, so an index past count returns a leftover slot, and
        // one past the array throws.
        return ranges[index];
    }

    public int getRangeCount()
	{
        return size();
    }

    public CellRange getRange(int index)
	{
        return rangeAt(index);
    }

    public void grow(int newSize)
	{
        // Capacity grows to exactly count + newSize. With length 2 and count 2, grow(3) gives
        // length 5 with fresh ranges in slots 2 to 4; with enough capacity only count changes.
        int oldSize = ranges != null ? ranges.length : 0;
        if(oldSize < count + newSize)
        {
            CellRange grown[] = new CellRange[count + newSize];
            if(oldSize > 0)
                System.arraycopy(ranges, 0, grown, 0, oldSize);
            while(oldSize < grown.length)
                grown[oldSize++] = new CellRange();
            ranges = grown;
        }
        count += newSize;
    }

    public CellRange appendRange()
	{
        grow(1);
        // The returned slot may keep old values when reused, so callers set it right away.
        return ranges[count - 1];
    }

    public boolean containsCell(int col, int row)
	{
        for(int i = 0; i < count; i++)
        {
            if(ranges[i].contains(col, row))
                return true;
        }

        return false;
    }

    public boolean isNotEmpty()
	{
        return size() > 0;
    }

    public boolean isSingleRange()
	{
        return size() == 1;
    }

    public TextBuffer toText(BasicLocaleInfo localeInfo)
	{
        return toText(localeInfo, false, false,null);
    }

    public TextBuffer toText(BasicLocaleInfo localeInfo,String externalName)
	{
        return toText(localeInfo, false, false,externalName);
    }

    public TextBuffer toText(BasicLocaleInfo localeInfo, boolean rAbs, boolean cAbs,String externalName)
	{
        TextBuffer text = new TextBuffer();
        // No sheet is passed, so toText never writes a sheet prefix.
        formatRanges(size(), ranges, text, rAbs, cAbs, null, localeInfo,externalName);
        return text;
    }

    public static void formatRanges(int rangesCount, CellRange subranges[],
                             TextBuffer textBuffer, boolean topRmode,
                             boolean leftRmode, SheetImpl sheet,BasicLocaleInfo localeInfo
                             ,String externalName)
	{
        CharWeight listSeparator = localeInfo.m_ctListSeparator;
        textBuffer.clear();
        for(int i = 0; i < rangesCount; i++)
        {
            CellRange subrange = subranges[i];
            // textBuffer was cleared above, so the separator goes before every range except the
            // first.
            if(textBuffer.length != 0)
                textBuffer.appendSymbol(listSeparator);
            if(externalName!=null)
            {
               textBuffer.appendChar('@');
               textBuffer.appendString(externalName);
               textBuffer.appendChar('!');
            }
            if(sheet != null)
            {
               textBuffer.appendChar('\'');
               textBuffer.appendString(sheet.getName());
               textBuffer.appendChar('\'');
               textBuffer.appendChar('!');
            }


            // With externalName, each range is written as its top-left cell only.
            if(externalName!=null)
            {
               // The same absolute flags are passed for both corners of the range.
               VersionInfo.formatRange(subrange.getLeft(), subrange.getTop(), subrange.getLeft(), subrange.getTop(), topRmode, leftRmode, topRmode,
                                    leftRmode, false, textBuffer);
            }
            else
            {
               VersionInfo.formatRange(subrange.getLeft(), subrange.getTop(), subrange.getRight(), subrange.getBottom(), topRmode, leftRmode, topRmode,
                                    leftRmode, false, textBuffer);
            }
        }
    }

    public NameExpression()
	{
    }

    public NameExpression(NameExpression nameExpr)
	{
        assignRanges(nameExpr);
    }

    public NameExpression(BookImpl book, BinaryReader binStream) throws Exception
    {
        // Layout mirrors writeRanges: a count, the sheet name, then four ints per range in left,
        // top, right, bottom order. A count of 0 or less reads nothing more and leaves the
        // expression empty.
        int count = binStream.readInt();
        if(count > 0)
        {
            String sheetName = binStream.readString();
            int refCol = binStream.readInt();
            int refRow = binStream.readInt();
            int endCol = binStream.readInt();
            int endRow = binStream.readInt();
            // The first range goes through setSingleRange, which also sets sheet from the name
            // lookup.
            setSingleRange(book.getSheetByName(sheetName), refCol, refRow, endCol, endRow);
            for(int i = 1; i < count; i++)
                addRange(binStream.readInt(), binStream.readInt(), binStream.readInt(), binStream.readInt());
            return;
        }
    }

    public void writeRanges(DataWriter binStream) throws Exception
    {
        // Without a sheet or any ranges only a zero count is written, which the reading
        // constructor turns into an empty expression.
        if(sheet != null && ranges != null && count > 0)
        {
            binStream.writeInt(count);
            binStream.writeStringValue(sheet.getName());
            for(int i = 0; i < count; i++)
            {
                binStream.writeInt(ranges[i].getLeft());
                binStream.writeInt(ranges[i].getTop());
                binStream.writeInt(ranges[i].getRight());
                binStream.writeInt(ranges[i].getBottom());
            }

            return;
        } else
        {
            binStream.writeInt(0);
            return;
        }
    }

    public void setSingleRange(SheetImpl sheet1, int col1, int row1, int col2, int row2)
	{
        sheet = sheet1;
        if(ranges == null)
        {
            CellRange subrange = appendRange();
            subrange.setRange(col1, row1, col2, row2);
        } else
        {
            // With an existing array, slot 0 is reused and count drops to 1, discarding any other
            // ranges.
            count = 1;
            ranges[0].setRange(col1, row1, col2, row2);
        }
    }

 }
