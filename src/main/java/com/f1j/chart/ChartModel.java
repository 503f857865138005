/*
 * Declares the whole contract of a chart model: listener registration, locking, refresh and cache
 * control, and paired getters and setters for axes, series, data points, data labels, legend,
 * trend lines, print setup and chart-type capability queries. Most axis members come in two
 * overloads, one with no target arguments and one naming the axis by a short axisId and an int
 * index. Series, data-point and trend-line members likewise pair a parameterless form with forms
 * taking explicit indices. Many members declare the checked F1Exception, so callers must catch or
 * propagate it, while plain flag setters such as setLegendVisible do not. Constant names come from
 * Constants, which this interface extends.
 */
package com.f1j.chart;

import com.f1j.mvc.Edit;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;

/**
 * The interface to the chart model.
 */
public interface ChartModel extends Constants {
  /**
   * ChartEvent in this package points to ChartListener; its constructor and setters are
   * package-private, so only code in com.f1j.chart can create and fill the events such listeners
   * see.
   */
  void addChartListener(ChartListener listener);

  /**
   * The parameterless overload names no series, while the next one takes the series explicitly;
   * both return an int and may throw F1Exception.
   */
  int addTrendLine() throws F1Exception;

  int addTrendLine(int seriesIndex) throws F1Exception;

  /**
   * Returns a Format, the same type that every set...Format member of this interface accepts, such
   * as setSeriesFormat or setLegendFormat.
   */
  Format createFormat();

  /**
   * Returns an Edit from com.f1j.mvc for a named range; setNamedRangeRef below takes the same name
   * together with a reference string.
   */
  Edit getNamedRange(String name) throws F1Exception;

  boolean isDirty();

  void setNamedRangeRef(String name, String ref) throws F1Exception;

  /**
   * Several members reset derived state without arguments: clearCache, updateLayout,
   * invalidateRender and invalidateData declare no exception, while refresh and reset declare
   * F1Exception.
   */
  void refresh() throws F1Exception;

  /**
   * Parameterless series getters such as getSeriesType() take no index, so whatever series they
   * act on cannot come from their arguments; this setter takes one series index.
   */
  void setActiveSeries(int seriesIndex) throws F1Exception;

  void clearCache();

  void updateLayout();

  /**
   * The int-array counterpart of setDataPointIndices; only the setter declares F1Exception.
   */
  int[] getDataPointIndices();

  /**
   * Axis members that read or write a Format exist only in the (axisId, index) form, with no
   * parameterless overload, unlike the scale getters below.
   */
  Format getAxisFormat(short axisId, int index) throws F1Exception;

  /**
   * From here each axis setting has a parameterless overload and one taking a short axisId and an
   * int index; the setters further down follow the same pairing.
   */
  int getAxisLengthRatio() throws F1Exception;

  int getAxisLengthRatio(short axisId, int index) throws F1Exception;

  /**
   * The intersection is read as a double; its setter takes it together with an automatic flag, and
   * isAxisScaleAutomaticIntersection reads that flag.
   */
  double getAxisScaleIntersection() throws F1Exception;

  double getAxisScaleIntersection(short axisId, int index) throws F1Exception;

  /**
   * Major divisions is an int count, while the major unit below is a double; only the unit has an
   * automatic flag, through isAxisScaleAutoMajorUnit and setAxisScaleAutoMajorUnit.
   */
  int getAxisScaleMajorDivisions() throws F1Exception;

  int getAxisScaleMajorDivisions(short axisId, int index) throws F1Exception;

  double getAxisScaleMajorUnit() throws F1Exception;

  double getAxisScaleMajorUnit(short axisId, int index) throws F1Exception;

  /**
   * Maximum and minimum are read one at a time, but written together by setAxisScaleValueRange,
   * since there is no single-value setter for either bound; their automatic flags have separate
   * setters.
   */
  double getAxisScaleMaximum() throws F1Exception;

  double getAxisScaleMaximum(short axisId, int index) throws F1Exception;

  double getAxisScaleMinimum() throws F1Exception;

  double getAxisScaleMinimum(short axisId, int index) throws F1Exception;

  /**
   * Minor divisions and minor unit mirror the major pair: an int count, a double unit, and an
   * automatic flag only for the unit.
   */
  int getAxisScaleMinorDivisions() throws F1Exception;

  int getAxisScaleMinorDivisions(short axisId, int index) throws F1Exception;

  double getAxisScaleMinorUnit() throws F1Exception;

  double getAxisScaleMinorUnit(short axisId, int index) throws F1Exception;

  /**
   * Tick and tick-label frequencies are separate int settings, each with its own setter in both
   * overloads.
   */
  int getAxisScaleTickFrequency() throws F1Exception;

  int getAxisScaleTickFrequency(short axisId, int index) throws F1Exception;

  int getAxisScaleTickLabelFrequency() throws F1Exception;

  int getAxisScaleTickLabelFrequency(short axisId, int index) throws F1Exception;

  short getAxisScaleType() throws F1Exception;

  short getAxisScaleType(short axisId, int index) throws F1Exception;

  /**
   * Unit is a short and its interval an int; the setter writes both in one call rather than
   * offering a separate setter for each.
   */
  short getAxisScaleUnit() throws F1Exception;

  short getAxisScaleUnit(short axisId, int index) throws F1Exception;

  int getAxisScaleUnitInterval() throws F1Exception;

  int getAxisScaleUnitInterval(short axisId, int index) throws F1Exception;

  Format getAxisTitleFormat(short axisId, int index) throws F1Exception;

  /**
   * Only a parameterless getter exists for the axis type, and this interface declares no matching
   * setter.
   */
  short getAxisType() throws F1Exception;

  /**
   * The two bar gap getters declare no exception, while setBarGapRatio and
   * setBarGapRatioBetweenCategories do.
   */
  int getBarGapRatio();

  int getBarGapRatioBetweenCategories();

  int getBubbleSize();

  /**
   * Returns a ChartModel2 rather than this interface type.
   */
  ChartModel2 getDataCache();

  Format getChartFormat();

  Format getChartTitleFormat();

  short getChartType();

  /**
   * Returns a ChartHost; getLayoutVersion below reads an int whose setter names its parameter
   * wizardCode.
   */
  ChartHost getLayoutEngine();

  int getLayoutVersion();

  /**
   * Category names are looked up by an int level and series labels by seriesIdx; both may throw
   * F1Exception.
   */
  String getCategoryName(int level) throws F1Exception;

  String getSeriesLabel(int seriesIdx) throws F1Exception;

  /**
   * Data-label formats exist at series level and at single-point level, with no parameterless
   * overload; matching setters take the same indices plus the Format.
   */
  Format getDataLabelFormat(int seriesIndex) throws F1Exception;

  Format getDataLabelFormat(int seriesIndex, int pointIndex) throws F1Exception;

  Format getDataLabelLinesFormat();

  /**
   * Label text comes in a parameterless form and a (seriesIndex, pointIndex) form; the setters
   * take the text together with an auto flag, which isDataLabelAutomaticText reads back.
   */
  String getDataLabelText() throws F1Exception;

  String getDataLabelText(int seriesIndex, int pointIndex) throws F1Exception;

  /**
   * The parameterless count and the per-series count are separate overloads, both declaring
   * F1Exception.
   */
  int getDataPointCount() throws F1Exception;

  int getDataPointCount(int seriesIndex) throws F1Exception;

  int getDataPointExplosion() throws F1Exception;

  int getDataPointExplosion(int seriesIndex, int pointIndex) throws F1Exception;

  Format getDataPointFormat(int seriesIndex, int pointIndex) throws F1Exception;

  /**
   * Returns an array of names for the given name string.
   */
  String[] getDataPointNames(String name) throws F1Exception;

  ChartDataSource getDataSource();

  int getDoughnutPercent();

  Format getDownBarsFormat();

  Format getDropLinesFormat();

  int getExplosion();

  Format getHighLowLinesFormat();

  Format getLegendFormat();

  /**
   * Legend items are addressed by one int index, the same index removeLegendItem(int) takes.
   */
  Format getLegendItemFormat(int index) throws F1Exception;

  String[] getLegendNames();

  short getLegendPlacement();

  /**
   * Returns nothing; lock state is read through isLocked, and releaseLock is the call of the same
   * family.
   */
  void getLock();

  Format getMajorGridFormat(short axisId, int index) throws F1Exception;

  int getMajorTickLength() throws F1Exception;

  int getMajorTickLength(short axisId, int index) throws F1Exception;

  short getMajorTickStyle() throws F1Exception;

  short getMajorTickStyle(short axisId, int index) throws F1Exception;

  Format getMinorGridFormat(short axisId, int index) throws F1Exception;

  int getMinorTickLength() throws F1Exception;

  int getMinorTickLength(short axisId, int index) throws F1Exception;

  short getMinorTickStyle() throws F1Exception;

  short getMinorTickStyle(short axisId, int index) throws F1Exception;

  short getPlotEmptyValuesType();

  Format getPlotFormat();

  /**
   * Print getters declare no exception; among the setters, the margins and flags declare none
   * either, while setPrintPaperSize, setPrintScale and setPrintSize declare F1Exception.
   */
  double getPrintBottomMargin();

  double getPrintLeftMargin();

  short getPrintPaperSize();

  double getPrintRightMargin();

  int getPrintScale();

  short getPrintSize();

  double getPrintTopMargin();

  /**
   * Reading the selection declares no exception, while setSelection and getSelectionFormat do.
   */
  Selection getSelection();

  Format getSelectionFormat() throws F1Exception;

  int getSeriesCount();

  /**
   * Display order is an int, read and written either for a single series index or through the
   * parameterless overloads.
   */
  int getSeriesDisplayOrder() throws F1Exception;

  int getSeriesDisplayOrder(int seriesIndex) throws F1Exception;

  Format getSeriesFormat(int seriesIndex) throws F1Exception;

  int getSeriesRowCount() throws F1Exception;

  Format getSeriesLinesFormat();

  String getSeriesName(int seriesIndex) throws F1Exception;

  String[] getSeriesNames();

  short getSeriesType() throws F1Exception;

  short getSeriesType(int seriesIndex) throws F1Exception;

  /**
   * The series Y-axis index is an int; getYAxisCount and setYAxisCount further down read and write
   * the number of Y axes.
   */
  int getSeriesYAxisIndex() throws F1Exception;

  int getSeriesYAxisIndex(int seriesIndex) throws F1Exception;

  int getStartAngle();

  short getTickLabelPosition() throws F1Exception;

  short getTickLabelPosition(short axisId, int index) throws F1Exception;

  /**
   * Trend-line getters from here pair a parameterless form with one taking seriesIndex and
   * trendLineIndex, except the count, which takes only the series.
   */
  int getTrendLineCount() throws F1Exception;

  int getTrendLineCount(int seriesIndex) throws F1Exception;

  double getTrendLineForecastBackward() throws F1Exception;

  double getTrendLineForecastBackward(int seriesIndex, int trendLineIndex) throws F1Exception;

  double getTrendLineForecastForward() throws F1Exception;

  double getTrendLineForecastForward(int seriesIndex, int trendLineIndex) throws F1Exception;

  Format getTrendLineFormat(int seriesIndex, int trendLineIndex) throws F1Exception;

  /**
   * The intercept getter reads a double; its setter takes the value together with an auto flag,
   * which isTrendLineAutomaticIntercept reads back.
   */
  double getTrendLineIntercept() throws F1Exception;

  double getTrendLineIntercept(int seriesIndex, int trendLineIndex) throws F1Exception;

  int getTrendLineOrder() throws F1Exception;

  int getTrendLineOrder(int seriesIndex, int trendLineIndex) throws F1Exception;

  int getTrendLinePeriod() throws F1Exception;

  int getTrendLinePeriod(int seriesIndex, int trendLineIndex) throws F1Exception;

  String getTrendLineText() throws F1Exception;

  String getTrendLineText(int seriesIndex, int trendLineIndex) throws F1Exception;

  short getTrendLineType() throws F1Exception;

  short getTrendLineType(int seriesIndex, int trendLineIndex) throws F1Exception;

  Format getUpBarsFormat();

  int getCategoryCount();

  String getValueText(int dataPointIndex) throws F1Exception;

  String getPercentText(int dataPointIndex) throws F1Exception;

  int getYAxisCount();

  /**
   * Takes an int type and a BasicLocaleInfo and returns a String array; it declares no exception.
   */
  String[] getLocalizedNames(int type, BasicLocaleInfo localeInfo);

  void invalidateRender();

  void invalidateData();

  boolean isLocked();

  boolean isRecalcPending();

  /**
   * Automatic layout is a plain flag whose getter and setter both declare no exception.
   */
  boolean isAutomaticLayout();

  boolean isAxisAdjacentVisible() throws F1Exception;

  boolean isAxisAdjacentVisible(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutoMajorUnit() throws F1Exception;

  boolean isAxisScaleAutoMajorUnit(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutomatic() throws F1Exception;

  boolean isAxisScaleAutomatic(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutomaticIntersection() throws F1Exception;

  boolean isAxisScaleAutomaticIntersection(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutoMaximum() throws F1Exception;

  boolean isAxisScaleAutoMaximum(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutoMinimum() throws F1Exception;

  boolean isAxisScaleAutoMinimum(short axisId, int index) throws F1Exception;

  boolean isAxisScaleAutoMinorUnit() throws F1Exception;

  boolean isAxisScaleAutoMinorUnit(short axisId, int index) throws F1Exception;

  boolean isAxisScaleCrossBetween() throws F1Exception;

  boolean isAxisScaleCrossBetween(short axisId, int index) throws F1Exception;

  boolean isAxisScaleCrossMax() throws F1Exception;

  boolean isAxisScaleCrossMax(short axisId, int index) throws F1Exception;

  boolean isAxisScaleLogarithmic() throws F1Exception;

  boolean isAxisScaleLogarithmic(short axisId, int index) throws F1Exception;

  boolean isAxisScaleReversed() throws F1Exception;

  boolean isAxisScaleReversed(short axisId, int index) throws F1Exception;

  boolean isAxisVisible() throws F1Exception;

  boolean isAxisVisible(short axisId, int index) throws F1Exception;

  boolean isDataLabelAutomaticText() throws F1Exception;

  boolean isDataLabelAutomaticText(int seriesIndex, int pointIndex) throws F1Exception;

  boolean isDataLabelLinesVisible();

  boolean isDropLinesVisible();

  boolean isHighLowLinesVisible();

  /**
   * Invert-negative comes at three levels: parameterless, per series, and per data point within a
   * series.
   */
  boolean isInvertNegative() throws F1Exception;

  boolean isInvertNegative(int seriesIndex) throws F1Exception;

  boolean isInvertNegative(int seriesIndex, int pointIndex) throws F1Exception;

  boolean isLegendVisible();

  boolean isMajorGridVisible() throws F1Exception;

  boolean isMajorGridVisible(short axisId, int index) throws F1Exception;

  boolean isMinorGridVisible() throws F1Exception;

  boolean isMinorGridVisible(short axisId, int index) throws F1Exception;

  boolean isOpenCloseBarsVisible();

  boolean isPiesWeighted();

  boolean isPlotPercent();

  boolean isPlotStacked();

  boolean isPrintHCenter();

  boolean isPrintLandscape();

  boolean isPrintNoColor();

  boolean isPrintVCenter();

  boolean isSeriesDrawBarsAsLines() throws F1Exception;

  boolean isSeriesDrawBarsAsLines(int seriesIndex) throws F1Exception;

  boolean isSeriesLinesVisible();

  boolean isTrendLineAutomaticIntercept() throws F1Exception;

  boolean isTrendLineAutomaticIntercept(int seriesIndex, int trendLineIndex) throws F1Exception;

  boolean isTrendLineAutomaticText() throws F1Exception;

  boolean isTrendLineAutomaticText(int seriesIndex, int trendLineIndex) throws F1Exception;

  /**
   * Both shown-flags for trend-line labels have only a parameterless getter, with no series or
   * trend-line overload.
   */
  boolean isTrendLineEquationShown() throws F1Exception;

  boolean isTrendLineRSquaredShown() throws F1Exception;

  boolean isDataLoaded();

  boolean isVarySeriesColors();

  void releaseLock();

  void removeChartListener(ChartListener listener);

  /**
   * Legend items can be removed through the parameterless form or by int index; both declare
   * F1Exception.
   */
  void removeLegendItem() throws F1Exception;

  void removeLegendItem(int index) throws F1Exception;

  /**
   * Trend lines can be removed at three scopes: no arguments, a whole series, or one trend line
   * within a series.
   */
  void removeTrendLine() throws F1Exception;

  void removeTrendLine(int seriesIndex) throws F1Exception;

  void removeTrendLine(int seriesIndex, int trendLineIndex) throws F1Exception;

  void reset() throws F1Exception;

  /**
   * Takes an int array of point indices; the getter returns the same array type.
   */
  void setDataPointIndices(int[] pointIndices) throws F1Exception;

  void setAutomaticLayout(boolean automatic);

  void setAxisAdjacentVisible(boolean visible) throws F1Exception;

  void setAxisAdjacentVisible(short axisId, int index, boolean visible) throws F1Exception;

  void setAxisFormat(short axisId, int index, Format format) throws F1Exception;

  void setAxisLengthRatio(int ratio) throws F1Exception;

  void setAxisLengthRatio(short axisId, int index, int ratio) throws F1Exception;

  void setAxisScaleAutoMajorUnit(boolean auto) throws F1Exception;

  void setAxisScaleAutoMajorUnit(short axisId, int index, boolean auto) throws F1Exception;

  void setAxisScaleAutomatic(boolean automatic) throws F1Exception;

  void setAxisScaleAutomatic(short axisId, int index, boolean automatic) throws F1Exception;

  void setAxisScaleAutoMaximum(boolean auto) throws F1Exception;

  void setAxisScaleAutoMaximum(short axisId, int index, boolean auto) throws F1Exception;

  void setAxisScaleAutoMinimum(boolean auto) throws F1Exception;

  void setAxisScaleAutoMinimum(short axisId, int index, boolean auto) throws F1Exception;

  void setAxisScaleAutoMinorUnit(boolean auto) throws F1Exception;

  void setAxisScaleAutoMinorUnit(short axisId, int index, boolean auto) throws F1Exception;

  void setAxisScaleCrossBetween(boolean crossBetween) throws F1Exception;

  void setAxisScaleCrossBetween(short axisId, int index, boolean crossBetween) throws F1Exception;

  void setAxisScaleCrossMax(boolean crossMax) throws F1Exception;

  void setAxisScaleCrossMax(short axisId, int index, boolean crossMax) throws F1Exception;

  /**
   * The intersection value and its automatic flag are always written together; there is no setter
   * for either alone.
   */
  void setAxisScaleIntersection(double intersection, boolean automatic) throws F1Exception;

  void setAxisScaleIntersection(short axisId, int index, double intersection, boolean automatic) throws F1Exception;

  void setAxisScaleLogarithmic(boolean logarithmic) throws F1Exception;

  void setAxisScaleLogarithmic(short axisId, int index, boolean logarithmic) throws F1Exception;

  void setAxisScaleMajorUnit(double unit) throws F1Exception;

  void setAxisScaleMajorUnit(short axisId, int index, double unit) throws F1Exception;

  void setAxisScaleMajorDivisions(int divisions) throws F1Exception;

  void setAxisScaleMajorDivisions(short axisId, int index, int divisions) throws F1Exception;

  void setAxisScaleMinorDivisions(int divisions) throws F1Exception;

  void setAxisScaleMinorDivisions(short axisId, int index, int divisions) throws F1Exception;

  void setAxisScaleMinorUnit(double unit) throws F1Exception;

  void setAxisScaleMinorUnit(short axisId, int index, double unit) throws F1Exception;

  void setAxisScaleReversed(boolean reversed) throws F1Exception;

  void setAxisScaleReversed(short axisId, int index, boolean reversed) throws F1Exception;

  void setAxisScaleTickFrequency(int frequency) throws F1Exception;

  void setAxisScaleTickFrequency(short axisId, int index, int frequency) throws F1Exception;

  void setAxisScaleTickLabelFrequency(int frequency) throws F1Exception;

  void setAxisScaleTickLabelFrequency(short axisId, int index, int frequency) throws F1Exception;

  void setAxisScaleType(short type) throws F1Exception;

  void setAxisScaleType(short axisId, int index, short type) throws F1Exception;

  void setAxisScaleUnitAndInterval(short unit, int unitInterval) throws F1Exception;

  /**
   * The unit and its interval are set together in one call; the shorter overload sets them on the
   * selected axis.
   */
  void setAxisScaleUnitAndInterval(short axisId, int index, short unit, int unitInterval)
      throws F1Exception;

  /**
   * Both bounds are written in one call, min before max; this is the only setter for the scale's
   * maximum and minimum.
   */
  void setAxisScaleValueRange(double min, double max) throws F1Exception;

  void setAxisScaleValueRange(short axisId, int index, double min, double max) throws F1Exception;

  void setAxisTitleFormat(short axisId, int index, Format format) throws F1Exception;

  void setAxisVisible(boolean visible) throws F1Exception;

  void setAxisVisible(short axisId, int index, boolean visible) throws F1Exception;

  void setBarGapRatio(int ratio) throws F1Exception;

  void setBarGapRatioBetweenCategories(int ratio) throws F1Exception;

  void setBubbleSize(int size) throws F1Exception;

  void setChartFormat(Format format) throws F1Exception;

  void setChartTitleFormat(Format format) throws F1Exception;

  void setChartType(short type) throws F1Exception;

  /**
   * Sets an int index for which this interface declares no getter.
   */
  void setChartIndex(int index) throws F1Exception;

  void setLayoutVersion(int wizardCode) throws F1Exception;

  void setDataLabelFormat(int seriesIndex, Format format) throws F1Exception;

  void setDataLabelFormat(int seriesIndex, int pointIndex, Format format) throws F1Exception;

  void setDataLabelLinesFormat(Format format) throws F1Exception;

  void setDataLabelLinesVisible(boolean visible);

  /**
   * Writes label text and its auto flag in one call, for the parameterless target or a given point
   * of a series.
   */
  void setDataLabelText(String text, boolean auto) throws F1Exception;

  void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean auto) throws F1Exception;

  void setDataPointExplosion(int explosion) throws F1Exception;

  void setDataPointExplosion(int seriesIndex, int pointIndex, int explosion) throws F1Exception;

  void setDataPointFormat(int seriesIndex, int pointIndex, Format format) throws F1Exception;

  /**
   * The data source setter declares no exception, unlike most setters in this interface.
   */
  void setDataSource(ChartDataSource source);

  void setDoughnutPercent(int percent) throws F1Exception;

  void setDownBarsFormat(Format format) throws F1Exception;

  void setDropLinesFormat(Format format) throws F1Exception;

  void setDropLinesVisible(boolean visible);

  /**
   * The chart-wide explosion takes one int named percent, while setDataPointExplosion works
   * parameterless or per point.
   */
  void setExplosion(int percent) throws F1Exception;

  void setHighLowLinesFormat(Format format) throws F1Exception;

  void setHighLowLinesVisible(boolean visible);

  void setInvertNegative(boolean invert) throws F1Exception;

  void setInvertNegative(int seriesIndex, boolean invert) throws F1Exception;

  void setInvertNegative(int seriesIndex, int pointIndex, boolean invert) throws F1Exception;

  void setLegendFormat(Format format) throws F1Exception;

  void setLegendItemFormat(int index, Format format) throws F1Exception;

  void setLegendPlacement(short placement) throws F1Exception;

  void setLegendVisible(boolean visible);

  void setMajorGridFormat(short axisId, int index, Format format) throws F1Exception;

  void setMajorGridVisible(boolean visible) throws F1Exception;

  void setMajorGridVisible(short axisId, int index, boolean visible) throws F1Exception;

  void setMajorTickLength(int length) throws F1Exception;

  void setMajorTickLength(short axisId, int index, int length) throws F1Exception;

  void setMajorTickStyle(short style) throws F1Exception;

  void setMajorTickStyle(short axisId, int index, short style) throws F1Exception;

  void setMinorGridFormat(short axisId, int index, Format format) throws F1Exception;

  void setMinorGridVisible(boolean visible) throws F1Exception;

  void setMinorGridVisible(short axisId, int index, boolean visible) throws F1Exception;

  void setMinorTickLength(int length) throws F1Exception;

  void setMinorTickLength(short axisId, int index, int length) throws F1Exception;

  void setMinorTickStyle(short style) throws F1Exception;

  void setMinorTickStyle(short axisId, int index, short style) throws F1Exception;

  void setOpenCloseBarsVisible(boolean visible);

  void setPlotEmptyValuesType(short type) throws F1Exception;

  void setPlotFormat(Format format) throws F1Exception;

  /**
   * Percent and stacked plotting are plain flag setters; supportsStacking near the end reports
   * whether the chart type allows stacking.
   */
  void setPlotPercent(boolean percent);

  void setPlotStacked(boolean stacked);

  void setPiesWeighted(boolean weighted);

  void setPrintBottomMargin(double margin);

  void setPrintHCenter(boolean center);

  void setPrintLandscape(boolean landscape);

  void setPrintLeftMargin(double margin);

  void setPrintNoColor(boolean noColor);

  void setPrintPaperSize(short paperSize) throws F1Exception;

  void setPrintRightMargin(double margin);

  void setPrintScale(int scale) throws F1Exception;

  void setPrintSize(short size) throws F1Exception;

  void setPrintTopMargin(double margin);

  void setPrintVCenter(boolean center);

  void setSelection(Selection selection) throws F1Exception;

  void setSelectionFormat(Format format) throws F1Exception;

  void setSeriesDisplayOrder(int order) throws F1Exception;

  void setSeriesDisplayOrder(int seriesIndex, int order) throws F1Exception;

  void setSeriesDrawBarsAsLines(boolean asLines) throws F1Exception;

  void setSeriesDrawBarsAsLines(int seriesIndex, boolean asLines) throws F1Exception;

  void setSeriesFormat(int seriesIndex, Format format) throws F1Exception;

  void setSeriesLinesFormat(Format format) throws F1Exception;

  void setSeriesLinesVisible(boolean visible);

  void setSeriesType(short type) throws F1Exception;

  void setSeriesType(int seriesIndex, short type) throws F1Exception;

  void setSeriesYAxisIndex(int index) throws F1Exception;

  void setSeriesYAxisIndex(int seriesIndex, int index) throws F1Exception;

  /**
   * The start angle is a single int with no index argument.
   */
  void setStartAngle(int angle) throws F1Exception;

  void setTickLabelPosition(short position) throws F1Exception;

  void setTickLabelPosition(short axisId, int index, short position) throws F1Exception;

  /**
   * The trend line equation and R-squared labels are switched independently here; the matching
   * is...Shown methods report them.
   */
  void setTrendLineEquationShown(boolean shown) throws F1Exception;

  void setTrendLineRSquaredShown(boolean shown) throws F1Exception;

  void setTrendLineForecastBackward(double forecast) throws F1Exception;

  void setTrendLineForecastBackward(int seriesIndex, int trendLineIndex, double forecast)
      throws F1Exception;

  void setTrendLineForecastForward(double forecast) throws F1Exception;

  void setTrendLineForecastForward(int seriesIndex, int trendLineIndex, double forecast)
      throws F1Exception;

  void setTrendLineFormat(int seriesIndex, int trendLineIndex, Format format) throws F1Exception;

  /**
   * The intercept is written with its auto flag, either parameterless or for one trend line of one
   * series.
   */
  void setTrendLineIntercept(double intercept, boolean auto) throws F1Exception;

  void setTrendLineIntercept(int seriesIndex, int trendLineIndex, double intercept, boolean auto)
      throws F1Exception;

  void setTrendLineOrder(int order) throws F1Exception;

  void setTrendLineOrder(int seriesIndex, int trendLineIndex, int order) throws F1Exception;

  void setTrendLinePeriod(int period) throws F1Exception;

  void setTrendLinePeriod(int seriesIndex, int trendLineIndex, int period) throws F1Exception;

  void setTrendLineText(String text, boolean auto) throws F1Exception;

  void setTrendLineText(int seriesIndex, int trendLineIndex, String text, boolean auto)
      throws F1Exception;

  void setTrendLineType(short type) throws F1Exception;

  void setTrendLineType(int seriesIndex, int trendLineIndex, short type) throws F1Exception;

  void setUpBarsFormat(Format format) throws F1Exception;

  /**
   * The category and Y-axis counts are both int setters declaring F1Exception; their getters
   * declare none.
   */
  void setCategoryCount(int count) throws F1Exception;

  void setYAxisCount(int count) throws F1Exception;

  void setVarySeriesColors(boolean vary);

  /**
   * applyChanges and commitChanges both take no arguments and both declare F1Exception.
   */
  void applyChanges() throws F1Exception;

  void commitChanges() throws F1Exception;

  /**
   * Takes no arguments and declares no exception; isExplodeLocked reports a related flag.
   */
  void unexplode();

  boolean isExplodeLocked();

  /**
   * The has... and supports... queries, with canCrossBetween, take no arguments, return boolean
   * and declare no exception; several pair by name with setters, such as supportsLogScale with
   * setAxisScaleLogarithmic.
   */
  boolean hasAxes();

  boolean hasBarOptions();

  boolean hasDataOptions();

  boolean supportsSeriesLines();

  boolean supportsStacking();

  boolean hasLineOptions();

  boolean canCrossBetween();

  boolean supportsTrendLines();

  boolean supportsVaryColors();

  boolean hasBubbleSizes();

  boolean supportsLogScale();
}
