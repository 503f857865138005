/*
 * Exposes a chart's plot settings, series lookup, axis groups and format exchange; ChartData
 * implements it. The default methods put alternative names on the core accessors: bubble size on
 * scale, explosion on zoom, start angle on start offset, y-axis count on group count, percent on
 * secondary axis and vary colours on smoothed. Line and bar names map onto the state and option
 * objects. Overriding a core accessor therefore changes every alias built on it.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

public interface ChartSource {

  public Array getSeriesByGroup(boolean backwards);
  
  public ChartLayout getLayout();
  
  public int[] getValues();
  
  public ChartAxisObject getGroup(int index);
  
  public ChartAxisObject getSecondaryGroup();
  
  public ChartAxisObject getPrimaryGroup();
  
  public ChartOptions getOptionsA();
  
  public ChartOptions getOptionsC();
  
  public ChartValueSet getStateA();
  
  public ChartValueSet getStateB();
  
  public ChartValueSet getStateC();
  
  public ChartValueSet getStateD();
  
  public ChartOptions getOptionsD();
  
  public BoundsRect getPaintOptions();
  
  public short getChartStyle();
  
  public short getChartType();
  
  public int getOverlap();
  
  public int getGapWidth();
  
  public int getScale();
  
  public int getStartOffset();
  
  public int getSeriesGap();
  
  public int getZoom();
  
  public int getZoomPercent();
  
  public Format getFormat();
  
  public void applyFormat(Format format) throws F1Exception;
  
  public String[] getSeriesNames();
  
  public boolean supportsGroups();
  
  public boolean isStateFlagged();
  
  public boolean isPrecise();
  
  public boolean hasData();
  
  public boolean isHorizontal();
  
  public boolean isReversed();
  
  public boolean isStacked();
  
  public boolean isSecondaryAxis();
  
  public boolean isAutoScale();
  
  public int getAxisGroupCount();
  
  public int getSeriesCount();
  
  public void setHorizontal(boolean isHorizontal);
  
  public void setSecondaryAxis(boolean secAxis);
  
  public void setAutoScale(boolean autoScale);
  
  public void setStacked(boolean newStacked);
  
  public void setChartType(short chartTypeCode);
  
  public void setScale(int newScale);
  
  public void setGapWidth(int newGapWidth);
  
  public void setOverlap(int newOverlap);
  
  public void setStartOffset(int offsetSpl);
  
  public void setSeriesGap(int newSeriesGap);
  
  public void setGroupCount(int count, boolean isGuiCall);
  
  public void resetPointIndices();
  
  public void setZoom(int zoomVal);
  
  public void setSmoothed(boolean newSmoothed);
  
  /**
   * seriesOrder maps each display position to a slot index and needs one entry per series.
   */
  public void reorderSeries(int[] seriesOrder)
  throws Throwable;
  
  public ChartSeriesSpec getItem(int index);

  /** True when the chart has no series. */
  public boolean isEmpty();

  /**
   * getItem takes a slot index; ChartData replaces this default with its own getSeries, which
   * reads display order instead.
   */
  public default ChartSeriesSpec getSeries(int n) {
    return getItem(n);
  }
  
  public ChartSeriesSpec findSeries(String seriesName);
  
  public ChartSeriesSpec getSeriesItem(int index);
  
  boolean isCustomFormatActive();

  /** Bubble size, in percent. */
  public default int getBubbleSize() {
    return getScale();
  }

  public default void setBubbleSize(int size) {
    // Scale, zoom and start offset setters in ChartData redraw only when the value differs, and
    // these aliases keep that behaviour.
    setScale(size);
  }

  /** How far pie slices are pulled out, in percent. */
  public default int getExplosion() {
    return getZoom();
  }

  public default void setExplosion(int explosion) {
    setZoom(explosion);
  }

  /** The angle of the first pie slice. */
  public default int getStartAngle() {
    return getStartOffset();
  }

  public default void setStartAngle(int angle) {
    setStartOffset(angle);
  }

  public default int getYAxisCount() {
    return getAxisGroupCount();
  }

  public default void setYAxisCount(int count, boolean isGuiCall) {
    setGroupCount(count, isGuiCall);
  }

  /** The category (x) axis. */
  public default AxisObject getCategoryAxisSpec() {
    return getPrimaryGroup();
  }

  /** Value axis index, the first of which is axis group 0. */
  public default AxisObject getValueAxis(int index) {
    return getGroup(index);
  }

  public default void setFormat(Format format) throws F1Exception {
    applyFormat(format);
  }

  public default ChartValueSet getSeriesLines() {
    return getStateA();
  }

  public default ChartValueSet getHighLowLines() {
    return getStateB();
  }

  public default ChartValueSet getDropLines() {
    return getStateC();
  }

  public default ChartValueSet getDataLabelLines() {
    return getStateD();
  }

  public default ChartValueSet getHighLowLineFormat() {
    // Goes through getHighLowLines, and getDropLineFormat through getDropLines, so overriding
    // those changes both names.
    return getHighLowLines();
  }

  public default ChartValueSet getDropLineFormat() {
    return getDropLines();
  }

  public default ChartOptions getUpBars() {
    return getOptionsA();
  }

  public default ChartOptions getDownBars() {
    return getOptionsD();
  }

  public default ChartValueSet getUpBarFormat() {
    // Each call wraps the options in a new UpDownBarFormat, so repeated calls return distinct
    // objects around the same options.
    return new UpDownBarFormat(getUpBars());
  }

  public default ChartValueSet getDownBarFormat() {
    return new UpDownBarFormat(getDownBars());
  }

  public default int getBarGapRatio() {
    return getOverlap();
  }

  public default void setBarGapRatio(int ratio) {
    setOverlap(ratio);
  }

  public default int getBarGapRatioBetweenCategories() {
    return getGapWidth();
  }

  public default void setBarGapRatioBetweenCategories(int ratio) {
    setGapWidth(ratio);
  }

  /** The bar settings of an axis group: the group itself. */
  public default ChartGroupSpec getGroupSpec(int n) {
    // Needs getGroup(n) to return a ChartGroupSpec; otherwise the cast throws ClassCastException.
    return (ChartGroupSpec) getGroup(n);
  }

  public int getDoughnutPercent();

  public void setDoughnutPercent(int percent) throws F1Exception;

  public boolean isOpenCloseBarsVisible();

  public void setOpenCloseBarsVisible(boolean visible);

  public short getEmptyValuesType();

  public void setEmptyValuesType(short type) throws F1Exception;

  public boolean isPiesWeighted();

  public void setPiesWeighted(boolean weighted);

  public boolean isVarySeriesColors();

  public default void setVarySeriesColors(boolean vary) {
    setSmoothed(vary);
  }

  /** Percent stacking: each value is shown as its share of the category total. */
  public default boolean isPercent() {
    return isSecondaryAxis();
  }

  public default void setPercent(boolean percent) {
    // In ChartData, setSecondaryAxis refreshes the axis groups, marks the document modified and
    // recomputes scales.
    setSecondaryAxis(percent);
  }

  /** Pulls every pie slice back in. */
  public default void unexplode() {
    // In ChartData this zeroes zoom, the value getExplosion reports, and sets every point index to
    // -1.
    resetPointIndices();
  }

  public default void setDataPointIndices(int[] order) throws Throwable {
    // Same contract as reorderSeries: one slot index per display position.
    reorderSeries(order);
  }
}
