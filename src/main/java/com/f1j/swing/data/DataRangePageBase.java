package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.swing.JBook;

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
	/** The dialog, and whether this page's changes were confirmed fully or in part. */
	protected final DataRangeDialog dialogFrame;
	protected boolean fullyConfirmed = false;
	protected boolean partlyConfirmed = false;

	public DataRangePageBase(DataRangeDialog rangeDialog, int dialogId) {
		super(rangeDialog, dialogId);
		dialogFrame = rangeDialog;
	}

	/**
	 * Create a data range dialog page.
	 * 
	 * @param rangeDialog
	 *            The parent dialog.
	 */
	public DataRangePageBase(DataRangeDialog rangeDialog, int panelId, int helpId) {
		super(rangeDialog, panelId, helpId);
		dialogFrame = rangeDialog;
	}

	protected DataRangeDialog getDialog() {
		return dialogFrame;
	}

	protected DataRangeDialog getOwnerDialog() {
		return dialogFrame;
	}

	protected JBook getBook() {
		return getJBook();
	}

	/** A new range, or one that reports, is a report range. */
	protected boolean hasReportRange() {
		return getDataRange() == null || getDataRange().isReportRange();
	}

	protected void setSourceEnabled(boolean enabled) {
		setEditable(enabled);
	}

	protected boolean validateInput() {
		return validatePage();
	}
	
	/**
	 * Valid only because every constructor takes a DataRangeDialog as the parent.
	 */
	protected DataRangeDialog getRangeDialog() {
		return getDialog();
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
