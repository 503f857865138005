/*
 * Property panel listing chart types from resource 100, reading and writing the chart type as the
 * list's selected index.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.SortedListPane;

class ChartTypePanel
    extends PropertyPanel
{
    private SortedListPane chartTypeList;
    
    ChartTypePanel(ChartDialogBase dialog)
    {
        super(dialog, 99);
    }
    
    protected void
    initComponents() 
    {
        super.initComponents();
        chartTypeList = addListPane(68);
        controls.fillList(chartTypeList,100);
    }    
    
    protected void
    readValues() 
    throws Throwable
    {
        short chartType = chart.getChartType();
        // The type value is used as a list position, so type 3 selects the fourth entry and the
        // list order must follow the type numbering.
        chartTypeList.setSelectedIndex(chartType);
    }
    
    protected void
    writeValues() 
    throws Throwable
    {
        short chartType = (short) chartTypeList.getSelectedIndex();
        chart.setChartType(chartType);
    }   
}
