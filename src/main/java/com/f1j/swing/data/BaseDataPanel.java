package com.f1j.swing.data;

import com.f1j.mvc.Edit;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.DialogBase;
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
      return (T.isEnabled()) ? trimToNull(T.getValue()) : null;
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
