package com.f1j.ss.report;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.Sheet;

/**
 * The cells a report section takes on the sheet. A record is an insert, an update or a delete
 * of the section's cells.
 */
public class CellRecord {
    /**
     * write stores the kind as this int, so these values must not change.
     */
    public static final int INSERT = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;

    private final CellView section;
    private final int kind;
    private final CellRange range;
    private final Sheet sheet;
    private boolean active = true;

    public CellRecord(Sheet sheet, CellView section, int kind, CellRange range) {
        this.sheet = sheet;
        this.section = section;
        this.kind = kind;
        this.range = range;
    }

    /**
     * Visits the record's cells row by row; false when the visitor stopped the walk.
     */
    public boolean forEachCell(ReportVisitor visitor) {
        // A new walker on each call, so walks never share a position.
        return new CellWalker(sheet, range).visit(visitor);
    }

    public int getKind() {
        return kind;
    }

    public CellView getSection() {
        return section;
    }

    public CellView getView() {
        return section;
    }

    public ReportGroup getGroup() {
        // A new group on each call, wrapping this record's section.
        return new ReportGroup(section);
    }

    public String getName() {
        return section.getName();
    }

    public CellRange getRange() {
        return range;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean intersects(int left, int top, int right, int bottom) {
        return range.intersects(left, top, right, bottom);
    }

    void write(DataWriter out) throws Exception {
        out.writeInt(kind);
        // Layout: kind, active as 1 or 0, then left, top, right and bottom. read must take them in
        // this order.
        out.writeInt(active ? 1 : 0);
        out.writeInt(range.getLeft());
        out.writeInt(range.getTop());
        out.writeInt(range.getRight());
        out.writeInt(range.getBottom());
    }

    static CellRecord read(Sheet sheet, CellView section, BinaryReader in) throws Exception {
        int kind = in.readInt();
        // Any nonzero value reads as active.
        boolean active = in.readInt() != 0;
        CellRange r = new CellRange(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        CellRecord rec = new CellRecord(sheet, section, kind, r);
        // Set after construction, since the constructor always starts a record active.
        rec.active = active;
        return rec;
    }
}
