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

  /** The format of this part. */
  Format getFormat();

  void setFormat(Format format) throws com.calnodor.util.F1Exception;

  Marker getMarker();

  boolean isRendered();
  boolean isVisible();
  boolean isAutoValue();

}
