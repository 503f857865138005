package com.f1j.chart;

/** PointInterface represents data points in a chart.
 */
public interface PointInterface extends ChartItemProps {
  /** Commits a pending reset of this point. */
  void commit();

  int getIndex();
  int getSlot();
  int getOffset();

  /** Returns the index of this point in the point list it belongs to.
   * @return the index of the point in the point list.
   */
  int indexInSeries();

  Marker getMarker();

  boolean isRendered();
  boolean isVisible();
  boolean isAutoValue();

}
