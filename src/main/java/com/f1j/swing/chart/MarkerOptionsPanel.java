/*
 * Edits a series marker, which is either automatic or has a custom style, size, and foreground and
 * background colors. The auto and custom radios gate the style, size and custom groups through
 * updateEnabled. Picking auto refills the controls with the defaults for chartIndex. The format
 * keeps the size in twentieths of the shown number.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartDefaults;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ColorPalettePanel;
import com.f1j.swing.tools.PanelControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class MarkerOptionsPanel extends PropertyPanel {
  private PanelControl styleGroup, sizeGroup;
  private JPanel customPanel;
  private JRadioButton autoRadio, customRadio;
  private JComboBox styleCombo;
  private JTextField sizeField;
  private ColorPalettePanel fgPalette, bgPalette;
  /**
   * Chart index that selects the default marker style, colors and palette entry.
   */
  private int chartIndex;

  MarkerOptionsPanel(ChartDialogBase dialog, int chartIndex) {
    super(dialog, 109);
    this.chartIndex = chartIndex;
    }

  @Override
  public void actionPerformed(ActionEvent ev) {
    // Only the auto radio resets values; every action then refreshes enabling before the base
    // handler runs.
    if (ev.getSource() == autoRadio) resetDefaults();
    // Update enabled state
    updateEnabled();
    super.actionPerformed(ev);
    }
    
  @Override
  public JComponent createCustomControl(ControlInfo info) {
    switch (info.controlId) {
      case 113: return fgPalette = createColorChooser();
      case 114: return bgPalette = createColorChooser();
      default: return super.createCustomControl(info);
      }
    }

  @Override
  protected void createControls() {
    super.createControls();
    // Create grouped panels
    styleGroup = createPanel(27);
    sizeGroup = createPanel(18);
    customPanel = createContainer(23);
    // Create controls
    autoRadio = getRadioButton(107);
    customRadio = getRadioButton(108);
    styleCombo = createComboBox(112);
    sizeField = createTextField(110);
    fgPalette = findPalettePanel(113);
    bgPalette = findPalettePanel(114);
    // Bind the style combo box
    binder.fillComboBox(styleCombo, 110);
    }

  @Override
  protected void updateEnabled() {
    boolean enabled = customRadio.isSelected();
    ComponentBase.enableComponent(customPanel, enabled);
    ComponentBase.enableComponent(styleGroup, enabled);
    ComponentBase.enableComponent(sizeGroup, enabled);
    }

  @Override
  protected void loadValues() throws Throwable {
    if (format.isMarkerAuto()) {
      resetDefaults();
      // Selecting a radio in code does not call actionPerformed, so no reset runs from here.
      autoRadio.setSelected(true);
      }
    else {
      styleCombo.setSelectedIndex(format.getMarkerStyle());
      // The stored size is in twentieths, so a stored 49 shows as 2.45.
      sizeField.setText(Double.toString(format.getMarkerSize() / 20.0));
      fgPalette.selectIndex(format.getMarkerForegroundIndex());
      bgPalette.selectIndex(format.getMarkerBackgroundIndex());
      customRadio.setSelected(true);
      }
    }

  @Override
  protected void storeValues() throws Throwable {
    // Multiplies back by 20 and adds 0.5 before truncating, which rounds to the nearest twentieth.
    // For example, 2.43 gives 48.6 + 0.5 = 49.1, stored as 49.
    try { format.setMarkerSize((int) ((parseDoubleField(sizeField) * 20.0) + 0.5)); }
    catch (F1Exception ex) { reportError(sizeField, 48); }
    format.setMarkerStyle((short) styleCombo.getSelectedIndex());
    format.setMarkerForegroundIndex(fgPalette.getIndex());
    format.setMarkerBackgroundIndex(bgPalette.getIndex());
    // Style, size and colors are written even when auto is selected.
    format.setMarkerAuto(autoRadio.isSelected());
    }

  // Creates a color picker
  private ColorPalettePanel createColorChooser() {
    // Palette with a transparent entry at the default palette color for chartIndex and a none
    // entry at index -1.
    return createPalettePanel(668, ChartDefaults.getPaletteColor(chartIndex, false), 669, -1);
    }

  // Resets values to auto
  private void resetDefaults() {
    // The default auto size is divided by 20, matching the twentieths used in loadValues.
    sizeField.setText(Double.toString(ChartDefaults.getAutoSize() / 20.0));
    styleCombo.setSelectedIndex(ChartDefaults.getLineStyleCode(chartIndex));
    bgPalette.selectIndex(ChartDefaults.getFillColorIndex(chartIndex));
    fgPalette.selectIndex(ChartDefaults.getColorIndex(chartIndex));
    }
  }
