/*
 * Base for the pages of a data source dialog. It reaches the owning DataSourceDialog and its
 * source, and after a successful accept it marks the page modified when the dialog owns the
 * source.
 */
package com.f1j.swing.data;

import com.f1j.data.source.Source;

public class SourceDlg
	extends DialogPanel
{

	public SourceDlg(DataSourceDialog owner, int dialog) {
		super(owner, dialog);
	}

	public SourceDlg(DataSourceDialog owner, int dialog, int title) {
		super(owner, dialog, title);
	}
	
	protected DataSourceDialog getSourceOwner() {
		return (DataSourceDialog)getDataDlg();
	}
	
	protected Source getSource() {
		return getSourceOwner().getSource();
	}
	
	protected boolean accept() {
		if (!super.accept()) {
			return false;
		}

		// a source owned by the dialog stays marked as modified once accepted
		if (getSourceOwner().ownsSource()) {
			setModified(true);
		}
		return true;
	}
	
}
