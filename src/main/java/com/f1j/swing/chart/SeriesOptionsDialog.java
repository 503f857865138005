/*
 * Series options dialog for chart type 9. Its public constructor also adds a series list page,
 * while subclasses get only the shared pages.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartDefaults;
import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

public class SeriesOptionsDialog extends ChartDialogBase {
  private static int savedIndex = 0;
  
  public SeriesOptionsDialog(JChart chartPane) throws F1Exception {
    this(chartPane, 84);
    addComponent(new SeriesListPanel(this));
    }

  // Package protected constructor for subclasses
  SeriesOptionsDialog(JChart chartPane, int resId) throws F1Exception {
    super(chartPane, true, resId);
    checkSelectionValid();
    // editText chooses the page set. When true, a text format page and the data page are active
    // and the series page is disabled. Otherwise the selection page is added, the series page is
    // active and the data page is disabled.
    boolean editText = isSeriesTypeSupported() && !hasSelectedData();
    int seriesCount = chartModel.getSeriesRowCount();
    setPanelEnabled(addSeriesPanel(ChartDefaults.createAltFormat(seriesCount), false), !editText);
    if (editText)
      addFormatPanel(ChartDefaults.createTextFormat(seriesCount));
    else
      addSelectionPanel();
    setPanelEnabled(addDataPanel(seriesCount), editText);
    addAxisPanel();
    }

  @Override
  protected int getIndex() { return savedIndex; }

  @Override
  protected void setIndex(int index) { savedIndex = index; }

  @Override
  boolean isSupportedType(short type) { return type == 9; }
  }
