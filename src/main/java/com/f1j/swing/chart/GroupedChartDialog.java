/*
 * Dialog for chart types 2 and 6 with chart, selection, legend and custom pages. Its page index is
 * kept in a static field shared by all instances.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class GroupedChartDialog extends ChartDialogBase {
  private static int savedIndex = 0;
  
  public GroupedChartDialog(JChart chartPane) throws F1Exception {
    super(chartPane, true, 90);
    checkSelectionValid();
    addChartPanel(true);
    addSelectionPanel();
    addLegendPanel();
    addCustomPanel(65214);
    }

  @Override
  protected int getIndex() { return savedIndex; }

  @Override
  protected void setIndex(int index) { savedIndex = index; }

  @Override
  boolean isSupportedType(short type) {
    switch (type) {
      case 2: case 6: return true;
      default: return false;
      }
    }
  }
