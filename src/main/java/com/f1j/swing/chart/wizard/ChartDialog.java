/*
 * Base for chart dialogs that keep the JChart they edit and take their resources from the chart
 * adapter's group. They dispose themselves at once if opened on a chart that is already destroyed.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.Dialog;

import java.awt.event.WindowEvent;

abstract class ChartDialog extends Dialog implements Constants {

    private JChart chart;
    
    public ChartDialog(JChart chart, boolean modal, int title) {
        
        super(chart, chart.getAdapter(),
            Resources.forGroup(chart.getAdapter().getGroup()),
            modal, title, title);
        this.chart = chart;
    }
    
	public void windowClosed(WindowEvent evt) {
		
		super.windowClosed(evt);
		chart = null;
	}

	public void windowOpened(WindowEvent evt) {
		
		super.windowOpened(evt);
		
		if (chart.isDestroyed()) {
		    
			dispose();
		}
	}
}
