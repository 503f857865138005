/*
 * Adapter with no window or device behind it. Each query returns a neutral answer (false, zero,
 * null or an empty Dimension), and each action returns without effect. The two locale queries are
 * the exception: they return the defaults from Locale, so text and fonts still follow the
 * library's default locale. Code given this adapter must cope with null from getMouseComponent,
 * getDC and getPanel. It must also cope with a view that reports itself neither showing, focused
 * nor active, and with no mouse button or modifier key ever down.
 */
package com.f1j.mvc;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.PanelControl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Locale;

import java.awt.Dialog;
import java.awt.Dimension;

class DefaultAdapter extends Adapter
{
  public void getBounds(BoundsRect rect)
  {
  }
  
  public Dimension getPreferredSize()
  {
    return new Dimension();
  }
  
  public LightWeightComponent getMouseComponent()
  {
    return null;
  }
  
  public int getMouseButton()
  {
    return 0;
  }
  
  public int getMouseX()
  {
    return 0;
  }
  
  public int getMouseY()
  {
    return 0;
  }
  
  public boolean isMouseClick()
  {
    return false;
  }
  
  public boolean isAltDown()
  {
    return false;
  }
  
  public boolean isControlDown()
  {
    return false;
  }
  
  public boolean isShiftDown()
  {
    return false;
  }
  
  public boolean isMouseDown()
  {
    return false;
  }
  
  public boolean isFocus()
  {
    return false;
  }
  
  public boolean isActive()
  {
    return false;
  }
  
  public DrawContext getDC()
  {
    return null;
  }
  
  public boolean isShowing()
  {
    return false;
  }
  
  public void release(DrawContext dc)
  {
  }
  
  public void repaint(int invalidX, int invalidY, int invalidWidth, int invalidHeight)
  {
  }
  
  public void requestFocus()
  {
  }
  
  public void setBounds(int ux, int uy, int uwidth, int uheight)
  {
  }
  
  public void doModal(Dialog dlg)
  {
  }
  
  public void add(Object component, boolean absolute, int aIndex)
  {
  }
  
  public void remove(Object component, boolean absolute)
  {
  }
  
  public void addListeners(Object mvcView)
  {
  }
  
  public void removeListeners(Object mvcView)
  {
  }
  
  public void childIsActive()
  {
  }
  
  public PanelControl getPanel()
  {
    return null;
  }
  
  /**
   * Returns 0 rather than a previous shape, since no cursor is changed.
   */
  public short setCursor(short shape)
  {
    return 0;
  }
  
  public boolean isInvertOnDrag()
  {
    return false;
  }
  
  public void updateGUILater()
  {
  }
  
  public void setVisible(boolean visible)
  {
  }
  
  public int getUILocale()
  {
    return Locale.getDefault();
  }
  
  public BasicLocaleInfo getBasicLocaleInfo()
  {
    return Locale.getDefaultBasicLocaleInfo();
  }
  
  public boolean isPopupTrigger()
  {
    return false;
  }
}
