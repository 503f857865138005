/*
 * Mouse interaction for the tabs of a TabBarView. isDragging hit-tests the pointer: inside the
 * drag zone past the strip it sets dragging, otherwise it records the tab under the pointer in
 * tabIndex. It must run first, as TabController.pickMouser does. activate then either stores the
 * drag offset or changes the selection by modifier: Shift selects a range, Ctrl toggles, and no
 * modifier sets the current tab. While dragging, canStart turns the pointer position into a new
 * tabRatio. Outside a drag, isEnabled prompts for new text for tabIndex's tab.
 */
package com.f1j.mvc;

import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;
import com.calnodor.util.TextBuffer;

class TabMouser extends MouseInteraction
{
  public boolean isEnabled()
  {
    while (!dragging)
    {
      TextBuffer tb = new TextBuffer();
      tabView.getTabText(tabIndex, tb);
      RscBase rb = Resources.getResources(tabView.getGroup(), tabView.getAdapter().getUILocale());
      String newTxt = tabView.getAdapter().editText(rb.getResourceText(0), tb.toString(), 1, 40, -1, -1);
      if (newTxt != null) 
      {
        try
        {
          tabView.setTabText(tabIndex, newTxt);
        }
        catch (F1Exception e)
        {
          tabView.showError(e);
          // A failed rename shows the error and prompts again; a null result ends the loop without
          // a change.
          continue;
        }
      }
      break;
    }
    return true;
  }
  
  public boolean activate()
  {
    if (dragging)
    {
      // The offset is subtracted in canStart, so the ratio is taken from the strip edge rather
      // than from where the pointer grabbed.
      dragOffset = getMouseX() - tabView.tabEndX;
      return true;
    }
    if (isShiftPressed())
    {
      int i = tabView.getCurrentTab();
      // Orders the pair so that tabIndex is the lower end; tabs in the inclusive range are
      // selected and all others deselected.
      if (tabIndex > i)
      {
        int s = tabIndex;
        tabIndex = i;
        i = s;
      }
      for (int k = 0; k < tabView.getTabCount(); k++) tabView.setTabSelected(k, (k >= tabIndex) && (k <= i));
    }
    else if (isControlPressed())
    {
      tabView.selectTab(tabIndex);
    }
    else
    {
      tabView.setCurrentTab(tabIndex);
    }
    tabView.setContext(ViewConstants.eContextNone);
    return true;
  }
  
  public boolean isDragging()
  {
    int x = getMouseX();
    int y = getMouseY();
    type = 0;
    // The drag zone spans the strip's height between its right edge and tabEndX; a hit sets type 3
    // and leaves tabIndex unchanged.
    if ((dragging = (y >= tabView.tabAreaRect.top) && (y < tabView.tabAreaRect.top + tabView.tabAreaRect.height) && (x >= tabView.tabAreaRect.left + tabView.tabAreaRect.width) && (x <= tabView.tabEndX)))
    {
      type = 3;
      return true;
    }
    int n = tabView.tabAt(x, y);
    // On a miss, tabIndex keeps its old value.
    if (n != -1) tabIndex = n;
    return n != -1;
  }
  
  public boolean canStart()
  {
    if (dragging)
    {
      int x = getMouseX();
      getMouseY();
      x -= dragOffset;
      int w = tabView.clientRect.width;
      // Pointer x as rounded thousandths of the client width: x 400 with width 800 gives (400000 +
      // 400) / 800 = 500, then the value is held between 0 and 1000.
      int ratio = (x * 1000 + w / 2) / w;
      if (ratio < 0) ratio = 0;
      else if (ratio > 1000) ratio = 1000;
      if (tabView.getTabRatio() != ratio)
      {
        tabView.setTabRatio(ratio);
        tabView.invalidateLayout();
      }
    }
    return true;
  }
  
  TabMouser(TabController ctrl)
  {
    super(ctrl, (short)3, false);
    tabView = ((TabBarView)ctrl.getView());
  }
  
  TabBarView tabView;
  int tabIndex;
  int dragOffset;
  boolean dragging;
}
