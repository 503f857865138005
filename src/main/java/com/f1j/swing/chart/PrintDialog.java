/*
 * Print settings dialog built from page setup, margins and options panels, added in that order; it
 * returns no selection format.
 */
package com.f1j.swing.chart;

import com.f1j.chart.Format;
import com.f1j.swing.JChart;

public class PrintDialog
    extends ChartDialogBase
{

	/**
	 * Each dialog class declares its own static, so this remembered value is separate from
	 * ChartTypeDialog's.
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
    PrintDialog(JChart chart)
    {
		super(chart,true,81);		
		
		addPanel(new PrintPageSetupPanel(this));
		addPanel(new PageMarginsPanel(this));
        addPanel(new PrintOptionsPanel(this));
	}

	Format
	getSelectionFormat()
	throws Throwable
	{
		return null;
	}
}
