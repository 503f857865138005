package com.f1j.spreadsheet;

/** Where a chart is shown: the component showing it in a sheet painter's view, linked to the next place. */
public class ViewAnchor {
    /**
     * Links to the next place the same chart is shown.
     */
    ViewAnchor next;
    Object component;
    DrawContext owner;
}
