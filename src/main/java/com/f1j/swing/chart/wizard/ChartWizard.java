/*
 * Chart wizard that always offers the chart type page. It adds the series and label text pages
 * only when the model's data is loaded and its pending changes apply or commit without error.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.swing.JChart;

import java.awt.event.WindowEvent;

public class ChartWizard extends WizardDialogBase {
	
	private static int pageIndex = 0;
	
	public ChartWizard(JChart chart) {

		super(chart, true, 128);
		addPage(new ChartTypePage(this));
		if (chartModel.isDataLoaded()) {
			if (isSeriesPageAvailable()) {
				addPage(new SeriesOptionsPage(this));
			}
			if (isExtraPageAvailable()) {
			    int count = chartModel.getCategoryCount();
			    // The label page also appears with no categories when this is not the chart's
			    // first wizard and the model has been changed.
			    boolean customText = !chart.isFirstWizard() && chartModel.isDirty();
			    if (count > 0 || customText)
				    addPage(new LabelTextPage(this));
			}
		}
	}
	
	protected int getPageIndex() {
		return pageIndex;
	}
	
	protected void setPageIndex(int pageIndex) {
		this.pageIndex = 0;
	}

	public void windowClosed(WindowEvent evt) {
	    
	    // Cleanup runs before the base call because WizardDialogBase.windowClosed sets chartModel
	    // to null.
	    cleanupWizard();
		super.windowClosed(evt);
	}
	
	private void cleanupWizard() {
	    
	    chartModel.clearCache();
	    
        chartModel.updateLayout();
	}

	private boolean isSeriesPageAvailable() {

		try {
			chartModel.applyChanges();
			return true;
		}
		catch (Throwable ex) {
			return false;
		}
	}

	private boolean isExtraPageAvailable() {

		try {
			chartModel.commitChanges();
			return true;
		}
		catch (Throwable ex) {
			return false;
		}
	}
}
