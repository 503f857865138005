package com.f1j.ss.report;

/**
 * Visits the records of a report model. Each method returns false to stop the walk; by default
 * all of them go on.
 */
public abstract class ReportTreeVisitor {
    public boolean visitInsert(CellRecord record) {
        return true;
    }

    public boolean visitUpdate(CellRecord record) {
        return true;
    }

    public boolean visitDelete(CellRecord record) {
        return true;
    }

    /**
     * By default every callback returns true, so a subclass that overrides only visitInsert still
     * sees every group and detail record.
     */
    public boolean startGroup(CellRecord record) {
        return true;
    }

    public boolean startDetail(CellRecord record) {
        return true;
    }

    public boolean endGroup(CellRecord record) {
        return true;
    }
}
