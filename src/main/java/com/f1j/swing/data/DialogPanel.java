package com.f1j.swing.data;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.DialogBase;

public class DialogPanel
	extends ComponentBase
{
	private String title = null;
	private int titleId = -1;
	
	public DialogPanel(Dialog owner, int dialog) {
		this(owner, dialog, -1);
	}
	
	public DialogPanel(Dialog owner, int dialog, int title) {
		super(owner, dialog, dialog);
		this.titleId = title;
	}
	
	/**
	 * A title string takes precedence over the title resource id. An id of -1 means none was
	 * given, and then the title is left unchanged.
	 */
	protected void initControls() {
		super.initControls();
		if (title != null) {
			setTitle(title);
		} else if (titleId != -1) {
			setTitle(getString(titleId));
		}
	}

    // subclasses override this method to load the data shown in the panel.
    protected void loadData() throws Throwable {
    }

	/** Set once the page accepted its values. */
	protected boolean accepted = false;
	private boolean modified = false;

	/** Subclasses fetch and set up their controls here, after initControls. */
	protected void initComponents() {
	}

	protected void init() {
	}

	/** The page's data is read in load, and written when the dialog applies the page. */
	protected void load() throws Throwable {
		loadData();
	}

	protected void store() throws Throwable {
		saveData();
		apply();
		applyPage();
	}

	/** Writes the page's values to the model, after saveData. */
	protected void apply() throws Throwable {
	}

	/** Last step of applying the page; false if it could not be completed. */
	protected boolean applyPage() {
		return true;
	}

	static String[] splitItems(String items) {
		return com.f1j.swing.tools.DialogBuilder.splitItems(items);
	}

	String getResourceText(int id) {
		return getString(id);
	}

	/** The dialog's strings, for formatted messages. */
	com.f1j.stdgui.Resources getMessages() {
		return owner.getResources();
	}

	/** Checked before the page is shown; false keeps the previous page. */
	protected boolean prepare() {
		return true;
	}

	public boolean activate() {
		return prepare() && activatePage();
	}

	protected boolean activatePage() {
		return super.activate();
	}

	/** Whether the page's values are complete, so the user may move on. */
	protected boolean validatePage() {
		return true;
	}

	public boolean canLeave() {
		return validatePage();
	}

	protected boolean leave() {
		return canLeave();
	}

	protected boolean canProceed() {
		return validatePage();
	}

	/** The page takes its values before the dialog applies them; false keeps the dialog open. */
	protected boolean accept() {
		accepted = validatePage();
		return accepted;
	}

	/** Brings the page up to date with its dialog's model; false if it could not. */
	protected boolean refresh() {
		return true;
	}

	/** Ends any edit in the page's controls; false if a value was refused. */
	protected boolean commitEdits() {
		return true;
	}

	/** Called when the text of one of the page's fields changes. */
	protected void textChanged() {
		setModified(true);
		setPageChanged(true);
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/** A page that is not valid loads its data again when it is next shown. */
	void setValid(boolean valid) {
		setPageEnabled(valid);
	}

	void setInvalid(boolean invalid) {
		setValid(!invalid);
	}

	boolean isLoaded() {
		return isPageEnabled();
	}

	/** The page has changes to apply. */
	void setUpdated(boolean updated) {
		setPageChanged(updated);
	}

	/** Enables the page's tab; an active page is also selected. */
	void setActive(boolean active) {
		if (owner instanceof DialogBase) {
			((DialogBase)owner).setTabEnabled(this, active);
			if (active)
				((DialogBase)owner).selectPage(this);
		}
	}

	String getTabTitle() {
		return getTitle();
	}

	/** Set once the page's values were applied; a new source's defaults count as applied. */
	protected boolean applied = false;

	void setApplied(boolean applied) {
		this.applied = applied;
		if (applied)
			setPageChanged(false);
	}

	/** Loads the page again; false, after showing the error, if that failed. */
	public boolean reloadPage() {
		try {
			loadPage();
			return true;
		} catch (Throwable t) {
			showError(t);
			return false;
		}
	}

	/** Saves the page's data; false, after showing the error, if that failed. */
	protected boolean saveChanges() {
		try {
			saveData();
			return true;
		} catch (Throwable t) {
			showError(t);
			return false;
		}
	}

	/** The page's changes are saved: nothing is left to apply. */
	protected void changesSaved() {
		setModified(false);
		setPageChanged(false);
	}

	/** Enables or disables every control of the page. */
	void setEditable(boolean editable) {
		setTreeEnabled(this, editable);
	}

	private static void setTreeEnabled(java.awt.Container c, boolean enabled) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component child = c.getComponent(i);
			child.setEnabled(enabled);
			if (child instanceof java.awt.Container)
				setTreeEnabled((java.awt.Container)child, enabled);
		}
	}

	/** Enables the page's controls according to their values. */
	protected void updateEnabled() {
	}

    // subclasses override this method to save the data from the panel.
    protected void saveData() throws Throwable {
    }

	/**
	 * Returns null when the owner is neither a BaseDataPanel nor an ss Dialog, so callers must
	 * allow for null.
	 */
	protected JBook getJBook() {
		if (owner instanceof BaseDataPanel) {
			return ((BaseDataPanel)owner).getJBook();
		} else if (owner instanceof com.f1j.swing.ss.Dialog) {
			return ((com.f1j.swing.ss.Dialog)owner).getJBook();
		} else {
			return null;
		}
	}

    /**
     * The cast throws ClassCastException if the owner is not a BaseDataPanel.
     */
    protected BaseDataPanel getDataDlg() {
    	return (BaseDataPanel)owner;
    }
    
}
