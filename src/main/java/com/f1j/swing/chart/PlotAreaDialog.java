/*
 * Plot area dialog whose selection format is the model's plot format. Its pages are chart,
 * selection, axis list, axis and chart options.
 */
package com.f1j.swing.chart;

import com.f1j.chart.Format;
import com.f1j.swing.JChart;

public class PlotAreaDialog extends ChartDialogBase {
  private static int savedIndex = 0;

  public PlotAreaDialog(JChart chartPane) {
    super(chartPane, true, 82);
    addChartPanel(true);
    addSelectionPanel();
    AxisPanel axisPanel = new AxisPanel(this);
    addComponent(axisPanel);
    // The axis list page stays disabled for charts without axes, tested once when the dialog is
    // built.
    setPanelEnabled(axisPanel, chartModel.hasAxes());
    addAxisPanel();
    addChartOptionsPanel(true);
    }

  @Override
  protected int getIndex() { return savedIndex; }

  @Override
  protected void setIndex(int index) { savedIndex = index; }
  
  @Override
  Format getSelectionFormat() throws Throwable { return chartModel.getPlotFormat(); }
  
  @Override
  void setSelectionFormat(Format format) throws Throwable { chartModel.setPlotFormat(format); }
  }
