package com.f1j.swing.data;

import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.DialogBase;
import com.f1j.swing.tools.TabPage;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class BaseDataPanel extends DialogBase
{
   private JBook book;
   
   /**
    * Generic state value for subclasses; this class only stores it.
    */
   private int state = 0;

   private boolean accepted = true;

   private String baseTitle = null;

   private String defaultFilePath = null;

   private int focusMode = 0;

   public BaseDataPanel(JBook book, int id)
   {
      super(book, book.getAdapter(), Resources.getResources(book.getBook().getGroup()), true, id);
      this.book = book;
   }

   public BaseDataPanel(JBook book, int childId, int helpId)
   {
      super(book, book.getAdapter(), null, Resources.getResources(book.getBook().getGroup()), 
            true, childId, helpId, helpId);
      this.book = book;
   }
   
   JBook getBook3()
   {
      return book;
   }

   JBook getJBook()
   {
      return book;
   }

   /** Data dialogs open on their first page. */
   protected int getInitialPage()
   {
      return 0;
   }

   protected void storePage(int i)
   {
   }

   protected Edit buildModel() throws F1Exception
   {
      return createEdit();
   }

   String getResourceString(int id)
   {
      return getString(id);
   }

   String getResourceText(int id)
   {
      return getString(id);
   }

   JBook getDialogBook()
   {
      return book;
   }

   void showPage(TabPage page)
   {
      selectPage(page);
   }

   void selectTab(int i)
   {
      getTabs().setSelectedIndex(i);
   }

   /** The folder the dialog's file choosers start in. */
   void setDefaultFilePath(String path)
   {
      defaultFilePath = path;
   }

   String getDefaultFilePath()
   {
      return defaultFilePath;
   }

   javax.swing.JTabbedPane getTabbedPane()
   {
      return getTabs();
   }

   void removeTab(TabPage page)
   {
      removePage(page);
   }

   int getTabCount()
   {
      return getPageCount();
   }

   TabPage getTab(int i)
   {
      return getPage(i);
   }

   /** Only the pages up to index limit can be selected; -1 enables all. */
   void setTabLimit(int limit)
   {
      for (int i = 0; i < getPageCount(); i++)
         getTabs().setEnabledAt(i, limit < 0 || i <= limit);
   }

   /** Refused by a page or a check, the dialog stays open. */
   void setAccepted(boolean accepted)
   {
      this.accepted = accepted;
   }

   boolean isAccepted()
   {
      return accepted;
   }

   /** -1 is idle; any other status shows the wait cursor. */
   void setStatus(int status)
   {
      setState(status);
      setCursor(java.awt.Cursor.getPredefinedCursor(status == -1 ? java.awt.Cursor.DEFAULT_CURSOR : java.awt.Cursor.WAIT_CURSOR));
   }

   /** Shows the throwable's message. */
   void toText(Throwable t)
   {
      showError(t);
   }

   /** Breaks a message into lines of at most 80 characters, at spaces where possible. */
   static String formatMessage(String message)
   {
      if (message == null)
         return "";
      StringBuffer out = new StringBuffer();
      int lineStart = 0;
      int lastSpace = -1;
      for (int i = 0; i < message.length(); i++)
      {
         char c = message.charAt(i);
         out.append(c);
         if (c == '\n')
         {
            lineStart = out.length();
            lastSpace = -1;
         }
         else if (c == ' ')
            lastSpace = out.length() - 1;
         else if (out.length() - lineStart > 80 && lastSpace > lineStart)
         {
            out.setCharAt(lastSpace, '\n');
            lineStart = lastSpace + 1;
            lastSpace = -1;
         }
      }
      return out.toString();
   }

   /** Sets the title back to the one the dialog was opened with; subclasses add to it. */
   public void updateTitle()
   {
      if (baseTitle == null)
         baseTitle = getTitle();
      setTitle(baseTitle);
   }

   /** Centers the dialog over its owner; subclasses may restore a saved position. */
   protected void restorePosition()
   {
      setLocationRelativeTo(getOwner());
   }

   public void show()
   {
      attachTo(getTabs());
      refreshButtons();
      updateTitle();
      restorePosition();
      super.show();
   }

   /** Closing the window asks confirmClose, which may keep the dialog open. */
   public void windowClosing(java.awt.event.WindowEvent e)
   {
      confirmClose();
   }

   public void confirmClose()
   {
      if (accepted)
         dispose();
      accepted = true;
   }

   /** False when a page refuses to be left; that page is then selected. */
   protected boolean validateQuery()
   {
      for (int i = 0; i < getPageCount(); i++)
      {
         TabPage page = getPage(i);
         if (page instanceof DialogPanel && !((DialogPanel)page).canLeave())
         {
            selectPage(page);
            return false;
         }
      }
      return true;
   }

   /** Every changed page must accept its values before any is applied. */
   protected boolean apply()
   {
      for (int i = 0; i < getPageCount(); i++)
      {
         TabPage page = getPage(i);
         if (page instanceof DialogPanel && page.isChanged() && !((DialogPanel)page).accept())
         {
            selectPage(page);
            return false;
         }
      }
      return super.apply();
   }

   /** 1: the selected page takes the focus when the dialog opens. */
   void setFocusMode(int mode)
   {
      focusMode = mode;
   }

   public void windowOpened(java.awt.event.WindowEvent e)
   {
      super.windowOpened(e);
      afterOpen();
   }

   /** Runs once the dialog is shown. */
   protected void afterOpen()
   {
      if (focusMode == 1 && getPageCount() > 0)
         getCurrentPanel().requestFocusInWindow();
   }

   public void windowClosed(java.awt.event.WindowEvent e)
   {
      cleanup();
      super.windowClosed(e);
   }

   /** Releases what the dialog made for itself, when it closes; a cancelled query is dropped. */
   protected void cleanup()
   {
      if (wasCanceled())
         disposeQuery();
   }

   /** Drops a query the dialog made for itself. */
   protected void disposeQuery()
   {
   }

   /** Prepares the rows of the dialog's preview. */
   protected void prepareRows()
   {
   }

   /** With the changes applied, there is nothing left for the Apply button. */
   void setChangesApplied(boolean applied)
   {
      getApplyButton().setEnabled(!applied && hasChangedPage());
   }

   /** Updates the enabled state of every page's controls and of the buttons. */
   void updateControls()
   {
      for (int i = 0; i < getPageCount(); i++)
      {
         if (getPage(i) instanceof DialogPanel)
            ((DialogPanel)getPage(i)).updateEnabled();
      }
      refreshButtons();
   }

   protected void refreshButtons()
   {
      getApplyButton().setEnabled(hasChangedPage());
   }

   /** Called before the dialog is shown with the pane that holds its pages. */
   public void attachTo(javax.swing.JTabbedPane parent)
   {
   }

   /** After the pages are applied, the book's defined names follow the changes. */
   protected void onApplied()
   {
      applyDefinedNames();
   }

   protected void applyDefinedNames()
   {
   }

   protected Edit createEdit() throws F1Exception
   {
      // no edit in BaseDataPanel. To be overwritten
      return null;
   }

   protected int getState()
   {
      return state;
   }
   
   protected void setState(int s)
   {
      state = s;
   }
   
   /**
    * Trims the text and returns null for null or all-whitespace text.
    */
   static final String trimToNull(String text)
   {
      if (text != null)
      {
         if ((text = text.trim()).length() < 1)
            text = null;
      }
      return text;
      
   }
   
   /**
    * Compares after trimming, so null, "" and "  " are all equal, and "a " equals "a". The
    * comparison is case sensitive.
    */
   static final boolean sameText(String a, String b)
   {
      if (a == b)
         return true;
      a = trimToNull(a);
      b = trimToNull(b);
      if (a == b)
         return true;
      if (a == null || b == null)
         return false;
      return a.equals(b);            
   }
   
   static final String textOrNull(JTextField T)
   {
      return (T.isEnabled()) ? trimToNull(T.getText()) : null;
   }
   
   static final String fieldText(TextControl T)
   {
      return (T.isEnabled()) ? trimToNull(T.getText()) : null;
   }
   
   private static String toText(Object item)
   {
      if (item == null)
         return null;
      if (item instanceof String)
         return (String)item;
      return item.toString();
   }
   
   /**
    * Disabled boxes yield null. For an editable box the editor text is used; if it is empty, the
    * selected item is used and also written back into the editor.
    */
   static String selectedText(JComboBox combo)
   {
      String text = null;
      if (combo.isEnabled())
      {
         if (combo.isEditable())
         {
            text = toText(combo.getEditor().getItem());
            if (text == null || text.length() < 1)
            {
               // fall back to the selected item and show it in the editor
               if ((text = toText(combo.getSelectedItem())) != null && text.length() > 0)
               {
                  try
                  {
                     combo.getEditor().setItem(text);
                  }
                  catch (IllegalStateException e)
                  {
                  }
               }
            }
         }
         else
            text = toText(combo.getSelectedItem());
         text = trimToNull(text);
      }
      return text;
   }
}
