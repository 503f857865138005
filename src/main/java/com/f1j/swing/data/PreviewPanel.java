package com.f1j.swing.data;

/**
 * Query dialog tab that previews the query's results.
 */
class PreviewPanel extends QueryPreviewPage {
	/**
	 * Only passes the owning dialog on; QueryPreviewPage does the work.
	 */
	PreviewPanel(DataQueryDlg owner) {
		super(owner);
	}
}
