/*
 * Tabbed dialog with two DefinedNameTab pages that differ by the flag 0 or 0x1000. The Apply
 * button is disabled and hidden. A static field remembers the last selected tab for the next
 * instance.
 */
package com.f1j.swing.ss;

import com.f1j.mvc.Edit;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

public class DefinedNameTabDlg  extends SheetDialog {

   public DefinedNameTabDlg ( JBook book ) throws F1Exception {
      super(book, true, 569);
      getApplyButton().setEnabled(false);          
      getApplyButton().setVisible(false);
      
      addTab(new DefinedNameTab ( this, 567, (short)0));
      addTab(new DefinedNameTab ( this, 568, (short)0x1000));
    	}
	protected Edit buildModel () throws F1Exception {
      // No model is built for this dialog.
      return null;
		}
    

	/**
	 * Static, so the remembered tab is shared by all instances.
	 */
	static int selectedTab = 0;
	protected int getInitialPage () {
	   return selectedTab;
		}
	protected void storePage (int tabIdx ) {
	   selectedTab = tabIdx;
		}

	void refreshActive () {
      resetPages();
		}
	}
