package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;

/**
 * Base class for wizard pages.
 */
public class WizardPage extends DialogPanel {
	public WizardPage(ImportWizard parentWizard, int dlgId) {
		super(parentWizard, dlgId);
	}

	/**
	 * @return The parent ImportWizard for this page.
	 */
	protected ImportWizard getParentPage() {
		return (ImportWizard) getDataDlg();
	}

	/**
	 * @return The query object manipulated by the wizard.
	 */
	protected DataQuery getQuery() {
		return getParentPage().getQuery();
	}
	
	/** The page reads the wizard's metadata again when it is next shown. */
	protected void loadMetaData() {
		setValid(false);
	}

	protected void setDirty(boolean dirty) {
		setModified(dirty);
	}

	/** Enables the tab after this page. */
	protected void setNextEnabled(boolean enabled) {
		javax.swing.JTabbedPane tabs = getParentPage().getTabs();
		int i = tabs.indexOfComponent(this);
		if (i >= 0 && i + 1 < tabs.getTabCount())
			tabs.setEnabledAt(i + 1, enabled);
	}

	/**
	 * @return True if the page can proceed to the next page.
	 */
	protected boolean canProceed() {
		if (!super.canProceed()) {
			return false;
		}
		
		// When the wizard created its own query, Next is also enabled each time this check passes.
		if (getParentPage().isOwnQuery()) {
			setNextEnabled(true);		
		}
		return true;
	}
}
