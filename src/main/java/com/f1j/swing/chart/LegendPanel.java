/*
 * Edits legend visibility and placement; the placement line is enabled only while the visible box
 * is checked.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.LabeledLinePanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class LegendPanel extends PropertyPanel {
  private LabeledLinePanel placementPanel;
  private JCheckBox visibleBox;

  LegendPanel(ChartDialogBase dialog) {
    super(dialog, 107);
    }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Updates enabling before the base handler so the placement line follows the visible box at
    // once.
    updateEnabled();
    super.actionPerformed(e);
    }

  @Override
  protected void createControls() {
    super.createControls();
    visibleBox = createCheckBox(31);
    placementPanel = binder.labeledLine(27);
    }

  @Override
  protected void updateEnabled() {
    ComponentBase.enableComponent(placementPanel, visibleBox.isSelected());
    }
  
  @Override
  protected void loadValues() throws Throwable {
    visibleBox.setSelected(super.chartModel.isLegendVisible());
    // Placement is read only under automatic layout; otherwise the option group keeps its previous
    // choice.
    if (super.chartModel.isAutomaticLayout()) binder.selectOption(82, super.chartModel.getLegendPlacement());
    }
    
  @Override
  protected void storeValues() throws Throwable {
    boolean visible = visibleBox.isSelected();
    super.chartModel.setLegendVisible(visible);
    short placement = (short) binder.getSelectedOption(82);
    // A hidden legend, or no chosen placement (-1), leaves placement and layout as they were.
    // Otherwise, storing a placement also turns automatic layout on.
    if (visible && placement != -1) {
      super.chartModel.setLegendPlacement(placement);
      super.chartModel.setAutomaticLayout(true);
      }
    }
  }
