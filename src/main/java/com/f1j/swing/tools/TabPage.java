package com.f1j.swing.tools;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * One page of a tabbed dialog. DialogBase activates a page when it is selected, applies it when it
 * has changed, and cleans it up when the dialog closes. A page that is not "enabled" loads its
 * values again on its next activation.
 */
public class TabPage extends JPanel {

	public static final long serialVersionUID = 1L;

	/** The dialog that holds the page. */
	public Dialog dialog;

	private String title;
	private String tabTip;
	private boolean changed;
	private boolean pageEnabled;

	public TabPage(Dialog dialog) {
		this.dialog = dialog;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Sets the page's title, which is its tab's title.
	 */
	public void setTitle(String title) {
		this.title = title;
		// Until the page is in a tab pane the title is only stored; addNotify shows it later.
		if (getParent() instanceof JTabbedPane) {
			JTabbedPane tabs = (JTabbedPane) getParent();
			int i = tabs.indexOfComponent(this);
			if (i >= 0) {
				tabs.setTitleAt(i, title);
			}
		}
	}

	/** A title set before the page joined its tab pane is shown now. */
	public void addNotify() {
		super.addNotify();
		if (title != null) {
			setTitle(title);
		}
	}

	public String getTabTip() {
		return tabTip;
	}

	public void setTabTip(String tip) {
		tabTip = tip;
	}

	public JComponent getPanel() {
		return this;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Marks the page changed; a change also enables the dialog's Apply button.
	 */
	public void setPageChanged(boolean changed) {
		this.changed = changed;
		// Clearing the flag never disables Apply. After cleanup there is no dialog, and only the
		// flag changes.
		if (changed && dialog != null) {
			dialog.getApplyButton().setEnabled(true);
		}
	}

	public boolean isPageEnabled() {
		return pageEnabled;
	}

	public void setPageEnabled(boolean enabled) {
		pageEnabled = enabled;
	}

	/**
	 * Called when the page is selected; false keeps the previous page. Loads the page's values
	 * unless they are loaded already.
	 */
	protected boolean activate() {
		// Values load once per enabling. A failed load shows the error, refuses the selection and
		// leaves the page not enabled, so the next activation loads again.
		if (!pageEnabled) {
			try {
				loadPage();
			} catch (Throwable t) {
				dialog.showError(t);
				return false;
			}
			pageEnabled = true;
		}
		JComponent focus = getFocusComponent();
		if (focus != null) {
			focus.requestFocus();
		}
		return true;
	}

	/** The control that gets the focus when the page is selected; none unless a subclass says. */
	protected JComponent getFocusComponent() {
		return null;
	}

	/** Whether another page may be selected instead of this one. */
	protected boolean leave() {
		return true;
	}


	/** Loads the page's values from the model. */
	protected void loadPage() throws Throwable {
	}

	/** Writes the page's values to the model. */
	public void applyChanges() throws Throwable {
		// Clears only the changed flag; pageEnabled is left as it is.
		changed = false;
	}

	/** Drops what the page holds when its dialog closes. */
	protected void cleanup() {
		dialog = null;
	}
}
