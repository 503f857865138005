package com.f1j.chart;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 * Holds the selection state of a chart.  
 * The state can be loaded from a <code>ChartSelector</code>, modified
 * through the attributes of this class, and saved back to it.
 */
public class Selection extends Obj {
    private int axisType, dataPointSeriesIndex, trendLineSeriesIndex;
    private int index;
    private short type;

    public Selection() {
        reset();
    }

    public Selection(short s) {
        this();
        setType(s);
    }

    public Selection(short s, int n) {
        this();
        setType(s);
        setIndex(n);
    }

    /**
     * Returns the axis type. Defaults to -1.
     * @see #setAxisType
     */
    public short getAxisType() {
        return (short)axisType;
    }

    /**
     * Returns the series index of the selected data point.
     * Defaults to -1.
     * @see #setDataPointSeriesIndex
     */
    public int getDataPointSeriesIndex() {
        return dataPointSeriesIndex;
    }

    /**
     * Returns the index of the selected object. Depending on the
     * <code>type</code> attribute, this number refers to an axis,
     * a series, a trend line, or a single point. Defaults to -1.
     * @see #setIndex
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the series index of the selected trend line.
     * Defaults to -1.
     * @see #setTrendLineSeriesIndex
     */
    public int getTrendLineSeriesIndex() {
        return trendLineSeriesIndex;
    }

    /**
     * Returns the type of the currently selected object.
     * The other attributes of the <code>Selection</code> instance are
     * interpreted depending on this <code>type</code> attribute.
     * Defaults to 0.
     * @see #setType
     */
    public short getType() {
        return type;
    }

    /**
     * Sets the axis type.
     * @see #getAxisType
     */
    public void setAxisType(short s) {
        axisType = s;
    }

    /**
     * Sets the series index of the selected data point.
     * @see #getDataPointSeriesIndex
     */
    public void setDataPointSeriesIndex(int n) {
        dataPointSeriesIndex = n;
    }

    /**
     * Sets the index of the selected object.  Depending on the <code>type</code>
     * attribute, this number refers to an axis, a series, a trend line, or a single point.
     * @see #getIndex
     */
    public void setIndex(int n) {
        index = n;
    }

    /**
     * Sets the series index of the selected trend line.
     * @see #getTrendLineSeriesIndex
     */
    public void setTrendLineSeriesIndex(int n) {
        trendLineSeriesIndex = n;
    }

    /**
     * Sets the type of the selected object.
     * @see #getType
     */
    public void setType(short s) {
        type = s;
    }

    // Reads the selection state from the selector; the meaning of the
    // two range values depends on the target kind.
    void load(ChartSelector sel) {
        int[] n = sel.getCellRange();
        int a = n[0], b = n[1];
        type = sel.getTargetKind();
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 8:
                axisType = a;
                index = b;
                break;
            case 9:
            case 10:
                index = a;
                break;
            case 11:
            case 12:
                dataPointSeriesIndex = a;
                index = b;
                break;
            case 19:
                trendLineSeriesIndex = a;
                index = b;
                break;
            case 22:
                index = a;
                break;
        }
    }
    // Writes the selection state to the selector.
    void save(ChartSelector sel) throws F1Exception {
        if (!ChartDefaults.isValidColorPalette(type))
            throwF1BadArgument();
        int a = -1, b = -1;
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 8:
                a = axisType;
                b = index;
                break;
            case 9:
            case 10:
                a = index;
                break;
            case 11:
            case 12:
                a = dataPointSeriesIndex;
                b = index;
                break;
            case 19:
                a = trendLineSeriesIndex;
                b = index;
                break;
            case 22:
                a = index;
                break;
        }
        sel.selectAt(type, a, b, false);
    }
    private void reset() {
        type = 0;
        index = trendLineSeriesIndex = dataPointSeriesIndex = axisType =  -1;
    }
}
