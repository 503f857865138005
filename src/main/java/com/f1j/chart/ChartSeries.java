/*
 * Keeps a chart's list of legend entries, each a PointBase taken from the chart data, along with
 * the entry type, manual bounds and enabled state. populate builds the list once and marks it
 * built; setEnabled and invalidate clear that mark so the next populate rebuilds it. setType and
 * setEnabled report their changes to the host through notifyChange, and save and load carry the
 * layout, format and every entry through a ChartFormat.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.calnodor.util.Array;
import com.calnodor.util.FormatBuffer;

public class ChartSeries extends ChartLabelBase implements SeriesView {
    public boolean enabled;
    public boolean labelsVisible;
    public short type;
    public BoundsRect format;
    public int index;
    Array points = new Array();
    private short state;
    /**
     * True when any entry kept by addPoint reports isRendered; reset to false at each rebuild.
     */
    private boolean flags;
    /**
     * Guards populate so the list is built once; invalidate and initDefaults clear it.
     */
    private boolean populated;

    ChartSeries(ChartModelImpl chartImpl) {
        super(chartImpl);
        this.format = new BoundsRect();
    }

    public void copyFrom(ChartSeries other) {
        super.copyFrom(other);
        this.enabled = other.enabled;
        this.labelsVisible = other.labelsVisible;
        this.type = other.type;
        this.index = other.index;
        this.format.copyRect(other.format);
    }

    /**
     * An index of -1, set by initDefaults, means no position has been assigned, and such a series
     * is never valid even when its layout is visible.
     */
    public boolean isValid() {
        return !this.isIndexUnset() && super.layout.isVisible();
    }

    public int getMinOrder() {
        // With no entries the result stays 0; otherwise it is the smallest entry index, so entries
        // with indexes 4, 2 and 7 give 2.
        int result = 0;
        int size = this.getCount();
        if (size > 0) {
            result = Integer.MAX_VALUE;

            for(int i = 0; i < size; ++i) {
                result = Math.min(result, this.getSeriesItem(i).getIndex());
            }
        }

        return result;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.points.getSize();
    }

    public PointInterface getSeriesItem(int index) {
        return this.getPoint(index);
    }

    public PointBase getPoint(int index) {
        return (PointBase)this.points.getObject(index);
    }

    public String[] getLabels() {
        int size = this.getCount();
        String[] labels = new String[size];
        // The host's one buffer is handed to every entry, so each result is turned into a String
        // before the next entry formats.
        FormatBuffer buffer = this.host.getFormatBuffer();

        for(int i = 0; i < size; ++i) {
            labels[i] = this.getPoint(i).formatText(buffer).toString();
        }

        return labels;
    }

    public short getType() {
        return this.type;
    }

    public BoundsRect getManualBounds() {
        return this.format;
    }

    public short getState() {
        return this.state;
    }

    public boolean getFlags() {
        return this.flags;
    }

    public boolean isLabelsVisible() {
        return this.labelsVisible;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Drawn while enabled (the legend's on/off); its layout's flag is the automatic layout's. */
    public boolean isShown() {
        return this.enabled;
    }

    public void setType(short value) {
        // An invalid type falls back to defaultType, 3; a call that ends with the current type
        // does nothing and reports no change.
        if (!ChartDefaults.isValidFillType(value)) {
            value = this.defaultType();
        }

        if (this.type != value) {
            this.type = value;
            this.updateLabelsVisible();
            this.notifyChange();
        }

    }

    public void setFormatValues(int left, int top) {
        this.format.setPosition(left, top);
    }

    public void setEnabled(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;
            // Turning on restores the default type; turning off refreshes the chart's series and
            // empties the list. Either way the list is marked unbuilt so populate fills it again.
            if (value) {
                this.type = this.defaultType();
            } else {
                this.reset();
            }

            this.invalidate();
            this.notifyChange();
        }

    }

    public void hideLabels() {
        this.labelsVisible = false;
    }

    public void populate() {
        if (!this.populated) {
            this.points.setSize(0, false);
            ChartData model = this.getChartData();
            int count = model.getSeriesCount();
            int pointCount = model.getPointCount();
            this.state = 0;
            this.flags = false;
            // State 1 lists the categories of the first series, state 0 one entry per series.
            if (this.host.isEditable()) {
                if (count + pointCount == 1) {
                    if (!model.smoothed) {
                        ChartSeries2 firstSeries = model.getFirstSeries();
                        int size = firstSeries.getSize3();

                        for(int i = 0; i < size; ++i) {
                            com.calnodor.util.Cell category = firstSeries.getLayoutSource().getCategoryCell(i);
                            if (category != null && !category.isEmpty()) {
                                this.state = 1;
                                break;
                            }
                        }
                    } else {
                        this.state = 1;
                    }
                }
            } else if (count == 1 || model.smoothed) {
                this.state = 1;
            }

            int i;
            ChartSeries2 item;
            switch (this.state) {
                case 0:
                    boolean fromGroup = false;
                    // The series order is chosen only with more than one series: with group
                    // support the data-label flag picks it, and without it the order is by group
                    // only when the primary redrawer is not reversed and there are no data labels.
                    if (count > 1) {
                        boolean hasGroup = model.hasDataLabels();
                        if (model.supportsGroups()) {
                            fromGroup = hasGroup;
                        } else {
                            fromGroup = !model.getPrimaryRedrawer().isReversed() && !hasGroup;
                        }
                    }

                    Array source = model.getSeriesByGroup(fromGroup);

                    // First each series' own label entry, then, if any points exist, every point
                    // label of each series in the same order.
                    for(i = 0; i < count; ++i) {
                        this.addPoint(((ChartSeries2)source.getObject(i)).labels);
                    }

                    if (pointCount > 0) {
                        for(i = 0; i < count; ++i) {
                            item = (ChartSeries2)source.getObject(i);
                            int size = item.getPointCount();

                            for(int j = 0; j < size; ++j) {
                                this.addPoint(item.getPoint(j).label);
                            }
                        }
                    }
                    break;
                case 1:
                    item = model.getFirstSeries();
                    int size = item.getSize3();

                    for(i = 0; i < size; ++i) {
                        this.addPoint(item.getSeriesData(i).point);
                    }
            }

            this.populated = true;
        }

    }

    void addPoint(PointBase point) {
        // Unset entries are dropped; flags remembers whether any kept entry is rendered.
        if (point.isSet()) {
            this.flags |= point.isRendered();
            this.points.add(point);
        }

    }

    void updateLabelsVisible() {
        // Types 0 and 2 hide labels; every other type shows them.
        this.labelsVisible = this.type != 2 && this.type != 0;
    }

    void reset() {
        // Refreshes the chart's series before emptying this list; setEnabled(false) and removing
        // the last entry both come here.
        this.getChartData().refreshSeries();
        this.points.clear();
    }

    short defaultType() {
        return 3;
    }

    void save(ChartFormat format) {
        this.writeLayout(format);
        this.writeFormat(format);
        int size = this.getCount();

        for(int i = 0; i < size; ++i) {
            this.getPoint(i).exportTo(format);
        }

    }

    void initDefaults() {
        super.setupPaint(false, false);
        super.pen.setStyle(1);
        super.pen.setColor(0);
        super.pen.setWeight(0);
        super.pen.setAutoColor(true);
        super.pen.setAutoWeight(true);
        super.pen.setVisible(true);
        super.layout.setBounds(3000, 2000, 1000, 1000);
        this.points.clear();
        // Restores what a fresh series needs: not enabled, index unset so isValid is false, and
        // the list marked unbuilt so the first populate fills it.
        this.type = this.defaultType();
        this.labelsVisible = true;
        this.enabled = false;
        this.populated = false;
        this.index = -1;
    }

    void notifyChange() {
        this.host.fireLegendChanged(1536);
    }

    void invalidate() {
        this.populated = false;
    }

    boolean isIndexUnset() {
        return this.index == -1;
    }

    void removePoint(PointBase point) {
        this.points.remove(point);
        // Removing the last entry also disables the series and refreshes the chart's series,
        // without reporting a change to the host.
        if (this.getCount() == 0) {
            this.enabled = false;
            this.reset();
        }

    }

    void setVisibleState(boolean value) {
        super.layout.setVisible(value);
        this.updateLabelsVisible();
    }

    /**
     * Entries stack in one column (the file's vertical flag, kept in labelsVisible) for the side
     * and corner placements; the legend group sizes such a legend to its widest entry.
     */
    public boolean isScaleToFit() {
        return this.labelsVisible;
    }

    public void resetPosition() {
        this.layout.setAutomatic(true);
    }

    public int getFontSize() {
        return this.getTextObj().size;
    }

    /**
     * Shrinking stops at 6 points (120 twips), or at the font size when that is smaller.
     */
    public int getMinFontSize() {
        return Math.min(this.getFontSize(), 120);
    }

    /**
     * An automatically placed legend shrinks its font to fit the plot height.
     */
    public boolean isAutoShrink() {
        return this.layout.isAutoPlaced();
    }

    /**
     * Keys line up in a column where labels are shown, which is beside the plot.
     */
    public boolean isKeyAligned() {
        return this.labelsVisible;
    }

    void load(ChartFormat format) {
        this.readLayout(format);
        this.readFormat(format);
        // As save writes every legend point, each point takes the format back.
        for (int i = this.getCount(); i-- > 0;) {
            this.getPoint(i).loadFrom(format);
        }
    }
}
