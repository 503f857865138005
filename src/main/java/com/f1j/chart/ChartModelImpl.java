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

/**
 * Chart model that owns the axes, legend, plot area, data table, series and format cache, and
 * tells registered listeners about changes. The series data is rebuilt lazily from the data source
 * by refresh() whenever the dirty and ready flags are both set.
 */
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
  public boolean dirty;
  public boolean updating;
  private boolean allowSelections = true;
  private boolean modified;
  private boolean valid;
  private boolean ready;
  private short chartType;
  private ChartDataSource sheet;
  private Vector listeners;
  private ChartEvent chartEvent;
  private ChartCopyInfo updater;
  private BoundsRect bounds;
  private Cell cachedValue;
  private FormatBuffer formatBuffer;
  private FormatSpec percentFormat;
  private Array valueRefs;
  private Array seriesNames;
  private Array arrayCache;
  private PointList cache;
  private CellGrid[] arrays;
  private PointList ownCache;
  private int layoutVersion;
  private boolean layoutRequested;

  /**
   * Every part gets this model as its owner. Listeners, the event object and the scratch buffers
   * are created only on first use.
   */
  public ChartModelImpl()
  {
    this.valueRefs = new Array();

    this.seriesNames = new Array();

    this.axes = new ChartAxisData(this);
    this.legend = new ChartLegend(this);
    this.plotArea = new ChartTextLabel(this);
    this.dataTable = new ChartSeries(this);
    this.series = new ChartData(this);
    this.formats = new ChartStyle();
    this.updater = new ChartCopyInfo(this);

    this.bounds = new BoundsRect(0, 0, 13600, 9300);
  }

  /**
   * The listener vector is created on first add and dropped again when the last listener is
   * removed.
   */
  public void addListener(ChartListener paramChartListener)
  {
    if (this.listeners == null)
      this.listeners = new Vector();
    this.listeners.addElement(paramChartListener);
  }

  /**
   * The low byte selects the chart type and the higher bits are option flags. Both are checked
   * before any state changes, so a rejected value leaves the model as it was. This needs a data
   * source to be set, because its series count is read here.
   */
  public void setChartType(int paramInt) throws F1Exception
  {
    short s1 = (short)(paramInt & 0xFF);
    if ((!ChartDefaults.isValidRgbColor(paramInt)) || (!ChartDefaults.isValidType(s1)))
      Obj.throwF1BadArgument();
    int i = this.sheet.getSize2();
    // Some exact combined values need a fixed number of series in the data source. Any other count
    // throws before the model is touched.
    switch (paramInt)
    {
    case 7147521:
    case 11341825:
      if (i != 4)
        Obj.throwF1General();
      break;
    case 15536129:
      if (i != 5)
        Obj.throwF1General();
      break;
    case 2953217:
      if (i != 3)
        Obj.throwF1General();
      break;
    }
    boolean bool1 = s1 == 5;
    boolean bool2 = (paramInt & 0x400) != 0;
    boolean bool3 = (paramInt & 0x1000) != 0;
    boolean bool4 = (paramInt & 0x8000) != 0;
    boolean bool5 = (paramInt & 0x10000) != 0;
    boolean bool6 = (paramInt & 0x80000) != 0;
    boolean bool7 = (paramInt & 0x20000) != 0;
    boolean bool8 = (paramInt & 0x40000) != 0;
    boolean bool9 = (paramInt & 1048576) != 0;
    boolean bool10 = (paramInt & 0x100) != 0;
    boolean bool11 = (paramInt & 0x200) != 0;
    boolean bool12 = (paramInt & 0x800) != 0;
    boolean bool13 = (paramInt & 0x2000) != 0;
    boolean bool14 = (paramInt & 4194304) != 0;
    boolean bool15 = (paramInt & 2097152) != 0;
    boolean bool16 = (paramInt & 8388608) != 0;

    // The model is reset first so the flags below are applied on top of defaults. The type is then
    // stored after the reset, because reset() sets it to 0.
    reset(false);

    this.chartType = s1;
    this.series.resetCaches();
    // Series are rebuilt here so the per-series and per-group calls below work on current data.
    refresh();

    this.dataTable.enabled = true;
    this.series.primaryGroup.xAxis.type = 2;
    this.series.getAxisGroup(0).xAxis.type = 2;
    this.series.stacked = bool10;
    this.series.secondaryAxis = bool11;
    this.series.smoothed = bool9;
    if (bool6)
      this.series.applyDefaultFormat();
    if (bool7)
      ((ChartFormatBase)this.series.primaryGroup.labelFormat).format.setVisible(true);
    if (bool8)
      ((ChartFormatBase)this.series.getAxisGroup(0).labelFormat).format.setVisible(true);
    if (bool12)
      ((ManualDivisionScale)this.series.primaryGroup.getValues()).manual = false;
    ChartAxis localChartAxis;
    if (bool13)
    {
      localChartAxis = this.series.getAxisGroup(0);
      localChartAxis.getLineValues().logarithmic = true;
      localChartAxis.yAxis.type = 2;
      ((ChartFormatBase)localChartAxis.titleFormat).format.setVisible(true);
      if (isBubbleOrScatter())
      {
        localChartAxis = this.series.primaryGroup;
        localChartAxis.getLineValues().logarithmic = true;
        localChartAxis.yAxis.type = 2;
        ((ChartFormatBase)localChartAxis.titleFormat).format.setVisible(true);
      }
    }
    if (bool1)
      this.series.setAltStates((paramInt & 0x4000) != 0);
    if (bool10)
      this.series.overlap = -100;
    if (bool11)
      this.series.overlap = -100;
    ChartFormat localChartFormat;
    if (bool2)
    {
      localChartFormat = new ChartFormat(this);
      localChartFormat.setDataLabelType((short)1);
      localChartFormat.setDataLabelPosition((short)0);
      localChartFormat.values2Indexes();
      this.series.applyMainFormat(localChartFormat);
    }
    if (bool3)
    {
      localChartFormat = new ChartFormat(this);
      localChartFormat.setMarkerAuto(false);
      localChartFormat.setMarkerStyle((short)0);
      localChartFormat.values2Indexes();
      this.series.applyFillFormat(localChartFormat);
    }
    if (bool4)
      this.series.setZoom(20);
    if (bool5)
    {
      localChartFormat = new ChartFormat(this);
      localChartFormat.setLineStyle((short)255);
      localChartFormat.values2Indexes();
      this.series.applyTextFormat(localChartFormat);
    }
    if (bool15)
    {
      localChartFormat = new ChartFormat(this);
      if (!bool14)
      {
        localChartFormat.setMarkerAuto(false);
        localChartFormat.setMarkerStyle((short)6);
        localChartFormat.setMarkerBackground(0);
        localChartFormat.setMarkerForeground(0);
        localChartFormat.values2Indexes();
        // This targets the last series, whose index comes from the data source count i.
        this.series.getSeriesAt(i - 1).applyLayoutFormat(localChartFormat);
      }
      localChartFormat.setLineStyle((short)1);
      localChartFormat.setLineColorIndex(0);
      localChartFormat.values2Indexes();
      this.series.stateB.applyFrom(localChartFormat);
    }
    if (bool14)
    {
      this.series.seriesGap = 150;
      this.series.horizontal = true;
    }
    if (bool16)
    {
      this.chartType = 5;
      ChartSeries2 localChartSeries2 = this.series.getSeriesAt(0);
      localChartFormat = new ChartFormat(this);
      localChartFormat.setLineStyle((short)1);
      localChartFormat.values2Indexes();
      localChartSeries2.applyPointStoreFormat(localChartFormat);
      localChartSeries2.kind = 0;
      this.series.setGroupCount(3, false);
      localChartSeries2.axisIndex = 2;
      this.series.getAxisGroup(0).autoScaled = false;
      this.series.getAxisGroup(0).styleIndex = 4;
      this.series.getAxisGroup(1).visible = false;
      this.series.getAxisGroup(2).styleIndex = 3;
    }
    // Marking the model dirty makes the next checked getter rebuild the series.
    this.dirty = true;
    fireChanged(true);
  }

  public void copyFrom(ChartModel2 paramChartModel2) throws F1Exception
  {
    copyFrom((ChartModelImpl)paramChartModel2);
  }

  /**
   * The base model is copied first. The parts are then copied using the same updater. The ready
   * flag and chart type are copied as they are, and dirty is always set so the copy rebuilds on
   * next use.
   */
  public void copyFrom(ChartModelImpl paramChartModelImpl)
    throws F1Exception
  {
    super.copy(paramChartModelImpl, this.updater);

    this.series.copy(paramChartModelImpl.series, this.updater);
    this.axes.copyFrom(paramChartModelImpl.axes);
    this.legend.copyFrom(paramChartModelImpl.legend);
    this.plotArea.copyFrom(paramChartModelImpl.plotArea);
    this.dataTable.copyFrom(paramChartModelImpl.dataTable);
    this.formats.copyFrom(paramChartModelImpl.formats);
    this.bounds.copyFrom(paramChartModelImpl.bounds);

    this.dirty = true;
    this.ready = paramChartModelImpl.ready;
    this.chartType = paramChartModelImpl.chartType;

    fireChanged(true);
  }

  public Format createFormat()
  {
    ChartFormat localChartFormat = new ChartFormat(this);
    localChartFormat.setUndefinedAllowed(true);
    return localChartFormat;
  }

  public Edit createFormula(String paramString) throws F1Exception
  {
    return new LockedStateSnapshot(this, paramString);
  }

  public boolean isStacked()
  {
    return this.series.isCustomFormatActive();
  }

  public boolean isPercent()
  {
    return this.series.hasDataLabels();
  }

  public AxisObject getObject(short paramShort, int paramInt)
    throws F1Exception
  {
    ChartSource localChartSource = getSeriesContainerChecked();
    switch (paramShort)
    {
    case 0:
      if (paramInt == 0)
        return localChartSource.getPrimaryGroup();
      break;
    case 2:
      if (paramInt == 0)
        return localChartSource.getSecondaryGroup();
      break;
    case 1:
      if ((paramInt >= 0) && (paramInt < localChartSource.getAxisGroupCount()))
        return localChartSource.getGroup(paramInt);
      break;
    }
    throw new F1Exception((short)2);
  }

  public ChartListener getListener(int paramInt)
  {
    return (ChartListener)this.listeners.elementAt(paramInt);
  }

  public int getListenerCount() {
    return this.listeners == null ? 0 : this.listeners.size();
  }

  public SeriesInterface getDataPoint(int paramInt1, int paramInt2)
    throws F1Exception
  {
    ChartSeriesSpec localChartSeriesSpec = getSeriesRef(paramInt1);
    if ((paramInt2 >= 0) && (paramInt2 < localChartSeriesSpec.getSize3()))
      return localChartSeriesSpec.getSeriesAt(paramInt2);
    throw new F1Exception((short)2);
  }

  public ChartDataSource getLayout()
  {
    return this.sheet;
  }

  /**
   * This grows the name list on demand so any non-negative index is valid. The new slots get
   * default names built from the 1-based number. For example, asking for index 2 on an empty list
   * creates names from "1", "2" and "3".
   */
  public TextBuffer getSeriesName(int paramInt)
  {
    int i = this.seriesNames.getSize();
    if (paramInt >= i) {
      this.seriesNames.setSize(paramInt + 1, true);
      for (int j = i; j < paramInt + 1; j++)
      {
        String str = Resources.getResources(getGroup()).getFormattedString(0, String.valueOf(j + 1));
        TextBuffer localTextBuffer = new TextBuffer(str);
        this.seriesNames.setObject(j, localTextBuffer);
      }
    }
    return (TextBuffer)this.seriesNames.getObject(paramInt);
  }

  /**
   * This grows the list on demand like getSeriesName. Each new cell is given its 1-based position,
   * so index 0 holds 1.
   */
  public Cell getValueRef(int paramInt)
  {
    int i = this.valueRefs.getSize();
    if (paramInt >= i) {
      this.valueRefs.setSize(paramInt + 1, true);
      for (int j = i; j < paramInt + 1; j++)
      {
        Cell localCell = new Cell();
        localCell.e(j + 1);

        this.valueRefs.setObject(j, localCell);
      }
    }
    return (Cell)this.valueRefs.getObject(paramInt);
  }

  public Format getFormat()
  {
    return this.axes.getFormat();
  }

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
    return isReady();
  }

  public boolean isLayoutRequested()
  {
    boolean requested = this.layoutRequested;
    this.layoutRequested = false;
    return requested;
  }

  public void setLayoutVersion(int version)
  {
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
    refresh();
    return this.dataTable;
  }

  public PointInterface getSeriesItem(int paramInt)
    throws F1Exception
  {
    SeriesView localSeriesView = getDataTableChecked();
    localSeriesView.populate();
    if ((paramInt >= 0) && (paramInt < localSeriesView.getCount()))
      return localSeriesView.getSeriesItem(paramInt);
    throw new F1Exception((short)2);
  }

  /**
   * The per-series point limit is lower in stacked mode. refresh() checks against it.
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

  public String getString(int paramInt) {
    return Resources.getResources(getGroup()).getString(paramInt);
  }

  public ChartSeriesSpec getSeriesRef(int paramInt) throws F1Exception
  {
    ChartSource localChartSource = getSeriesContainerChecked();
    if ((paramInt >= 0) && (paramInt < localChartSource.getSeriesCount()))
      return localChartSource.getItem(paramInt);
    throw new F1Exception((short)2);
  }

  public ChartSeriesSpec getSeriesByName(String paramString) throws F1Exception
  {
    ChartSeriesSpec localChartSeriesSpec = getSeriesContainerChecked().findSeries(paramString);
    if (localChartSeriesSpec != null)
      return localChartSeriesSpec;
    throw new F1Exception((short)2);
  }

  public ChartTextObject getAxesModel() {
    return this.legend;
  }

  public ChartTextObject getAxesModelChecked() {
    refresh();
    return this.legend;
  }

  public LabelSpec getTrendLine(int paramInt1, int paramInt2) throws F1Exception
  {
    ChartSeriesSpec localChartSeriesSpec = getSeriesRef(paramInt1);
    if ((paramInt2 >= 0) && (paramInt2 < localChartSeriesSpec.getPointCount()))
      return localChartSeriesSpec.getPointSpec(paramInt2);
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
    return this.chartType == 1 || this.chartType == 2 || this.chartType == 3;
  }

  public boolean allowsUpDownBars() {
    return isStateSupported();
  }

  public String[] getLocaleStrings(int paramInt, BasicLocaleInfo paramBasicLocaleInfo)
  {
    return this.sheet.getLocalizedLabels(paramInt, paramBasicLocaleInfo);
  }

  /**
   * This puts every part back to its defaults, clears the chart type and frees the scratch grids.
   * Locale-based format defaults are reloaded only when asked. It leaves dirty and ready set, so
   * the next refresh() rebuilds.
   */
  public void reset(boolean paramBoolean)
  {
    this.updating = (this.ready = this.dirty = true);
    this.chartType = 0;
    this.series.resetAll();

    this.dataTable.initDefaults();
    this.legend.initState(true, true);
    this.axes.initState(true, false);
    this.plotArea.setupPaint(true, false);
    if (paramBoolean)
      this.formats.initialize(getGroup().getBasicLocaleInfo());
    resetAxes();
    clearArrays();
  }

  /**
   * The base change flags are always sent. When the argument is true, one more bit is added to
   * them.
   */
  public void fireChanged(boolean paramBoolean) {
    int i = 1536;
    if (paramBoolean)
      i |= 2048;
    fireChartChanged(i);
  }

  /** Marks the model dirty and tells the listeners that the data named by the change flags changed. */
  public void update(int paramInt) throws F1Exception {
    this.dirty = true;
    fireDataChanged(paramInt);
  }

  /**
   * Before reset() or a copy sets ready, data changes are ignored.
   */
  public void fireDataChangedIfReady() {
    if (this.ready) {
      this.dirty = true;
      fireDataChanged(3584);
    }
  }

  public boolean isUpdating() {
    return this.updating;
  }

  public boolean isReady() {
    return ((this.dataTable.layout.isVisible()) && (this.legend.layout.isVisible()) && (this.series.isLayoutDirty()));
  }

  public boolean isBlankType()
  {
    return (this.chartType == 0) || (this.chartType == 4);
  }

  /**
   * Same as convertBounds, then each field is divided by 15 with integer truncation. For example,
   * 6800 becomes 453.
   */
  public void toScaledBounds(BoundsRect paramBoundsRect1, BoundsRect paramBoundsRect2) {
    convertBounds(paramBoundsRect1, paramBoundsRect2);
    paramBoundsRect2.left /= 15;
    paramBoundsRect2.top /= 15;
    paramBoundsRect2.width /= 15;
    paramBoundsRect2.height /= 15;
  }

  /**
   * The stored bounds are shrunk by 72 on each side only while the scale factors are read, then
   * restored. A margin of 72 is added back to the origin.
   */
  public void convertBounds(BoundsRect paramBoundsRect1, BoundsRect paramBoundsRect2)
  {
    this.bounds.inflate(-72, -72);
    int i = this.bounds.width;
    int j = this.bounds.height;

    // source coordinates are in 1/4000 units of the inset bounds, rounded to nearest
    paramBoundsRect2.left = (72 + (paramBoundsRect1.left * i + 2000) / 4000);
    paramBoundsRect2.top = (72 + (paramBoundsRect1.top * j + 2000) / 4000);
    paramBoundsRect2.width = (paramBoundsRect1.width * i + 2000) / 4000;
    paramBoundsRect2.height = ((paramBoundsRect1.height * j + 2000) / 4000);

    this.bounds.inflate(72, 72);
  }

  public void populateDataTable() {
    refresh();
    this.dataTable.populate();
  }

  /**
   * When the last listener goes, the shared event object is dropped too, and prepareEvent() then
   * reports that there is no one to notify.
   */
  public void removeListener(ChartListener paramChartListener)
  {
    if (this.listeners != null) {
      this.listeners.removeElement(paramChartListener);
      if (this.listeners.size() < 1) {
        this.listeners = null;
        this.chartEvent = null;
      }
    }
  }

  public void setUpdating(boolean paramBoolean) {
    this.updating = paramBoolean;
  }

  /**
   * This does nothing when the requested state already matches isReady(). Otherwise it flips the
   * parts and sends one change event.
   */
  public void setAutoUpdate(boolean paramBoolean) {
    if (isReady() != paramBoolean) {
      this.series.setChildrenDirty(paramBoolean);
      this.dataTable.setVisibleState(paramBoolean);
      this.legend.layout.setVisible(paramBoolean);
      fireChanged(false);
    }
  }

  /**
   * When the argument is true and the series used the default format before the switch, the
   * default format is applied again. Smoothing is also recomputed for single-series charts.
   * Setting the type the model already has sends no event.
   */
  public void setChartTypeFlag(short paramShort, boolean paramBoolean) {
    if (this.chartType != paramShort) {
      boolean bool = this.series.isDefaultFormat();
      this.chartType = paramShort;
      if (paramBoolean) {
        if (bool) {
          this.series.applyDefaultFormat();
        }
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

  public void setLayout(ChartDataSource paramChartDataSource) {
    if (this.sheet != paramChartDataSource) {
      this.sheet = paramChartDataSource;
      fireDataChangedIfReady();
    }
  }

  public void setAllUsed() {
    this.axes.getTextObj().setUsed();
    this.legend.getTextObj().setUsed();
    this.dataTable.getTextObj().setUsed();
    this.series.updateAll();
  }

  public void applyFormat(Format paramFormat)
    throws F1Exception
  {
    ChartFormat localChartFormat = (ChartFormat)paramFormat;
    this.axes.setFormat(paramFormat);
    if ((localChartFormat.hasUsedFont()) && (localChartFormat.hasChangedFont()))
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
    return (this.chartType != 6) && (this.chartType != 7);
  }

  public boolean hasSeriesOfType() {
    if ((isBlankType()) || (this.chartType == 1))
      return true;
    if (this.chartType == 5)
    {
      int i = this.series.getSize();
      while (i-- > 0) {
        int j = this.series.getSeriesAt(i).getKindCode();
        if ((j == 0) || (j == 4) || (j == 1))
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
    if (this.chartType == 5) {
      return (this.series.allSeriesReady()) && (!this.series.isHorizontal());
    }
    return ((this.chartType == 2) || (this.chartType == 1)) && (!this.series.isHorizontal());
  }

  public boolean isEmptyOrReadOnly() {
    return (!isStacked()) || (!isEditable());
  }

  public boolean isPlotOnly() {
    return ((this.series.stacked) || (this.series.secondaryAxis)) && (isBlankType()) && (!isStacked());
  }

  public boolean isType9() {
    return this.chartType == 9;
  }

  public boolean isDisplayable() {
    if (isStacked())
      return (isBlankType()) || (this.chartType == 2) || (this.chartType == 3);
    return (isBlankType()) || (this.chartType == 2) || (this.chartType == 1) || (this.chartType == 3);
  }

  public boolean isSingleSeriesType()
  {
    if (!isStacked())
    {
      if (this.chartType == 1)
        return true;
      if (this.chartType == 5)
      {
        int i = this.series.getSize();
        while (i-- > 0) {
          int j = this.series.getSeriesAt(i).getKindCode();
          if (j == 1)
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
    return (!isEditable()) || (this.series.getSize() == 1);
  }

  public boolean isBubbleOrScatter() {
    return (this.chartType == 8) | (this.chartType == 9);
  }

  /**
   * This rebuilds only when the model is both dirty and ready. Dirty is cleared even when the data
   * is rejected, so bad data is not re-read until something marks the model dirty again.
   */
  public boolean refresh()
  {
    if ((this.dirty) && (this.ready))
    {
      this.sheet.reset();

      this.valid = false;
      this.dirty = false;

      int i = this.sheet.getSize2();
      // The data source must have 1 to 255 series. It must also have at least one point, at most
      // getMaxPoints() in any single series and at most 256000 in total. For example, 200 series
      // of 1500 points each gives 300000 points and is rejected.
      if ((i > 0) && (i <= 255)) {
        int k = 0;
        int n = 0;
        int m = i;
        while (m-- > 0) {
          int i1 = this.sheet.getLevel(m);
          k = Math.max(k, i1);
          n += i1;
        }
        if ((n <= 256000) && (k > 0) && (k <= getMaxPoints()))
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

  /**
   * All fire methods reuse the single ChartEvent through prepareEvent(). They do nothing when no
   * listener is registered.
   */
  void fireAxisChanged(int paramInt)
  {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).axisChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireChartChanged(int paramInt) {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).chartChanged(this.chartEvent);
      notifyModified();
    }
  }

  /**
   * Unlike the other fire methods, this one does not call modified() on the listeners.
   */
  void fireDataChanged(int paramInt) {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).dataChanged(this.chartEvent);
    }
  }

  void fireLegendChanged(int paramInt)
  {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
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
    this.modified = true;
    int i = getListenerCount();
    for (int j = 0; j < i; j++)
      getListener(j).modified();
  }

  void firePlotChanged(int paramInt)
  {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).plotChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireDataPointChanged(int paramInt1, int paramInt2, int paramInt3)
  {
    if (prepareEvent(paramInt1)) {
      this.chartEvent.setIndexes(paramInt2, paramInt3);
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).dataPointChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireSeriesChanged(int paramInt1, int paramInt2)
  {
    if (prepareEvent(paramInt1)) {
      this.chartEvent.setSeriesIndex(paramInt2);
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).seriesChanged(this.chartEvent);
      notifyModified();
    }
  }

  void fireTitleChanged(int paramInt)
  {
    if (prepareEvent(paramInt)) {
      int i = getListenerCount();
      for (int j = 0; j < i; j++)
        getListener(j).titleChanged(this.chartEvent);
      notifyModified();
    }
  }

  String getResourceString(int paramInt1, int paramInt2, String paramString)
  {
    RscBase localRscBase = Resources.getResources(getGroup());
    String str = localRscBase.getString(paramInt2);
    return localRscBase.getFormattedString(paramInt1, str, paramString);
  }

  String getFormattedString(int paramInt, String paramString1, String paramString2)
  {
    return Resources.getResources(getGroup()).getFormattedString(paramInt, paramString1, paramString2);
  }

  /**
   * This returns one shared buffer, cleared on every call. A caller must finish with it before the
   * next call.
   */
  FormatBuffer getFormatBuffer() {
    if (this.formatBuffer == null)
      this.formatBuffer = new FormatBuffer();
    this.formatBuffer.clear();

    return this.formatBuffer;
  }

  Array getArray()
  {
    if (this.arrayCache == null)
      this.arrayCache = new Array();
    return this.arrayCache;
  }

  PointList getPointList()
  {
    if (this.cache == null)
      this.cache = new PointList();
    return this.cache;
  }

  /**
   * This returns one shared cell that each call overwrites.
   */
  Cell getValueHolder(double paramDouble)
  {
    if (this.cachedValue == null)
      this.cachedValue = new Cell();
    this.cachedValue.a(paramDouble);

    return this.cachedValue;
  }

  FormatSpec getPercentFormat()
  {
    if (this.percentFormat == null) {
      this.percentFormat = createFormatSpec("0%", getGroup());
    }
    return this.percentFormat;
  }

  /**
   * A null cell or a failed format leaves the buffer empty. The length is capped at 255.
   */
  FormatBuffer formatValue(Cell paramCell, FormatSpec paramFormatSpec, FormatBuffer paramFormatBuffer) {
    boolean bool = false;
    if (paramCell != null) {
      Group localGroup = getGroup();
      if (paramFormatSpec != null)
        bool = paramFormatSpec.formatValue(localGroup, paramCell, paramFormatBuffer);
      else
        bool = paramCell.a(paramFormatBuffer, localGroup);
    }
    if (!bool)
      paramFormatBuffer.clear();
    paramFormatBuffer.length = Math.min(paramFormatBuffer.length, 255);
    return paramFormatBuffer;
  }

  static FormatSpec createFormatSpec(String paramString, Group paramGroup)
  {
    FormatSpec localFormatSpec = new FormatSpec(0, false);
    initFormatSpec(localFormatSpec, paramGroup, paramString);

    return localFormatSpec;
  }

  static void initFormatSpec(FormatSpec paramFormatSpec, Group paramGroup, String paramString)
  {
    StringParser localStringParser = paramGroup.getStringParser(paramString);
    if (!paramFormatSpec.parseFormat(paramGroup, localStringParser, null, Locale.getBasicLocaleInfo(paramGroup, 1610612736)));

    paramGroup.release(localStringParser);
  }

  /**
   * A fraction above one half rounds up. For example, 2.7 becomes 3 and 2.5 becomes 2.
   */
  static int roundHalfUp(double paramDouble) {
    int i = (int)paramDouble;
    if (paramDouble - i > 0.5D)
      i++;
    return i;
  }

  private boolean prepareEvent(int paramInt) {
    if (getListenerCount() > 0) {
      if (this.chartEvent == null)
        this.chartEvent = new ChartEvent(this);
      this.chartEvent.setChangeFlags(paramInt);
      return true;
    }
    return false;
  }

  /**
   * This frees all six grids and the own point list. They are rebuilt on next use.
   */
  void clearArrays()
  {
    if (this.arrays != null) {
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

  /**
   * There are always exactly six grids, created together on first use.
   */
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
      this.ownCache.setDimensions(2);
    }
    return this.ownCache;
  }
}
