package com.f1j.spreadsheet;

import com.f1j.ss.report.ReportDataRange;

public class ReportRangeObject {
    int reportRange;
    boolean m_bDeleted;
    Object designMode;

    public ReportRangeObject(ReportDataRange reportDataRange) {
    }

    public int getReportRange() {
        return reportRange;
    }

    public void setReportRange(ReportDataRange reportDataRange) {
        this.reportRange = reportDataRange;
    }

    public void fixupUndo() {
    }

    public void delete() {
    }
}
