/*
 * Controller for a TabBarView whose pickMouser chooses the tab interaction whenever
 * TabMouser.isDragging hits a tab or the drag zone.
 */
package com.f1j.mvc;

public class TabController
  extends Controller2
{
  TabMouser tabMouser = new TabMouser(this);
  
  public MouseInteraction pickMouser()
  {
    if (tabMouser.isDragging()) return activeMouser = tabMouser;
    return super.pickMouser();
  }
  
  public TabController(TabBarView view)
  {
    super(view);
  }
}
