/*
 * Base for wizard pages. Each page copies the chart, its model and the wizard itself at
 * construction. Subclasses report completeness through isComplete, which both canProceed and
 * isPageValid use. The class also builds the preview chart and placeholder label that the type
 * page shows.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.PanelHolder;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;
import com.calnodor.util.Obj;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

abstract class WizardPage extends ComponentBase implements Constants {

    JChart chart;
    ChartModel chartModel;
    /** The wizard that holds the page. */
    WizardDialogBase settings;
	
	WizardPage(WizardDialogBase newDlg, int pgId, int helpId) {
		
		super(newDlg);
		setPageIds(pgId, helpId);
		chartModel = newDlg.chartModel;
		chart = newDlg.chart;
		settings = newDlg;
	}
	
	WizardPage(WizardDialogBase newDlg, int pgId) {
		
		this(newDlg, pgId, pgId);
	}
	
	public boolean isComplete() {
	    
	    return true;
	}

	/** Whether the wizard may move on from this page. */
	protected boolean canProceed() {
	    
	    return isComplete();
	}

	/** A new list selection changes the page. */
	public void valueChanged(ListSelectionEvent e) {
	    
	    fireChanged();
	}

	protected boolean isPageValid() {
	    
	    return isComplete();
	}

	PanelHolder getPanelHolder(int id) {
	    
	    return getLayoutHelper().getGroupBox(id);
	}

	SortedListPane createListPane(int id) {
	    
	    return getListPane(id);
	}
	
	protected void releaseResources() {
	    
	    super.releaseResources();
	    chart = null;
	    chartModel = null;
	}
	
	void revalidateIfNeeded() {
	    
	    // An explicit validate is made only on runtimes older than Java 2.
	    if (!Obj.isJava2orBetter()) {
	    	
	        validate();
	    }
	}
    
    /**
     * The preview shares the wizard chart's data source and is sized at 400 by 150 scaled by
     * screen dpi over 100; at 96 dpi that is 384 by 144. It returns null if setting up the chart
     * throws F1Exception.
     */
    JChart createChart() {
	    
	    try {
	        JChart chart = new JChart();
	        chart.getChartModel().setDataSource(chartModel.getDataSource());
		
		    int dpi = getToolkit().getScreenResolution();
			chart.setPreferredSize(new Dimension(400 * dpi / 100,
									150 * dpi / 100));
	        chart.setViewScale(50);
			chart.setAllowSelections(false);

			return chart;
		}

		catch (F1Exception e) {

			return null;
		}
	}
    
    /**
     * The label copies the preview's preferred size and the chart format's pattern foreground and
     * line colors, so it can fill the same space when the preview fails. It starts hidden.
     */
    JLabel createLabel(int stringId, JChart previewChart) {

		JLabel placeholderLabel = new JLabel(getResourceString(stringId));
		placeholderLabel.setHorizontalAlignment(JLabel.CENTER);
		placeholderLabel.setPreferredSize(
			previewChart.getPreferredSize());
		placeholderLabel.setOpaque(true);

		Format format = previewChart.getChartModel().getChartFormat();
		Color backgColor = new Color(format.getPatternFG());
		Color frameColor = new Color(format.getLineColor());
		placeholderLabel.setBackground(backgColor);
		placeholderLabel.setBorder(
			BorderFactory.createLineBorder(frameColor));
		placeholderLabel.setVisible(false);

		return placeholderLabel;
    }

}
