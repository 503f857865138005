package com.f1j.swing.chart;

/**
 * Data page of a series: its marker options, with auto defaults taken from the series at the
 * given index.
 */
class DataPanel extends MarkerOptionsPanel {
  DataPanel(ChartDialogBase dialog, int seriesIndex) {
    // seriesIndex is passed on unchanged, without a range check here.
    super(dialog, seriesIndex);
    }
  }
