/*
 * Edits series: their drawing order, the Y axis and, for chart type 5, the series type, plus two
 * drawing flags. The order lives in seriesOrder, an array of series numbers read from the model.
 * The list shows the series names in that order, the move and reset buttons permute it, and
 * storeValues writes it back. updateButtons enables a move button only where a neighbouring row
 * exists.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.PanelControl;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.event.ListSelectionEvent;

class SeriesListPanel extends PropertyPanel {
  private JComboBox yAxisCombo, typeCombo;
  private JButton moveUpButton, moveDownButton, resetOrderButton;
  private LabelControl typeLabel, axisLabel;
  private JCheckBox drawBarsAsLinesBox, invertNegativeBox;
  private SortedListPane seriesList;
  private PanelControl lineOptionsPanel;
  /**
   * Position i holds the series number shown at list row i.
   */
  private int[] seriesOrder;
  /**
   * Last selection handled by valueChanged; it is -1 until the first selection.
   */
  private int lastIndex = -1;

  SeriesListPanel(ChartDialogBase dialog) {
    super(dialog, 119);
    }

  public void actionPerformed(ActionEvent ev) {
    try {
      Object source = ev.getSource();
      int selection = seriesList.getSelectedIndex();
      if (source == moveUpButton) {
        // Swaps the selected series with the one above and keeps it selected. The button is
        // enabled only for rows above 0, and any index error is dropped by the catch.
        int swap = seriesOrder[selection];
        seriesOrder[selection] = seriesOrder[selection-1];
        seriesOrder[selection-1] = swap;
        refreshSeriesList(selection - 1);
        }
      else if (source == moveDownButton) {
        int swap = seriesOrder[selection];
        seriesOrder[selection] = seriesOrder[selection+1];
        seriesOrder[selection+1] = swap;
        refreshSeriesList(selection + 1);
        }
      else if (source == resetOrderButton) {
        // Remembers the selected series number; after the order is reset to identity, that number
        // is also its row. For example, order 2,0,1 with row 0 selected ends with row 2 selected.
        selection = seriesOrder[selection];
        for (int i = 0; i < seriesOrder.length; ++i) seriesOrder[i] = i;
        refreshSeriesList(selection);
        }
      }
    catch(Throwable ex) {}
    // Runs after any button, even when the handler above failed.
    super.actionPerformed(ev);
    }

  // Process selection changes
  @Override
  public void valueChanged(ListSelectionEvent e) {
    int selection = seriesList.getSelectedIndex();
    // Only refreshes the move buttons; unlike the base handler it fires no page change.
    if (lastIndex != selection) {
      lastIndex = selection;
      updateButtons();
      }
    }

  @Override
  protected void createControls() {
    super.createControls();
    yAxisCombo = createComboBox(176);
    typeCombo = createComboBox(174);
    moveUpButton = createButton(180);
    moveDownButton = createButton(181);
    resetOrderButton = createButton(182);
    typeLabel = createLabel(173);
    axisLabel = createLabel(175);
    drawBarsAsLinesBox = createCheckBox(183);
    invertNegativeBox = createCheckBox(69);
    seriesList = createSortedList(178);
    lineOptionsPanel = createPanel(151);
    // Bind the series type combo box
    binder.fillComboBox(typeCombo, 120);
    }

  @Override
  protected void updateEnabled() {
    try {
      updateButtons();
      ComponentBase.enableComponent(lineOptionsPanel, isLineType());
      ComponentBase.enableWithLabel(yAxisCombo, axisLabel, chartModel.hasAxes());
      ComponentBase.enableWithLabel(typeCombo, typeLabel, isBarType());
      }
    catch (Throwable ex) {}
    }

  @Override
  protected void loadValues() throws Throwable {
    seriesOrder = chartModel.getDataPointIndices();
    // Selects the row given by the model's series display order.
    refreshSeriesList(chartModel.getSeriesDisplayOrder());
    populateAxisCombo();
    // The series type is read and written only for chart type 5.
    if (isBarType()) typeCombo.setSelectedIndex(chartModel.getSeriesType());
    drawBarsAsLinesBox.setSelected(chartModel.isSeriesDrawBarsAsLines());
    invertNegativeBox.setSelected(chartModel.isInvertNegative());
    }

  @Override
  protected void storeValues() throws Throwable {
    chartModel.setSeriesDrawBarsAsLines(drawBarsAsLinesBox.isSelected());
    chartModel.setInvertNegative(invertNegativeBox.isSelected());
    // The axis index is stored before the combo is rebuilt, so the rebuilt combo reselects the
    // saved value.
    chartModel.setSeriesYAxisIndex(yAxisCombo.getSelectedIndex());
    
    // Repopulate axis combo
    populateAxisCombo();
    chartModel.setDataPointIndices(seriesOrder);
    if (isBarType()) chartModel.setSeriesType((short) typeCombo.getSelectedIndex());
    }
  
  protected void updateButtons() {
    int selection = seriesList.getSelectedIndex();
    // With three rows, row 0 enables only move down and row 2 enables only move up.
    moveDownButton.setEnabled(selection < seriesList.getItemCount() - 1);
    moveUpButton.setEnabled(selection > 0);
    }
    
  // Rebuilds the item list based on series order, and sets the selection
  private void refreshSeriesList(int select) throws F1Exception {
    Vector vect = new Vector(seriesOrder.length);
    for (int i = 0; i < seriesOrder.length; ++i) vect.addElement(chartModel.getSeriesName(seriesOrder[i]));
    seriesList.setItemsFromVector(vect);
    seriesList.setSelectedIndex(select);
    }
    
  // Populates y-axis combo box
  private void populateAxisCombo() throws F1Exception {
    if (yAxisCombo.getItemCount() > 0) yAxisCombo.removeAllItems();
    // The combo has two fixed rows, then resource 45 numbered from 1. A count of 4 gives five rows
    // numbered up to 3, and at least three rows appear for any count.
    yAxisCombo.addItem(getString(43));
    yAxisCombo.addItem(getString(44));
    String format = getString(45);
    yAxisCombo.addItem(RscBase.substitutePlaceholders(format, "1"));
    int count = chartModel.getYAxisCount();
    for (int i = 2; i < count; ++i) yAxisCombo.addItem(RscBase.substitutePlaceholders(format, Integer.toString(i)));
    // Restore selection
    yAxisCombo.setSelectedIndex(chartModel.getSeriesYAxisIndex());
    }

  private boolean isBarType() { return chartModel.getChartType() == 5; }
  }
