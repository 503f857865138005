package com.f1j.swing.data;

import com.f1j.data.DataRange;

/**
 * Base class for data range dialog page components.
 */
public class DataRangePageBase extends DialogPanel {

	/**
	 * Create a data range dialog page.
	 * 
	 * @param rangeDialog
	 *            The parent dialog.
	 */
	public DataRangePageBase(DataRangeDialog rangeDialog, int dialogId) {
		super(rangeDialog, dialogId);
	}

	/**
	 * Create a data range dialog page.
	 * 
	 * @param rangeDialog
	 *            The parent dialog.
	 */
	public DataRangePageBase(DataRangeDialog rangeDialog, int panelId, int helpId) {
		super(rangeDialog, panelId, helpId);
	}
	
	/**
	 * Valid only because every constructor takes a DataRangeDialog as the parent.
	 */
	protected DataRangeDialog getRangeDialog() {
		return (DataRangeDialog)getDialog();
	}

	protected DataRange getDataRange() {
		return getRangeDialog().getDataRange();
	}

	/**
	 * Writes through to the dialog, so all pages see the new range.
	 */
	protected void setDataRange(DataRange range) {
		getRangeDialog().setDataRange(range);
	}
	
}
