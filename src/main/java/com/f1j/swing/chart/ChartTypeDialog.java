/*
 * Dialog holding a single ChartTypePanel for choosing the chart type; it returns no selection
 * format.
 */
package com.f1j.swing.chart;

import com.f1j.chart.Format;
import com.f1j.swing.JChart;

public class
ChartTypeDialog
	extends ChartDialogBase
{
	/**
	 * Static, so the remembered value is shared by every ChartTypeDialog and kept between
	 * openings.
	 */
	private static int lastSelected = 0;
	
	@Override
	protected int getLastSelected()
	{
		return lastSelected;
	}
	@Override
	protected void setLastSelected(int filterID)
	{
		lastSelected = filterID;
	}

   	public
	ChartTypeDialog(JChart chart)
	{
		super(chart,true ,74);		
        addPanel(new ChartTypePanel(this));
	}
 
    Format
    getSelectionFormat()
    throws Throwable
    {
        return null;
    }
}
