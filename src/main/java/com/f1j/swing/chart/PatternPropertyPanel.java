/*
 * Fill pattern page that moves the format through a PatternPanel. The panel's auto choice is tied
 * to the format's fill shadow flag.
 */
package com.f1j.swing.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.swing.tools.PatternPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

class PatternPropertyPanel extends PropertyPanel {
  private ClipHelper range;
  private PatternPanel patternPanel;
  /**
   * Passed to createPatternPanel; when false, the None choice is left out.
   */
  private boolean allowNone;
  
  PatternPropertyPanel(ChartDialogBase dialog, boolean allowNone) {
    super(dialog, 104);
    this.allowNone = allowNone;
    }

  PatternPropertyPanel(ChartDialogBase dialog, boolean allowNone, ClipHelper range) {
    this(dialog, allowNone);
    this.range = range;
    }
    
  @Override
  public JComponent createCustomControl(ControlInfo info) {
    if (info.controlId == 74) 
      return patternPanel = createPatternPanel(allowNone);
    else
      return super.createCustomControl(info);
    }

  @Override
  protected void loadValues() throws Throwable {
    patternPanel.readFormat(format);
    // A given range overrides the pattern just read from the format.
    if (range != null) patternPanel.setPatternFrom(range);
    patternPanel.setAutoSelected(format.isFillShadow());
    }

  @Override
  protected void storeValues() throws Throwable {
    patternPanel.writeFormat(format);
    format.setFillShadow(patternPanel.isAutoSelected());
    }
  }
