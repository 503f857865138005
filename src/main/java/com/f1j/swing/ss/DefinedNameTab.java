/*
 * Lists, adds and deletes the book's defined names. load fills the refers-to field with the
 * current selections joined by the locale's list separator and rebuilds the name list; picking a
 * name shows its reference and enables delete unless the name is read-only. Add stores the name
 * and reference with the tab's flags and rebuilds the list, and the same flags choose whether the
 * list shows virtual or ordinary names. Enter typed in a text area presses the dialog's default
 * button.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class DefinedNameTab extends FormatTab {

   private SortedListPane     nameList;
   private TextControl        refersToField;
   protected JTextField       nameField;
   private JButton            addButton;
   private JButton            deleteButton;
   private LabelControl       refersToLabel;
   // Flags.
   short flags;

   DefinedNameTab(SheetDialog dlg, int helpID, short flags) {
      super(dlg, 567, helpID);
      this.flags = flags;
   }

   protected void initControls() {
      super.initControls();
      nameField    = getTextField(386);
      nameList     = getSortedList(387);
      nameList.setPreferredSize(new Dimension(nameList.getList().getFixedCellWidth(), 0));
      nameList.setSorting(true, true, getGroup());
      nameList.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      refersToField = getTextControl(390);
      addButton     = getButton(272);
      deleteButton  = getButton(242);
      refersToLabel = getLabel(389);
   }

   // EventHandler methods ----------------------------------------------------

   public void actionPerformed(ActionEvent e) {
      try {
         Object source = e.getSource();
         if(source == addButton) {
            // Add goes through store, which ignores empty input and rebuilds the list only when
            // the name was set.
            store();
         } else if (source == deleteButton) {
            // deleteSelected returns false when no name is selected, and a message is shown
            // instead.
            if (!deleteSelected()) {
               dialog.showMessage(getString(524));
            }
         } else {
            super.actionPerformed(e);
         }
      } catch (Throwable th) {
         handleException(th);
      }
   }

   /**
    * Deletes from the book first, then clears both fields and the list item; delete stays disabled
    * until another name is selected.
    */
   protected boolean deleteSelected()
      throws F1Exception
   {
      String itemName = nameList.getSelectedItem();
      if( itemName != null ) {
         bookModel.deleteDefinedName(itemName);
         nameField.setText("");
         refersToField.setText("");
         nameList.removeItem(itemName);
         deleteButton.setEnabled(false);
         return true;
      }
      return false;
   }

   public void keyPressed(KeyEvent e)
   {
      if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() instanceof JTextArea) {
         // Assumes the owning dialog is a DefinedNameTabDlg; any other dialog type fails this
         // cast.
         DefinedNameTabDlg dlgTab = (DefinedNameTabDlg)dialog;
         dlgTab.pressDefaultButton();
      } else {
         super.keyPressed(e);
      }
   }

   // ListSelectionListener methods -------------------------------------------

   public void valueChanged(ListSelectionEvent e) {
      try {
         String itemName = nameList.getSelectedItem();
         if (itemName != null) {
            // Shows the reference in local form; delete is enabled only when the book finds the
            // name and it is not read-only.
            String refersTo = bookModel.getDefinedNameLocal( itemName );
            refersToField.setText(refersTo);
            nameField.setText(itemName);
            DefinedName dn = ((BookImpl)bookModel.getBook()).findDefinedName( itemName );
            deleteButton.setEnabled(dn==null ? false:!dn.isReadOnly());
         }
      } catch (F1Exception ex) {
      }
   }

   // Overrides ---------------------------------------------------------------

   protected JComponent getFocusComponent() {
      return nameField;
   }

   protected void load() {
      try {
         StringBuffer selectText = new StringBuffer();
         // With two selections the field holds the first range, this separator, then the second
         // range.
         char listSeparator = bookModel.getBook().getGroup().getBasicLocaleInfo().m_ctListSeparator.ch;
         int selCount = bookModel.getSelectionCount();
         for( int i = 0; i < selCount; i++ ) {
            RangeRef rr = bookModel.getSelection( i );
            TextBuffer buff = new TextBuffer();
            if( i > 0 ) selectText.append(listSeparator);
            VersionInfo.formatRange((com.f1j.spreadsheet.SheetImpl) bookModel.getSSView().getSheet(), rr.getRow1(), rr.getCol1(), rr.getRow2(), rr.getCol2(),
               true, true, true, true, false, buff);
            selectText.append(buff.toString());
         }
         refersToField.setText(selectText.toString());
         refreshNameList();
         // Both buttons start disabled; updateButtons and list selection enable them later.
         addButton.setEnabled(false);
         deleteButton.setEnabled(false);
      } catch (F1Exception ex) {
      }
   }

   protected void store()
      throws Throwable
   {
      String name    = nameField.getText();
      String refFrom = refersToField.getText();
      // An empty name or reference does nothing, matching updateButtons, which keeps add disabled
      // in that case.
      if( name.length() == 0 || refFrom.length() == 0 )
         return;

      try {
         bookModel.setDefinedNameLocal(name, refFrom, flags);
      } catch (F1Exception ex) {
         // Error 73 from the book is rethrown as error 78; every other error passes through
         // unchanged.
         if( ex.getError() == 73 ) {
            throw new F1Exception( (short)78 );
         }
         throw ex;
      }
      refreshNameList();
   }

   protected void updateButtons() {
      super.updateButtons();
      addButton.setEnabled(  nameField.getText().length() > 0
                           && refersToField.getText().length() > 0);
   }

   // Helpers -----------------------------------------------------------------

   private void refreshNameList() {
      try {
         int    cnt   = bookModel.getDefinedNameCount();
         Vector names = new Vector(cnt);
         // Defined names are indexed from 1 to the count inclusive; names hidden from dialogs and
         // parameters are skipped.
         for( int i = 1; i <= cnt; i++ ) {
            // Flag 0x1000 lists the virtual names, no flags lists the ordinary ones
            if( bookModel.isShowDefinedNameInDlg(i)
            && !bookModel.isParameter(i)
            && (((flags & 0x1000) > 0 && bookModel.isVirtualDefinedName(i) == true)
              || (flags == 0 && bookModel.isVirtualDefinedName(i) == false)))
               names.addElement(bookModel.getDefinedName(i));
         }
         nameList.setItemsFromVector(names);
      } catch (F1Exception ex) {
      }
   }
}
