/*
 * Dialog that lists the chart's series by name. On apply it closes itself, selects the chosen
 * series and opens SeriesOptionsDialog on it.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Selection;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;

import java.util.Vector;

import javax.swing.JComponent;

class
SeriesNameDialog
    extends ChartDialog
{
    private SortedListPane seriesList;
    
    public
    SeriesNameDialog(JChart chart)
    throws F1Exception
    {
        super(chart,true,83);
    }
    
    protected void
	createControls()
	{
		super.createControls();
		
		this.seriesList = getListPane(14); 
	}
    
    protected JComponent
    getListComponent()
    {
        return seriesList;
    }
    
    protected void
    loadValues()
    {
        try
        {
            // The list is filled only after every name is read, so an F1Exception part way through
            // leaves it without items.
            int numSeries = this.chartModel.getSeriesCount();
            Vector found = new Vector(numSeries);
            for (int i = 0 ; i < numSeries ; i++)
            {
                found.addElement(this.chartModel.getSeriesName(i));
            }
            this.seriesList.setItemsFromVector(found);
            // The first entry is preselected.
            seriesList.setSelectedIndex(0);
        }
        catch (F1Exception e)
        {
     
        }
    }
    
    protected void
    applyValues()
    throws Throwable
    {
	    // The chart and model are copied into locals before dispose, because
	    // ChartDialog.windowClosed sets both fields to null.
	    JChart chart = super.chart;
        ChartModel chartModel = this.chartModel;
	    dispose();
	    // Selecting the chosen series as type 9 makes the following SeriesOptionsDialog edit that
	    // series.
	    chartModel.setSelection(new Selection((short) 9,seriesList.getSelectedIndex()));
	    // Launch the required dialog
        SeriesOptionsDialog d = new SeriesOptionsDialog(chart);
	    d.setVisible(true);  
	}
}
