package com.f1j.chart;

import java.util.EventListener;

/**
 * Receives hyperlink, selection and view events as ChartEventArgs.
 */
public abstract interface ChartViewListener extends EventListener {
	public abstract void hyperlinkActivated(ChartEventArgs paramChartEventArgs);

	public abstract void selectionChanged(ChartEventArgs paramChartEventArgs);

	public abstract void viewChanged(ChartEventArgs paramChartEventArgs);
}
