package com.f1j.spreadsheet;

import com.f1j.ss.report.ReportDataRange;

public class ChartReportBinding {
    boolean active;
    SelectionModel selection;
    ReportDataRange range;

    public ChartReportBinding(GRChart gRChart) {
    }

    public void copyFrom(ChartReportBinding chartReportBinding, CopyContext copyContext) {
    }

    public void setRange(ReportDataRange rng) {
        this.range = rng;
    }

    public void setSelection(SelectionModel sel) {
        this.selection = sel;
    }

    public void unbind() {
    }

    public void dispose() {
    }

    public void detach() {
    }

    public boolean isActive() {
        return active;
    }
}
