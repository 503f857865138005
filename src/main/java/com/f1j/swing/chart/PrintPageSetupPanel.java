/*
 * Panel for the chart's printed paper size and orientation: readValues copies the chart's settings
 * into a combo box and two radio buttons, and writeValues copies them back.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

class
PrintPageSetupPanel
    extends PropertyPanel
{
    private JComboBox    paperSizeBox;
    private JRadioButton portraitButton;
    private JRadioButton landscapeButton;

    PrintPageSetupPanel(ChartDialogBase dialog)
    {
        super(dialog, 115);
    }
    
    protected void
    initComponents() 
    {
        super.initComponents();
        paperSizeBox = addComboBox(137);
        
        portraitButton = addRadioButton(119);                
        landscapeButton = addRadioButton(122);
		controls.fillComboBox(paperSizeBox, 138);
        // The button group makes portrait and landscape mutually exclusive, so at most one can be
        // selected.
        javax.swing.ButtonGroup orientationGroup = new javax.swing.ButtonGroup();
        orientationGroup.add(portraitButton);
        orientationGroup.add(landscapeButton);
    }
    
    protected void
    readValues() 
    throws Throwable
    {
        // Exactly one button is set, so after reading the group always has a selection.
        if (chart.isPrintLandscape())
          landscapeButton.setSelected(true);
        else
          portraitButton.setSelected(true);          
          
        // Paper sizes start at 1 while combo indexes start at 0: size 1 selects index 0, and
        // writeValues adds the 1 back.
        paperSizeBox.setSelectedIndex(chart.getPrintPaperSize() - 1);
    }
    
    protected void
    writeValues() 
    throws Throwable
    {
        chart.setPrintLandscape(landscapeButton.isSelected());                 
        chart.setPrintPaperSize((short) (paperSizeBox.getSelectedIndex() + 1)); 
    }      
}
