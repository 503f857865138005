/*
 * Scrollbar that reports user changes to a View. It listens to its own adjustment events and
 * reports only when the value differs from the last one it sent. Before calling scrollbarChanged,
 * it maps the AWT adjustment type to a numeric code, holding the view's lock and releasing it in a
 * finally block. Incoming setValues calls are ignored while the thumb is being dragged, and clip
 * arguments for bounds are discarded.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.ScrollbarControl;

import java.awt.Container;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class Scrollbar extends JScrollBar implements AdjustmentListener, ScrollbarControl {
  public static final long serialVersionUID = 1L;
  /**
   * Stays null with the no-argument constructor, which also registers no adjustment listener.
   */
  transient View view;
  // last value reported to the view
  transient int val = -1;
  private transient Object m_objData;
  

  public Scrollbar(View view, boolean vertical) {
    super(vertical ? JScrollBar.VERTICAL : JScrollBar.HORIZONTAL);
    this.view = view;
    addAdjustmentListener(this);
  }


  // Implements AdjustmentListener
  public void adjustmentValueChanged(AdjustmentEvent e) {
    // only report real changes, compared against getValue()
    if (val != getValue()) {
      val = getValue();
      int type = 0;
      // Codes: unit increment 0, unit decrement 1, block increment 2, block decrement 3, track and
      // any other type 4.
      switch (e.getAdjustmentType()) {
      case AdjustmentEvent.UNIT_INCREMENT:
        type = 0;
        break;
      case AdjustmentEvent.UNIT_DECREMENT:
        type = 1;
        break;
      case AdjustmentEvent.BLOCK_DECREMENT:
        type = 3;
        break;
      case AdjustmentEvent.BLOCK_INCREMENT:
        type = 2;
        break;
      case AdjustmentEvent.TRACK:
        type = 4;
        break;
      default:
        type = 4;
        break;
      }
      
      
      // The lock is released in finally, even if scrollbarChanged throws.
      view.getLock();
      
      try
      {
        view.scrollbarChanged(this, type);
      }
      finally
      {
        view.releaseLock();
      }
    }
  }


  private Container getContainer() {
    return ((Adapter)view.getAdapter()).getContainer();
  }


  public void destroy() {
  }


  // Implements ScrollbarControl
  public void setValues(int value, int extent, int min, int max) {
    // While the user drags, outside updates would fight the thumb position, so they are dropped.
    if (!getValueIsAdjusting())
      super.setValues(value, extent, min, max);
  }


  public Object getViewData() {
    return m_objData;
  }

  public void setViewData(Object data) {
    m_objData = data;
  }

  public boolean isFocus() {
    return false;
  }


  public void setBoundsWithClip(int x, int y, int dx, int dy, int cx, int cy, int cdx, int cdy) {
    // clipping not supported
    setBounds(x, y, dx, dy);
  }


  /**
   * Copies the Swing bounds into the caller's BoundsRect as x, y, width and height.
   */
  public void getBounds(BoundsRect r) {
    java.awt.Rectangle b = getBounds();
    r.setRect(b.x, b.y, b.width, b.height);
  }


  // Dummy Constructor
  public Scrollbar() {
  }

}
