/*
 * Embeds a number format editor for the value format of the dialog's format, together with whether
 * that format follows the data source.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.NumberFormatDialog;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Locale;

import javax.swing.JComponent;

/**
 * ValueFormatPanel.java -
 * <br />
 * <br />Internal class.
 *
 */
class ValueFormatPanel extends PropertyPanel {
	private NumberFormatDialog formatDialog;

	ValueFormatPanel(ChartDialogBase dialog) {
		super(dialog, 111);
	}

	public JComponent createCustomControl(ControlInfo ci) {
		if (ci.id == 115) {
			// The editor gets nine localized name lists, indexes 0 to 8, built with the default
			// basic locale.
			formatDialog = createNumberFormatDialog(65535,
					buildFormatOptions());
			return formatDialog;
		}

		return super.createCustomControl(ci);
	}

	protected void loadSettings() throws Throwable {
		formatDialog.loadFormat(format);
		formatDialog.setShowDefaultSelected(format.isValueFormatLinkedToDataSource());
	}

	protected void saveSettings() throws Throwable {
		boolean linkedSelected = formatDialog.isShowDefaultSelected();

		// When the format is linked to the data source, the editor's format is not written and
		// only the link flag is stored.
		if (!linkedSelected) {
			formatDialog.saveFormat(format);
		}

		format.setValueFormatLinkedToDataSource(linkedSelected);
	}

	private Object[] buildFormatOptions() {
		Object[] names = new Object[9];

		for (int i = 0; i < names.length; i++) {
			names[i] = model.getLocalizedNames(i,
					Locale.getDefaultBasicLocaleInfo());
		}

		return names;
	}
}
