package com.f1j.swing.chart;

import com.f1j.paint.ClipHelper;

/**
 * Fill page; a given data format overrides the pattern read from the selection's format.
 */
class FormatPanel extends PatternPropertyPanel {
  /**
   * allowNone is passed through; with no data format, the pattern comes only from the selection.
   */
  FormatPanel(ChartDialogBase dialog, boolean allowNone) {
    super(dialog, allowNone);
    }

  FormatPanel(ChartDialogBase dialog, boolean allowNone, ClipHelper dataFormat) {
    super(dialog, allowNone, dataFormat);
    }
  }
