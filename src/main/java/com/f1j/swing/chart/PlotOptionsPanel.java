/*
 * Edits automatic layout and how empty values are plotted, and offers a one-shot reset of changed
 * formatting.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.LabeledLinePanel;

import javax.swing.JCheckBox;

class PlotOptionsPanel extends PropertyPanel {
  private JCheckBox automaticLayoutBox, emptyValuesBox;
  private LabeledLinePanel linePanel;

  PlotOptionsPanel(ChartDialogBase dialog) {
    super(dialog, 98);
    }

  @Override
  protected void createControls() {
    super.createControls();
    automaticLayoutBox = createCheckBox(63);
    emptyValuesBox = createCheckBox(64);
    linePanel = binder.labeledLine(27);
    }

  @Override
  protected void updateEnabled() {
    short type = super.chartModel.getChartType();
    // Charts without axes, and types 2 and 3, disable the whole option line. Inside it, control 67
    // needs type 1, type 8 or line options.
    boolean enabled = super.chartModel.hasAxes() && type != 2 && type != 3;
    ComponentBase.enableComponent(linePanel, enabled);
    if (enabled)
      getControl(67).setEnabled(type == 1 || type == 8 || super.chartModel.hasLineOptions());
    }

  @Override
  protected void loadValues() throws Throwable {
    automaticLayoutBox.setSelected(super.chartModel.isAutomaticLayout());
    binder.selectOption(65, super.chartModel.getPlotEmptyValuesType());
    }

  @Override
  protected void storeValues() throws Throwable {
    super.chartModel.setAutomaticLayout(automaticLayoutBox.isSelected());
    super.chartModel.setPlotEmptyValuesType((short) binder.getSelectedOption(65));
    // The box acts as a command. When it is checked and the user answers yes (0), the format's
    // changed flags are cleared, the render is invalidated and every page is reloaded. The box is
    // then cleared whatever the answer.
    if (emptyValuesBox.isSelected()) {
      if (askChoice(getString(46)) == 0) {
        format.setAllChanged(false);
        super.chartModel.invalidateRender();
        refreshPanels();
        }
      emptyValuesBox.setSelected(false);
      }
    }
  }
