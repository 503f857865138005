package com.f1j.spreadsheet;

/**
 * Pairs a chart with whether it came from a report.
 */
public class ChartReportInfo {
    boolean fromReport;
    Object chart;

    public Object getChart() {
        return chart;
    }

    public boolean isFromReport() {
        return fromReport;
    }
}
