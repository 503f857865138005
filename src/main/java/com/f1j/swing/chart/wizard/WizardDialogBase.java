/*
 * Base wizard dialog that keeps the JChart and its ChartModel for its pages to share. It closes at
 * once if the chart was destroyed before the window opened, and drops both references once the
 * window closes. The starting page goes through getPageIndex and setPageIndex, which keep nothing
 * here, so subclasses override them to remember the last page.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogBase;
import com.calnodor.util.F1Exception;

import java.awt.event.WindowEvent;

abstract class WizardDialogBase extends DialogBase implements Constants {

    JChart chart;
    ChartModel chartModel;
    
    public WizardDialogBase(
        JChart chart, 
        boolean modal, 
        int page) {

        super(chart, chart.getAdapter(),
            Resources.forGroup(chart.getAdapter().getGroup()),
            modal, 236, page, page);
        this.chart = chart;
        this.chartModel = this.chart.getChartModel();
    }

	public void windowClosed(WindowEvent evt) {
		
		super.windowClosed(evt);
		chart = null;
		chartModel = null;
	}

	public void windowOpened(WindowEvent evt) {
		
		super.windowOpened(evt);
		
		if (chart.isDestroyed()) {
		    
			dispose();
		}
	}
	
	/** The chart's named range, so that the wizard's changes can be undone. */
	protected Edit buildModel() throws F1Exception {
		return getTitleItem();
	}

	/** The wizard opens on the page its subclass remembers; by default the first. */
	protected int getInitialPage() {
		return getPageIndex();
	}

	protected void storePage(int i) {
		setPageIndex(i);
	}

	protected int getPageIndex() {
		return 0;
	}

	protected void setPageIndex(int pageIndex) {
	}

	/**
	 * Looks up the named range whose name is the dialog's title.
	 */
	protected Edit getTitleItem() throws F1Exception {
		return  chartModel.getNamedRange(getTitle());
	}
}
