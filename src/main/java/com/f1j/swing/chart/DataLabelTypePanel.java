/*
 * Edits the data label type of the page's format through option group 76, enabling some choices by
 * chart kind.
 */
package com.f1j.swing.chart;

class DataLabelTypePanel extends PropertyPanel {
  
  DataLabelTypePanel(ChartDialogBase dialog) {
    super(dialog, 106);
    }

  @Override
  protected void updateEnabled() {
    // Controls 78 and 80 are off for charts with axes, and 81 needs bubble sizes.
    boolean hasAxes = chartModel.hasAxes();
    getControl(78).setEnabled(!hasAxes);
    getControl(80).setEnabled(!hasAxes);
    getControl(81).setEnabled(chartModel.hasBubbleSizes());
    }

  @Override
  protected void loadValues() throws Throwable {
    // Leaves the options unchanged when the format's attribute 500 is undefined.
    if (!format.isUndefined((short) 500))
      binder.selectOption(76, format.getDataLabelType());
    }

  @Override
  protected void storeValues() throws Throwable {
    format.setDataLabelType((short) binder.getSelectedOption(76));
    }
  }
