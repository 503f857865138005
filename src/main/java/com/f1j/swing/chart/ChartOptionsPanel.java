package com.f1j.swing.chart;

/**
 * Chart options page: automatic layout and the plotting of empty values.
 */
class ChartOptionsPanel extends PlotOptionsPanel {
  /**
   * Adds nothing to PlotOptionsPanel; the dialog is passed through unchanged.
   */
  ChartOptionsPanel(ChartDialogBase dialog) {
    super(dialog);
    }
  }
