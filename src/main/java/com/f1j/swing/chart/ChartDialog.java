/*
 * Base for chart dialogs that keeps the chart and its model for subclasses. Resources come from
 * the chart adapter's group, and one resource id is passed for both resource arguments.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.Dialog;

import java.awt.event.WindowEvent;

abstract class
ChartDialog
	extends Dialog
    implements Constants
{
	
	JChart chart;
	ChartModel chartModel;
	public 
	ChartDialog(JChart chart,boolean modal, int resource)
	{
		super(chart,chart.getAdapter(), Resources.forGroup(chart.getAdapter().getGroup()),modal,resource,resource);
		this.chart = chart;
		
        chartModel = this.chart.getChartModel();
    }

	public void 
	windowClosed(WindowEvent e)
	{
		super.windowClosed(e);
		// After closing, both fields are null, so a closed dialog no longer holds the chart.
		this.chart = null;
		this.chartModel = null;
	}
	
	public void 
	windowOpened(WindowEvent e)
	{
		super.windowOpened(e);
				
        // If the chart was destroyed before the window finished opening, the dialog disposes
        // itself at once.
        if (chart.isDestroyed())
		{
			dispose();
		}
	}
	

}
