/*
 * Line style page that reads and writes the format through a LinePanel, optionally starting from a
 * given pen.
 */
package com.f1j.swing.chart;

import com.f1j.paint.Pen;
import com.f1j.swing.tools.LinePanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

class LinePropertyPanel extends PropertyPanel {
  /**
   * When set, this pen replaces the line read from the format on each load; null keeps the
   * format's line.
   */
  private Pen lineStyle;
  private LinePanel linePanel;
  
  LinePropertyPanel(ChartDialogBase dialog) {
    super(dialog, 117);
    }

  LinePropertyPanel(ChartDialogBase dialog, Pen lineStyle) {
    this(dialog);
    this.lineStyle = lineStyle;
    }
    
  @Override
  public JComponent createCustomControl(ControlInfo info) {
    // Keeps the panel built for control 146, which load and store rely on.
    if (info.controlId == 146) return linePanel = createLinePanel();
    return super.createCustomControl(info);
    }

  @Override
  protected void loadValues() throws Throwable {
    linePanel.loadFormat(format);
    if (lineStyle != null) linePanel.setLine(lineStyle);
    }

  @Override
  protected void storeValues() throws Throwable {
    linePanel.writeFormat(format);
    }
  }
