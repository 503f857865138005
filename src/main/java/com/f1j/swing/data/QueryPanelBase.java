/*
 * Base for the pages of a DataQueryDlg: passes each page's query, metadata and query-text requests
 * on to that dialog and shares the text helpers of BaseDataPanel. Setting or resetting the query
 * text marks the page updated. Loading errors on reload make the page invalid and are shown by the
 * dialog, and validation first lets the dialog switch to a pending tab.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.TabPage;
import com.f1j.swing.tools.TextControl;

import javax.swing.JTextField;

public class QueryPanelBase extends DialogPanel
{
   /** The query dialog that holds the page. */
   protected final DataQueryDlg settings;

   QueryPanelBase(DataQueryDlg owner, int id)
   { 
      super(owner, id); 
      settings = owner;
   }

   /** The query whose XML options (grouping and intermediate options) the page edits. */
   protected JdbcQuery getXmlOptions()
   {
      return getJdbcQuery();
   }
   
   /** The book the query belongs to; its lock guards the query. */
   protected JBook getApp()
   {
      return getJBook();
   }

   protected JBook getHost()
   {
      return getJBook();
   }

   protected JdbcQuery getJdbcQuery()
   {
      return getOwner().getQuery2();
   }
   
   protected static final String trimToNull(String text)
   {
      return BaseDataPanel.trimToNull(text);
   }
   
   protected static final boolean sameText(String a, String b)
   {
      return BaseDataPanel.sameText(a, b);
   }
   
   static final String textOrNull(JTextField T)
   {
      return BaseDataPanel.textOrNull(T);
   }
   
   static final String fieldText(TextControl T)
   {
      return BaseDataPanel.fieldText(T);
   }
   
   protected String[] getParameterNames()
   {
      return getOwner().getColumnNames();
   }
   
   protected boolean isEditable()
   {
      return getOwner().hasParameters();
   }
   
   protected QueryMetaData getMetaData() throws Throwable
   {
      return getOwner().getCurrentMetaDataRefreshed();
   }
   
   protected QueryMetaData[] getMetaDataArray() throws Throwable
   {
      return getOwner().loadMetaData();
   }
   
   protected void refreshQuery() throws Throwable
   {
      getOwner().refreshCurrentQuery();
   }
   
   protected void setQueryText(String text)
   {
      getOwner().setQueryText(text);
      // Marks the page updated so the change is applied with the dialog.
      setUpdated(true);
   }
   
   protected void resetQuery()
   {
      // Disables the dialog's other tabs until the query is set again.
      getOwner().disableTabs();
      setUpdated(true);
   }
   
   protected DataQueryDlg getOwner()
   {
      // The dialog field holds the DataQueryDlg passed to the constructor.
      return (DataQueryDlg)((TabPage)this).dialog;
   }
   
   /**
    * Any throwable from loadPage makes the page invalid and not updated, is shown by the dialog,
    * and yields false instead of propagating.
    */
   public boolean reloadPage()
   {
      try
      {
         loadPage();
         return true;
      }
      catch (Throwable t)
      {
         setInvalid(true);
         setUpdated(false);
         getOwner().showError(t);
         return false;
      }
   }
   
   protected boolean validatePage()
   {
      // When the dialog switches to a pending tab, this page's validation stops with false.
      if (getOwner().activatePendingTab())
         return false;
      
      return super.validatePage();
   }
}
