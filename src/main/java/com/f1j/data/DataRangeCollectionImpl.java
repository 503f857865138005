package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Sheet;
import com.f1j.ss.report.ReportDataRange;
import com.f1j.ss.report.ReportRangeCollection;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The data ranges of a sheet, kept in the order they were added.
 */
public class DataRangeCollectionImpl extends Obj implements DataRangeCollection, ReportRangeCollection {

    private final Sheet sheet;
    private final Vector ranges = new Vector();

    public DataRangeCollectionImpl(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Adds a range of the given type: 0 a data range, 1 a report range.
     */
    public DataRange add(String name, int top, int left, int bottom, int right, boolean allowOverlap,
            int type) throws F1Exception {
        // Names are unique ignoring case, because find uses equalsIgnoreCase. The check runs
        // before the range is built, so a duplicate fails with error 57 and nothing is added.
        if (find(name) != null)
            throwF1Exception((short) 57);
        DataRangeImpl range = type == 1
                ? ReportDataRange.create(sheet, name, top, left, bottom, right)
                : new DataRangeImpl(sheet, name, top, left, bottom, right, false);
        // The new range is not in the list yet, so it is never compared with itself. A failed
        // check leaves the collection unchanged.
        if (!allowOverlap)
            checkPlacement(range, top, left, bottom, right);
        ranges.addElement(range);
        markModified();
        return range;
    }

    public DataRange factory(String name, int row, int col) throws F1Exception {
        // Makes a one-cell range at the given cell, with overlap not allowed.
        return add(name, row, col, row, col, false, 0);
    }

    public DataRange factory(String name, int top, int left, int bottom, int right) throws F1Exception {
        return add(name, top, left, bottom, right, false, 0);
    }

    public DataRange createReportRange(String name, int top, int left, int bottom, int right)
            throws F1Exception {
        return add(name, top, left, bottom, right, false, 1);
    }

    public DataRange createRange(String name, int row, int col, boolean allowOverlap) throws F1Exception {
        return add(name, row, col, row, col, allowOverlap, 1);
    }

    /**
     * Fails with error 7 when the bounds would overlap a range other than the given one.
     */
    public void checkPlacement(DataRange range, int top, int left, int bottom, int right)
            throws F1Exception {
        CellRange cells = new CellRange(top, left, bottom, right);
        for (int i = 0; i < ranges.size(); i++) {
            DataRange other = (DataRange) ranges.elementAt(i);
            // The given range is skipped so that a range already held here can be checked against
            // new bounds of its own.
            if (other != range && other.getRange().intersects(cells))
                throwF1Exception((short) 7);
        }
    }

    public void delete(DataRange range) throws F1Exception {
        // A null range, or one not held here, is ignored, so a second delete does nothing. The
        // range drops its query link before it leaves the list.
        if (range == null || !ranges.contains(range))
            return;
        ((DataRangeImpl) range).delete();
        ranges.removeElement(range);
        markModified();
    }

    /**
     * A null name finds nothing. Otherwise the first match in insertion order wins.
     */
    public DataRange find(String name) {
        if (name == null)
            return null;
        for (int i = 0; i < ranges.size(); i++) {
            DataRange r = (DataRange) ranges.elementAt(i);
            if (name.equalsIgnoreCase(r.getName()))
                return r;
        }
        return null;
    }

    /**
     * Ranges added with overlap allowed can share cells. The earliest added range that contains
     * the cell is the one returned.
     */
    public DataRange find(int row, int col) {
        for (int i = 0; i < ranges.size(); i++) {
            DataRange r = (DataRange) ranges.elementAt(i);
            if (r.getRange().contains(row, col))
                return r;
        }
        return null;
    }

    /**
     * Returns a new array in insertion order on each call. Changing the array leaves the
     * collection as it is.
     */
    public DataRange[] get() {
        DataRange[] result = new DataRange[ranges.size()];
        ranges.copyInto(result);
        return result;
    }

    public Enumeration elements() {
        // The enumeration walks the list itself, not a copy.
        return ranges.elements();
    }

    public DataRange getDataRange(int index) {
        // Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to getSize() - 1.
        return (DataRange) ranges.elementAt(index);
    }

    public String[] getNames() {
        String[] names = new String[ranges.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((DataRange) ranges.elementAt(i)).getName();
        return names;
    }

    public int getSize() {
        return ranges.size();
    }

    public int indexOf(DataRange range) {
        // Returns -1 when the range is not held here.
        return ranges.indexOf(range);
    }

    public boolean intersects(CellRange cells) {
        for (int i = 0; i < ranges.size(); i++) {
            if (((DataRange) ranges.elementAt(i)).getRange().intersects(cells))
                return true;
        }
        return false;
    }

    /**
     * The range must be a DataRangeImpl. The book is marked modified even when the query was
     * already linked.
     */
    public void setDataQuery(DataRange range, DataQuery query) throws F1Exception {
        ((DataRangeImpl) range).applyQuery(query);
        markModified();
    }

    /**
     * Links the range to the source's first query, making one named after the source if it has
     * none.
     */
    public void setDataSource(DataRange range, Source source) throws F1Exception {
        DataQueryCollection queries = source.getDataQueryCollection();
        DataQuery[] q = queries.get();
        // When the source has no queries, a new query named after the source is made and linked.
        DataQuery query = q != null && q.length > 0 ? q[0] : queries.factory(source.getName());
        setDataQuery(range, query);
    }

    public DataRange read(BinaryReader reader, int subtype, int[] hiddenIndexes) throws Exception {
        DataRangeImpl range = subtype == 5
                ? ReportDataRange.read(this, sheet, reader, hiddenIndexes)
                : new DataRangeImpl(this, sheet, reader);
        range.getQuery(); // the book's sources come first in the file, so the range joins its query
        // Adding while reading does not mark the book modified, unlike add.
        ranges.addElement(range);
        return range;
    }

    private void markModified() {
        BookImpl book = (BookImpl) sheet.getBook();
        // A sheet with no book has nothing to mark.
        if (book != null)
            book.markModified(true);
    }
}
