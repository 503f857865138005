/*
 * Opens a data source dialog for an ODBC source over JDBC: it sets the source's driver name and
 * ODBC flag, then adds a source page and a details page; the connected flag records a successful
 * connection.
 */
package com.f1j.swing.data;

import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

public class OdbcSource extends DataSourceDialog
{
   boolean connected = false;
   
   public OdbcSource(JBook book, Source source)
   {
      // Dialog id 825 and source type 0.
      super(book, source, 825, 0);

      ((JDBC)getSource()).setDriverName("sun.jdbc.odbc.JdbcOdbcDriver");
      ((JDBC)getSource()).setODBC(true);

      addPage(new OdbcSourcePage(this));
      addPage(new OdbcDetailsPage(this));
   }
   
   /**
    * Setting the flag and then refreshing controls lets pages enable what needs a connection.
    */
   void markConnected()
   {
      connected = true;
      updateControls();
   }
   
   boolean isConnected()
   {
      return connected;
   }
}
