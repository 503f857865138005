/*
 * Turns a record's cells into an XML fragment. It reads the sheet, a range view, a snapshot, the
 * query source and the defined names from the report once, at construction. buildFragment then
 * hands the writer to a RangeCellWriter for each cell of the record.
 */
package com.f1j.ss.report.xsl;

import com.f1j.data.LinkTypeEnum;
import com.f1j.spreadsheet.Sheet;
import com.f1j.ss.report.ReportSheet;
import com.f1j.ss.report.ReportStyleSet;
import com.f1j.ss.report.ReportSnapshot;
import com.f1j.ss.report.QueryBinding;
import com.f1j.ss.report.CellRecord;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public final class RangeFragmentWriter extends XmlFragmentWriter
{
    GridAccessor gridAccessor;
    Sheet sheet;
    ReportStyleSet formatter;
    ReportSnapshot snapshot;
    QueryBinding report;
    ReportSheet.DefinedNameSet layoutInfo;
    int firstRow;
    int firstCol;
    
    /**
     * All report state is read here, so the writer shows the report as it was when the writer was
     * created.
     */
    public RangeFragmentWriter(final ReportSheet reportSheet, final GridAccessor gridAccessor) {
        super();
        this.gridAccessor = gridAccessor;
        this.layoutInfo = reportSheet.collectDefinedNames();
        this.sheet = reportSheet.getSheet();
        this.formatter = reportSheet.createRangeView();
        this.snapshot = reportSheet.createSnapshot();
        this.report = reportSheet.getQuerySource();
        this.firstRow = reportSheet.getTargetSelection().getLeft();
        this.firstCol = reportSheet.getTargetSelection().getTop();
    }
    
    @Override
    public DocumentFragment buildFragment(final Document document, final CellRecord cellRecord) {
        super.buildFragment(document, cellRecord);
        // RangeCellWriter gets this writer, so it can reach the fragment and the state read at
        // construction.
        cellRecord.forEachCell(new RangeCellWriter(this));
        return super.fragment;
    }
    
    /**
     * Returns the name LinkTypeEnum gives the number, or the number's decimal text when it has
     * none; an unnamed 7 yields "7".
     */
    static String columnName(final int i) {
        final LinkTypeEnum instance = LinkTypeEnum.getInstance();
        String name;
        if ((name = instance.nameOf(i)) == null) {
            name = String.valueOf(i);
        }
        return name;
    }
}
