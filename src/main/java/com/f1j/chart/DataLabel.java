package com.f1j.chart;

import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.f1j.paint.TextFormat;

/** Holds the type, position and text of a data label. A label belongs either
  * to a single series data object or to a chart series.
  */
public class DataLabel extends ChartContainer implements DataLabelProps {
  // Core fields
  public short type;       // label type
  public short position;   // label placement
  public TextFormat textFormat = new TextFormat(); // alignment, rotation and angle of the text
  String text;             // custom text, or null for automatic text

  // Back references
  SeriesData series;        // set when the label belongs to a series data object
  ChartSeries2 chartSeries; // set when the label belongs to a chart series

  // Constructor
  public DataLabel(ChartModelImpl context)
   { super(context); }

  // Constructor: for a DataLabel belonging to a SeriesData object
  DataLabel(SeriesData series) {
    this(series.getContext());
    this.series = series;
  }

  // Constructor: for a DataLabel belonging to a chart series
  DataLabel(ChartSeries2 chartSeries) {
    this(chartSeries.getHost());
    this.chartSeries = chartSeries;
  }

  /** Copies parameters from another DataLabel object.
 * @param label the DataLabel object to copy from
 */
  public void copyFrom(DataLabel label) {
    super.copyFrom(label);
    type = label.type;
    position = label.position;
    textFormat.copyFrom(label.textFormat);
    text = label.text;
  }

  // Reports the default placement for the current label type
  public short getPlacement() {
    switch (getType()) {
    default:
      return 8;

    case 0:
    case 4:
      // Stacked and percent-stacked charts place value labels like the other centred types,
      // returning 3 instead of 1.
      if (((ChartContainer) this).model.series.stacked || ((ChartContainer) this).model.series.secondaryAxis)
      return 3;
      return 1;

    case 2:
    case 3:
    case 7:
      return 3;

    case 6:
      return 1;
    }
  }
  // Returns the label position.
  public short getPosition() {
    return position;
  }

  // Returns the label type.
  public short getType() {
    // Exactly one of series and chartSeries is set by the constructors, so this reads the type
    // from whichever owner exists; a label built with the public constructor has neither and fails
    // here.
    return series == null ? chartSeries.getKindCode() : series.getType();
  }

  /** Returns the label text, or null when the label has no series data object.
   */
  public String getText() {
    // With no series data object the text is null even when a custom text is set, because the text
    // is only built through formatText.
    return series == null ? null : formatText(((ChartContainer) this).model.getFormatBuffer()).toString();
  }

  // Sets all properties of this data label object to their default values.
  public void reset() {
    super.resetProperties(true, true);
    position = 0;
    type = 0;
    text = null;
  }

  // Returns whether the label text is generated automatically
  public boolean isAutoText() {
    return text == null;
  }

  // Returns whether this data label has a type other than none
  public boolean isSet() {
    return type != 0;
  }

  // Applies the given format to this label and to the labels of all series data of the chart series
  public void setFormat(Format format) throws F1Exception {
    ChartFormat chartFormat = (ChartFormat) format;
    chartFormat.values2Indexes();
    readFrom(chartFormat);

    if (chartSeries != null) {
      int seriesCount = chartSeries.getSize();
      // Counts down from the size, so every series data label from the last to index 0 gets the
      // same format as this label.
      while (seriesCount-- > 0) {
        DataLabel label = chartSeries.getSeriesData(seriesCount).label;
        label.readFrom(chartFormat);
      }
    }

    // Fires one change event after all labels are loaded, not one per series data object.
    notifyChange();
  }

  /**
   * Set the text for the DataLabel
   * @param text the text to set
   * @param auto true to set to auto
   */
  public void setText(String text, boolean auto) {
    this.text = auto ? null : text;
    notifyChange();
  }

  // Formats the label text according to the label type
  public FormatBuffer formatText(FormatBuffer buffer) {
    // A custom text always wins; the type only matters while the text is automatic.
    if (text == null) {
      // Must run before the switch, because it may rewrite type to 1 and turn on automatic
      // formatting.
      updateAutoType();
      switch (type) {
      default:
        formatWithFormat(series.getValueHolder(0), buffer);
        break;

      case 3:
        formatNumber(buffer);
        break;

      case 2:
        formatFromSource(buffer);
        break;

      case 4:
        formatNumber(buffer);
        // Type 4 shows two lines: the number first, then the percentage after a CR LF.
        buffer.append("\r\n");
        // A second buffer is taken so the percentage does not overwrite the number already in
        // buffer.
        FormatBuffer lineBuffer = ((ChartContainer) this).model.getFormatBuffer();
        formatFromSource(lineBuffer);
        buffer.append(lineBuffer);
        break;

      case 5:
        formatWithFormat(series.getValueHolder(2), buffer);
        break;
      }

    } else {
      buffer.set(text);
    }

    return buffer;
  }

  public boolean isSameAs(DataLabel label) {
    return super.sameAs(label) && type == label.type && position == label.position;
  }


  // Returns the position, or 10 when no position was set explicitly
  short getPosition2() {
    // Without a manual layout the explicit position is ignored and 10 is reported.
    return super.layout.isManual() ? position : (short) 10;
  }

  // Notifies the chart that the label has changed
  void notifyChange() {
    if (chartSeries != null) {
      ((ChartContainer) this).model.fireSeriesChanged(48, chartSeries.getKind());
    } else {
      ((ChartContainer) this).model.fireDataPointChanged(192, series.getSeriesOrdinal(), series.getSeriesIndex());
    }
  }

  // Write the data label format properties to the given format
  void writeTo(ChartFormat format) {
    super.writeTo(format);
    format.applyDataLabelType(type);
    format.applyDataLabelPosition(position);

    // A chart series label reports the cell and format source of its first series data label, so
    // the series must hold at least one item.
    DataLabel owner = chartSeries != null ? chartSeries.getSeriesData(0).label : this;
    format.setValueFormatSample(owner.getFormatByType());
    format.applyLabelFormat(owner.getNumberSource());

    // Setting the undefined flags may throw; any failure is dropped so the type, position and
    // format values written above stay in place.
    try {
      boolean hasTextCheck;
      boolean hasPositionCheck;
      if (chartSeries == null) {
        hasTextCheck = false;
        // A series data label counts its position as undefined until the layout is manual.
        hasPositionCheck = !super.layout.isManual();
      } else {
        hasTextCheck = chartSeries.isChangedAt((short) 500);
        hasPositionCheck = chartSeries.isChangedAt((short) 501);
      }
      format.setUndefined((short) 500, hasTextCheck);
      format.setUndefined((short) 501, hasPositionCheck);
    } catch (Throwable ex) {}
  }

  // Loads data label type and position from the given format
  void readFrom(ChartFormat format) {
    super.readFrom(format);
    if (format.hasLabelFormatSet()) {
      if (format.hasDefined((short) 500))
        type = format.getDataLabelType();
      // Reading a defined position also switches the layout to manual, so getPosition2 then
      // returns it rather than 10.
      if (format.hasDefined((short) 501)) {
        position = format.getDataLabelPosition();
        super.layout.setManual(true);
      }
    }
  }

  // Determines the number format source for the current label type
  FormatSpec getNumberSource() {
    FormatSpec source = null;
    switch (type) {
    case 1:
      source = series.getRange0();
      break;

    case 2:
    case 4:
      source = ((ChartContainer) this).model.getPercentFormat();
      break;

    case 3:
      ChartAxis axis = getChartData().primaryGroup;
      // With series values the number format comes from value cell 1, otherwise from the axis
      // label format for this item.
      if (axis.isLineKind()) {
        source = series.getRange1();
      } else {
        source = axis.values.getIndexFormat(series.getSeriesIndex());
      }
      break;

    case 5:
      source = series.getRange2();
      break;
    }
    return source;
  }

  private Cell getFormatByType() {
    switch (type) {
    default:
      break;

    case 4:
    case 3:
      // Types 3 and 4 use value cell 1 only when the axis has series values; otherwise they fall
      // through to value cell 0.
      if (getChartData().primaryGroup.isLineKind()) {
        return series.getValueHolder(1);
      }
      break;

    case 5:
      return series.getValueHolder(2);
    }
    return series.getValueHolder(0);
  }

  private void formatFromSource(FormatBuffer buffer) {
    Cell cell = ((ChartContainer) this).model.getValueHolder(series.getPercentValue());
    // Automatic formatting uses the model percent format; otherwise the label's own number format
    // is applied to the percentage.
    FormatSpec formatSpec = super.autoFormat ? ((ChartContainer) this).model.getPercentFormat() : super.numberFormat;
    ((ChartContainer) this).model.formatValue(cell, formatSpec, buffer);
  }

  private void formatWithFormat(Cell cell, FormatBuffer buffer) {
    // A null format spec is passed when automatic formatting is on.
    FormatSpec formatSpec = super.autoFormat ? null : super.numberFormat;
    ((ChartContainer) this).model.formatValue(cell, formatSpec, buffer);
  }

  private void formatNumber(FormatBuffer buffer) {
    ChartAxis axis = getChartData().primaryGroup;
    if (axis.isLineKind()) {
      formatWithFormat(series.getValueHolder(1), buffer);
    } else {
      axis.values.formatItem(series.getSeriesIndex(), buffer);
    }
  }

  // Falls back to the value type when the current type cannot be shown
  private void updateAutoType() {
    // Type 5 needs a bubble chart and types 2 and 4 need a non-editable model; otherwise the type
    // falls back to 1 with automatic formatting, and this change is stored in the field.
    if ((type == 5 && !((ChartContainer) this).model.isType9()) ||
      ((type == 2 || type == 4) &&
      ((ChartContainer) this).model.isEditable()))
    {
      type = 1;
      super.autoFormat = true;
    }
  }
}
