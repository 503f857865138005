/*
 * Holds a chart's plot-level settings and its series, and turns each setting change into a
 * plot-changed event on the owning host. Series are kept twice: in this object's own Array slots,
 * read with getSeriesAt, which grows them on demand, and in seriesList, a display order read with
 * getSeries. Value axis groups sit in groupList beside the separate primary and secondary groups.
 * Bulk passes walk the primary group, then the secondary group, then each axis group, then the
 * series. Setters act only when a value differs, then call invalidate, or markDocumentDirty plus
 * invalidateAll when axes must be rebuilt.
 */
package com.f1j.chart;

import com.f1j.math.MathUtil;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.FillStyle;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class ChartData extends Array
  implements ChartSource
{
  /**
   * Owner of this data: it receives plot-changed events through firePlotChanged, supplies the data
   * source and answers mode checks such as isEditable, isDisplayable and isFalse.
   */
  ChartModelImpl host;
  /**
   * Display order of the series, holding the same objects as the slots; getSeries and
   * getSeriesByGroup read it, while getSeriesAt and getItem read the slots.
   */
  Array          seriesList;
  /**
   * Value axis groups, indexed by each series' axisIndex; the constructor leaves it empty and
   * resetAll leaves exactly one group in it.
   */
  Array          groupList;
  
  public BoundsRect          paintOptions;
  public SeriesFormatContext optionsA;
  public SeriesFormatContext optionsB;
  public ChartLayout         layout;
  public ChartContainer      formats;
  public ChartSeriesFormatter stateA;
  public ChartSeriesFormatter stateB;
  public ChartSeriesFormatter stateC;
  public ChartSeriesFormatter stateD;
  public ChartAttributes     attributes;
  public ChartAxisSettings   axisSettingsA;
  public ChartAxisSettings   axisSettingsB;
  public PrimaryGroup        primaryGroup;
  public ChartModelDefault   secondaryGroup;
  
  public short               chartType;
  public short               chartStyle;
  private boolean            precise;
  public boolean             autoScale;
  public boolean             horizontal;
  public boolean             secondaryAxis;
  public int                 seriesGap;
  public int                 overlap;
  public int                 gapWidth;
  public int                 startOffset;
  public int                 scale;
  /**
   * A positive zoom alone makes hasData report data, and resetPointIndices sets it back to 0.
   */
  public int                 zoom;
  public boolean             smoothed;
  public boolean             stacked;
  // Hole of a doughnut, in percent of its size.
  public int                 donutHole = 50;
  // How empty cells plot: 0 not plotted, 1 as zero, 2 interpolated.
  public short               blankMode;
  // Pie sizes are weighted by their totals.
  public boolean             pieOption;
  
  
  /**
   * Builds every owned sub-object and two empty lists, but no series and no axis group; resetAll
   * supplies the working defaults and the single starting group.
   */
  ChartData(ChartModelImpl host) {
    this.host = host;
    layout = new ChartLayout();
    paintOptions = new BoundsRect();
    formats = new ChartContainer(this.host);
    optionsA = new SeriesFormatContext(this);
    optionsB = new SeriesFormatContext(this);
    this.stateA = new ChartSeriesFormatter(this);
    stateB = new ChartSeriesFormatter(this);
    stateC = new ChartSeriesFormatter(this);
    stateD = new ChartSeriesFormatter(this);
    attributes = new ChartAttributes(this);
    axisSettingsA = new ChartAxisSettings(this);
    axisSettingsB = new ChartAxisSettings(this);
    primaryGroup = new PrimaryGroup(this);
    secondaryGroup = new ChartModelDefault(this);
    groupList = new Array();
    seriesList = new Array();
  }
  
  
  public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
    super.copy(obj, copyInfo);
    ChartData other = (ChartData)obj;
    primaryGroup.copy(other.primaryGroup, copyInfo);
    groupList.copy(other.groupList, copyInfo);
    secondaryGroup.copy(other.secondaryGroup, copyInfo);
    this.stateA.copyFrom(other.stateA);
    stateB.copyFrom(other.stateB);
    this.stateC.copyFrom(other.stateC);
    this.stateD.copyFrom(other.stateD);
    optionsA.copyFrom(other.optionsA);
    optionsB.copyFrom(other.optionsB);
    formats.copyFrom(other.formats);
    layout.copyFrom(other.layout);
    paintOptions.copyRect(other.paintOptions);
    attributes.copy(other.attributes, copyInfo);
    axisSettingsA.copyFrom(other.axisSettingsA);
    axisSettingsB.copyFrom(other.axisSettingsB);
    precise = other.precise;
    stacked = other.stacked;
    secondaryAxis = other.secondaryAxis;
    smoothed = other.smoothed;
    donutHole = other.donutHole;
    blankMode = other.blankMode;
    pieOption = other.pieOption;
    horizontal = other.horizontal;
    autoScale = other.autoScale;
    seriesGap = other.seriesGap;
    overlap = other.overlap;
    gapWidth = other.gapWidth;
    startOffset = other.startOffset;
    scale = other.scale;
    zoom = other.zoom;
    chartStyle = other.chartStyle;
    chartType = other.chartType;
    // Rebuilds display order once the slots are copied: each of other's display entries is mapped
    // through its getKind() value to one of this chart's slots, so seriesList ends up pointing at
    // this chart's own series objects and not at other's.
    seriesList.setSize(super.size, true);
    int n = 0;
    while (n < super.size) {
      seriesList.setObject(n, getSeriesAt(other.getSeries(n).getKind()));
      n++;
    }
  }
  
  
  /**
   * New series numbered with its slot index and reset before use; resizeSeries places it at the
   * same position in both lists.
   */
  public ChartSeries2 createSeries(int seriesIndex) {
    ChartSeries2 series = new ChartSeries2(this, seriesIndex);
    series.reset();
    return series;
  }
  
  
  /**
   * Fresh axis group with its format reset; resetAll and resizeGroups use it for every group they
   * add.
   */
  public AxisGroup createGroup() {
    AxisGroup axis = new AxisGroup(this);
    axis.resetFormat();
    return axis;
  }
  
  
  /**
   * Compacts the slots and renumbers the survivors. With slots [A, null, B], the null at 1 is
   * deleted, n steps back so slot 1 is checked again, and B, now at 1, gets index 1.
   */
  public void removeNullSeries() {
    int n = 0;
    while (n < super.size) {
      ChartSeries2 series = getSeriesAt(n);
      if (series == null)
        delete(n--, 1); 
      else
        series.setSeriesIndex(n);
      n++;
    } 
  }
  
  
  /**
   * The flag is set first and cleared again if mapper class 58 cannot be loaded, so a false return
   * means precise stayed off; asking for false always returns true.
   */
  public boolean setPrecise(boolean bPrecise) {
    precise = bPrecise;
    if (bPrecise) {
      try {
        Obj.getMapperClass((short)58);
      } catch (ClassNotFoundException e) {
        precise = false;
        return false;
      } 
    }
    return true;
  }
  
  
  public ChartOptions getOptionsA() {
    return optionsA;
  }
  
  
  public ChartOptions getOptionsD() {
    return optionsB;
  }
  
  
  public ChartValueSet getStateA() {
    return stateA;
  }
  
  
  public ChartAxisObject getGroup(int index) {
    return getAxisGroup(index);
  }
  
  
  public ChartAxisObject getSecondaryGroup() {
    return secondaryGroup;
  }
  
  
  public boolean isPrecise() {
    return precise;
  }
  
  
  public boolean isSecondaryAxisShown() {
    return (secondaryAxis && this.host.isDisplayable());
  }
  
  
  public boolean hasDataLabels() {
    return ((stacked || secondaryAxis) && this.host.isDisplayable());
  }
  
  
  public boolean isSmoothedShown() {
    return (smoothed && this.host.isSingleSeries());
  }
  
  
  /**
   * Reads display order, not slot order, and collects each series' getKind() value. copy maps the
   * same values back to slots when it rebuilds seriesList.
   */
  public int[] getValues() {
    int[] colors = new int[super.size];
    int i = 0;
    while (i < super.size) {
      colors[i] = getSeries(i).getKind();
      i++;
    } 
    return colors;
  }
  
  
  public int getDoughnutPercent() {
    return donutHole;
  }


  /**
   * Throws before any change when ChartDefaults.isValidPercentSize refuses the value; an accepted,
   * different value redraws without recomputing scales.
   */
  public void setDoughnutPercent(int percent) throws F1Exception {
    if (!ChartDefaults.isValidPercentSize(percent))
      Obj.throwF1BadArgument(); 
    if (donutHole != percent) {
      donutHole = percent;
      invalidate(false);
    } 
  }


  // The up and down (open-close) bars are the horizontal flag.
  public boolean isOpenCloseBarsVisible() {
    return horizontal;
  }


  public void setOpenCloseBarsVisible(boolean visible) {
    // Goes through setHorizontal, so the change check and the scale invalidation are shared with
    // it.
    setHorizontal(visible);
  }


  public short getEmptyValuesType() {
    return blankMode;
  }


  /**
   * Only 0, 1 and 2 pass; a real change also recomputes scales, unlike the doughnut and pie
   * setters.
   */
  public void setEmptyValuesType(short type) throws F1Exception {
    if (type < 0 || type > 2)
      Obj.throwF1BadArgument(); 
    if (blankMode != type) {
      blankMode = type;
      invalidate(true);
    } 
  }


  public boolean isPiesWeighted() {
    return pieOption;
  }


  public void setPiesWeighted(boolean weighted) {
    if (pieOption != weighted) {
      pieOption = weighted;
      invalidate(false);
    } 
  }


  /** Each point of a single series gets its own colour. */
  public boolean isVarySeriesColors() {
    // Reads the same field as isReversed and isSmoothedShown, so setSmoothed changes all three
    // answers.
    return smoothed;
  }


  public boolean isCustomFormatActive() {
    // Gates clearCachedFormats, refreshSecondary, the default fill values and GUI changes to the
    // group count.
    return (precise && this.host.isFalse());
  }
  
  
  public ChartSeriesSpec getItem(int index) {
    return getSeriesAt(index);
  }
  
  
  /**
   * Scans slots in order and returns at the first series on that group; false when there are no
   * series.
   */
  public boolean hasSeriesOnAxis(int groupIndex) {
    int n = 0;
    while (n < super.size) {
      if (getSeriesAt(n).getAxisIndex() == groupIndex)
        return true; 
      n++;
    } 
    return false;
  }
  
  
  public ChartAxisObject getPrimaryGroup() {
    return primaryGroup;
  }
  
  
  /**
   * Any positive zoom, or any data item whose index is above 0, counts as data. After
   * resetPointIndices every index is -1 and zoom is 0, so this returns false.
   */
  public boolean hasData() {
    if (zoom > 0)
      return true; 
    int n = 0;
    while (n < super.size) {
      ChartSeries2 series = getSeriesAt(n);
      int m = 0;
      int k = series.getSize3();
      while (m < k) {
        if ((series.getSeriesData(m)).index > 0)
          return true; 
        m++;
      } 
      n++;
    } 
    return false;
  }
  
  
  public int getZoomPercent() {
    // getZoom returns the raw field; this passes it through MathUtil.clamp with 0 and 1000.
    return MathUtil.clamp(0, zoom, 1000);
  }
  
  
  /**
   * Builds a snapshot format. Label type (500) is defined only when no series' points differ in
   * it and all series share the same one. With no series it stays defined.
   */
  public Format getFormat() {
    ChartFormat format = new ChartFormat(this.host);
    formats.writeTo(format);
    // The label type is seeded from the first data item of slot 0, when both exist.
    if (super.size > 0 && getSeriesAt(0).getSize3() > 0)
      format.applyDataLabelType((getSeriesAt(0).getSeriesData(0)).label.type); 
    boolean singleColor = true;
    int n = 0;
    while (n < super.size) {
      ChartSeries2 series = getSeriesAt(n);
      if (series.isChangedAt((short)500)) {
        singleColor = false;
        break;
      } 
      // Types are compared only between neighbouring slots; since equality carries over, all
      // series share one type when every pair matches.
      if (n > 0 && series.dataRef.type != getSeriesAt(n - 1).dataRef.type) {
        singleColor = false;
        break;
      } 
      n++;
    } 
    format.markDefined((short)500, singleColor);
    // applyFormat runs the reverse step, values2Indexes, before it reads a format back in.
    format.indexes2Values();
    return format;
  }
  
  
  public int getZoom() {
    return zoom;
  }
  
  
  public void setOverlap(int newOverlap) {
    if (overlap != newOverlap) {
      overlap = newOverlap;
      invalidate(false);
    } 
  }
  
  
  public void setGapWidth(int newGapWidth) {
    if (gapWidth != newGapWidth) {
      gapWidth = newGapWidth;
      invalidate(false);
    } 
  }
  
  
  public void setScale(int newScale) {
    if (scale != newScale) {
      scale = newScale;
      invalidate(false);
    } 
  }
  
  
  /**
   * seriesOrder[n] names the slot shown at display position n; with slots [A, B] and order {1, 0}
   * the display becomes [B, A]. Events fire only if at least one position changed, and an array
   * shorter than the series count throws ArrayIndexOutOfBoundsException.
   */
  public void reorderSeries(int[] seriesOrder) throws Throwable {
    boolean orderChanged = false;
    int n = 0;
    while (n < super.size) {
      ChartSeries2 item = getSeriesAt(seriesOrder[n]);
      if (seriesList.getObject(n) != item) {
        seriesList.setObject(n, item);
        orderChanged = true;
      } 
      n++;
    } 
    if (orderChanged) {
      markDocumentDirty();
      invalidateAll(true);
    } 
  }
  
  
  public void setSeriesOrder(ChartSeries2 series, int position) {
    // Grows the display list just far enough to hold position; the slots are left untouched.
    if (position >= seriesList.getSize())
      seriesList.setSize(position + 1, true); 
    seriesList.setObject(position, series);
  }
  
  
  public void setChartType(short chartTypeCode) {
    if (chartType != chartTypeCode) {
      chartType = chartTypeCode;
      // A type change recomputes scales as well as redrawing.
      invalidate(true);
    } 
  }
  
  
  void applyMainFormat(ChartFormat format) {
    // Walks the slots from last to first, handing the format's data-label part to each series.
    int m = super.size;
    while (m-- > 0)
      getSeriesAt(m).applyDataLabelFormat(format); 
  }
  
  
  void applyFillFormat(ChartFormat format) {
    int m = super.size;
    while (m-- > 0)
      getSeriesAt(m).applyLayoutFormat(format); 
  }
  
  
  void applyTextFormat(ChartFormat format) throws F1Exception {
    int m = super.size;
    while (m-- > 0)
      getSeriesAt(m).applyPointStoreFormat(format); 
  }
  
  
  /**
   * Only odd slots change: with four series and status true, slots 1 and 3 get state 2 and slots 0
   * and 2 keep theirs. allSeriesReady accepts only states 1 and 2.
   */
  void setAltStates(boolean status) {
    int key = status ? 2 : 1;
    int n = 0;
    while (n < super.size) {
      if ((n & 0x1) != 0)
        getSeriesAt(n).state = (short)key; 
      n++;
    } 
  }
  
  
  void applyFormatIfEnabled(ChartFormat format) {
    // Series are touched only when the format carries a point format.
    if (format.hasPointFormat()) {
      int m = super.size;
      while (m-- > 0)
        getSeriesAt(m).loadFormat(format); 
    } 
  }
  
  
  /**
   * Sizes the slots to the data source's getSize2() count first, so initPoints and the redrawer
   * refreshes that follow see the final set of series; the frames are recalculated last, before
   * the document is marked modified.
   */
  void rebuildAll() {
    int newsize = getDocument().getSize2();
    resizeSeries(newsize);
    int n = super.size;
    while (n-- > 0)
      getSeriesAt(n).initPoints(); 
    refreshPrimary();
    refreshSecondary();
    refreshAxisGroups();
    ((ChartAxis)primaryGroup).frame.recalc();
    ((ChartAxis)secondaryGroup).frame.recalc();
    int groupCount = getAxisGroupCount();
    int i = 0;
    while (i < groupCount) {
      ((ChartAxis)getAxisGroup(i)).frame.recalc();
      i++;
    } 
    markDocumentDirty();
  }
  
  
  public void setSecondaryAxis(boolean secAxis) {
    if (secondaryAxis != secAxis) {
      secondaryAxis = secAxis;
      // Axis groups are refreshed before the full invalidation so the redraw sees the new layout.
      refreshAxisGroups();
      markDocumentDirty();
      invalidateAll(true);
    } 
  }
  
  
  public void setZoom(int zoomVal) {
    if (zoom != zoomVal) {
      zoom = zoomVal;
      invalidate(false);
    } 
  }
  
  
  public boolean isStateFlagged() {
    return (stateA.isSet() && this.host.isStateSupported());
  }
  
  
  /**
   * Clears zoom and sets every data item's index to -1, which leaves hasData false.
   */
  public void resetPointIndices() {
    zoom = 0;
    int n = 0;
    while (n < super.size) {
      ChartSeries2 series = getSeriesAt(n);
      int m = 0;
      int k = series.getSize3();
      while (m < k) {
        (series.getSeriesData(m)).index = -1;
        m++;
      } 
      n++;
    } 
    invalidate(false);
  }
  
  
  public void applyDefaultFormat() {
    // Both branches must stay in step with isDefaultFormat, which tests for the same four values
    // per object under the same condition.
    if (this.host.isEditable() && !isCustomFormatActive()) {
      formats.fill.update(1, 22, 0, false);
      formats.fillStyle.set(1, 23, 0, false);
    } else {
      formats.fill.update(0, 1, 0, false);
      formats.fillStyle.set(255, 0, 0, false);
    } 
  }
  
  
  boolean isDefaultFormat() {
    ClipHelper def = formats.fill;
    FillStyle pd = formats.fillStyle;
    int transparency = def.getType();
    int selector = def.getRow();
    int clipMode = def.getCol();
    boolean hasOutlineClip = def.isDirty();
    int fillTransparency = pd.getTransparency();
    int fillSelector = pd.getSelector();
    int fillClipMode = pd.getClipMode();
    boolean hasOutlineFill = pd.hasOutline();
    // Same condition and values as applyDefaultFormat; changing a default there means changing it
    // here too.
    if (this.host.isEditable() && !isCustomFormatActive()) {
      return (transparency == 1 && selector == 22 && clipMode == 0 && !hasOutlineClip && fillTransparency == 1 && fillSelector == 23 && fillClipMode == 0 && !hasOutlineFill);
    }
    return (transparency == 0 && selector == 1 && clipMode == 0 && !hasOutlineClip && fillTransparency == 255 && fillSelector == 0 && fillClipMode == 0 && !hasOutlineFill);
  }
  
  
  public void setAutoScale(boolean autoscale) {
    if (autoScale != autoscale) {
      autoScale = autoscale;
      invalidate(false);
    } 
  }
  
  
  void refreshGroups() {
    // Texts are refreshed for the primary group, then the secondary group, then each axis group;
    // only after that is every series marked dirty.
    primaryGroup.refreshTextAndTitle();
    secondaryGroup.refreshTextAndTitle();
    int n = 0;
    while (n < groupList.getSize()) {
      getAxisGroup(n).refreshTextAndTitle();
      n++;
    } 
    n = 0;
    while (n < super.size) {
      getSeriesAt(n).markDirty();
      n++;
    } 
  }
  
  
  public void setStacked(boolean newStacked) {
    if (stacked != newStacked) {
      stacked = newStacked;
      refreshAxisGroups();
      markDocumentDirty();
      invalidateAll(true);
    } 
  }
  
  
  ChartDataSource getDocument() {
    return this.host.getDataSource();
  }
  
  
  void sendRefresh(boolean full) {
    // sendChange(1, full) would send the same code: 1, or 1 | 0x800 = 2049 when full.
    int type = 1;
    if (full)
      type |= 0x800; 
    this.host.firePlotChanged(type);
  }
  
  
  /**
   * Matches titles in slot order and returns the first match, or null if no title matches.
   */
  public ChartSeriesSpec findSeries(String seriesName) {
    int n = 0;
    while (n < super.size) {
      ChartSeries2 series = getSeriesAt(n);
      if (series.getTitle().equals(seriesName))
        return series; 
      n++;
    } 
    return null;
  }
  
  
  public void setHorizontal(boolean isHorizontal) {
    if (horizontal != isHorizontal) {
      horizontal = isHorizontal;
      invalidate(true);
    } 
  }
  
  
  public void setStartOffset(int offsetSpl) {
    if (startOffset != offsetSpl) {
      startOffset = offsetSpl;
      invalidate(false);
    } 
  }
  
  
  public void addSeries(ChartSeries2 element, int listIndex) {
    // Only the slots change; display order is set apart from this, for example with
    // setSeriesOrder. An index past the end grows the slots, an empty slot is filled, and an
    // occupied one sends the series to the end: with three slots and slot 1 taken, adding at 1
    // places it at 3.
    if (listIndex >= super.size) {
      setSize(listIndex + 1, true);
      setObject(listIndex, element);
    } else if (getSeriesAt(listIndex) == null) {
      setObject(listIndex, element);
    } else {
      addSeries(element, super.size);
    } 
  }
  
  
  public ChartLayout getLayout() {
    return layout;
  }
  
  
  public BoundsRect getPaintOptions() {
    return paintOptions;
  }
  
  
  public void resizeSeries(int count) {
    int oldcount = getSize();
    if (oldcount == count)
      return; 
    // Shrinking removes series from the top down through removeSeries, so both lists stay
    // compacted; growing creates each new series at the same index in the slots and in seriesList.
    if (count < oldcount) {
      int m = oldcount;
      while (m-- > count)
        removeSeries(m); 
    } else {
      ChartSeries2 series;
      setSize(count, true);
      seriesList.setSize(count, true);
      int j = oldcount;
      while (j < count) {
        series = createSeries(j);
        setObject(j, series);
        seriesList.setObject(j, series);
        j++;
      } 
    } 
  }
  
  
  public void removeSeries(int n) {
    // The series is removed by identity from both lists. removeNullSeries then renumbers the rest,
    // so removing slot 1 of [A, B, C] leaves C with index 1.
    ChartSeries2 series = getSeriesAt(n);
    remove(series);
    shrink();
    seriesList.remove(series);
    seriesList.shrink();
    removeNullSeries();
  }
  
  
  void updateAll() {
    // Text is marked used on the primary group, the secondary group and each axis group before
    // every series is refreshed.
    primaryGroup.markTextUsed();
    secondaryGroup.markTextUsed();
    int n = 0;
    while (n < groupList.getSize()) {
      getAxisGroup(n).markTextUsed();
      n++;
    } 
    n = 0;
    while (n < super.size) {
      getSeriesAt(n).refreshAll();
      n++;
    } 
  }
  
  
  void refreshIfSingle() {
    if (getSeriesCount() == 1)
      markDocumentDirty(); 
  }
  
  
  ChartSeries2 getFirstSeries() {
    return getSeriesAt(0);
  }
  
  
  void resetCaches() {
    // Runs first; when custom format is active it also empties point stores and cuts the chart
    // back to one axis group.
    clearCachedFormats();
    primaryGroup.clearCache();
    secondaryGroup.clearCache();
    // the category axis takes a value scale for scatter and bubble charts and gives it up after
    primaryGroup.onReset();
    int n = super.size;
    while (n-- > 0) {
      getSeriesAt(n).clearCaches(); 
      // a series takes the chart's type unless the chart combines types
      getSeriesAt(n).updateKind();
    }
  }
  
  
  void refreshPrimary() {
    // Initializes the primary redrawer only while the primary group is not ready;
    // refreshAxisGroups does it only once the group is ready.
    if (!primaryGroup.isChartReady())
      getPrimaryRedrawer().initialize(); 
  }
  
  
  void refreshSecondary() {
    if (this.host.isEditable() && isCustomFormatActive())
      getSecondaryRedrawer().initialize(); 
  }
  
  
  void refreshAxisGroups() {
    // Does nothing unless the host is editable; every axis group's values are re-initialized
    // before the primary redrawer.
    if (this.host.isEditable()) {
      int n = getAxisGroupCount();
      int i = 0;
      while (i < n) {
        getAxisGroup(i).values.initialize();
        i++;
      } 
      if (primaryGroup.isChartReady())
        getPrimaryRedrawer().initialize(); 
    } 
  }
  
  
  void clearCachedFormats() {
    if (isCustomFormatActive()) {
      int m = super.size;
      while (m-- > 0)
        getSeriesAt(m).points.clear(); 
      this.host.clearArrays();
      // A non-GUI call, so the custom-format guard in setGroupCount does not stop it and no change
      // events fire.
      setGroupCount(1, false);
    } 
  }
  
  
  void markDocumentDirty() {
    this.host.notifyModified();
  }
  
  
  ChartElement2 getPrimaryRedrawer() {
    return primaryGroup.values;
  }
  
  
  ChartElement2 getSecondaryRedrawer() {
    return secondaryGroup.values;
  }
  
  
  void resetAll() {
    startOffset = 0;
    seriesGap = 100;
    overlap = 0;
    gapWidth = 100;
    scale = 50;
    zoom = 0;
    chartStyle = 0;
    chartType = 0;
    precise = false;
    autoScale = false;
    horizontal = false;
    smoothed = false;
    secondaryAxis = false;
    stacked = false;
    donutHole = 50;
    blankMode = 0;
    pieOption = false;
    // Both series lists are emptied. Axis groups are reset to exactly one fresh group, and the
    // layout gets fixed bounds of 100, 100, 3800 and 3800.
    clear();
    seriesList.clear();
    primaryGroup.resetFormat();
    secondaryGroup.resetFormat();
    groupList.setSize(1, true);
    groupList.setObject(0, createGroup());
    formats.reset(true);
    layout.reset(false);
    layout.setBounds(100, 100, 3800, 3800);
    stateA.resetFormat();
    stateB.resetFormat();
    stateC.resetFormat();
    stateD.resetFormat();
    optionsA.reset(false);
    optionsB.reset(false);
    attributes.applyDefaults();
    axisSettingsA.reset(false);
    axisSettingsB.reset(false);
  }
  
  
  void refreshSeries() {
    int j = 0;
    while (j < super.size) {
      getSeriesAt(j).refreshAll();
      j++;
    } 
  }
  
  
  public int getSeriesGap() {
    return seriesGap;
  }
  
  
  public boolean isHorizontal() {
    return horizontal;
  }
  
  
  public boolean isSecondaryAxis() {
    return secondaryAxis;
  }
  
  
  public boolean isAutoScale() {
    return autoScale;
  }
  
  
  public boolean isStacked() {
    return stacked;
  }
  
  
  public boolean isReversed() {
    return smoothed;
  }
  
  
  public int getStartOffset() {
    return startOffset;
  }
  
  
  public boolean supportsGroups() {
    // False only for the Constants.eBar chart code.
    return (this.host.getChartTypeCode() != Constants.eBar);
  }
  
  
  public int getAxisGroupCount() {
    return groupList.getSize();
  }
  
  
  public String[] getSeriesNames() {
    // Titles come in slot order, unlike getValues, which follows display order.
    String[] names = new String[super.size];
    int i = 0;
    while (i < super.size) {
      names[i] = getSeriesAt(i).getTitle();
      i++;
    } 
    return names;
  }
  
  
  public short getChartType() {
    return chartType;
  }
  
  
  public void applyFormat(Format format) throws F1Exception {
    ChartFormat chartFormat = (ChartFormat)format;
    // Indexes are converted before readFrom; the data-label format then reaches every series, and
    // the redraw keeps the current scales.
    chartFormat.values2Indexes();
    formats.readFrom(chartFormat);
    applyMainFormat(chartFormat);
    invalidateAll(false);
  }
  
  
  public int getSeriesCount() {
    return super.size;
  }
  
  
  public int getScale() {
    return scale;
  }
  
  
  public int getGapWidth() {
    return gapWidth;
  }
  
  
  public int getOverlap() {
    return overlap;
  }
  
  
  public ChartOptions getOptionsC() {
    return formats;
  }
  
  
  boolean allSeriesReady() {
    // True when there are no series; otherwise each series' state must be 1 or 2.
    for (int i = 0; i < super.size; i++) {
      ChartSeries2 series = getSeriesAt(i);
      if (series.state != 2 && series.state != 1)
        return false; 
    } 
    return true;
  }
  
  
  public int getPointCount() {
    int count = 0;
    for (int i = super.size; i-- > 0; ) {
      count += getSeriesAt(i).getPointCount();
    } 
    return count;
  }
  
  
  public ChartSeriesSpec getSeriesItem(int index) {
    return getSeries(index);
  }
  
  
  public ChartSeries2 getSeries(int n) {
    // Display position, not slot: unlike getSeriesAt it never creates series. As a covariant
    // override it replaces ChartSource's default getSeries, which would go through getItem and so
    // read slots.
    return (ChartSeries2)seriesList.getObject(n);
  }
  
  
  boolean isLayoutDirty() {
    // When the host is not editable, only the chart's own layout counts. When it is editable, the
    // primary and secondary frames must be dirty as well, and so must every axis group's frame.
    // With no axis groups, the two frames decide.
    boolean dirty = layout.isDirty();
    if (dirty && this.host.isEditable()) {
      dirty = ((ChartAxis)primaryGroup).frame.layout.isDirty()
          && ((ChartAxis)secondaryGroup).frame.layout.isDirty();
      if (dirty) {
        int groupCount = getAxisGroupCount();
        // stops at the first group whose layout is not dirty
        for (int i = 0; i < groupCount && (dirty = ((ChartAxis)getAxisGroup(i)).frame.layout.isDirty()); i++) {}
        return dirty;
      } 
    } 
    return dirty;
  }
  
  
  void setChildrenDirty(boolean dirty) {
    layout.setDirty(dirty);
    ((ChartAxis)primaryGroup).frame.layout.setDirty(dirty);
    ((ChartAxis)secondaryGroup).frame.layout.setDirty(dirty);
    int groupCount = getAxisGroupCount();
    for (int i = 0; i < groupCount; i++)
      ((ChartAxis)getAxisGroup(i)).frame.layout.setDirty(dirty); 
  }
  
  
  public ChartValueSet getStateB() {
    return stateB;
  }
  
  
  public ChartValueSet getStateC() {
    return stateC;
  }
  
  
  public ChartValueSet getStateD() {
    return stateD;
  }
  
  
  public short getChartStyle() {
    return chartStyle;
  }
  
  
  public void setSmoothed(boolean newSmoothed) {
    if (smoothed != newSmoothed) {
      smoothed = newSmoothed;
      // The host's data table is invalidated as well, and the change is handled like an axis
      // change.
      this.host.dataTable.invalidate();
      markDocumentDirty();
      invalidateAll(true);
    } 
  }
  
  
  public void setGroupCount(int count, boolean isGuiCall) {
    // Returns at once for an unchanged count, and also for a GUI call while custom format is
    // active. Events fire only for GUI calls.
    int oldCount = groupList.getSize();
    if (oldCount == count)
      return; 
    if (isGuiCall && isCustomFormatActive())
      return; 
    if (count < oldCount) {
      // Before groups are dropped, series pointing at a removed group go back to group 0.
      int seriesCount = getSize();
      int j = 0;
      while (j < seriesCount) {
        ChartSeries2 series = getSeriesAt(j);
        if (series.axisIndex >= count)
          series.axisIndex = 0; 
        j++;
      } 
    } 
    resizeGroups(count);
    // Going from one group to three creates groups 1 and 2, and only group 2 copies group 0's
    // format, frame, text properties and label format.
    ChartAxis srcAxis = getAxisGroup(0);
    int m = oldCount;
    while (m < count) {
      // new groups other than index 1 take their formats from group 0
      if (m != 1) {
        ChartAxis axisGroup = getAxisGroup(m);
        axisGroup.format.copyFrom(srcAxis.format);
        axisGroup.frame.copyFrom(srcAxis.frame);
        axisGroup.textProps.copyFrom(srcAxis.textProps);
        axisGroup.labelFormat.copyFrom(srcAxis.labelFormat);
      } 
      m++;
    } 
    if (isGuiCall) {
      markDocumentDirty();
      refreshAxisGroups();
      invalidateAll(true);
    } 
  }
  
  
  public void resizeGroups(int count) {
    int theCount = groupList.getSize();
    if (theCount == count)
      return; 
    // When shrinking, only setSize is called; new positions are filled with fresh groups from
    // createGroup.
    groupList.setSize(count, true);
    int i = theCount;
    while (i < count) {
      groupList.setObject(i, createGroup());
      i++;
    } 
  }
  
  
  public AxisGroup getAxisGroup(int n) {
    return (AxisGroup)groupList.getObject(n);
  }
  
  
  public ChartAxis getAxis(short type, int index) {
    // Type 0 is the primary group, type 1 the axis group at index, and any other type the
    // secondary group, whatever the index.
    switch (type) {
      case 0:
        return primaryGroup;
      case 1:
        return getAxisGroup(index);
      default:
        return secondaryGroup;
    } 
  }
  
  
  public void setSeriesGap(int newSeriesGap) {
    if (seriesGap != newSeriesGap) {
      seriesGap = newSeriesGap;
      invalidate(false);
    } 
  }
  
  
  public ChartSeries2 getSeriesAt(int n) {
    // Reading past the last slot creates series up to and including slot n, so callers such as
    // reorderSeries and copy can grow the chart.
    if (n >= super.size)
      resizeSeries(n + 1); 
    return (ChartSeries2)getObject(n);
  }
  
  
  void invalidate(boolean invalidateScales) {
    // Redraw code 3, plus 0x800 when scales must be recomputed; invalidateAll uses 1536 instead.
    sendChange(3, invalidateScales);
  }
  
  
  void invalidateAll(boolean invalidateScales) {
    sendChange(1536, invalidateScales);
  }
  
  
  void sendChange(int type, boolean invalidateScales) {
    if (invalidateScales)
      type |= 0x800; 
    this.host.firePlotChanged(type);
  }
  
  
  double getMaxValue(boolean forward) {
    // Starting at 0 keeps the result at 0 or above: forecast values of -5 and -2 give 0, and no
    // points also give 0.
    double max = 0.0;
    int m = super.size;
    while (m-- > 0) {
      ChartSeries2 series = getSeriesAt(m);
      int pointCount = series.getPointCount();
      for (int i = 0; i < pointCount; i++)
        max = Math.max(max, series.getPoint(i).getForecastValue(forward)); 
    } 
    return max;
  }
  
  
  double getSeriesExtreme(boolean min) {
    // Covers each series' own extreme and the x of every trend point from computeTrend(20). Any
    // result that is still infinite, including the no-series case, becomes 0.
    double extreme = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    for (int i = 0; i < super.size; i++) {
      ChartSeries2 series = getSeriesAt(i);
      double value = series.getExtremeValue(min);
      extreme = min ? Math.min(value, extreme) : Math.max(value, extreme);
      int pointCount = series.getPointCount();
      for (int j = 0; j < pointCount; j++) {
        PointList values = series.getPoint(j).computeTrend(20);
        if (values != null) {
          int size = values.getSize();
          for (int k = 0; k < size; k++) {
            double x = values.getPoint(k).getX();
            extreme = min ? Math.min(x, extreme) : Math.max(x, extreme);
          } 
        } 
      } 
    } 
    if (Double.isInfinite(extreme))
      extreme = 0.0; 
    return extreme;
  }
  
  
  double getAxisExtreme(int groupIndex, boolean min) {
    // Only series on groupIndex count: each data item's stacked value, plus the y of their trend
    // points. With none the result is 0.
    double extreme = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    for (int i = 0; i < super.size; i++) {
      ChartSeries2 series = getSeriesAt(i);
      if (series.axisIndex == groupIndex) {
        int dataCount = series.getSize3();
        for (int j = 0; j < dataCount; j++) {
          double bound = series.getSeriesData(j).getStackedValue(true);
          extreme = min ? Math.min(bound, extreme) : Math.max(bound, extreme);
        } 
        int pointCount = series.getPointCount();
        for (int j = 0; j < pointCount; j++) {
          PointList values = series.getPoint(j).computeTrend(20);
          if (values != null) {
            int size = values.getSize();
            for (int k = 0; k < size; k++) {
              double y = values.getPoint(k).getY();
              extreme = min ? Math.min(y, extreme) : Math.max(y, extreme);
            } 
          } 
        } 
      } 
    } 
    if (Double.isInfinite(extreme))
      extreme = 0.0; 
    return extreme;
  }
  
  
  double getMaxMagnitude() {
    // Largest tertiary value over all data items, or 0 when there are none.
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < super.size; i++) {
      ChartSeries2 series = getSeriesAt(i);
      int dataCount = series.getSize3();
      for (int j = 0; j < dataCount; j++)
        max = Math.max(series.getSeriesData(j).getTertiaryValue(), max); 
    } 
    if (Double.isInfinite(max))
      max = 0.0; 
    return max;
  }
  
  
  public Array getSeriesByGroup(boolean backwards) {
    // With one series or fewer, or when forward and not grouped, the live seriesList itself is
    // returned, so changes to it change display order.
    Array v = seriesList;
    if (super.size > 1)
      if (this.host.getChartTypeCode() == Constants.eCombination && !isCustomFormatActive() || 
          getAxisGroupCount() > 1) {
        // ordered by kind bucket, then by axis group
        v = new Array();
        // Buckets come from groupByKind and are split by axis group index. With two groups and
        // display [s0 on group 1, s1 and s2 on group 0], forward gives s1, s2, s0 and backwards
        // gives s2, s1, s0: only the order inside each group's list is reversed.
        Array sv = groupByKind();
        int m = sv.getSize();
        int i = 0;
        while (i < m) {
          Array axes = splitByAxisGroup((Array)sv.getObject(i));
          int j = axes.getSize();
          int k = 0;
          while (k < j) {
            Array axis = (Array)axes.getObject(k);
            int l = axis.getSize();
            if (backwards) {
              int n = l;
              while (n-- > 0)
                v.add(axis.getObject(n)); 
            } else {
              int n = 0;
              while (n < l) {
                v.add(axis.getObject(n));
                n++;
              } 
            } 
            k++;
          } 
          i++;
        } 
      } else {
        if (backwards) {
          // A reversed copy of the display order; seriesList itself is left as it is.
          v = new Array();
          v.setSize(super.size, true);
          int i = 0;
          int j = super.size;
          while (j-- > 0)
            v.setObject(i++, seriesList.getObject(j)); 
        }
      }  
    return v;
  }
  
  
  // Buckets the series by kind code for chart type 5; otherwise one bucket holding all series.
  private Array groupByKind() {
    // Series whose kind code is outside 0..3 are left out. Buckets are emitted in the order step,
    // area, column, line.
    if (this.host.getChartTypeCode() == Constants.eCombination) {
      Array step = null;
      Array area = null;
      Array column = null;
      Array line = null;
      int i = 0;
      while (i < super.size) {
        // Reads display order, so each bucket keeps the series in their display order.
        ChartSeries2 series = getSeries(i);
        switch (series.getKindCode()) {
          case 0:
            if (column == null)
              column = new Array(); 
            column.add(series);
            break;
          case 1:
            if (line == null)
              line = new Array(); 
            line.add(series);
            break;
          case 2:
            if (area == null)
              area = new Array(); 
            area.add(series);
            break;
          case 3:
            if (step == null)
              step = new Array(); 
            step.add(series);
            break;
        } 
        i++;
      } 
      Array groups = new Array();
      if (step != null)
        groups.add(step); 
      if (area != null)
        groups.add(area); 
      if (column != null)
        groups.add(column); 
      if (line != null)
        groups.add(line); 
      return groups;
    } 
    Array v = new Array();
    v.add(seriesList);
    return v;
  }
  
  
  // Splits the given series into one list per axis group.
  private Array splitByAxisGroup(Array seriesVector) {
    // Builds one list per group index, empty ones included, by scanning all series once per group.
    // A series whose getAxisIndex() falls outside 0 to count - 1 lands in no list, so
    // getSeriesByGroup leaves it out.
    int m = getAxisGroupCount();
    int n = seriesVector.getSize();
    Array axes = new Array();
    axes.setSize(m, true);
    int i = 0;
    while (i < m) {
      Array axis = new Array();
      axes.setObject(i, axis);
      int j = 0;
      while (j < n) {
        ChartSeries2 series = (ChartSeries2)seriesVector.getObject(j);
        if (series.getAxisIndex() == i)
          axis.add(series); 
        j++;
      } 
      i++;
    } 
    return axes;
  }
}
