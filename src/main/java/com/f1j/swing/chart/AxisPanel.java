/*
 * Edits a chart's Y axes: the number of Y axes, the primary axis (axis type 0, index 0) with its
 * visibility, major grid and scale type, and the visibility, major and minor grid of whichever
 * secondary axis (type 1) is picked in the list. The list is rebuilt from the model's Y-axis count
 * on load and after store. Picking an entry reloads only the secondary check boxes. updateEnabled
 * gates the log-scale box on model support, and storeValues writes the scale type only while that
 * box is enabled.
 */
package com.f1j.swing.chart;

import com.f1j.math.MathUtil;
import com.f1j.swing.Dialog;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class AxisPanel extends PropertyPanel {
  private JCheckBox primaryVisibleBox, primaryGridBox, secondaryVisibleBox, secondaryGridBox, secondaryMinorGridBox;
  private JCheckBox logScaleBox;
  private JTextField axisCountField;
  private SortedListPane axisList;
  /**
   * Last list index seen by valueChanged; it starts at -1, so the first pick of any entry reloads.
   */
  private int selectedAxis = -1;

  AxisPanel(ChartDialogBase dialog) {
    super(dialog, 93);
    }

  @Override
  protected void createControls() {
    super.createControls();
    primaryVisibleBox = createCheckBox(28);
    primaryGridBox = createCheckBox(29);
    secondaryVisibleBox = createCheckBox(24);
    secondaryGridBox = createCheckBox(25);
    secondaryMinorGridBox = createCheckBox(26);
    logScaleBox = createCheckBox(30);
    axisCountField = createTextField(21);
    axisList = createSortedList(22);
    }

  // Process selection changes
  @Override
  public void valueChanged(ListSelectionEvent e) {
    int selection = axisList.getSelectedIndex();
    // Unlike the base handler this fires no page change. An unchanged index is ignored, and a
    // cleared selection (-1) is recorded without loading. Model errors while loading are dropped.
    if (selectedAxis != selection) {
      selectedAxis = selection;
      try {
        if (selection >= 0) loadSecondaryAxis();
        }
      catch(Throwable ex) {
        }
      }
    }

  @Override
  protected void updateEnabled() {
    logScaleBox.setEnabled(super.chartModel.supportsLogScale());
    }

  @Override
  protected void loadValues() throws Throwable {
    // Rebuilt first so that a list selection exists before loadSecondaryAxis reads it.
    rebuildAxisList();
    axisCountField.setText(Integer.toString(super.chartModel.getYAxisCount()));
    primaryVisibleBox.setSelected(super.chartModel.isAxisVisible((short) 0, 0));
    primaryGridBox.setSelected(super.chartModel.isMajorGridVisible((short) 0, 0));
    // The box is checked only for scale type 2, and storeValues writes 2 or 0 back.
    logScaleBox.setSelected(super.chartModel.getAxisScaleType((short) 0, 0) == 2);
    loadSecondaryAxis();
    }

  @Override
  protected void storeValues() throws Throwable {
    // The count is stored before the secondary axis so the bounds check below sees the new count.
    // A non-numeric text, or a count the model refuses, goes to reportError with message 47.
    try { super.chartModel.setYAxisCount(parseFieldValue(axisCountField)); }
    catch (F1Exception ex) { reportError(axisCountField, 47); }
    int axis = axisList.getSelectedIndex();
    // Skips the secondary settings when the selected entry is past the new count.
    if (axis < super.chartModel.getYAxisCount()) {
      super.chartModel.setAxisVisible((short) 1, axis, secondaryVisibleBox.isSelected());
      super.chartModel.setMajorGridVisible((short) 1, axis, secondaryGridBox.isSelected());
      super.chartModel.setMinorGridVisible((short) 1, axis, secondaryMinorGridBox.isSelected());
      }
    super.chartModel.setAxisVisible((short) 0, 0, primaryVisibleBox.isSelected());
    super.chartModel.setMajorGridVisible((short) 0, 0, primaryGridBox.isSelected());
    if (logScaleBox.isEnabled()) super.chartModel.setAxisScaleType((short) 0, 0, logScaleBox.isSelected() ? (short) 2 : (short) 0);
    rebuildAxisList();
    }

  private void rebuildAxisList() {
    // When the count already matches, the list and its selection are kept as they are.
    if (axisList.getItemCount() == super.chartModel.getYAxisCount()) return;
    int selection = axisList.getSelectedIndex();
    int count = super.chartModel.getYAxisCount();
    Vector vect = new Vector(count);
    for(int i = 0; i < count; ++i) {
      // The first two entries use resource 94 numbered 1 and 2, and later ones use resource 95
      // with i - 1. Four axes therefore give 94/1, 94/2, 95/1, 95/2.
      if (i < 2)
        vect.addElement(((Dialog) dialog).resources.getFormattedString(94, String.valueOf(i + 1)));
      else
        vect.addElement(((Dialog) dialog).resources.getFormattedString(95, String.valueOf(i - 1)));
      }
    // Change list, but attempt to preserve selection
    axisList.setItemsFromVector(vect);
    // Keeps the old index in range: a selection of 3 with a new count of 2 becomes 1, and no
    // selection (-1) becomes 0.
    selection = MathUtil.clamp(0, selection, axisList.getItemCount() - 1);
    axisList.setSelectedIndex(selection);
    }

  private void loadSecondaryAxis() throws F1Exception {
    int axis = axisList.getSelectedIndex();
    secondaryVisibleBox.setSelected(super.chartModel.isAxisVisible((short) 1, axis));
    secondaryGridBox.setSelected(super.chartModel.isMajorGridVisible((short) 1, axis));
    secondaryMinorGridBox.setSelected(super.chartModel.isMinorGridVisible((short) 1, axis));
    }
  }
