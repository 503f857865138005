/*
 * Series options dialog for chart type 11 only. It adds an invert-negative page and, through the
 * subclass constructor, no series list page.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class BarChartDialog extends SeriesOptionsDialog {

  public BarChartDialog(JChart chartPane) throws F1Exception {
    super(chartPane, 76);
    addComponent(new InvertNegativePanel(this));
    }
  
  @Override
  boolean isSupportedType(short type) { return type == 11; }
  }
