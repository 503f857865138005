/*
 * Lists what callers use of a series of entries: validity, order, labels, type, manual bounds,
 * enabled state and font-shrinking options. ChartSeries implements it.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;

public interface SeriesView extends ChartElementView {
    boolean isValid();

    int getMinOrder();

    int getIndex();

    int getCount();

    PointInterface getSeriesItem(int index);

    String[] getLabels();

    short getType();

    BoundsRect getManualBounds();

    boolean getFlags();

    boolean isLabelsVisible();

    boolean isEnabled();

    void setType(short value);

    void setFormatValues(int left, int top);

    /** The size of the manual bounds, in the same units as setFormatValues. */
    default void setLogicalSize(int width, int height) {
        // Writes straight into the rect that getManualBounds returns; for ChartSeries that is its
        // own format field, and nothing reports the change.
        getManualBounds().width = width;
        getManualBounds().height = height;
    }

    void setEnabled(boolean value);

    void hideLabels();

    void populate();

    boolean isScaleToFit();

    void resetPosition();

    int getFontSize();

    int getMinFontSize();

    boolean isAutoShrink();

    boolean isKeyAligned();
}
