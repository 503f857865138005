/*
 * Default controller for a View. It receives key, mouse, focus and text events from lightweight
 * components and answers with fixed results: key handlers return false and mouse handlers return
 * true. On hover it asks the view to refresh tool tips, and it reads modifier keys and sets the
 * cursor through the view's adapter. Edit commands go out through a replaceable ListenerList of
 * EditSink listeners. The public keyReleased, mouseUp, mouseMove and mouseDoubleClick entry points
 * forward to overridable handlers, and pickMouser chooses the MouseInteraction that getMouser
 * later returns.
 */
package com.f1j.mvc;

import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.TextAreaControl;
import com.calnodor.util.Obj;

public class Controller2 extends Obj
{
  /**
   * The adapter is read from the view once and cached, so the view's adapter must be set before
   * construction; the modifier, cursor and getAdapter calls all use this cached copy.
   */
  public Controller2(View view)
  {
    this.view = view;
    adapter = view.getAdapter();
    listeners = new ListenerList();
    // mouser is the default interaction; activeMouser starts equal to it and changes only through
    // pickMouser, which subclasses override.
    activeMouser = mouser = new MouseInteraction(this, (short)0, false);
  }
  
  public void addListener2(EditSink l)
  {
    listeners.addListener(l);
  }
  
  public void dispatch(Edit cmd)
  {
    // A null command is ignored, and listeners are notified newest first.
    listeners.notifyAll(cmd);
  }
  
  public void focusGained(LightWeightComponent gui)
  {
  }
  
  public void focusLost(LightWeightComponent gui)
  {
  }
  
  public Adapter getAdapter()
  {
    return adapter;
  }
  
  public void acquireLock()
  {
    view.getLock();
  }
  
  public MouseInteraction getMouser()
  {
    return activeMouser;
  }
  
  public ListenerList getListeners()
  {
    return listeners;
  }
  
  public View getView()
  {
    return view;
  }
  
  public final boolean isAltPressed()
  {
    return adapter.isAltDown();
  }
  
  public final boolean isCtrlPressed()
  {
    return adapter.isControlDown();
  }
  
  public final boolean isShiftPressed()
  {
    return adapter.isShiftDown();
  }
  
  public boolean keyPressed(LightWeightComponent gui, int keyCode)
  {
    return false;
  }
  
  public boolean onKeyUp(LightWeightComponent gui, int keyCode)
  {
    return false;
  }
  
  public boolean keyTyped(LightWeightComponent gui, char ch)
  {
    return false;
  }
  
  public boolean onMouseUp(LightWeightComponent gui, int x, int y)
  {
    return true;
  }
  
  public boolean mouseDown(LightWeightComponent gui, int x, int y)
  {
    return true;
  }
  
  /**
   * Hover is the only default mouse handler with an effect, and mouseMove also reaches it.
   */
  public boolean onMouseHover(LightWeightComponent gui, int x, int y)
  {
    view.checkToolTips();
    return true;
  }
  
  public boolean onMouseDrag(LightWeightComponent gui, int x, int y)
  {
    return true;
  }
  
  public MouseInteraction pickMouser()
  {
    return activeMouser = mouser;
  }
  
  public void releaseLock()
  {
    view.releaseLock();
  }
  
  public void removeListener2(EditSink l)
  {
    listeners.removeListener(l);
  }
  
  public void setCursorShape(short shape)
  {
    adapter.setCursor(shape);
  }
  
  /**
   * Listeners added to the old list no longer receive dispatch or isHandled calls unless the
   * caller carries them over.
   */
  public void setListeners(ListenerList listeners)
  {
    this.listeners = listeners;
  }
  
  public void textValueChanged(TextAreaControl textArea)
  {
  }
  
  public boolean isHandled()
  {
    // Checks listeners newest first and stops at the first whose tryHandle returns true.
    return listeners.anyHandled();
  }
  
  private ListenerList listeners;
  protected MouseInteraction mouser;
  protected MouseInteraction activeMouser;
  View view;
  Adapter adapter;

  public boolean keyReleased(LightWeightComponent gui, int keyCode)
  {
    return onKeyUp(gui, keyCode);
  }

  public boolean mouseUp(LightWeightComponent gui, int x, int y)
  {
    return onMouseUp(gui, x, y);
  }

  public boolean mouseMove(LightWeightComponent gui, int x, int y)
  {
    return onMouseHover(gui, x, y);
  }

  /** A double click acts as a second press. */
  public boolean mouseDoubleClick(LightWeightComponent gui, int x, int y)
  {
    return mouseDown(gui, x, y);
  }
}
