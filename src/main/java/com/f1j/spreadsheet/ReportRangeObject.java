package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.f1j.ss.report.ReportDataRange;

/**
 * The sheet object that ties a report data range to its sheet, so the range is saved, copied
 * and undone with the sheet's objects. designMode is set while the report is being designed.
 */
public class ReportRangeObject extends ControlObject {
    ReportDataRange reportRange;
    public boolean designMode;

    public ReportRangeObject(ReportDataRange range) {
        super((SheetImpl) range.getSheet());
        this.reportRange = range;
        sheet.objectList.append(this);
    }

    /** An object of range on sheet, which the caller adds to the sheet's objects. */
    ReportRangeObject(SheetImpl sheet, ReportDataRange range) {
        super(sheet);
        this.reportRange = range;
    }

    public ReportDataRange getReportRange() {
        return reportRange;
    }

    public void setReportRange(ReportDataRange range) {
        this.reportRange = range;
    }

    /** Marks the object changed, so the undo record of the edit keeps the range's state. */
    public void fixupUndo() {
        sheet.invalidateObject(this, false, false);
    }

    /** Writes nothing: the range is saved with the sheet's data ranges and makes its object again. */
    public boolean writeObj(DataWriter writer) {
        return false;
    }

    GRObject copyTo(SheetImpl target, CopyInfo info) throws F1Exception {
        ReportRangeObject copy = new ReportRangeObject(target, reportRange);
        copy.designMode = designMode;
        return copy;
    }
}
