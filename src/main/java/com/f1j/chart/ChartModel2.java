/*
 * Defines the chart model contract that views and editors work against: listener registration,
 * setting the chart type from a wizard code, lookups of axes, series, points and trend lines that
 * throw F1Exception, change notification, and a set of type predicates. The default methods are
 * thin aliases that forward to an abstract method, so an implementation supplies only the abstract
 * set. The layout-version methods pair up: setting a version arms the flag that isLayoutRequested
 * reports.
 */
package com.f1j.chart;

import com.f1j.mvc.Edit;
import com.f1j.mvc.Model;
import com.f1j.paint.BoundsRect;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

public abstract interface ChartModel2 extends Model
{
  public abstract void addListener(ChartListener listener);

  public abstract void setChartType(int wizardCode)
    throws F1Exception;

  public abstract void copyFrom(ChartModel2 other)
    throws F1Exception;

  public abstract Format createFormat();

  public abstract Edit createFormula(String name)
    throws F1Exception;

  public abstract AxisObject getObject(short axisId, int index)
    throws F1Exception;

  public abstract ChartListener getListener(int index);

  public abstract int getListenerCount();

  public abstract SeriesInterface getDataPoint(int seriesIndex, int pointIndex)
    throws F1Exception;

  public abstract ChartDataSource getLayout();

  public abstract TextBuffer getSeriesName(int index);

  public abstract Format getFormat();

  public abstract ChartElement getPlotArea();

  public abstract ChartElement getAxes();

  public abstract SeriesView getDataTable();

  public abstract SeriesView getDataTableChecked();

  public abstract PointInterface getSeriesItem(int index)
    throws F1Exception;

  public abstract ChartSource getSeriesContainer();

  public abstract ChartSource getSeriesContainerChecked();

  public abstract ChartStyle getFormatCache();

  public abstract ChartSeriesSpec getSeriesRef(int index)
    throws F1Exception;

  public abstract ChartSeriesSpec getSeriesByName(String name)
    throws F1Exception;

  public abstract ChartTextObject getAxesModel();

  public abstract ChartTextObject getAxesModelChecked();

  public abstract LabelSpec getTrendLine(int seriesIndex, int trendLineIndex)
    throws F1Exception;

  public abstract BoundsRect getBounds();

  public abstract short getChartTypeCode();

  public abstract String[] getLocaleStrings(int labelType, BasicLocaleInfo localeInfo);

  public abstract void reset(boolean loadLocaleFormats);

  public abstract void fireChanged(boolean initPlotLayout);

  public abstract void fireDataChangedIfReady();

  public abstract boolean isUpdating();

  public abstract boolean isReady();

  public abstract void removeListener(ChartListener listener);

  public abstract void setUpdating(boolean updating);

  public abstract void setAutoUpdate(boolean autoUpdate);

  public abstract void setChartTypeFlag(short type, boolean applyDefaults);

  public abstract void setLayout(ChartDataSource source);

  public abstract void applyFormat(Format format)
    throws F1Exception;

  public abstract boolean isFalse();

  public abstract boolean isEditable();

  public abstract boolean hasSeriesOfType();

  public abstract boolean canEditSeries();

  public abstract boolean isPlotOnly();

  public abstract boolean isDisplayable();

  public abstract boolean isSingleSeriesType();

  public abstract boolean isEditableFormat();

  public abstract boolean canEditFormat();

  public abstract boolean isSingleSeries();

  public abstract boolean isType9();

  public abstract boolean refresh();

  public abstract boolean allowsSelections();

  public abstract void setAllowSelections(boolean allow);

  public abstract void setModified(boolean modified);

  /**
   * Forwards to allowsSelections, so setAllowSelections on an implementation controls this answer
   * as well.
   */
  public default boolean wantsUserInput() {
    return allowsSelections();
  }

  /** Whether drop lines, high-low lines and up-down bars belong to this chart type. */
  public abstract boolean allowsUpDownBars();

  /**
   * Forwards to addListener; both names reach the same listener list.
   */
  public default void addChartListener(ChartListener listener) {
    addListener(listener);
  }

  /**
   * Forwards to removeListener.
   */
  public default void removeChartListener(ChartListener listener) {
    removeListener(listener);
  }

  /**
   * Forwards to getLayout, and setDataSource forwards to setLayout, so both name pairs read and
   * write the same data source.
   */
  public default ChartDataSource getDataSource() {
    return getLayout();
  }

  public default void setDataSource(ChartDataSource source) {
    setLayout(source);
  }

  /**
   * Answers by calling refresh, so asking whether there is data can run whatever rebuild refresh
   * performs.
   */
  public default boolean hasData() {
    return refresh();
  }

  /** Every type but 6 and 7 is drawn by a bar chart host. */
  public default boolean isBarChart() {
    // Reads the type code once; for example, code 6 gives false and code 0 gives true.
    short type = getChartTypeCode();
    return type != 6 && type != 7;
  }

  public default ChartSource getSource() {
    return getSeriesContainer();
  }

  public default TextBuffer getSeriesLabel(int index) {
    return getSeriesName(index);
  }

  /**
   * Forwards to applyFormat, and any F1Exception it throws passes straight through.
   */
  public default void setFormat(Format format) throws F1Exception {
    applyFormat(format);
  }

  /** An undoable edit of this model, named name. */
  public default Edit getNamedRange(String name) throws F1Exception {
    // Forwards to createFormula.
    return createFormula(name);
  }

  /** The element handed to hyperlink listeners when a tracked click lands. */
  public abstract ChartElement getHyperlinkTarget();

  /** True when the layout version asks for the plot-driven layout. */
  public abstract boolean usesPlotLayout();

  /** True once after the layout version changed, asking for one more layout pass. */
  public abstract boolean isLayoutRequested();

  /**
   * In ChartModelImpl, a version different from the last one stored arms the one-shot flag that
   * isLayoutRequested reports, and repeating the stored version clears it.
   */
  public abstract void setLayoutVersion(int version) throws F1Exception;
}
