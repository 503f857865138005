package com.f1j.ss.report;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.ObjectList;

import java.util.Vector;

/**
 * Lays the bands of a report out on the sheet: a header record per band from the root band to the
 * detail band, then a footer record per band from the innermost band out to the root, stacked
 * downward from the origin cell and as wide as the report range. Each record takes the number of
 * rows given by the row counts (one when none is set; zero hides it).
 */
public class ReportModel {

    /**
     * IDLE until start and again after release. Only RUNNING makes isRunning true.
     */
    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int FINISHED = 3;

    private final ReportSheet owner;
    private final Vector records = new Vector();
    private final Vector footers = new Vector();
    /**
     * Indexed by record position in rebuild. A missing entry means one row; zero or less makes the
     * record inactive.
     */
    private int[] rowCounts;
    /**
     * -1 until set. rebuild then takes the report range's top-left cell and keeps it.
     */
    private int originCol = -1;
    private int originRow = -1;
    private int state = IDLE;

    public ReportModel(ReportSheet owner) {
        this.owner = owner;
    }

    /**
     * Reads what {@link #write(DataWriter)} wrote.
     */
    public ReportModel(ReportSheet owner, BinaryReader in) throws Exception {
        this.owner = owner;
        originCol = in.readInt();
        originRow = in.readInt();
        int n = in.readInt();
        // A negative count means no counts, as write stores -1 for null.
        rowCounts = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++)
            rowCounts[i] = in.readInt();
        int count = in.readInt();
        ObjectList entries = entries();
        for (int i = 0; i < count; i++) {
            int index = in.readInt();
            // An index with no band, such as the -1 write stores, still has its fields read, but
            // the record is dropped.
            CellView section = entries != null && index < entries.getSize()
                    ? (CellView) entries.getObject(index) : null;
            // Read even when the band is gone, so the stream stays in step with the next record.
            CellRecord rec = CellRecord.read(owner.getSheet(), section, in);
            // With 5 records, (5+1)/2 is 3, so records 0 to 2 are headers and 3 to 4 are footers.
            if (section != null)
                records.addElement(rec);
            // the headers come first, one more than the footers
            if (section != null && i >= (count + 1) / 2)
                footers.addElement(rec);
        }
    }

    public void write(DataWriter out) throws Exception {
        out.writeInt(originCol);
        out.writeInt(originRow);
        // -1 marks null counts, which the reader turns back into null.
        out.writeInt(rowCounts == null ? -1 : rowCounts.length);
        for (int i = 0; rowCounts != null && i < rowCounts.length; i++)
            out.writeInt(rowCounts[i]);
        out.writeInt(records.size());
        ObjectList entries = entries();
        for (int i = 0; i < records.size(); i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            // Bands are stored by their position in the layout. A band no longer there writes -1.
            out.writeInt(indexOf(entries, rec.getSection()));
            rec.write(out);
        }
    }

    public void copy(ReportModel other, CopyInfo ci) {
        originCol = other.originCol;
        originRow = other.originRow;
        // Cloned so the two models never share one counts array. The records are laid out again on
        // this model's own sheet.
        rowCounts = other.rowCounts == null ? null : other.rowCounts.clone();
        rebuild();
    }

    private ObjectList entries() {
        ReportBands layout = owner.getLayout();
        return layout == null ? null : layout.getEntries();
    }

    private static int indexOf(ObjectList entries, CellView view) {
        for (int i = 0; entries != null && i < entries.getSize(); i++)
            if (entries.getObject(i) == view)
                return i;
        return -1;
    }

    /**
     * Lays the bands out again from the origin.
     */
    private void rebuild() {
        records.removeAllElements();
        footers.removeAllElements();
        ObjectList entries = entries();
        CellRange area = owner.getReportRange().getRange();
        // An unset origin falls back to the report range's top-left cell.
        if (originCol < 0 || originRow < 0) {
            originCol = area.getCol1();
            originRow = area.getRow1();
        }
        // Span minus one, since records run from originCol to originCol+width inclusive. A
        // reversed range gives one column.
        int width = Math.max(area.getCol2() - area.getCol1(), 0);
        int row = originRow;
        int n = entries == null ? 0 : entries.getSize();
        // the headers from the root band down, the detail band, then each band's footer from the
        // innermost band out
        for (int k = 0; k < 2 * n - 1; k++) {
            // 2n-1 records: n headers and n-1 footers, since the detail band has no footer. With
            // n=3 the bands go 0, 1, 2, 1, 0. With no bands, the loop never runs.
            int i = k < n ? k : 2 * n - 2 - k;
            // Counts are indexed by record position k, not by band.
            int height = rowCounts != null && k < rowCounts.length ? rowCounts[k] : 1;
            // A hidden record still gets a one-row range, so its range is never empty.
            CellRange r = new CellRange(row, originCol, row + Math.max(height, 1) - 1, originCol + width);
            CellRecord rec = new CellRecord(owner.getSheet(), (CellView) entries.getObject(i), CellRecord.UPDATE, r);
            // A height of zero or less leaves the record inactive, so lookups and getTarget skip
            // it.
            rec.setActive(height > 0);
            records.addElement(rec);
            if (k >= n)
                footers.addElement(rec);
            // A hidden record takes no rows, so the next record starts on the same row.
            row += Math.max(height, 0);
        }
    }

    public void start() {
        // Lays the bands out only when there are no records yet.
        if (records.isEmpty())
            rebuild();
        state = RUNNING;
    }

    public void pause() {
        state = PAUSED;
    }

    public void finish() {
        state = FINISHED;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public void reset() {
        rebuild();
    }

    public void release() {
        // Empty records make the next start, getTarget or traverse lay the bands out again.
        records.removeAllElements();
        state = IDLE;
    }

    public void fixupUndo() {
        rebuild();
    }

    public void setOrigin(int row, int col) {
        originCol = col;
        originRow = row;
        rebuild();
    }

    public void move(int rows, int cols) {
        // Without an origin there is nothing to shift; rebuild takes the range's corner instead.
        if (originCol >= 0) {
            originCol += cols;
            originRow += rows;
        }
        rebuild();
    }

    public int[] getHiddenIndexes() {
        return rowCounts;
    }

    public void setHiddenIndexes(int[] counts) {
        // Kept as the given array, and applied by the rebuild that follows.
        rowCounts = counts;
        rebuild();
    }

    /**
     * The cells all active records take, or the report range when there are none.
     */
    public CellRange getTarget() {
        if (records.isEmpty())
            rebuild();
        CellRange target = null;
        for (int i = 0; i < records.size(); i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            if (!rec.isActive())
                continue;
            CellRange r = rec.getRange();
            // Grows to the smallest box that holds every active record.
            if (target == null)
                target = new CellRange(r);
            else
                target.set(Math.min(target.getLeft(), r.getLeft()), Math.min(target.getTop(), r.getTop()),
                        Math.max(target.getRight(), r.getRight()), Math.max(target.getBottom(), r.getBottom()));
        }
        // With no active record, a new range matching the report range.
        return target != null ? target : new CellRange(owner.getReportRange().getRange());
    }

    public CellRecord getRecord(int row, int col) {
        for (int i = 0; i < records.size(); i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            // Inactive records take no cells. The first match wins.
            if (rec.isActive() && rec.getRange().contains(row, col))
                return rec;
        }
        return null;
    }

    /** The record at the cell, given column first. */
    public CellRecord getCell(int col, int row) {
        return getRecord(row, col);
    }

    public boolean contains(int left, int top, int right, int bottom) {
        for (int i = 0; i < records.size(); i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            if (rec.isActive() && rec.intersects(left, top, right, bottom))
                return true;
        }
        return false;
    }

    /** The record after the given one, or the first for null. */
    public CellRecord nextRecord(CellRecord last) {
        int i = last == null ? 0 : records.indexOf(last) + 1;
        // A record not in the list gives null: indexOf is -1, so i is 0 while last is not null.
        return i > 0 || last == null ? (i < records.size() ? (CellRecord) records.elementAt(i) : null) : null;
    }

    /** Passes every record to the visitor as an update. */
    public void accept(ReportTreeVisitor visitor) {
        for (int i = 0; i < records.size(); i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            boolean go;
            // Any kind other than INSERT or DELETE goes to visitUpdate.
            switch (rec.getKind()) {
                case CellRecord.INSERT:
                    go = visitor.visitInsert(rec);
                    break;
                case CellRecord.DELETE:
                    go = visitor.visitDelete(rec);
                    break;
                default:
                    go = visitor.visitUpdate(rec);
                    break;
            }
            // A false from the visitor stops the walk.
            if (!go)
                return;
        }
    }

    /**
     * Walks the bands as nested groups: startGroup for each band from the root down, startDetail
     * for the detail band, then endGroup with each band's footer from the innermost band out to the
     * root, the bands whose output the exporter nests.
     */
    public void traverse(ReportTreeVisitor visitor) {
        if (records.isEmpty())
            rebuild();
        // Headers and the detail lead the list. With 5 records and 2 footers, 3 are opened.
        int n = records.size() - footers.size();
        for (int i = 0; i < n; i++) {
            CellRecord rec = (CellRecord) records.elementAt(i);
            // Only the detail band opens a detail; every other band opens a group.
            boolean go = rec.getSection().isRow() ? visitor.startDetail(rec) : visitor.startGroup(rec);
            if (!go)
                return;
        }
        for (int i = 0; i < footers.size(); i++) {
            // Stops at the first footer the visitor refuses.
            if (!visitor.endGroup((CellRecord) footers.elementAt(i)))
                return;
        }
    }
}
