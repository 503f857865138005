/*
 * Data label dialog for chart types 10 and 12, built with resource 75 after checking the
 * selection. It adds chart, selection, legend, value format, custom and label option pages in that
 * order.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class DataLabelDialog extends ChartDialogBase {
  /**
   * Static, so the page index the base class saves is shared by every instance and kept between
   * openings.
   */
  private static int savedIndex = 0;
  
  public DataLabelDialog(JChart chartPane) throws F1Exception {
    super(chartPane, true, 75);
    checkSelectionValid();
    addChartPanel(true);
    addSelectionPanel();
    addLegendPanel();
    addValueFormatPanel();
    // The options page is added after the label alignment page.
    addCustomPanel(65214);
    addComponent(new DataLabelOptionsPanel(this));
    }

  @Override
  protected int getIndex() { return savedIndex; }

  @Override
  protected void setIndex(int index) { savedIndex = index; }

  @Override
  boolean isSupportedType(short type) {
    switch (type) {
      case 10: case 12: return true;
      default: return false;
      }
    }
  }
