package com.f1j.swing.chart;

/**
 * Series options page: stacking, gaps, angles and other type-specific options.
 */
class SeriesOptionsPanel extends ChartTypeOptionsPanel {
  SeriesOptionsPanel(ChartDialogBase dialog) {
    // Adds nothing to ChartTypeOptionsPanel; the dialog is passed through unchanged.
    super(dialog);
    }
  }
