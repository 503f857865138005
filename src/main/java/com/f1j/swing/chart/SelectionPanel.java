package com.f1j.swing.chart;

import com.f1j.paint.PaintFormat;
import com.f1j.paint.Pen;

/**
 * Line page of the selection; a given format that is a pen replaces the line read from the
 * selection's format.
 */
class SelectionPanel extends LinePropertyPanel {
  SelectionPanel(ChartDialogBase dialog) {
    super(dialog);
    }

  SelectionPanel(ChartDialogBase dialog, PaintFormat lineFormat) {
    super(dialog, toPen(lineFormat));
    }

  /**
   * Anything that is not a Pen, null included, is passed to LinePropertyPanel as null.
   */
  private static Pen toPen(Object lineFormat) {
    return lineFormat instanceof Pen ? (Pen) lineFormat : null;
    }
  }
