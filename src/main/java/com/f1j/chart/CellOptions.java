package com.f1j.chart;

/**
 * Per-point options a series view reads from its spec.
 */
interface CellOptions {
    /**
     * For a CellRegion, true once it is bound to a series view.
     */
    boolean isSelected();
}
