package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentException;

import javax.swing.JTabbedPane;

/**
 * The <code>DataRangeDialog</code> class implements a dialog for editing a
 * data range.
 */
public class DataRangeDialog extends BaseDataPanel {
	private DataRange dataRange;

	private boolean reportRange;
	
	private DataRangePage rangeTab;
	private ReportRangePage reportPage;
	private ReportSourcePanel sheetPage;
	private InsertModePanel selectionTab;

	/**
	 * Construct a dialog.
	 * 
	 * @param book
	 *            The book over which the dialog is built
	 * @param dataRange
	 *            The DataRange object holding the range being edited
	 */
	public DataRangeDialog(JBook book, DataRange dataRange, boolean reportRange) {
		super(book, 835);
		
		this.dataRange = dataRange;
		
		// Pages are added in this order, so tab 0 is the range page, which reportError relies on.
		addPage(rangeTab = new DataRangePage(this, reportRange));
		

		addPage(selectionTab = new InsertModePanel(this));

		// This is set after the first two pages are built. Those constructors get reportRange as
		// an argument instead of reading this field.
		this.reportRange = reportRange;
		
		sheetPage = new ReportSourcePanel(this);
		
		sheetPage.setEditable(reportRange);
		
		reportPage = new ReportRangePage(this);
		
		reportPage.setEditable(reportRange);	

		sheetPage.setReportPage(reportPage);
		
		addPage(sheetPage);
		
		addPage(reportPage);
		
	}

	/** The page of the range's source and query. */
	DataRangePage getSourcePanel() {
		return rangeTab;
	}

	InsertModePanel getSelectionTab() {
		return selectionTab;
	}
	
	public DataRange getDataRange() {
		return dataRange;
	}
	
	void setDataRange(DataRange range) {
		this.dataRange = range;
	}

	protected void refreshButtons() {
		super.refreshButtons();

		reportPage.setEditable(reportRange);
		
		sheetPage.setEditable(reportRange);
		
		// Apply, and editing of the report and source pages, are enabled only for report ranges.
		getApplyButton().setEnabled(reportRange);
		
	}

	public void attachTo(JTabbedPane parent) {
		super.attachTo(parent);
		
		// A null range is treated as a new report range and opens on the report page.
		if (dataRange == null || dataRange.isReportRange()) {
			setTitle(getResourceText(836));
			
			showPage(reportPage);
		} else {
			setTitle(getResourceText(835));
			
			showPage(sheetPage);
		}

	}

	boolean isRangeEditable() {
		return reportRange;
	}

	/**
	 * This always throws. It switches to the range tab first so the error points at a visible
	 * field.
	 */
	void reportRangeError(Throwable t) throws ComponentException {
		selectTab(0);
			
		throw new ComponentException(rangeTab.getRangeField(), t);
	}

}
