/*
 * Event listener for view-level chart events: hyperlink activation, selection change and view
 * change, each given a ChartEventArgs.
 */
package com.f1j.chart;

import java.util.EventListener;

public abstract interface ChartViewListener extends EventListener {
	public abstract void hyperlinkActivated(ChartEventArgs args);

	public abstract void selectionChanged(ChartEventArgs args);

	public abstract void viewChanged(ChartEventArgs args);
}
