/*
 * Hosts one alignment panel, created when control 17 is built and bound to the property id given
 * to the constructor. Load and save pass the dialog's format straight to it, so it must exist
 * before loadSettings runs.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.AlignmentPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

/**
 * CustomControlPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class CustomControlPanel extends PropertyPanel {
	private AlignmentPanel customControl;
	private int controlId;

	CustomControlPanel(ChartDialogBase dialog, int propertyId) {
		super(dialog, 92);

		controlId = propertyId;
	}

	public JComponent createCustomControl(ControlInfo ci) {
		if (ci.id == 17) {
			return customControl = createAlignmentPanel(controlId,
					658, 659);
		}

		return super.createCustomControl(ci);
	}

	protected void loadSettings() throws Throwable {
		customControl.loadFormat(format);
	}

	protected void saveSettings() throws Throwable {
		customControl.saveFormat(format);
	}
}
