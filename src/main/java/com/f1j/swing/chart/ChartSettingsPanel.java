package com.f1j.swing.chart;

/**
 * Chart settings page: the font of the chart's text.
 */
class ChartSettingsPanel extends FontPropertyPanel {
  /**
   * Adds nothing to FontPropertyPanel; the dialog is passed through unchanged.
   */
  ChartSettingsPanel(ChartDialogBase dialog) {
    super(dialog);
    }
  }
