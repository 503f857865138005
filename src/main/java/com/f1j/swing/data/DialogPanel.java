package com.f1j.swing.data;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.Dialog;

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
