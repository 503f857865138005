package com.f1j.ss.report;

import com.calnodor.util.F1Exception;
import com.calnodor.util.ObjectList;

/**
 * The bands of a report, each shown or left out of the report.
 */
public class ReportIterator {
    private final ReportSheet report;

    public ReportIterator(ReportSheet report) {
        this.report = report;
    }

    public String[] getBandNames() {
        ObjectList entries = report.getLayout().getEntries();
        String[] names = new String[entries.getSize()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((CellView) entries.getObject(i)).getName();
        return names;
    }

    public boolean isBandIncluded(int index) {
        int[] counts = report.getHiddenIndexes();
        // No counts, or an index past them, means shown. A count of zero hides the band.
        return counts == null || index >= counts.length || counts[index] > 0;
    }

    /**
     * Shows the band with one row, or hides it.
     */
    public void setBandIncluded(int index, boolean included) throws F1Exception {
        int n = report.getLayout().getEntries().getSize();
        int[] old = report.getHiddenIndexes();
        // Long enough for every band, the index and the old counts. With 3 bands, index 4 and 2
        // old counts, the length is 5.
        int[] counts = new int[Math.max(Math.max(n, index + 1), old != null ? old.length : 0)];
        for (int i = 0; i < counts.length; i++)
            counts[i] = old != null && i < old.length ? old[i] : 1;
        // Showing keeps a count above 1. Hiding sets 0.
        counts[index] = included ? Math.max(counts[index], 1) : 0;
        report.setHiddenIndexes(counts);
    }
}
