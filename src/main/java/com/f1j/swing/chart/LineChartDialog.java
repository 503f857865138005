/*
 * Dialog with only a selection page, accepting chart types 7, 8, 13 to 16, and 19. Its page index
 * is kept in a static field shared by all instances.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class LineChartDialog extends ChartDialogBase {
  private static int savedIndex = 0;
  
  public LineChartDialog(JChart chartPane) throws F1Exception {
    super(chartPane, true, 79);
    checkSelectionValid();
    addSelectionPanel();
    }

  @Override
  protected int getIndex() { return savedIndex; }

  @Override
  protected void setIndex(int index) { savedIndex = index; }

  @Override
  boolean isSupportedType(short type) {
    switch (type) {
      case 7: case 8: case 13: case 14: case 15: case 16: case 19:
        return true;
      default:
        return false;
      }
    }
  }
