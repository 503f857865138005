package com.f1j.chart;

import java.util.EventObject;

/**
 * A hyperlink, selection or view event of a chart view; its source is the view.
 */
public class ChartEventArgs extends EventObject {
    /**
     * The view becomes the event source; EventObject rejects a null source.
     */
    public ChartEventArgs(ChartHost source) {
        super(source);
    }
}
