/*
 * Single check-box page for the model's invert-negative flag.
 */
package com.f1j.swing.chart;

import javax.swing.JCheckBox;

class InvertNegativePanel extends PropertyPanel {
  private JCheckBox invertBox;

  InvertNegativePanel(ChartDialogBase dialog) {
    super(dialog, 101);
    }

  @Override
  protected void createControls() {
    super.createControls();
    invertBox = createCheckBox(69);
    }

  @Override
  protected void updateEnabled() {
    // Enabled only for series types 0 and 4, as tested by isLineType. If reading the type fails,
    // the enabled state is left as it was.
    try {
      invertBox.setEnabled(isLineType());
      }
    catch (Throwable ex) {}
    }

  @Override
  protected void loadValues() throws Throwable {
    invertBox.setSelected(super.chartModel.isInvertNegative());
    }

  @Override
  protected void storeValues() throws Throwable {
    super.chartModel.setInvertNegative(invertBox.isSelected());
    }
  }
