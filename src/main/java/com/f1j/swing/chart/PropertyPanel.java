package com.f1j.swing.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.swing.tools.ComponentBase;
import com.calnodor.util.F1Exception;

/**
 * Base for chart property pages: holds the dialog's chart model and the format the page edits,
 * which subclasses read in loadValues and write in storeValues.
 */
abstract class PropertyPanel extends ComponentBase implements Constants {
  ChartModel chartModel;
  Format format;
  private boolean useAltTitle;
  
  PropertyPanel(ChartDialogBase dialog, int first, int last) {
    super(dialog);
    setResourceRange(first, last);
    chartModel = dialog.chartModel;
    }

  PropertyPanel(ChartDialogBase dialog, int resId) {
    this(dialog, resId, resId);
    }

  // Uses the alternate title when requested
  @Override
  public String getTitle() {
    return useAltTitle ? getString(42) : super.getTitle();
    }

  @Override
  protected void dispose() {
    super.dispose();
    // Cleared after the base disposes, so a closed panel holds no reference to the model or
    // format.
    chartModel = null;
    format = null;
    }

  boolean isLineType() throws F1Exception {
    short seriesType = chartModel.getSeriesType();
    // True only for series types 4 and 0.
    return seriesType == 4 || seriesType == 0;
    }

  void setAltTitle(boolean alt) { useAltTitle = alt; }

  void setFormat(Format format) { this.format = format; }
  }
