package com.f1j.chart;

import java.util.EventListener;

/**
 * Receives the change events of a chart model.
 */
public interface ChartListener extends EventListener {
    /**
     * Every method but modified is abstract, so each listener must handle all eight events.
     */
    void chartChanged(ChartEvent event);

    void titleChanged(ChartEvent event);

    void axisChanged(ChartEvent event);

    void dataPointChanged(ChartEvent event);

    void legendChanged(ChartEvent event);

    void plotChanged(ChartEvent event);

    void seriesChanged(ChartEvent event);

    void dataChanged(ChartEvent event);

    /**
     * The model was modified in a way no change event describes; views that keep nothing derived
     * from the model can ignore it.
     */
    default void modified() {
    }
}
