/*
 * A tabbed dialog whose pages are TabPage components held in one JTabbedPane. The pane is handed
 * to the dialog layout as the custom control whose id is tabControlId. A tab change goes through
 * updateCurrentPage: the old page must agree to leave and the new page to activate, or the
 * selection is put back. apply optionally builds an Edit model, writes each changed page in tab
 * order, and rolls the model back and reselects a page when one fails. State shared across these
 * paths is currentPage, pendingIndex and the open flag, which closing clears before pages are
 * cleaned up.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public abstract class DialogBase extends Dialog {

	private JTabbedPane tabs;
	private boolean open;
	private com.f1j.swing.tools.TabPage currentPage;
	private int tabIndex;
	/**
	 * Page index to select after a failed apply or a refused page change, instead of the failing
	 * or previous page; -1 means none. Only apply resets it to -1.
	 */
	private int pendingIndex = -1;

	protected DialogBase(JComponent c, Adapter adapter, com.f1j.stdgui.Resources resources, boolean modal, int rcid) {
		this(c, adapter, null, resources, modal, rcid);
	}

	protected DialogBase(JComponent c, Adapter adapter, com.calnodor.util.Group group, com.f1j.stdgui.Resources resources, boolean modal, int rcid) {
		this(c, adapter, group, resources, modal, 0xec, 0x2ab, 0x2ab);
		// Takes the dialog title from the resource string rcid, after the fixed ids above are
		// passed on.
		setTitle(getString(rcid));
	}

	protected DialogBase(JComponent c, Adapter adapter, com.f1j.stdgui.Resources resources, boolean modal, int tabControlId, int dialogId, int variant) {
		this(c, adapter, null, resources, modal, tabControlId, dialogId, variant);
	}

	protected DialogBase(JComponent c, Adapter adapter, com.calnodor.util.Group group, com.f1j.stdgui.Resources resources, boolean modal, int tabControlId, int dialogId, int variant) {
		super(c, adapter, group, resources, modal, dialogId, variant);
		tabs = new JTabbedPane();
		// Holds a control id, not a tab position; createCustomControl compares it with each
		// control's id.
		tabIndex = tabControlId;
		// While true, tab changes run leave/activate. windowClosed clears it first, so switches
		// during teardown reach no page.
		open = true;
	}
			
	public void setTabEnabled(JComponent c, boolean enabled) {
		int index = tabs.indexOfComponent(c);
		if (index != -1) {
			tabs.setEnabledAt(index, enabled); 
		}	
	}

	public boolean isCurrentPage(com.f1j.swing.tools.TabPage p) {
		return currentPage == p;
	}

	public JTabbedPane getTabs() {
		return tabs;
	}

	public void pageSelected(int index) {
		storePage(index);
	}

	/**
	 * A stored initial page is used only if it exists, then a disabled selection is moved. For
	 * tabs [on, off, on] with tab 1 selected, i>0 jumps to 0, which is enabled. With tab 0
	 * selected but disabled, i steps to 1, 2 and on, because the jump back happens once.
	 */
	public void show() {
		int i = getInitialPage();
		if (getPageCount() > i) {
			tabs.setSelectedIndex(i);
		}		
		i = tabs.getSelectedIndex();
		// Restart from the first tab once, then scan forward to an enabled one
		boolean restarted = false;
		while (!tabs.isEnabledAt(i)) {
			if (i > 0 && !restarted) {
				i = 0;
				restarted = true;
			} else {
				i++; 
			}
			tabs.setSelectedIndex(i);
		}
		super.show();		
	}

	/**
	 * Only selection changes from the tab pane move the current page.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == tabs) {
			updateCurrentPage();
		}
	}

	/**
	 * open is cleared before the selection is stored and the pages are cleaned up, so none of this
	 * can trigger leave or activate.
	 */
	public void windowClosed(WindowEvent e) {
		open = false;
		storePage(tabs.getSelectedIndex());
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			getPage(j).cleanup();
		}
		super.windowClosed(e);
	}

	protected abstract com.f1j.mvc.Edit buildModel() throws com.calnodor.util.F1Exception;

	protected abstract int getInitialPage();

	protected abstract void storePage(int index);

	/**
	 * Assumes a tab is selected; with none, getSelectedIndex gives -1 and getPage fails.
	 */
	protected JComponent getCurrentPanel() {
		return getPage(tabs.getSelectedIndex()).getPanel();
	}

	protected void resetControls() {
		super.resetControls();
		resetPages();
	}

	public JComponent createCustomControl(ControlInfo control) {
		// The layout asks for custom controls by id; the one matching tabControlId receives the
		// shared tab pane.
		if (control.id == tabIndex) {
			return tabs;
		} else {
			return super.createCustomControl(control);
		}
	}

	protected void addPage(com.f1j.swing.tools.TabPage tabpage) {
		tabpage.setFont(getFont());
		// The tab gets no title or icon here, only the page's tooltip.
		tabs.addTab(null, null, tabpage, tabpage.getTabTip());
	}

	protected void addTab(com.f1j.swing.tools.TabPage tabpage) {
		addPage(tabpage);
	}

	protected void removePage(com.f1j.swing.tools.TabPage tabpage) {
		// A page that is not among the tabs leaves the pane unchanged.
		int index = indexOfPage(tabpage);
		if (index >= 0) {
			tabs.remove(index);
		}
	}

	private int indexOfPage(com.f1j.swing.tools.TabPage tabpage) {
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			if (getPage(j) == tabpage) {
				return j;
			}
		}
		return -1;
	}

	protected void addControls() {
		super.addControls();
		addControl(tabs);
	}

	protected void setPendingIndex(int index) {
		pendingIndex = index;
	}

	protected boolean apply() {
        // With no changed page, nothing is written and only the base apply runs.
        if (hasChangedPage()) {
		beginWait();
		com.f1j.mvc.Edit edit = null;
		try {
			// When needsModel says so, the Edit is built before any page is written, so a failing
			// page can roll it back through applyPage.
			if (needsModel()) {
				edit = buildModel(); 
			}

			{
				int i = 0;
				for (int j = getPageCount(); i < j; i++) {
					com.f1j.swing.tools.TabPage tabpage = getPage(i);
					if (tabpage.isChanged() && !applyPage(tabpage, edit)) {
						// The failing page is shown unless a subclass set pendingIndex. Example:
						// page 2 fails with pendingIndex -1, so tab 2 is selected; with
						// pendingIndex 0, tab 0 is selected and the index is reset to -1.
						tabs.setSelectedIndex(pendingIndex == -1 ? i : pendingIndex);
						pendingIndex = -1;
						return false;
					}
				}

			}
			// Only after every changed page is written: pages and the Apply button are disabled,
			// the onApplied hook runs, and then the Edit is applied.
			setAllPagesEnabled(false);
			getApplyButton().setEnabled(false);
			onApplied();
			applyEdit(edit);
		} catch (com.calnodor.util.F1Exception f1exception) {
			// Shown, and the base implementation is not run
			reportError(f1exception);
			return false;
		} finally {
			// endWait runs on every exit path, including the early false return above, so wait
			// calls stay paired.
			endWait();
		}		
        }		

		// Runs after a successful apply or when no page changed, but not after a page failure
		// or an F1Exception.
		return super.apply();
	}

	/**
	 * Writes every changed page to the model now; false, after showing why, when one could not be
	 * written.
	 */
	protected boolean applyChangedPages() {
		for (int i = 0; i < getPageCount(); i++) {
			com.f1j.swing.tools.TabPage tabpage = getPage(i);
			// A null Edit is passed, so a failure shows the error but there is nothing to roll
			// back; no wait state or page disabling happens here either.
			if (tabpage.isChanged() && !applyPage(tabpage, null)) {
				return false;
			}
		}
		return true;
	}

	protected com.f1j.swing.tools.TabPage getPage(int index) {
		// Every tab component must be a TabPage for this cast to hold; addPage is how tabs are
		// added here.
		return (com.f1j.swing.tools.TabPage) tabs.getComponentAt(index);
	}

	protected int getPageCount() {
		return tabs.getTabCount();
	}

	protected boolean hasChangedPage() {
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			if (getPage(j).isChanged()) {
				return true;
			}
		}

		return false;
	}

	protected void onApplied() {
	}

	protected void resetPages() {
		// currentPage is set to null so updateCurrentPage re-activates the selected page without
		// asking any page to leave.
		setAllPagesEnabled(false);
		setAllPagesChanged(false);
		currentPage = null;
		updateCurrentPage();
		getApplyButton().setEnabled(false);
	}

	protected void tryClose() {
		// The dialog is disposed only when apply returns true, so a failed page keeps it open on
		// that page.
		if (apply()) {
			dispose();
		}
	}

	void commitModel(com.f1j.mvc.Edit edit) {
		// A null edit is ignored. Otherwise the edit is rolled back under a wait state, and a
		// failure of the rollback itself is reported rather than thrown.
		if (edit != null) {
			beginWait();
			try {
				edit.rollback();
			} catch (com.calnodor.util.F1Exception f1exception) {
				reportError(f1exception);
			} finally {
				endWait();
			}			
		}	
	}
	

	private void updateCurrentPage() {
		// Does nothing once the window has closed.
		if (open) {
			beginWait();
			try {
				com.f1j.swing.tools.TabPage tabpage = getPage(tabs.getSelectedIndex());
				if (currentPage != tabpage) {
					// A null currentPage, as on first show or after resetPages, skips the leave
					// check.
					if (currentPage == null || currentPage.leave()) {
						com.f1j.swing.tools.TabPage oldpage = currentPage;
						currentPage = tabpage;
						if (!currentPage.activate()) {
							// The new page refused to activate, so selection returns to the old
							// page or the pending one. currentPage is set before selectPage, so a
							// re-entry through stateChanged finds them equal and stops.
							currentPage = pendingIndex == -1 ? oldpage : getPage(pendingIndex);
							selectPage(currentPage);
						}
					} else {
						// The old page refused to leave, so its tab, or the pending page's, is
						// selected again and currentPage is unchanged.
						selectPage(pendingIndex == -1 ? currentPage : getPage(pendingIndex));
					}
				}
			} finally {
				endWait(); 
			}
		}
	}
	
	public void selectPage(com.f1j.swing.tools.TabPage tabpage) {
		// A page not in the pane leaves the selection as it is.
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			if (getPage(j) == tabpage) {
				tabs.setSelectedIndex(j);
				break;
			}
		}
	}

	protected void setAllPagesEnabled(boolean enabled) {
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			getPage(j).setPageEnabled(enabled);
		}

	}

	private void setAllPagesChanged(boolean changed) {
		int pageCount = getPageCount();
		for (int j = 0; j < pageCount; j++) {
			getPage(j).setPageChanged(changed);
		}

	}

	private boolean applyPage(com.f1j.swing.tools.TabPage tabpage, com.f1j.mvc.Edit edit) {
		// Any Throwable from applyChanges rolls back the given Edit first, then is shown as an
		// error, and the page counts as failed.
		try {
			tabpage.applyChanges();
			return true;
		} catch (Throwable throwable) {
			commitModel(edit);
			showError(throwable);
		}
		return false;
	}
}
