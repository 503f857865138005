package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.TextFormat;
import com.calnodor.util.FormatBuffer;

/** PointBase is a superclass for data point objects that belong to a point list.
 */
public abstract class PointBase extends ChartContainer implements PointInterface {
  public boolean dirty;

 // Constructor:
 PointBase(ChartModelImpl context)
   { super(context); }

 /**
  * Copies parameters from another PointBase object.
  * @param point the PointBase object to read from.
  */
  public void copyFrom(PointBase point) {
    super.copyFrom(point);
    dirty = point.dirty;
  }

  // Removes a point that was reset to its defaults from the point list
  public void commit()
   {
     // Only a point flagged by markDirty is removed; a second call does nothing because the flag
     // is cleared first.
     if (dirty) {
       dirty = false;
       // Detaches before removing from the list, then invalidates the list and fires change 1536.
       detach();
       getPointList().removePoint(this);
       notifyChanged(true); }
   }

  /**
   * Returns the index of this point in the point list it belongs to.
   * @return the index of the point in the point list.
   */
  public int indexInSeries()
   { return getPointList().points.find(this); }
  /** Returns the series item index associated with this point.
    */
  public abstract int getGroupIndex();

  /**
   * Returns the text format of the point list.
   * @return the text format.
   */
  public TextFormat getRenderer()
   { return getPointList().getTextFormat(); }

  /** Returns true if this point is dirty and attached.
    */
  public boolean isPendingUpdate()
   { return dirty && isAttached(); }

  /** Returns the dirty flag.
    */
  public boolean isSet()
   { return dirty; }

  void notifyChange()
   { notifyChanged(false); }

  // Returns the font of the point list.
  Font2 getDrawStyle()
   { return getPointList().getFont(); }

  // Returns the number of points in the point list.
  int getCount()
   { return getPointList().getPointCount(); }

  // Resets the properties and sets the dirty flag.
  void markDirty() {
    // Resets the properties and marks the point so the next commit removes it.
    super.resetProperties(true, false);
    dirty = true;
  }

  // Writes the point properties to the format
  void exportTo(ChartFormat format)
   { writeTo(format); }

  void loadFrom(ChartFormat format) {
    readFrom(format);
    // A point whose loaded properties equal the point list defaults is detached, as it adds
    // nothing.
    if (isDefaultFor(getPointList()))
      detach(); }

  // Notifies the chart of the change, invalidating the point list first if requested.
  void notifyChanged(boolean resized) {
    // Only a resize invalidates the point list; both cases fire chart change 1536.
    if (resized)
      getPointList().invalidate();
    ((ChartContainer) this).model.fireChartChanged(1536); }

  // Retrieves the point list of this point's chart.
  PointList getPointList()
   { return ((ChartContainer) this).model.getPointList(); }

  /** Appends the text of this point to buffer and returns it. */
  public abstract FormatBuffer formatText(FormatBuffer buffer);

  public abstract int getSlot();

  public abstract int getIndex();

  public abstract int getOffset();

  /**
   * Returns whether this data point is visible.
   * @return true if the point is visible.
   */
  public abstract boolean isVisible();

  /**
   * Returns the Marker object for this point.
   * @return the Marker object.
   */
  public abstract Marker getMarker();

  public abstract boolean isAutoValue();

  public abstract boolean isRendered();

}
