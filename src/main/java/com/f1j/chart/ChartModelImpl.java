/*
 * Concrete chart model that owns the axes, legend, plot area, data table, series and format
 * objects, each built with a reference back to this model. Data comes from the attached
 * ChartDataSource; mutators set the dirty flag, and refresh, when both dirty and ready are set,
 * checks the source's series and point counts and rebuilds the series only when they fit the
 * limits. Changes reach listeners through a single ChartEvent that every fire method reuses after
 * setting its change flags, and most fire methods then mark the model modified. setChartType
 * decodes a bit-packed wizard code into formats and series settings. Lazily built scratch objects
 * (format buffer, value holder, grids, point lists) are shared across calls.
 */
package com.f1j.chart;

import com.f1j.mvc.Edit;
import com.f1j.mvc.ModelImpl;
import com.f1j.paint.BoundsRect;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

import java.util.Vector;

public class ChartModelImpl extends ModelImpl
  implements ChartModel2, Constants
{
  public ChartAxisData axes;
  public ChartLegend legend;
  public ChartTextLabel plotArea;
  public ChartSeries dataTable;
  public ChartData series;
  public ChartStyle formats;
  public com.f1j.paint.ChartState pageSetup = new com.f1j.paint.ChartState();
  /**
   * Set by type changes, copies, resets and data notifications; refresh only rebuilds while this
   * and ready are both true, and clears it.
   */
  public boolean dirty;
  /**
   * Set true by reset; otherwise changed only through setUpdating.
   */
  public boolean updating;
  private boolean allowSelections = true;
  private boolean modified;
  /**
   * Result of the last refresh that actually ran; refresh returns it unchanged while the model is
   * clean.
   */
  private boolean valid;
  /**
   * Set true by reset and copied by copyFrom; gates refresh and fireDataChangedIfReady. isReady
   * does not read it and checks layout visibility instead.
   */
  private boolean ready;
  private short chartType;
  private ChartDataSource sheet;
  /**
   * Null until the first addListener and set back to null when the last listener is removed, so
   * readers go through getListenerCount, which treats null as zero.
   */
  private Vector listeners;
  /**
   * One event object reused by every fire method; it is built on the first fire that has listeners
   * and dropped with the listener list, so a listener that keeps it sees later flags written over
   * it.
   */
  private ChartEvent chartEvent;
  private ChartCopyInfo updater;
  /**
   * Defaults to 13600 by 9300 at the origin; convertBounds insets it temporarily and restores it
   * before returning.
   */
  private BoundsRect bounds;
  private Cell cachedValue;
  private FormatBuffer formatBuffer;
  private FormatSpec percentFormat;
  private Array valueRefs;
  private Array seriesNames;
  private Array arrayCache;
  private PointList cache;
  /**
   * Six grids that getArrays builds together and clearArrays releases together.
   */
  private CellGrid[] arrays;
  private PointList ownCache;
  private int layoutVersion;
  /**
   * One-shot flag armed by setLayoutVersion and cleared when read by isLayoutRequested.
   */
  private boolean layoutRequested;

  public ChartModelImpl()
  {
    this.valueRefs = new Array();

    this.seriesNames = new Array();

    // Each component receives this model as its owner, which the series and formats later use to
    // fire events and reach resources.
    this.axes = new ChartAxisData(this);
    this.legend = new ChartLegend(this);
    this.plotArea = new ChartTextLabel(this);
    this.dataTable = new ChartSeries(this);
    this.series = new ChartData(this);
    this.formats = new ChartStyle();
    // Built after the components it copies between, since copyFrom hands it to the series copy.
    this.updater = new ChartCopyInfo(this);

    this.bounds = new BoundsRect(0, 0, 13600, 9300);
  }

  /**
   * Duplicates are not checked, so a listener added twice receives each event twice, and
   * removeListener takes out one occurrence per call.
   */
  public void addListener(ChartListener listener)
  {
    if (this.listeners == null)
      this.listeners = new Vector();
    this.listeners.addElement(listener);
  }

  public void setChartType(int wizardCode) throws F1Exception
  {
    // The low bits select the chart type, and the remaining bits are the option flags read below.
    short type = (short)(wizardCode & kWizChartTypeMask);
    // Both checks run before any state changes, so a rejected code leaves the model as it was.
    if ((!ChartDefaults.isValidRgbColor(wizardCode)) || (!ChartDefaults.isValidType(type)))
      Obj.throwF1BadArgument();
    int seriesCount = this.sheet.getSize2();
    // Stock-style codes need an exact series count from the data source; for example,
    // eWizardHighLowClose with 4 series throws, still before reset has touched anything.
    switch (wizardCode)
    {
    case eWizardOpenHighLowClose:
    case eWizardVolumeHighLowClose:
      if (seriesCount != 4)
        Obj.throwF1General();
      break;
    case eWizardVolumeOpenHighLowClose:
      if (seriesCount != 5)
        Obj.throwF1General();
      break;
    case eWizardHighLowClose:
      if (seriesCount != 3)
        Obj.throwF1General();
      break;
    }
    boolean combination = type == eCombination;
    boolean labels = (wizardCode & kWizLabelsMask) != 0;
    boolean noMarkers = (wizardCode & kWizNoMarkersMask) != 0;
    boolean exploded = (wizardCode & kWizExplodedMask) != 0;
    boolean noSeriesPen = (wizardCode & kWizNoSeriesPenMask) != 0;
    boolean plotFill = (wizardCode & kWizPlotFillMask) != 0;
    boolean xMajorGrid = (wizardCode & kWizXMajorGridMask) != 0;
    boolean yMajorGrid = (wizardCode & kWizYMajorGridMask) != 0;
    boolean varyColors = (wizardCode & kWizVaryColorsMask) != 0;
    boolean stacked = (wizardCode & kWizStackedMask) != 0;
    boolean percent = (wizardCode & kWizPercentMask) != 0;
    boolean noCrossBetween = (wizardCode & kWizNoCrossBetweenMask) != 0;
    boolean logarithmic = (wizardCode & kWizLogarithmicMask) != 0;
    boolean openClose = (wizardCode & kWizOpenCloseMask) != 0;
    boolean highLow = (wizardCode & kWizHighLowMask) != 0;
    boolean volume = (wizardCode & kWizVolumeMask) != 0;

    // reset sets dirty and ready, so the refresh two steps later rebuilds the series from the data
    // source under the new type; its result is not checked, and when the counts are out of range
    // the flags are still applied.
    reset(false);

    this.chartType = type;
    this.series.resetCaches();
    refresh();

    this.dataTable.enabled = true;
    this.series.primaryGroup.xAxis.type = 2;
    this.series.getAxisGroup(0).xAxis.type = 2;
    // The percent bit is stored in series.secondaryAxis and the vary-colors bit in
    // series.smoothed; isPlotOnly later reads stacked and secondaryAxis.
    this.series.stacked = stacked;
    this.series.secondaryAxis = percent;
    this.series.smoothed = varyColors;
    if (plotFill)
      this.series.applyDefaultFormat();
    if (xMajorGrid)
      ((ChartFormatBase)this.series.primaryGroup.labelFormat).format.setVisible(true);
    if (yMajorGrid)
      ((ChartFormatBase)this.series.getAxisGroup(0).labelFormat).format.setVisible(true);
    if (noCrossBetween)
      ((ManualDivisionScale)this.series.primaryGroup.getValues()).manual = false;
    ChartAxis axis;
    // Axis group 0 always becomes logarithmic; the primary group follows only when the type just
    // set is scatter or bubble.
    if (logarithmic)
    {
      axis = this.series.getAxisGroup(0);
      axis.getLineValues().logarithmic = true;
      axis.yAxis.type = 2;
      ((ChartFormatBase)axis.titleFormat).format.setVisible(true);
      if (isBubbleOrScatter())
      {
        axis = this.series.primaryGroup;
        axis.getLineValues().logarithmic = true;
        axis.yAxis.type = 2;
        ((ChartFormatBase)axis.titleFormat).format.setVisible(true);
      }
    }
    // The combination-area bit is consulted only for the combination type.
    if (combination)
      this.series.setAltStates((wizardCode & kWizCombinationAreaMask) != 0);
    if (stacked)
      this.series.overlap = -100;
    if (percent)
      this.series.overlap = -100;
    ChartFormat format;
    // Each option builds a fresh ChartFormat and calls values2Indexes before handing it to the
    // series.
    if (labels)
    {
      format = new ChartFormat(this);
      format.setDataLabelType((short)1);
      format.setDataLabelPosition((short)0);
      format.values2Indexes();
      this.series.applyMainFormat(format);
    }
    if (noMarkers)
    {
      format = new ChartFormat(this);
      format.setMarkerAuto(false);
      format.setMarkerStyle((short)0);
      format.values2Indexes();
      this.series.applyFillFormat(format);
    }
    if (exploded)
      this.series.setZoom(20);
    if (noSeriesPen)
    {
      format = new ChartFormat(this);
      format.setLineStyle((short)255);
      format.values2Indexes();
      this.series.applyTextFormat(format);
    }
    if (highLow)
    {
      format = new ChartFormat(this);
      // The same format object goes on to receive the line settings for stateB, so when openClose
      // is off, stateB also receives these marker settings.
      if (!openClose)
      {
        format.setMarkerAuto(false);
        format.setMarkerStyle((short)6);
        format.setMarkerBackground(0);
        format.setMarkerForeground(0);
        format.values2Indexes();
        // This targets the last series, whose index comes from the data source's seriesCount.
        this.series.getSeriesAt(seriesCount - 1).applyLayoutFormat(format);
      }
      format.setLineStyle((short)1);
      format.setLineColorIndex(0);
      format.values2Indexes();
      this.series.stateB.applyFrom(format);
    }
    if (openClose)
    {
      this.series.seriesGap = 150;
      this.series.horizontal = true;
    }
    // Volume codes replace the chart type with eCombination after the type-specific setup, so
    // predicates such as isEditable see a combination chart afterwards; setGroupCount(3) comes
    // before the calls that index groups 1 and 2.
    if (volume)
    {
      this.chartType = eCombination;
      ChartSeries2 firstSeries = this.series.getSeriesAt(0);
      format = new ChartFormat(this);
      format.setLineStyle((short)1);
      format.values2Indexes();
      firstSeries.applyPointStoreFormat(format);
      firstSeries.kind = 0;
      this.series.setGroupCount(3, false);
      firstSeries.axisIndex = 2;
      this.series.getAxisGroup(0).autoScaled = false;
      this.series.getAxisGroup(0).styleIndex = 4;
      this.series.getAxisGroup(1).visible = false;
      this.series.getAxisGroup(2).styleIndex = 3;
    }
    // Dirty is set after all edits so the next refresh rebuilds, and fireChanged(true) includes
    // the plot-layout flag.
    this.dirty = true;
    fireChanged(true);
  }

  public void copyFrom(ChartModel2 other) throws F1Exception
  {
    // Casts, so other must be a ChartModelImpl or a ClassCastException is thrown.
    copyFrom((ChartModelImpl)other);
  }

  public void copyFrom(ChartModelImpl other)
    throws F1Exception
  {
    // The base copy runs first, then each component copies from its counterpart; this method
    // itself does not copy the data source, listeners or selection setting.
    super.copy(other, this.updater);

    this.series.copy(other.series, this.updater);
    this.axes.copyFrom(other.axes);
    this.legend.copyFrom(other.legend);
    this.plotArea.copyFrom(other.plotArea);
    this.dataTable.copyFrom(other.dataTable);
    this.formats.copyFrom(other.formats);
    this.bounds.copyFrom(other.bounds);

    // Forces the next refresh to rebuild against this model's own data source.
    this.dirty = true;
    this.ready = other.ready;
    this.chartType = other.chartType;

    fireChanged(true);
  }

  /**
   * Any format passed to applyFormat is cast to ChartFormat, which formats made here satisfy.
   */
  public Format createFormat()
  {
    ChartFormat format = new ChartFormat(this);
    format.setUndefinedAllowed(true);
    return format;
  }

  public Edit createFormula(String name) throws F1Exception
  {
    return new LockedStateSnapshot(this, name);
  }

  /**
   * Reports series.isCustomFormatActive rather than the stacked flag that setChartType sets;
   * getMaxPoints and several predicates below depend on it.
   */
  public boolean isStacked()
  {
    return this.series.isCustomFormatActive();
  }

  public boolean isPercent()
  {
    return this.series.hasDataLabels();
  }

  /**
   * Runs refresh first; axis id 0 or 2 accepts only index 0, id 1 accepts 0 up to the group count
   * minus one, and anything else throws code 2; for example, id 1 with three groups and index 3
   * throws.
   */
  public AxisObject getObject(short axisId, int index)
    throws F1Exception
  {
    ChartSource source = getSeriesContainerChecked();
    switch (axisId)
    {
    case 0:
      if (index == 0)
        return source.getPrimaryGroup();
      break;
    case 2:
      if (index == 0)
        return source.getSecondaryGroup();
      break;
    case 1:
      if ((index >= 0) && (index < source.getAxisGroupCount()))
        return source.getGroup(index);
      break;
    }
    throw new F1Exception((short)2);
  }

  /**
   * No bounds or null check; callers loop below getListenerCount.
   */
  public ChartListener getListener(int index)
  {
    return (ChartListener)this.listeners.elementAt(index);
  }

  public int getListenerCount() {
    return this.listeners == null ? 0 : this.listeners.size();
  }

  public SeriesInterface getDataPoint(int seriesIndex, int pointIndex)
    throws F1Exception
  {
    ChartSeriesSpec seriesSpec = getSeriesRef(seriesIndex);
    // The series index is validated by getSeriesRef, and the point index against getSize3.
    if ((pointIndex >= 0) && (pointIndex < seriesSpec.getSize3()))
      return seriesSpec.getSeriesAt(pointIndex);
    throw new F1Exception((short)2);
  }

  public ChartDataSource getLayout()
  {
    return this.sheet;
  }

  /**
   * Grows the cache and fills each new slot with a default name formatted from its 1-based number;
   * for example, with two names cached, index 4 creates slots 2, 3 and 4 from "3", "4" and "5".
   * Cached names are not re-formatted later.
   */
  public TextBuffer getSeriesName(int index)
  {
    int size = this.seriesNames.getSize();
    if (index >= size) {
      this.seriesNames.setSize(index + 1, true);
      for (int j = size; j < index + 1; j++)
      {
        String text = Resources.getResources(getGroup()).getFormattedString(0, String.valueOf(j + 1));
        TextBuffer name = new TextBuffer(text);
        this.seriesNames.setObject(j, name);
      }
    }
    return (TextBuffer)this.seriesNames.getObject(index);
  }

  /**
   * Same growth pattern as getSeriesName, filling new slots with integer cells holding the 1-based
   * index.
   */
  public Cell getValueRef(int index)
  {
    int size = this.valueRefs.getSize();
    if (index >= size) {
      this.valueRefs.setSize(index + 1, true);
      for (int j = size; j < index + 1; j++)
      {
        Cell cell = new Cell();
        cell.setInteger(j + 1);

        this.valueRefs.setObject(j, cell);
      }
    }
    return (Cell)this.valueRefs.getObject(index);
  }

  public Format getFormat()
  {
    return this.axes.getFormat();
  }

  /**
   * Needs the data source to be set; every resource lookup in this class goes through it.
   */
  public Group getGroup() {
    return this.sheet.getGroup2();
  }

  public ChartElement getPlotArea()
  {
    return this.plotArea;
  }

  public ChartElement getHyperlinkTarget()
  {
    return this.plotArea;
  }

  public boolean usesPlotLayout()
  {
    // Answers from layout visibility via isReady, not from the ready field.
    return isReady();
  }

  public boolean isLayoutRequested()
  {
    // Reading clears the flag, so only the first caller after a version change sees true.
    boolean requested = this.layoutRequested;
    this.layoutRequested = false;
    return requested;
  }

  public void setLayoutVersion(int version)
  {
    // Repeating the stored version clears a pending request; for example, 0 then 3 sets it, and a
    // second 3 before it is read clears it.
    this.layoutRequested = this.layoutVersion != version;
    this.layoutVersion = version;
  }

  /** Labels build their text through the model. */
  ChartModelImpl getTextFactory()
  {
    return this;
  }

  /** An empty text value for a label to fill in; the font is the label's own. */
  Cell createText(com.f1j.paint.Font2 font)
  {
    Cell text = new Cell();
    text.setString("");
    return text;
  }

  public ChartElement getAxes()
  {
    return this.axes;
  }

  public SeriesView getDataTable() {
    return this.dataTable;
  }

  public SeriesView getDataTableChecked() {
    // Refreshes first so the table reflects current data; the refresh result is ignored.
    refresh();
    return this.dataTable;
  }

  public PointInterface getSeriesItem(int index)
    throws F1Exception
  {
    SeriesView view = getDataTableChecked();
    // The view is populated before its count is read, so the bound covers current items.
    view.populate();
    if ((index >= 0) && (index < view.getCount()))
      return view.getSeriesItem(index);
    throw new F1Exception((short)2);
  }

  /**
   * Per-series point cap checked by refresh: 4000 when isStacked is true, otherwise 32000.
   */
  public int getMaxPoints() {
    return isStacked() ? 4000 : 32000;
  }

  public ChartSource getSeriesContainer() {
    return this.series;
  }

  public ChartSource getSeriesContainerChecked() {
    refresh();
    return this.series;
  }

  public ChartStyle getFormatCache() {
    return this.formats;
  }

  public String getString(int id) {
    return Resources.getResources(getGroup()).getString(id);
  }

  public ChartSeriesSpec getSeriesRef(int index) throws F1Exception
  {
    // Refreshes before checking the index against the current series count; an out-of-range index
    // throws code 2.
    ChartSource source = getSeriesContainerChecked();
    if ((index >= 0) && (index < source.getSeriesCount()))
      return source.getItem(index);
    throw new F1Exception((short)2);
  }

  public ChartSeriesSpec getSeriesByName(String name) throws F1Exception
  {
    // A name that matches no series throws code 2 instead of returning null.
    ChartSeriesSpec seriesSpec = getSeriesContainerChecked().findSeries(name);
    if (seriesSpec != null)
      return seriesSpec;
    throw new F1Exception((short)2);
  }

  /**
   * Both this method and the checked form return the legend; the checked form refreshes first.
   */
  public ChartTextObject getAxesModel() {
    return this.legend;
  }

  public ChartTextObject getAxesModelChecked() {
    refresh();
    return this.legend;
  }

  public LabelSpec getTrendLine(int seriesIndex, int trendLineIndex) throws F1Exception
  {
    ChartSeriesSpec seriesSpec = getSeriesRef(seriesIndex);
    // The index is bounded by getPointCount and the item comes from getPointSpec.
    if ((trendLineIndex >= 0) && (trendLineIndex < seriesSpec.getPointCount()))
      return seriesSpec.getPointSpec(trendLineIndex);
    throw new F1Exception((short)2);
  }

  public BoundsRect getBounds() {
    return this.bounds;
  }

  public short getChartTypeCode() {
    return this.chartType;
  }

  /** Drop lines belong to line, area and step charts. */
  boolean isStateSupported() {
    return this.chartType == eLine || this.chartType == eArea || this.chartType == eStep;
  }

  public boolean allowsUpDownBars() {
    return isStateSupported();
  }

  public String[] getLocaleStrings(int labelType, BasicLocaleInfo localeInfo)
  {
    return this.sheet.getLocalizedLabels(labelType, localeInfo);
  }

  public void reset(boolean loadLocaleFormats)
  {
    // Sets updating, ready and dirty all to true, so the next refresh rebuilds.
    this.updating = (this.ready = this.dirty = true);
    this.chartType = 0;
    this.series.resetAll();

    this.dataTable.initDefaults();
    this.legend.initState(true, true);
    this.axes.initState(true, false);
    this.plotArea.setupPaint(true, false);
    // Locale formats are reloaded only on request, since that path needs the data source's group.
    if (loadLocaleFormats)
      this.formats.initialize(getGroup().getBasicLocaleInfo());
    // Runs after the axes initState call above so its settings win, then drops the scratch grids
    // and trend points.
    resetAxes();
    clearArrays();
  }

  public void fireChanged(boolean initPlotLayout) {
    // With the plot-layout flag the value becomes 1536 | 2048 = 3584, the same flags
    // fireDataChangedIfReady sends.
    int changeFlags = 1536;
    if (initPlotLayout)
      changeFlags |= 2048;
    fireChartChanged(changeFlags);
  }

  /** Marks the model dirty and tells the listeners that the data named by the change flags changed. */
  public void update(int changeFlags) throws F1Exception {
    this.dirty = true;
    fireDataChanged(changeFlags);
  }

  public void fireDataChangedIfReady() {
    // Before ready has been set, nothing is sent and dirty stays unchanged.
    if (this.ready) {
      this.dirty = true;
      fireDataChanged(3584);
    }
  }

  public boolean isUpdating() {
    return this.updating;
  }

  public boolean isReady() {
    // True only when the data table and legend layouts are visible and the series reports its
    // layout dirty; setAutoUpdate changes these parts.
    return ((this.dataTable.layout.isVisible()) && (this.legend.layout.isVisible()) && (this.series.isLayoutDirty()));
  }

  public boolean isBlankType()
  {
    return (this.chartType == eColumn) || (this.chartType == eBar);
  }

  public void toScaledBounds(BoundsRect source, BoundsRect target) {
    // The converted values are divided by 15 with integer truncation; for example, a width of 6800
    // becomes 453.
    convertBounds(source, target);
    target.left /= 15;
    target.top /= 15;
    target.width /= 15;
    target.height /= 15;
  }

  public void convertBounds(BoundsRect source, BoundsRect target)
  {
    // Insets the shared bounds by 72 for the conversion; the matching inflate at the end restores
    // it.
    this.bounds.inflate(-72, -72);
    int width = this.bounds.width;
    int height = this.bounds.height;

    // source coordinates are in 1/4000 units of the inset bounds, rounded to nearest
    target.left = (72 + (source.left * width + 2000) / 4000);
    target.top = (72 + (source.top * height + 2000) / 4000);
    target.width = (source.width * width + 2000) / 4000;
    target.height = ((source.height * height + 2000) / 4000);

    this.bounds.inflate(72, 72);
  }

  public void populateDataTable() {
    refresh();
    this.dataTable.populate();
  }

  public void removeListener(ChartListener listener)
  {
    if (this.listeners != null) {
      this.listeners.removeElement(listener);
      // Dropping the event with the last listener means a later listener gets a newly built event.
      if (this.listeners.size() < 1) {
        this.listeners = null;
        this.chartEvent = null;
      }
    }
  }

  public void setUpdating(boolean updating) {
    this.updating = updating;
  }

  public void setAutoUpdate(boolean autoUpdate) {
    // Acts only when the requested state differs from isReady, then fires without the plot-layout
    // flag.
    if (isReady() != autoUpdate) {
      this.series.setChildrenDirty(autoUpdate);
      this.dataTable.setVisibleState(autoUpdate);
      this.legend.layout.setVisible(autoUpdate);
      fireChanged(false);
    }
  }

  public void setChartTypeFlag(short type, boolean applyDefaults) {
    if (this.chartType != type) {
      // Sampled before the type changes, and the default format is reapplied only if it was in
      // effect.
      boolean wasDefaultFormat = this.series.isDefaultFormat();
      this.chartType = type;
      if (applyDefaults) {
        if (wasDefaultFormat) {
          this.series.applyDefaultFormat();
        }
        // Smoothing becomes the inverse of isEditable; for example, a pie gets false and a
        // one-series line chart gets true.
        if (isSingleSeries())
          this.series.setSmoothed(!isEditable());
      }
      this.series.resetCaches();
      this.dataTable.invalidate();

      this.dirty = true;
      fireChanged(true);
    }
  }

  public void resetAxes() {
    this.axes.initState(false, false);
    this.axes.fill.setColor(20);
  }

  public void setLayout(ChartDataSource source) {
    // Only a different source object counts; the dirty flag and data event follow only when ready
    // is set.
    if (this.sheet != source) {
      this.sheet = source;
      fireDataChangedIfReady();
    }
  }

  public void setAllUsed() {
    this.axes.getTextObj().setUsed();
    this.legend.getTextObj().setUsed();
    this.dataTable.getTextObj().setUsed();
    this.series.updateAll();
  }

  public void applyFormat(Format format)
    throws F1Exception
  {
    // Bindings and groups are refreshed only when the font was both used and changed; the
    // chart-changed event is sent either way.
    ChartFormat chartFormat = (ChartFormat)format;
    this.axes.setFormat(format);
    if ((chartFormat.hasUsedFont()) && (chartFormat.hasChangedFont()))
    {
      this.dataTable.refreshBindings();
      this.legend.refreshBindings();

      this.series.refreshGroups();
    }
    fireChanged(false);
  }

  public boolean isFalse()
  {
    return false;
  }

  public boolean isEditable()
  {
    return (this.chartType != ePie) && (this.chartType != eDoughnut);
  }

  public boolean hasSeriesOfType() {
    // Column, bar and line count directly; a combination scans its series from last to first and
    // stops at the first column, bar or line kind, so an empty combination answers false.
    if ((isBlankType()) || (this.chartType == eLine))
      return true;
    if (this.chartType == eCombination)
    {
      int i = this.series.getSize();
      while (i-- > 0) {
        int kind = this.series.getSeriesAt(i).getKindCode();
        if ((kind == eColumn) || (kind == eBar) || (kind == eLine))
          return true;
      }
    }
    return false;
  }

  public boolean isNotBubbleOrScatter() {
    return !isBubbleOrScatter();
  }

  public boolean canEditSeries()
  {
    // A combination needs all series ready; area and line need the series not horizontal; every
    // other type answers false.
    if (this.chartType == eCombination) {
      return (this.series.allSeriesReady()) && (!this.series.isHorizontal());
    }
    return ((this.chartType == eArea) || (this.chartType == eLine)) && (!this.series.isHorizontal());
  }

  public boolean isEmptyOrReadOnly() {
    return (!isStacked()) || (!isEditable());
  }

  public boolean isPlotOnly() {
    // Needs the stacked or percent setting from setChartType, a column or bar type, and isStacked
    // false.
    return ((this.series.stacked) || (this.series.secondaryAxis)) && (isBlankType()) && (!isStacked());
  }

  public boolean isType9() {
    return this.chartType == eBubble;
  }

  public boolean isDisplayable() {
    // When isStacked is true, line drops out of the accepted types; for example, a line chart
    // answers true only while isStacked is false.
    if (isStacked())
      return (isBlankType()) || (this.chartType == eArea) || (this.chartType == eStep);
    return (isBlankType()) || (this.chartType == eArea) || (this.chartType == eLine) || (this.chartType == eStep);
  }

  public boolean isSingleSeriesType()
  {
    // Line counts directly, and a combination counts if any series is of line kind, but only while
    // isStacked is false.
    if (!isStacked())
    {
      if (this.chartType == eLine)
        return true;
      if (this.chartType == eCombination)
      {
        int i = this.series.getSize();
        while (i-- > 0) {
          int kind = this.series.getSeriesAt(i).getKindCode();
          if (kind == eLine)
            return true;
        }
      }
    }
    return false;
  }

  public boolean isEditableFormat() {
    return (isEditable()) && (isNotBubbleOrScatter());
  }

  public boolean canEditFormat() {
    return (!isStacked()) && (isEditable()) && (!isPercent());
  }

  public boolean isSingleSeries() {
    // Types where isEditable is false, pie and doughnut, always count as single-series; others
    // count when they have exactly one series.
    return (!isEditable()) || (this.series.getSize() == 1);
  }

  public boolean isBubbleOrScatter() {
    return (this.chartType == eScatter) | (this.chartType == eBubble);
  }

  public boolean refresh()
  {
    // The dirty flag is cleared before validation, so out-of-range data is not checked again until
    // the next change.
    if ((this.dirty) && (this.ready))
    {
      this.sheet.reset();

      this.valid = false;
      this.dirty = false;

      int seriesCount = this.sheet.getSize2();
      // Valid needs 1 to 255 series, a total of at most 256000 points, and a largest series of 1
      // to getMaxPoints; for example, series of 40000, 10 and 10 points fail when the cap is 32000
      // even though the total is small. When invalid, the series is not rebuilt.
      if ((seriesCount > 0) && (seriesCount <= 255)) {
        int maxPoints = 0;
        int totalPoints = 0;
        int m = seriesCount;
        while (m-- > 0) {
          int points = this.sheet.getLevel(m);
          maxPoints = Math.max(maxPoints, points);
          totalPoints += points;
        }
        if ((totalPoints <= 256000) && (maxPoints > 0) && (maxPoints <= getMaxPoints()))
        {
          this.valid = true;
          this.series.rebuildAll();
          this.dataTable.invalidate();
          this.legend.markUsed();
        }
      }
    }
    return this.valid;
  }

  void fireAxisChanged(int changeFlags)
  {
    // prepareEvent returns false with no listeners, so neither the listeners nor the modified mark
    // are touched then.
    if (prepareEvent(changeFlags)) {
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).axisChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireChartChanged(int changeFlags) {
    if (prepareEvent(changeFlags)) {
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).chartChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireDataChanged(int changeFlags) {
    if (prepareEvent(changeFlags)) {
      // Unlike the other fire methods, data changes do not call notifyModified.
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).dataChanged(this.chartEvent);
    }
  }

  void fireLegendChanged(int changeFlags)
  {
    if (prepareEvent(changeFlags)) {
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).legendChanged(this.chartEvent);
      notifyModified();
    }
  }

  public boolean allowsSelections() {
    return this.allowSelections;
  }

  public void setAllowSelections(boolean allow) {
    this.allowSelections = allow;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public void notifyModified() {
    // Marks modified even when no listener is registered.
    this.modified = true;
    int count = getListenerCount();
    for (int j = 0; j < count; j++)
      getListener(j).modified();
  }

  void firePlotChanged(int changeFlags)
  {
    if (prepareEvent(changeFlags)) {
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).plotChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireDataPointChanged(int changeFlags, int seriesIndex, int pointIndex)
  {
    if (prepareEvent(changeFlags)) {
      // The indexes go onto the shared event after prepareEvent has set the flags.
      this.chartEvent.setIndexes(seriesIndex, pointIndex);
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).dataPointChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireSeriesChanged(int changeFlags, int seriesIndex)
  {
    if (prepareEvent(changeFlags)) {
      this.chartEvent.setSeriesIndex(seriesIndex);
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).seriesChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireTitleChanged(int changeFlags)
  {
    if (prepareEvent(changeFlags)) {
      int count = getListenerCount();
      for (int j = 0; j < count; j++)
        getListener(j).titleChanged(this.chartEvent);
      notifyModified();
    }
  }

  String getResourceString(int id, int argId, String arg2)
  {
    RscBase resources = Resources.getResources(getGroup());
    // The first argument is a resource id, resolved to its string before formatting.
    String arg = resources.getString(argId);
    return resources.getFormattedString(id, arg, arg2);
  }

  String getFormattedString(int id, String arg, String arg2)
  {
    return Resources.getResources(getGroup()).getFormattedString(id, arg, arg2);
  }

  FormatBuffer getFormatBuffer() {
    if (this.formatBuffer == null)
      this.formatBuffer = new FormatBuffer();
    // The same buffer is cleared on every call, so earlier contents are lost when it is requested
    // again.
    this.formatBuffer.clear();

    return this.formatBuffer;
  }

  Array getArray()
  {
    if (this.arrayCache == null)
      this.arrayCache = new Array();
    // Shared and not cleared between uses.
    return this.arrayCache;
  }

  PointList getPointList()
  {
    if (this.cache == null)
      this.cache = new PointList();
    return this.cache;
  }

  Cell getValueHolder(double value)
  {
    if (this.cachedValue == null)
      this.cachedValue = new Cell();
    // The same Cell is returned each time with its number overwritten, so holding one result
    // across calls sees the later value.
    this.cachedValue.setNumber(value);

    return this.cachedValue;
  }

  FormatSpec getPercentFormat()
  {
    if (this.percentFormat == null) {
      // Built once from the first group it sees and reused afterwards.
      this.percentFormat = createFormatSpec("0%", getGroup());
    }
    return this.percentFormat;
  }

  FormatBuffer formatValue(Cell value, FormatSpec spec, FormatBuffer buffer) {
    boolean formatted = false;
    if (value != null) {
      Group group = getGroup();
      if (spec != null)
        formatted = spec.formatValue(group, value, buffer);
      else
        formatted = value.formatInto(buffer, group);
    }
    // A null value or a failed format leaves an empty buffer; any result is capped at 255
    // characters.
    if (!formatted)
      buffer.clear();
    buffer.length = Math.min(buffer.length, 255);
    return buffer;
  }

  static FormatSpec createFormatSpec(String pattern, Group group)
  {
    FormatSpec spec = new FormatSpec(0, false);
    initFormatSpec(spec, group, pattern);

    return spec;
  }

  static void initFormatSpec(FormatSpec spec, Group group, String pattern)
  {
    // The parser is borrowed from the group and handed back after parsing.
    StringParser parser = group.getStringParser(pattern);
    if (!spec.parseFormat(group, parser, null, Locale.getBasicLocaleInfo(group, 1610612736)));

    group.release(parser);
  }

  static int roundHalfUp(double value) {
    // Truncates toward zero and adds one only when the remainder exceeds 0.5; 2.6 gives 3, 2.5
    // gives 2, and -1.7 gives -1.
    int i = (int)value;
    if (value - i > 0.5D)
      i++;
    return i;
  }

  private boolean prepareEvent(int changeFlags) {
    if (getListenerCount() > 0) {
      if (this.chartEvent == null)
        this.chartEvent = new ChartEvent(this);
      this.chartEvent.setChangeFlags(changeFlags);
      return true;
    }
    return false;
  }

  void clearArrays()
  {
    if (this.arrays != null) {
      // Clears every slot, matching getArrays, which fills all six.
      for (int i = 0; i < 6; i++)
      {
        this.arrays[i].clear();
        this.arrays[i] = null;
      }
      this.arrays = null;
    }
    if (this.ownCache != null) {
      this.ownCache.clear();
      this.ownCache = null;
    }
  }

  CellGrid[] getArrays() {
    if (this.arrays == null) {
      this.arrays = new CellGrid[6];
      for (int i = 0; i < 6; i++)
        this.arrays[i] = new CellGrid();
    }
    return this.arrays;
  }

  PointList getTrendPoints() {
    if (this.ownCache == null) {
      this.ownCache = new PointList();
      // Created with 2 dimensions; clearArrays clears and drops it, so the next call builds a
      // fresh one.
      this.ownCache.setDimensions(2);
    }
    return this.ownCache;
  }
}
