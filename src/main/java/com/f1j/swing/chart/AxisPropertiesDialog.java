/*
 * Builds the axis dialog for selection type 5. After the selection check it adds a selection page,
 * then one scale page chosen by the model's axis scale type, then the legend, value format, custom
 * and options pages.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * AxisPropertiesDialog.java -
 * <br />
 * <br />Self-contained dialog to change common axis properties.
 *
 */
public class AxisPropertiesDialog extends ChartDialogBase {
	/**
	 * Stores the last selected tab.
	 */
	private static int lastTab = 0;

	public AxisPropertiesDialog(JChart chart) throws F1Exception {
		super(chart, true, 72);

		checkSelectionValid();

		addSelectionPanel();

		// Type 0 adds the tick page, 1 the numeric scale page and 2 the date page. Any other type
		// adds no scale page.
		switch (chartModel.getAxisScaleType()) {
		case 0:
			addPanel(new AxisTickPanel(this));
			break;
		case 1:
			addPanel(new AxisScalePanel(this));
			break;
		case 2:
			addPanel(new AxisDateScalePanel(this));
			break;
		}

		addLegendPanel();
		addValueFormatPanel();
		addCustomPanel(65215);
		addPanel(new AxisOptionsPanel(this));
	}

	/**
	 * lastTab is static, so a later instance of this dialog opens on the page selected last.
	 */
	protected int getLastTab() {
		return lastTab;
	}

	protected void setLastTab(int index) {
		lastTab = index;
	}

	boolean isSupportedType(short selectionType) {
		return selectionType == 5;
	}
}
