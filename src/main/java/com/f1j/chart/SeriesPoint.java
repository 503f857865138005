package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.TextStyle;
import com.calnodor.util.FormatBuffer;

/** Represents the points of a chart series.
  */
public class SeriesPoint extends PointBase {
  private ChartSeries2 series;
  SeriesPoint(ChartSeries2 series)
   { super(series.getHost());
     this.series = series; }

  /** Returns the index of the chart series.
    */
  public int getIndex()
   { return series.getIndex(); }
  /** Returns the kind of the chart series.
    */
  public int getSlot()
   { return series.getKind(); }

  /** Returns the offset of the chart series.
    */
  public int getOffset()
   { return ChartDefaults.getPaletteColor(series.getSeriesIndex(), series.isDisplayed()); }

  /** Returns the fill format of the chart series.
    */
  public ClipHelper getNumberFormat()
   { return series.pointStore.fill; }

  /** Always returns -1.
    */
  public int getGroupIndex()
   { return -1; }

  /** Returns the marker associated with this point.
    */
  public Marker getMarker()
   { return series.layout; }

  /** Returns the text style of the chart series.
    */
  public TextStyle getTextStyle()
   { return series.pointStore.textStyle; }

  /** Returns true if the chart series is visible.
    */
  public boolean isVisible()
   { return !series.isHidden(); }

  /** Returns true if this point is visible and its text style is not hidden.
    */
  public boolean isRendered()
   { return isVisible() && !getTextStyle().isHidden(); }

  /** Always returns true.
    */
  public boolean isAutoValue()
   { return true; }

  /** Formats the value of the chart series into the given buffer.
   * @param buffer the FormatBuffer to write to
   * @return the buffer
   */
  public FormatBuffer formatText(FormatBuffer buffer) {
    return series.formatTitleInto(buffer);
  }
}
