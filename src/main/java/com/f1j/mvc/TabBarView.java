/*
 * Abstract view that splits its area into a client rectangle, optional horizontal and vertical
 * scrollbars, and a strip of tabs with its own small scrollbar; it also draws and hit-tests the
 * tabs. Subclasses supply the tab data: count, text, hidden and selected state, and the current
 * tab. layoutView places the scrollbars and sets clientRect, tabAreaRect, tabStartX and tabEndX.
 * paint then measures tabs from firstTab into tabRight through computeTabExtents and draws them,
 * and tabAt reads the same tabRight. tabsDirty is set once tabs are measured and is cleared by
 * ensureSelectedVisible, so any change of firstTab or tabRatio makes the next paint remeasure.
 */
package com.f1j.mvc;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.Point2;
import com.f1j.ui.ScrollbarControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;

public abstract class TabBarView extends View
{
  public TabBarView(Model model, Adapter adapter)
  {
    super(model, adapter);
    Adapter adapter2 = getAdapter();
    tabFont = new Font2(Locale.getDocFontSansSerif(adapter2.getUILocale()), 200, true, false);
    tabText = new TextBuffer();
    tabPainter = new Bounds();
    clientRect = new BoundsRect();
    tabAreaRect = new BoundsRect();
    clientRectTmp = new BoundsRect();
    // Five outline points: paint sets four corners of a tab and copies the first into the fifth to
    // close the shape.
    tabRects = new Point2[5];
    tabRects[0] = tabRectA = new Point2();
    tabRects[1] = tabRectB = new Point2();
    tabRects[2] = tabRectC = new Point2();
    tabRects[3] = tabRectD = new Point2();
    tabRects[4] = tabRectE = new Point2();
    // tabRatio is in thousandths; 500 gives the tab strip half of the bottom edge when the
    // horizontal scrollbar is shown.
    tabRatio = 500;
    add(hScrollbar = adapter2.createScrollbar(false), true);
    add(vScrollbar = adapter2.createScrollbar(true), true);
    add(tabScrollbar = adapter2.createScrollbar(false), true);
  }
  
  public void checkLayout()
  {
    // The flags compared are those saved by the last layoutView, so a subclass changing its
    // answers forces a new layout.
    if (showVScroll != isShowVScrollbar() || showHScroll != isShowHScrollbar() || showTabs != getShowTabs()) invalidateLayout();
    super.checkLayout();
  }
  
  public void getClientRect(BoundsRect rect)
  {
    rect.setRect(clientRect.left, clientRect.top, clientRect.width, clientRect.height);
  }
  
  public abstract int getCurrentTab();
  
  /**
   * Scans visible slots left to right for the first right edge past x, skipping zero-width tabs.
   * With tabStartX 40 and tabRight {90, 140}, x 100 gives firstTab + 1. Points outside tabAreaRect
   * or past the last measured tab give -1.
   */
  public int tabAt(int x, int y)
  {
    if (tabAreaRect.containsPoint(x, y))
    {
      for (int num = 0; num < visibleTabCount; num++)
      {
        if (x < tabRight[num])
        {
          if (isTabShown(num)) return firstTab + num;
        }
      }
      return -1;
    }
    return -1;
  }
  
  public abstract int getTabCount();
  
  /**
   * A tab counts as shown only when its right edge lies past the previous one; computeTabExtents
   * gives zero width to a tab whose getTabText returns false.
   */
  private boolean isTabShown(int num)
  {
    return tabRight[num] > (num == 0 ? tabStartX : tabRight[num - 1]);
  }
  
  public abstract boolean isTabHidden(int i);
  
  public int getTabRatio()
  {
    return tabRatio;
  }
  
  public abstract boolean getTabText(int i, TextBuffer textbuffer);
  
  /**
   * Clamps firstTab to the last tab, then moves it off a hidden tab, forward first and back if it
   * runs off the end. With five tabs, tabs 2 to 4 hidden and firstTab 2, the forward walk stops at
   * 4 and the backward walk settles on 1.
   */
  public void ensureSelectedVisible()
  {
    if (firstTab >= getTabCount()) firstTab = getTabCount() - 1;
    if (isTabHidden(firstTab))
    {
      while (firstTab < getTabCount() - 1)
      {
        if (!isTabHidden(++firstTab)) break;
      }
      while (isTabHidden(firstTab)) firstTab--;
    }
    tabsDirty = false;
    invalidate(tabAreaRect);
  }
  
  public abstract boolean isTabSelected(int i);
  
  public void layoutView()
  {
    super.getClientRect(clientRect);
    int clientX = clientRect.left;
    int clientY = clientRect.top;
    int clientWidth = clientRect.width;
    int clientHeight = clientRect.height;
    int left = clientX;
    int right = left + clientWidth;
    int top = clientY;
    int bottom = top + clientHeight;
    // An empty area returns early, keeping the previous scrollbar and tab bounds.
    if (clientWidth <= 0 || clientHeight <= 0) return;
    showVScroll = m_adapter.ready && isShowVScrollbar();
    showHScroll = m_adapter.ready && isShowHScrollbar();
    int height = hScrollbar.getPreferredSize().height;
    int hHeight = height;
    int width = vScrollbar.getPreferredSize().width;
    showTabs = getShowTabs();
    // Each bar takes one pixel less than its size, so neighbouring edges share a line. showTabs 2
    // puts the strip above the client area, and showTabs 1 shares the bottom band with the
    // horizontal scrollbar.
    if (showTabs == 2) top += hHeight - 1;
    if (showHScroll || showTabs == 1) bottom -= hHeight - 1;
    if (showVScroll) right -= width - 1;
    clientRect.setRect(left, top, right - left, bottom - top);
    int endRight = 0;
    if (showTabs == 0) endRight = 0;
    else endRight = clientX + clientWidth;
    int startLeft = clientX;
    int startRight = 0;
    if (showTabs == 1)
    {
      // With the horizontal scrollbar shown, the strip ends at tabRatio thousandths of right,
      // rounded, less 5. For example, right 800 and ratio 500 give 395, and the scrollbar starts
      // at 401. The result is held between 0 and right - 6.
      endRight = (showHScroll ? (right * tabRatio + 500) / 1000 : right) - 5;
      if (endRight > right - 6) endRight = right - 6;
      if (endRight < 0) endRight = 0;
      startRight = 6;
      startLeft = endRight + 6;
    }
    // The tab scrollbar spans two bar heights from the left and never goes past endRight; tabs
    // start where it ends.
    int fixed = clientX + hHeight * 2;
    if (fixed > endRight) fixed = endRight;
    int tabLeft = fixed;
    int tabBottom = clientY + clientHeight;
    int hTop = bottom;
    int vLeft = right;
    int tabScrollLeft = left;
    int hRight = right + 1;
    int vTop = top;
    int hBottom = tabBottom + 1;
    int vRight = clientX + clientWidth + 1;
    int vBottom = bottom + 1;
    int tabScrollTop = bottom;
    int tabTop = bottom;
    int tabScrollRight = tabLeft;
    int tabScrollBottom = tabBottom + 1;
    // For showTabs 2 the strip and the tab scrollbar move to the band above the shrunken client
    // area.
    if (showTabs == 2)
    {
      tabTop = clientY;
      tabScrollTop = clientY - 1;
      tabBottom = top;
      tabScrollBottom = top;
    }
    tabStartX = tabScrollRight;
    if (showHScroll) hScrollbar.setBounds(startLeft, hTop, hRight - startLeft, hBottom - hTop);
    hScrollbar.setVisible(showHScroll);
    if (showVScroll) vScrollbar.setBounds(vLeft, vTop, vRight - vLeft, vBottom - vTop);
    vScrollbar.setVisible(showVScroll);
    tabScrollbar.setBounds(tabScrollLeft, tabScrollTop, tabScrollRight - tabScrollLeft + 1, tabScrollBottom - tabScrollTop);
    // Before the adapter is ready, the tab scrollbar bounds are kept so that paint can clip to
    // them.
    if (!m_adapter.ready) tabScrollbar.getBounds(scrollRect);
    // For showTabs 1, tabEndX reaches 6 pixels past the strip, covering the gap where paint draws
    // the frame that TabMouser drags.
    tabEndX = endRight + startRight;
    // When only the strip's right edge moved, just the band between the old and new edges plus 6
    // is repainted; any other change repaints both the old and the new strip.
    if (tabAreaRect.left == tabLeft && tabAreaRect.top == tabTop && tabAreaRect.getBottom() == tabBottom && tabAreaRect.getRight() != endRight)
    {
      int oldRight = tabAreaRect.getRight();
      int newRight = endRight;
      if (oldRight > newRight)
      {
        newRight = oldRight;
        oldRight = endRight;
      }
      tabAreaRect.width = endRight - tabLeft;
      invalidate(oldRight, tabTop, newRight + 6 - oldRight, tabBottom - tabTop, true);
      ensureSelectedVisible();
    }
    else if (tabAreaRect.left != tabLeft || tabAreaRect.top != tabTop || tabAreaRect.getBottom() != tabBottom || tabAreaRect.getRight() != endRight)
    {
      invalidate(tabAreaRect);
      tabAreaRect.setRect(tabLeft, tabTop, endRight - tabLeft, tabBottom - tabTop);
      invalidate(tabLeft, tabTop, endRight + 5, tabBottom, true);
      ensureSelectedVisible();
    }
  }
  
  public void paint(DrawContext dc, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    super.paint(dc, clipX, clipY, clipWidth, clipHeight);
    tabFont.highlighted = true;
    if (!tabsDirty)
    {
      // Font fitting runs only when tabs are remeasured. From size 200 it drops by 20 while the
      // text height plus one exceeds the strip, and it stops at 140, so the sizes tried are 200,
      // 180, 160 and 140.
      tabFont.size = 200;
      while (true)
      {
        dc.drawStyled(tabFont);
        if (tabAreaRect.height > 0 && tabFont.size > 140 && dc.getTextHeight() + 1 > tabAreaRect.height) tabFont.size -= 20;
        else break;
      }
      computeTabExtents(dc);
    }
    else
    {
      dc.drawStyled(tabFont);
    }
    if (tabAreaRect.height <= 0) return;
    int clippedRight = tabAreaRect.getRight();
    int clippedBottom = tabAreaRect.getBottom();
    boolean top = showTabs == 1;
    dc.setPenColor(2);
    super.getClientRect(clientRectTmp);
    // Fills the corner square left between the two scrollbars when the client area shrank both
    // ways.
    if (clientRectTmp.getRight() > clientRect.getRight() && clientRectTmp.getBottom() > clientRect.getBottom()) dc.fillRectangle(clientRect.getRight(), clientRect.getBottom(), clientRectTmp.getRight() - clientRect.getRight(), clientRectTmp.getBottom() - clientRect.getBottom());
    tabPainter.set(tabAreaRect.left, tabAreaRect.top, tabEndX, clippedBottom);
    if (!m_adapter.ready) dc.clipRectangle(scrollRect.left, scrollRect.top, scrollRect.width, scrollRect.height);
    if (tabPainter.overlaps(clipX, clipY, clipX + clipWidth, clipY + clipHeight))
    {
      int lastVisibleX = clippedRight - tabStartX;
      if (lastVisibleX > 0)
      {
        int dx = tabStartX;
        int dy = tabAreaRect.top;
        int dheight = tabAreaRect.height;
        int i = visibleTabCount - 1;
        // With showTabs 1, a one-pixel line in colour value 72 runs along the strip top, and the
        // tabs start one pixel lower.
        if (top)
        {
          dc.fillRectWithColor(dx, dy++, tabEndX - dx, 1, 72);
          dheight--;
          dc.setPenColor(2);
        }
        dc.fillRectangle(dx, dy, lastVisibleX, dheight);
        // The gap between the strip and tabEndX gets the frame from drawTabFrame.
        if (clippedRight < tabEndX) drawTabFrame(dc, clippedRight, top ? dy - 1 : dy, tabEndX - clippedRight, top ? dheight + 1 : dheight);
        tabPainter.right = clippedRight;
        if (clippedRight > tabPainter.left && visibleTabCount != 0)
        {
          // For showTabs 1 each outline is wide at the strip top and narrow at its bottom;
          // otherwise the two edges swap.
          int rectTop = tabAreaRect.top;
          int rectBottom = tabAreaRect.getBottom() - 1;
          if (!top)
          {
            rectTop = rectBottom;
            rectBottom = dy + 1;
          }
          boolean hiliteDone = false;
          int reviliteTab = -1;
          dc.clipToBounds(tabPainter);
          int currentTab = getCurrentTab();
          // Tabs are drawn right to left; the current tab is drawn last so it overlaps its neighbours.
          while (true)
          {
            int currentTab2 = i + firstTab;
            boolean tabIsSelected2 = currentTab2 == currentTab;
            if (tabIsSelected2) reviliteTab = i;
            // The first pass runs from the rightmost visible slot down to slot 0, skipping the
            // current tab and recording its slot in reviliteTab. When i passes 0, the loop
            // restarts once at that slot with hiliteDone set, draws only the current tab and
            // breaks. With four visible tabs and the current one in slot 1, the order is 3, 2, 0,
            // 1. If the current tab is not visible, the loop ends after the first pass.
            if ((!tabIsSelected2 || hiliteDone) && isTabShown(i))
            {
              // Multi-selection from isTabSelected picks pen 1 or 2 and font index 0 or 3,
              // separately from the current tab's highlight.
              boolean tabIsSelected = isTabSelected(currentTab2);
              if (tabIsSelected) dc.setPenColor(1);
              else dc.setPenColor(2);
              int pLeft = i == 0 ? tabStartX : tabRight[i - 1];
              int pRight = tabRight[i];
              // Corners for pLeft 40 and pRight 90 are A (40, top), B (48, bottom), C (87, bottom)
              // and D (95, top). D reaches 5 pixels into the next tab, which was drawn earlier, so
              // each tab covers its right neighbour's slope.
              tabRectA.set(pLeft, rectTop);
              tabRectB.set(pLeft + 8, rectBottom);
              tabRectC.set(pRight - 3, rectBottom);
              tabRectD.set(pRight - 3 + 8, rectTop);
              tabRectE.copyFrom(tabRectA);
              dc.setPenBlack();
              dc.drawPoints(tabRects, 5, false);
              if (!tabIsSelected2 && top) dc.setPenWidth(67);
              if (!tabIsSelected2 && top) dc.moveTo(tabRectA.x + 1, tabRectA.y);
              if (!tabIsSelected2 && top) dc.lineTo(tabRectB.x + 1, tabRectB.y);
              dc.setPenWidth(3);
              dc.setPoint(tabRectA);
              dc.lineToPoint(tabRectB);
              dc.lineTo(tabRectB.x + 1, tabRectB.y);
              if (top) dc.setPenWidth(72);
              dc.lineToPoint(tabRectC);
              if (!tabIsSelected2 && top) dc.lineBetween(tabRectC.x - 1, tabRectC.y, tabRectD.x - 1, tabRectD.y);
              if (top) dc.setPenWidth(3);
              dc.lineToPoint(tabRectD);
              // Non-current tabs close the outline along rectTop; the current tab leaves that edge
              // open when showTabs is 1.
              if (!tabIsSelected2)
              {
                dc.setPenWidth(72);
                dc.lineToPoint(tabRectE);
                dc.setPenWidth(3);
              }
              else if (!top)
              {
                dc.lineToPoint(tabRectE);
              }
              dc.setFontIndex(tabIsSelected ? 0 : 3);
              getTabText(currentTab2, tabText);
              // The font is restyled only when the highlight state differs from the previous
              // tab's.
              if (tabFont.highlighted != tabIsSelected2)
              {
                tabFont.highlighted = tabIsSelected2;
                dc.drawStyled(tabFont);
              }
              tabPainter.set(tabRectA.x, dy, tabRectD.x, dy + dheight);
              dc.layoutTextIn(tabText, tabPainter, 194);
              if (tabIsSelected2) break;
            }
            if (i-- != 0) continue;
            if (hiliteDone || reviliteTab < 0) break;
            i = reviliteTab;
            hiliteDone = true;
          }
          dc.endGroup();
        }
      }
    }
  }
  
  /**
   * Draws nested one-pixel borders: outer top and left in pen 2, inner top and left in 67, inner
   * bottom and right in 72, and outer right in 4, with a pen 2 fill inside.
   */
  private void drawTabFrame(DrawContext dc, int dx, int dy, int dwidth, int dheight)
  {
    dc.setPenColor(2);
    dc.fillRect(dx, dy, dwidth - 1, 1);
    dc.fillRect(dx, dy + 1, 1, dheight - 1);
    dc.setPenColor(67);
    dc.fillRect(dx + 1, dy + 1, dwidth - 3, 1);
    dc.fillRect(dx + 1, dy + 2, 1, dheight - 2);
    dc.setPenColor(2);
    dc.fillRect(dx + 2, dy + 2, dwidth - 4, dheight - 3);
    dc.setPenColor(72);
    dc.fillRect(dx + 1, dy + dheight - 1, dwidth - 2, 1);
    dc.fillRect(dx + dwidth - 2, dy + 1, 1, dheight - 1);
    dc.setPenColor(4);
    dc.fillRect(dx + dwidth - 1, dy, 1, dheight);
  }
  
  /**
   * Unit steps move firstTab to the next or previous tab that is not hidden, and do nothing past
   * either end. Track moves to the scrollbar value, skipping hidden tabs in the direction of
   * travel and turning back if it runs off the end. With five tabs, firstTab 1, value 4 and tab 4
   * hidden, the result is 3, and the scrollbar is reset to 3. Other ids are ignored.
   */
  public void scrollbarChanged(ScrollbarControl scrollbarControl, int id)
  {
    int newTab;
    switch (id)
    {
    case ViewConstants.eScrollUnitIncrement: 
      newTab = firstTab + 1;
      int tabCount2 = getTabCount();
      while ((newTab < tabCount2) && (isTabHidden(newTab))) newTab++;
      if (newTab < tabCount2) setSelectedTab(newTab);
      break;
    case ViewConstants.eScrollUnitDecrement: 
      newTab = firstTab - 1;
      while (newTab >= 0 && isTabHidden(newTab)) newTab--;
      if (newTab >= 0) setSelectedTab(newTab);
      break;
    case ViewConstants.eScrollTrack: 
      int newSelection = scrollbarControl.getValue();
      if (newSelection < firstTab)
      {
        while (newSelection >= 0 && isTabHidden(newSelection)) newSelection--;
        if (newSelection < 0)
        {
          do
          {
            newSelection++;
          }
          while (isTabHidden(newSelection));
        }
        setSelectedTab(newSelection);
      }
      else if (newSelection > firstTab)
      {
        int tabCount = getTabCount();
        while ((newSelection < tabCount) && (isTabHidden(newSelection))) newSelection++;
        if (newSelection >= tabCount)
        {
          do
          {
            newSelection--;
          }
          while (isTabHidden(newSelection));
        }
        setSelectedTab(newSelection);
      }
      if (newSelection != scrollbarControl.getValue()) scrollbarControl.setValues(newSelection, 1, 0, getTabCount());
      break;
    }
  }
  
  /**
   * The index is not used here; the call only rechecks firstTab and repaints the strip.
   */
  public void setCurrentTab(int index)
  {
    ensureSelectedVisible();
  }
  
  public void setSelectedTab(int value)
  {
    // Values out of range and the current firstTab are ignored, so no repaint happens.
    if (value >= 0 && value < getTabCount() && value != firstTab)
    {
      firstTab = value;
      ensureSelectedVisible();
    }
  }
  
  public int getSelectedTab()
  {
    return firstTab;
  }
  
  /**
   * Not clamped here; TabMouser keeps dragged values between 0 and 1000.
   */
  public void setTabRatio(int ratio)
  {
    tabRatio = ratio;
    ensureSelectedVisible();
  }
  
  public abstract void setTabSelected(int i, boolean selected);
  
  public abstract void setTabText(int i, String s)
    throws F1Exception;
  
  public void selectTab(int index)
  {
    // Toggles the tab's selection, except that the current tab always ends up selected.
    setTabSelected(index, (index == getCurrentTab()) || !isTabSelected(index));
    invalidate(tabAreaRect);
  }
  
  protected boolean isShowVScrollbar()
  {
    return true;
  }
  
  protected boolean isShowHScrollbar()
  {
    return true;
  }
  
  /**
   * 1 places tabs beside the horizontal scrollbar, 2 above the client area, and 0 gives the strip
   * no width.
   */
  protected short getShowTabs()
  {
    return 1;
  }
  
  private void computeTabExtents(DrawContext dc)
  {
    // Right edges accumulate from tabStartX, each tab adding its text width plus 16, or nothing
    // when getTabText returns false; tabStartX 40 with widths 34 and 50 gives 90 and 156.
    // Measuring stops at the first tab that reaches tabEndX, so a partly shown tab still counts.
    visibleTabCount = 0;
    int tabCount = getTabCount();
    if (tabCount != 0)
    {
      // The array grows to the tab count and never shrinks; if it cannot be allocated, no tabs are
      // measured and tabsDirty stays clear.
      if ((tabRight == null) || (tabRight.length < tabCount))
      {
        try
        {
          tabRight = new int[tabCount];
        }
        catch (OutOfMemoryError _ex)
        {
          tabScrollbar.setValues(firstTab, 1, 0, getTabCount());
          return;
        }
      }
      int x = tabStartX;
      if (firstTab >= tabCount) firstTab = tabCount - 1;
      for (int i = firstTab + visibleTabCount; i < tabCount; i++)
      {
        if (getTabText(i, tabText)) x += dc.measureText(tabText) + 16;
        tabRight[visibleTabCount++] = x;
        if (x >= tabEndX) break;
      }
      tabsDirty = true;
    }
    tabScrollbar.setValues(firstTab, 1, 0, getTabCount());
  }
  
  private boolean tabsDirty;
  Point2 tabRectE;
  Point2 tabRectD;
  Point2 tabRectC;
  Point2 tabRectB;
  Point2 tabRectA;
  Point2[] tabRects;
  BoundsRect clientRectTmp;
  BoundsRect tabAreaRect;
  BoundsRect clientRect;
  BoundsRect scrollRect = new BoundsRect();
  int tabRatio;
  private short showTabs;
  private Bounds tabPainter;
  private TextBuffer tabText;
  private Font2 tabFont;
  /**
   * Index of the leftmost drawn tab; it is also the tab scrollbar's value and what getSelectedTab
   * returns.
   */
  private int firstTab;
  private int visibleTabCount;
  /**
   * tabRight[n] is the right edge of visible slot n, which holds tab firstTab + n; only the first
   * visibleTabCount entries are valid.
   */
  private int[] tabRight;
  private int tabStartX;
  int tabEndX;
  private boolean showVScroll;
  private boolean showHScroll;
  protected ScrollbarControl hScrollbar;
  protected ScrollbarControl vScrollbar;
  protected ScrollbarControl tabScrollbar;
}
