/*
 * No-op implementation of every ChartListener and ChartViewListener callback, so a subclass
 * overrides only the events it handles. None of the methods read their argument or keep any state.
 */
package com.f1j.chart;

import com.calnodor.util.Obj;

public class ChartListenerAdapter extends Obj
	implements ChartListener, ChartViewListener {
	public void chartChanged(ChartEvent event) {
	}

	public void titleChanged(ChartEvent event) {
	}

	public void axisChanged(ChartEvent event) {
	}

	public void dataPointChanged(ChartEvent event) {
	}

	public void legendChanged(ChartEvent event) {
	}

	public void plotChanged(ChartEvent event) {
	}

	public void seriesChanged(ChartEvent event) {
	}

	public void dataChanged(ChartEvent event) {
	}

	public void modified() {
	}

	public void hyperlinkActivated(ChartEventArgs args) {
	}

	public void selectionChanged(ChartEventArgs args) {
	}

	public void viewChanged(ChartEventArgs args) {
	}
}
