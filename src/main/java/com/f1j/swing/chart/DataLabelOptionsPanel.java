package com.f1j.swing.chart;

/**
 * Data label options page: label text and position.
 */
class DataLabelOptionsPanel extends DataLabelPanel {
  /**
   * Adds nothing to DataLabelPanel; the dialog is passed through unchanged.
   */
  DataLabelOptionsPanel(ChartDialogBase dialog) {
    super(dialog);
    }
  }
