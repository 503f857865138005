/*
 * Edits a data source in a tabbed dialog, either one it is given or a new one it creates and owns.
 * A new source gets a unique name and is added to the book's data source collection; while the
 * dialog still owns it, closing the dialog deletes it again through cleanup. On opening, the pages
 * of an owned source are reloaded and marked applied, so Apply starts disabled. Closing releases
 * any JDBC connection before the base class runs cleanup, which clears the source reference.
 */
package com.f1j.swing.data;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

import java.awt.event.WindowEvent;

public class DataSourceDialog extends BaseDataPanel 
{
   /**
    * Null when a new source was requested but the collection's factory threw.
    */
   private Source source;
   /**
    * True while the source was created here; cleanup deletes an owned source from the collection.
    */
   private boolean ownsSource;
   
   public DataSourceDialog(JBook book, Source source, int id, int sourceType)
   {
      this(book, source, id, sourceType, null);
   }
   
   public DataSourceDialog(JBook book, Source source, int id, int sourceType, DataPlugIn plugin)
   {
      super(book, id);
      if (source == null)
      {
         // create a new source with a unique name
         DataSourceCollection coll = getBook3().getDataSourceCollection();
         // Candidate names are resource text 770 followed by 1, 2, 3 and so on; the first one that
         // find does not return is used.
         String base = getString(770);
         int index = 1;
         String name;
         do
            name = base + String.valueOf(index++);
         while (coll.find(name) != null);
         try
         {
            // Any exception from the factory is swallowed, so the dialog can open with no source.
            this.source = coll.factory(name, sourceType, plugin);
         }
         catch (Exception t)
         {
            // ignore - leave source null
         }
         ownsSource = true;
      }
      else
      {
         this.source = source;
         ownsSource = false;
      }

      // Mode 1 makes the selected page take the focus once the window opens.
      setFocusMode(1);
   }
   
   Source getSource()
   {
      return source;
   }
   
   boolean ownsSource()
   {
      return ownsSource;
   }
   
   protected void cleanup()
   {
      // Clearing both fields afterwards makes a second call do nothing.
      if (source != null && ownsSource)
         getBook3().getDataSourceCollection().delete(source);
      ownsSource = false;
      source = null;
      super.cleanup();
   }
   
   protected void afterOpen()
   {
      super.afterOpen();
      
      if (ownsSource)
      {
         // do not ask for changes
         for (int i=0; i<getPageCount(); i++)
         {
            ((DialogPanel)getPage(i)).reloadPage();
            ((DialogPanel)getPage(i)).setApplied(true);
         }      
         setChangesApplied(true);
      }
   }
   
   public void windowClosed(WindowEvent ev)
   {
      // Runs before super.windowClosed because cleanup sets source to null.
      if (source != null && source instanceof JDBC)
         ((JDBC)source).releaseConnection();
      
      super.windowClosed(ev);
   }   
   
   static boolean reconnect(JDBC source) throws Exception
   {
      source.releaseConnection();
      // Drops the current connection, then opens a new one; true when a connection comes back, and
      // exceptions from either step reach the caller.
      return (source.establishConnection() != null);
   }
}
