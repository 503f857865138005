package com.f1j.chart;

import com.f1j.math.MathUtil;
import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;

/** Holds the values and the formatting of one item of a chart series.
  */
public class SeriesData extends Array implements SeriesInterface {
  public ChartContainer container;
  public DataLabel label;
  public int index;
  public Marker marker;
  public PointBase point;
  public boolean visible;
  /** How far a pie slice is pulled out, in percent of the radius. */
  public int explosion;

  ChartSeries2 chartSeries;
  private int seriesIndex;

  // constructor that initializes a Series object with member references
  SeriesData(ChartSeries2 series, int seriesIdx) {
    chartSeries = series;
    seriesIndex = seriesIdx;
    // The container, label, marker and point are all built here, so each is non-null from the
    // start.
    container = new ChartContainer(getContext());
    label = new DataLabel(this);
    marker = new Marker();
    point = new SheetPoint(this);
  }

  /** clones this object */
  public Obj clone(CopyInfo ci) throws F1Exception {
    // The clone gets the series from the copy info and index 0; copy then replaces the index with
    // the source's.
    SeriesData copy = new SeriesData(((ChartCopyInfo) ci).series, 0);
    copy.copy(this, ci);
    return copy;
  }

  /** copy a source object into this object */
  public void copy(Obj obj, CopyInfo ci) throws F1Exception {
    SeriesData source = (SeriesData) obj;
    container.copyFrom(source.container);
    marker.copyFrom(source.marker);
    label.copyFrom(source.label);
    point.copyFrom(source.point);
    seriesIndex = source.seriesIndex;
    visible = source.visible;
    index = source.index;
    // Only the size is copied here, not the value cells.
    setSize(source.getSize(), true);
  }

  /**
   * Returns true if the chart series is active
   * @return true if the chart series is active
   */
  public boolean isActive() {
    return chartSeries.isSelected();
  }

  /** Reports whether this item is visible and its unstacked value is negative.
    */
  public boolean isNegativeValue() {
    return visible && hasMarkers() && getStackedValue(false) < 0.0;
  }

  /**
   * Returns whether this series data still equals the settings of its chart series
   * @return false if the data is stale
   */
  public boolean isUpToDate() {
    // Up to date only when the formatting matches the series, visible equals the series hidden
    // flag, and the index is -1, the group default, or the model is editable.
    return matchesSeries() && visible == chartSeries.hidden && (getContext().isEditable() || index == -1 || index == getSeriesGroup().zoom);
  }

  /**
   * Returns whether the container, marker and label type equal those of the chart series
   * @return true iff the series data matches the chart series.
   */
  public boolean matchesSeries() {
    return container.sameAs(chartSeries.pointStore) && marker.sameAs(chartSeries.layout) && label.type == chartSeries.dataRef.type;
  }

  /**
   * Returns the series index or the series ordinal, depending on the series group
   * @return the effective index
   */
  public int getEffectiveIndex() {
    return getSeriesGroup().isSmoothedShown() ? getSeriesIndex() : getSeriesOrdinal();
  }

  /**
   * Always returns 0
   */
  public int getBaseOffset()
    { return 0; }

  /**
   * Returns the effective index
   * @return the effective index
   */
  public int getDisplayIndex() {
    return getEffectiveIndex();
  }

  /**
   * Returns the palette color index for this item
   * @return the palette color index
   */
  public int getColorIndex()
   { return ChartDefaults.getPaletteColor(getEffectiveIndex(), chartSeries.isDisplayed()); }

  /** Returns the container of this item.
  * @return the chart container
    */
  public ChartContainerProps getDataAccess() {
   return container;
  }

  /** Returns the item count for this series index.
  * @return the item count
    */
  public int getItemCount()
    { return getSeriesGroup().getPrimaryRedrawer().findIndexAt(seriesIndex); }

  /** Returns the label properties.
    * @return the label properties object
    */
  public DataLabelProps getLabelProps()
   { return label; }

  /** Returns the selected index, or -1 if none is selected.
    * @return the selected index
    */
  public int getSelectedIndex()
   { return index; }

  public int getClampedIndex() {
   // Clamps the index into -1 to 32767, e.g. 40000 becomes 32767.
   return MathUtil.clamp(-1, index, 32767); }

  public Format toFormat()
  {
    ChartFormat format = new ChartFormat(getContext());
    container.writeTo(format);
    marker.writeTo(format);
    label.writeTo(format);
    // Indexes become values only after all three parts have written, the reverse of values2Indexes
    // in applyFormat.
    format.indexes2Values();
    return format;
  }

  public int getSeriesIndex()
  {
    return seriesIndex;
  }

  /**
   * Formats the value of this item.
   */
  public FormatBuffer formatValue(FormatBuffer buffer)
   { return formatValueText(buffer); }

  /** Gets the Marker object of this item.
    * @return the Marker
    */
  public Marker getMarkerSettings()
   { return marker; }

  public String getFormattedValue()
   { return formatValueText(getContext().getFormatBuffer()).toString(); }

   /** Returns the type of the chart series.
*  @return the type of the chart series
    */
  public short getType()
   { return chartSeries.getKindCode(); }

  public int getSeriesOrdinal()
    { return chartSeries.getKind(); }

  /** Returns the bar flag of the chart series.
    */
  public boolean hasMarkers()
   { return chartSeries.isBar(); }

    /** Returns {@code true} if this item is visible. */
  public boolean isVisible()
    { return visible; }

  /** Checks whether this item is included and has values.
    */
  public boolean hasValidData()
   { return isNumericAllowed() && hasAnyValue(); }

  /**
   * Sets the selected index; the default index of the series group is stored as -1.
    */
  public void setIndex(int i) {
    // The group zoom is stored as -1, so setIndex(zoom) and setIndex(-1) give the same state.
    if (i == getSeriesGroup().getZoom()) {
      i = -1;
    }
    // Fires a label refresh only when the stored index really changes.
    if (index != i) {
      index = i;
      refreshLabels();
    } }

  public void setIndexNoNotify(int newIndex)
  {
    if (newIndex == getSeriesGroup().getZoom())
      newIndex = -1;
    index = newIndex;
  }

  public void applyFormat(Format format) throws F1Exception {
    ChartFormat chart = (ChartFormat) format;
    chart.values2Indexes();
    container.readFrom(chart);
    marker.readFrom(chart);
    label.readFrom(chart);
    chartSeries.notifyChange();
    // With a single series the whole chart is refreshed with event 1536; otherwise only labels
    // with 192.
    if (getSeriesGroup().getSeriesCount() == 1) {
     refreshAll();
    } else {
     refreshLabels();
    }
  }

  /** Sets the visibility of this item.
   * @param visible iff true, the item is visible
    */
  public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;
      notifyVisibility();
    }
  }

  /**
   * Formats the values of this item into the given buffer and returns it.
   */
  public FormatBuffer formatLabelText(FormatBuffer buffer) {
    switch (getType()) {
      // Type 8 shows value 1 then value 0; type 9 also appends value 2, e.g. "3, 5, 7".
      case 8: case 9:
        buffer.append(formatValueAt(1));
        buffer.append(", ");
        buffer.append(formatValueAt(0));
        if (getType() == 9) {
          buffer.append(", ");
          buffer.append(formatValueAt(2));
        }
        break;
      default:
        buffer.append(formatValueAt(0));
        // Non-editable models add the percentage in brackets, e.g. "40 (25%)".
        if (!getContext().isEditable()) {
          buffer.append(" (");
          buffer.append(formatPercent());
          buffer.append(")");
        }
        break;
    }

    return buffer;
  }

  public FormatBuffer formatValueText(FormatBuffer buffer) {
    ChartAxis axis = getSeriesGroup().primaryGroup;
    if (axis.isLineKind()) {
      // With series values an empty or error value cell 1 clears the buffer instead of formatting
      // a zero.
      if (isEmptyAt(1)) {
        buffer.clear();
        return buffer;
      }
      return formatValueAt(1);
    }
    return axis.values.formatItem(seriesIndex, buffer);
  }

  // Provides access to the containing chart model
  ChartModelImpl getContext() {
    return chartSeries.getHost();
  }

  // retrieves the current source of data
  ChartDataSource getSeriesFactory() {
    return chartSeries.getLayoutSource();
  }

  // retrieves the chart data of the chart series
  ChartData getSeriesGroup() {
    return chartSeries.chartData;
  }

  Cell getValueHolder(int i) {
    return (Cell) getObject(i);
  }

  double getPrimaryValue() {
    // With one value only, the item count stands in for the value.
    return super.size > 1 ? getNumericValue(1, true) : getItemCount();
  }

  double getSecondaryValue() {
    return super.size > 1 ? getNumericValue(1, false) : getItemCount();
  }

  double getStackedValue(boolean useFirstSeries) {
    double value = getNumericValue(0, true);
    if (useFirstSeries) {
      ChartData chartData = getSeriesGroup();
      boolean addsAllValues;
      // Sums this value with the earlier series of the same group; bar series add only values of
      // the same sign, other series add all of them.
      if (chartData.hasDataLabels()) {
        int count = chartSeries.getPosition();
        addsAllValues = !hasMarkers();
        for (int i = 0; i < count; i++) {
          ChartSeries2 otherSeries = chartData.getSeries(i);
          if (otherSeries.axisIndex == chartSeries.axisIndex) {
            SeriesData otherSeriesData = otherSeries.getSeriesData(seriesIndex);
            double otherValue = otherSeriesData.getNumericValue(0, true);
            if (addsAllValues || (value >= 0.0 && otherValue >= 0.0) || (value < 0.0 && otherValue < 0.0)) {
              value += otherValue;
            }
          }
        }

        if (chartData.secondaryAxis) {
          double total = chartSeries.getTotalAt(seriesIndex);
          // A zero total gives 0 instead of dividing by zero.
          if (total == 0.0) {
            return 0.0;
          } else {
            return value / total;
          }
        }
      }
    }

    return value;
  }

  double getRoundedValue() {
    return MathUtil.round(getStackedValue(false));
  }

  FormatSpec getRange1()
    { return getRangeAt(1); }

  FormatSpec getRange0()
   { return getRangeAt(0); }

  FormatSpec getRange2()
   { return getRangeAt(2); }

  FormatSpec getRangeAt(int i) {
    Cell cell = getValueHolder(i);
    return cell != null ? cell.getFormat() : null;
  }

  double getRawValue()
    { return getNumericValue(0, false); }

  double getPercentValue()
   { return getRoundedValue() / chartSeries.getTotal(); }

  double getTertiaryValue()
   { return getNumericValue(2, true); }

  void detach()
   {
     label.detach();
     point.detach(); }

  void attach()
   {
     point.attach();
     label.attach(); }
  // Notifies the model that the labels of this item changed
  void refreshLabels()
    { fireEvent(192); }

  void refreshAll()
    { fireEvent(1536); }


  void fireEvent(int event) {
   getContext().fireDataPointChanged(event, chartSeries.getKind(), seriesIndex);
  }

  void syncFromSpec() {
   marker.copyFrom(chartSeries.layout);
   container.copyFrom(chartSeries.pointStore);
   label.copyFrom(chartSeries.dataRef);
   point.markDirty();
   visible = chartSeries.hidden;
   // Resetting to the series clears the selected index to -1 and marks the point dirty for
   // removal.
   index = -1;
   resetSize();
  }

  void notifyVisibility() {
   getContext().fireDataPointChanged(64, chartSeries.getKind(), seriesIndex); }

  // Reloads every value cell from the data source.
  void rebuildPoints() {
    int kind = chartSeries.getKind();
    ChartDataSource factory = getSeriesFactory();
    int idx = super.size;
    // Fills every cell from the last one down, using the current size.
    while (idx-- > 0) {
      setObject(idx, factory.getRange(kind, seriesIndex, idx));
    }
  }

  void resetSize() {
    // Type 8 holds two values, type 9 three, every other type one.
    switch (getType()) {
    case 8:
      setSize(2, true);
      break;

    case 9:
      setSize(3, true);
      break;

    default:
      setSize(1, true);
      break;
    }
  }

  private double getNumericValue(int i, boolean filter) {
    if (filter && !isNumericAllowed()) {
      return 0.0;
    } else if (!hasAnyValue()) {
      return 0.0;
    } else {
      Cell cell = getValueHolder(i);
      // Empty, error and non-numeric cells count as 0; logical cells are read as numbers.
      return isEmptyValue(cell) ? 0.0 : (cell.isNumber() || cell.isLogical()) ? cell.getValue(getContext().getGroup()) :
              0.0;
    }
  }

  private FormatBuffer formatValueAt(int i) {
    ChartModelImpl context = getContext();
    return context.formatValue(context.getValueHolder(getNumericValue(i, true)), null, context.getFormatBuffer());
  }

  private FormatBuffer formatPercent() {
    ChartModelImpl context = getContext();
    return context.formatValue(context.getValueHolder(getPercentValue()), context.getPercentFormat(), context.getFormatBuffer());
  }

  private boolean isEmptyAt(int i) {
    return isEmptyValue(getValueHolder(i)); }

  private boolean isEmptyValue(Cell cell) {
    return cell == null || cell.isEmpty() || cell.isError();
  }

  private boolean isNumericAllowed() {
    return getSeriesGroup().getPrimaryRedrawer().isPointInRange(seriesIndex);
  }

  // True when values are not required or no value cell is empty
  private boolean hasAnyValue() {
    // Where values are not required, true needs every cell to be non-empty; with no cells it is
    // true.
    if (!supportsValues()) {
      int idx = super.size;
      do {
        if (idx-- <= 0) {
          return true;
        }
      } while (!isEmptyAt(idx));
      return false;
    } else {
      return true;
    }
  }

  private boolean supportsValues() {
    switch (getType()) {
      case 0: case 1:
      case 4: case 8:
      case 9:
        // These types require values only when the chart type is 1; types 2, 3, 6 and 7 always do,
        // and any other type never does.
        return getSeriesGroup().chartType == 1;
      case 2: case 3:
        return true;
      case 6:
      case 7:
        return true;
    }

    return false;
  }
}
