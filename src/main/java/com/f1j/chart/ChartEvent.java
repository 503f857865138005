package com.f1j.chart;

import java.util.EventObject;

/**
 * A ChartEvent notifies interested objects that the chart must be laid out again or redrawn. An
 * event provides access to a set of flags that specify what type of change or redraw is needed.
 *
 * <p>A ChartEvent also tells which series, and which data point in it, the event affects.
 *
 * @see ChartListener
 */
public class ChartEvent extends EventObject {
  // Fields.
  private int dataPointIndex;
  /**
   * Both indices stay 0 from construction until a setter runs, so the -1 meaning "not set" only
   * holds after setChangeFlags, setSeriesIndex or setIndexes.
   */
  private int seriesIndex;
  private int changeFlags;

  /**
   * Constructs a new ChartEvent object.
   *
   * @param source the object on which the event occurred.
   */
  ChartEvent(Object source) {
    super(source);
  }

  /**
   * Sets the changeFlags for this event and clears the series and data point indices.
   *
   * @param changeFlags changeFlags for the event.
   */
  void setChangeFlags(int changeFlags) {
    // New flags describe a new change, so both indices go back to -1; otherwise a reused event
    // would still point at the series and data point of the previous change.
    this.changeFlags = changeFlags;
    dataPointIndex = -1;
    seriesIndex = -1;
  }

  /**
   * Sets the seriesIndex for this event and clears the data point index.
   *
   * @param seriesIndex seriesIndex of the event.
   */
  void setSeriesIndex(int seriesIndex) {
    // The old data point index belonged to whichever series was set before, so it is cleared here
    // rather than left pointing at a point in a different series.
    this.seriesIndex = seriesIndex;
    dataPointIndex = -1;
  }

  /**
   * Sets the indices for this event.
   *
   * @param seriesIndex seriesIndex of the event.
   * @param dataPointIndex dataPointIndex of the event.
   */
  void setIndexes(int seriesIndex, int dataPointIndex) {
    // Unlike the other setters, nothing is cleared or range-checked; both values are stored
    // exactly as given.
    this.seriesIndex = seriesIndex;
    this.dataPointIndex = dataPointIndex;
  }

  /**
   * Gets the index of the data point that this event affects, within the series given by the
   * getSeriesIndex method, or -1 if no data point is set.
   */
  public int getDataPointIndex() {
    return dataPointIndex;
  }

  /**
   * Gets the index of the series that this event affects, or -1 if no series is set.
   *
   * <p>If a data point index also is specified (see the getDataPointIndex method), this event
   * refers specifically to that data point.
   */
  public int getSeriesIndex() {
    return seriesIndex;
  }

  /**
   * Returns true if this event means that the chart must do an initial plot layout.
   */
  public boolean isInitPlotLayout() {
    // Each query below tests one bit of changeFlags, and several can be true at once. For example,
    // flags 0x402 report both isLayoutChart and isLayoutPlot, and every other query returns false.
    return (changeFlags & 0x800) != 0;
  }

  /**
   * Determines if this event indicates that the chart must be re-laid out.
   *
   * @return true if this event indicates that the chart must be re-laid out.
   */
  public boolean isLayoutChart() {
    return (changeFlags & 0x400) != 0;
  }

  /**
   * Determines if this event indicates that a data point must be re-laid out.
   *
   * @return true if data point must be re-laid out, false otherwise.
   */
  public boolean isLayoutDataPoint() {
    // The data point bits 0x80 and 0x40 only name a single point when getDataPointIndex is not -1.
    return (changeFlags & 0x80) != 0;
  }

  /**
   * Determines if this event means that the legend must be re-laid out.
   */
  public boolean isLayoutLegend() {
    return (changeFlags & 8) != 0;
  }

  /**
   * Determines if this event indicates that the plot must be re-laid out.
   *
   * @return true if this event indicates that the plot must be re-laid out.
   */
  public boolean isLayoutPlot() {
    return (changeFlags & 2) != 0;
  }

  /**
   * Determines if this event means that a series must be re-laid out.
   */
  public boolean isLayoutSeries() {
    // The series bits 0x20 and 0x10 go with getSeriesIndex, which is -1 when no series was set.
    return (changeFlags & 0x20) != 0;
  }

  /**
   * Determines if this event indicates that the chart must be repainted.
   *
   * @return true if this event indicates that the chart must be repainted.
   */
  public boolean isRepaintChart() {
    return (changeFlags & 0x200) != 0;
  }

  /**
   * Determines if this event indicates that a data point must be repainted.
   *
   * @return true if data point must be repainted, false otherwise.
   */
  public boolean isRepaintDataPoint() {
    return (changeFlags & 0x40) != 0;
  }

  /**
   * Determines if this event indicates that the legend must be repainted.
   *
   * @return true if legend must be repainted, false otherwise.
   */
  public boolean isRepaintLegend() {
    return (changeFlags & 4) != 0;
  }

  /**
   * Determines if this event indicates that the plot must be repainted.
   *
   * @return true if this event indicates that the plot must be repainted.
   */
  public boolean isRepaintPlot() {
    return (changeFlags & 1) != 0;
  }

  /**
   * Determines if this event indicates that a series must be repainted.
   *
   * @return true if series must be repainted, false otherwise.
   */
  public boolean isRepaintSeries() {
    return (changeFlags & 0x10) != 0;
  }

  /**
   * Determines if this event indicates that the title must be repainted.
   *
   * @return true if this event indicates that the title must be repainted.
   */
  public boolean isRepaintTitle() {
    return (changeFlags & 0x100) != 0;
  }
}
