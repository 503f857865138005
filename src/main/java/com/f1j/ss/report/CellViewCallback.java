package com.f1j.ss.report;

/**
 * Receives the change events of a report band.
 */
public interface CellViewCallback {
    void onChanged(CellView view);

    /**
     * Called with the band taken out of the report.
     */
    void onRemoved(CellView view);
}
