/*
 * Font page that moves the page's format into and out of a FontPanel.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.FontPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

class FontPropertyPanel extends PropertyPanel {
  FontPanel fontPanel;
  
  FontPropertyPanel(ChartDialogBase dialog) {
    super(dialog, 105);
    }
    
  @Override
  public JComponent createCustomControl(ControlInfo info) {
    // Keeps the panel built for control 75. Load and store use it, so that control must exist
    // before either runs.
    if (info.controlId == 75) return fontPanel = createFontPanel(65535);
    return super.createCustomControl(info);
    }

  @Override
  protected void loadValues() throws Throwable {
    fontPanel.loadFormat(format);
    }

  @Override
  protected void storeValues() throws Throwable {
    fontPanel.writeFormat(format);
    }
  }
