/*
 * Reads table, column, schema, index and key information from a database through JDBC
 * DatabaseMetaData, and builds quoted, dot-qualified SQL names. getConnection supplies a
 * connection cached in the instance. It is either opened through DriverManager after loading the
 * driver class named in the constructor, or, when a JdbcQuery was given, borrowed from that query;
 * closeConnection closes or returns it. getTables turns caller type codes into driver type names
 * through TABLE_TYPE_GROUPS, calls listTables and maps each reported type back to a code. Static
 * helpers split '!'-separated names into catalog, schema and table parts and quote them, and
 * getDistinctValues uses them to build its SELECT.
 */
package com.calnodor.util;

import com.f1j.data.query.ColumnInfo;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.TableRecord;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.WrappedConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public
class JdbcMetadata extends Obj {
   // name and type of a table as reported by the database metadata
   private interface TableEntry {
      String tableName();
      String tableType();
   }
   
   /**
    * Row k holds the metadata table-type names that share type code k. getTableTypesFor maps
    * caller codes to names through it, and getTables maps a reported type name back to its row
    * index, so SYNONYM gives 2 and GLOBAL TEMPORARY gives 4.
    */
   private static final String[][] TABLE_TYPE_GROUPS = {
                                     {"TABLE"},
                                     {"VIEW"},
                                     {"ALIAS", "SYNONYM"},
                                     {"SYSTEM TABLE"},
                                     {"GLOBAL TEMPORARY", "LOCAL TEMPORARY"},
                             };

   private final String driverClass;
   private final String url;
   private final String userName;
   private final String password;
   /**
    * Collects schemas whose index lookup failed with an Oracle privilege error in
    * getIndexedColumns.
    */
   private final StringList privileges;

   /**
    * Set once the driver class has been instantiated and registered with DriverManager, so
    * getConnection registers it at most once per instance.
    */
   private boolean      driverRegistered;
   /**
    * Opened lazily by getConnection. Without a query it is cleared by closeConnection; with a
    * query it mirrors the wrapped connection's underlying Connection.
    */
   private Connection   connection;
   /**
    * Non-null only while a JdbcQuery's connection is borrowed; while it is set, getConnection does
    * not acquire again.
    */
   private WrappedConnection wrappedConnection = null;
   /**
    * Driver-reported table-type names, filled by the first getTableTypes2 call that gets a result
    * set and reused afterwards.
    */
   private StringList tableTypes            = null;
   private int[] lastTableTypes             = null;
   private String lastSchema                = null;
   /**
    * Holds the Vector built by the most recent getTables call that got past its initial check.
    */
   private Vector lastTables                = null;
   /**
    * When set, connections come from this query instead of DriverManager.
    */
   private JdbcQuery query                  = null;

   public
   JdbcMetadata(String driverClass, String url, String userName, String password) {
      this.driverClass = driverClass;
      this.url         = url;
      this.userName    = userName;
      this.password    = password;
      driverRegistered = false;
      connection       = null;
      privileges       = new StringList();
      // Under StringList's flag semantics, false makes add return the existing index for a name
      // already present, so each schema is recorded once.
      privileges.setUnique(false);
      tableTypes = null;
   }
   
   public
   JdbcMetadata(JDBC jdbc) {
      this(jdbc.getDriverName(),
            jdbc.getDatabase(),
            jdbc.getUserName(),
            jdbc.getPassword());
   }
   
   public
   JdbcMetadata(JdbcQuery query) {
      // The query's data source must be a JDBC, otherwise the cast throws ClassCastException. The
      // query is stored after the delegated constructor, so getConnection borrows the query's
      // connection instead of opening its own.
      this((JDBC)query.getDataSource());
      this.query = query;
   }

   public String[]
   getSchemas2() throws Exception {
      // Sorted list compared with String.compareTo; unique false drops repeated schema names.
      StringList schemaList = new StringList(null, true, false, false);
      Connection c = getConnection();
      if(c != null) {
         try {
            ResultSet schemas = c.getMetaData().getSchemas();
            if(schemas != null) {
               try {
                  while(schemas.next()) {
                     String schema = schemas.getString(1);
                     if(schema != null) {
                        schemaList.add(schema);
                     }
                  }
               } finally {
                  schemas.close();
               }
            }
         } catch(SQLException e) {
            // A SQLException while reading returns the schemas collected so far instead of
            // failing. An exception from getConnection itself is outside this try and propagates.
            return schemaList.toArray2();
         }
      }
      return schemaList.toArray2();
   }
   
   private StringList
   getTableTypes2() throws Exception {
      // If there is no connection or no result set, tableTypes stays null, so the next call asks
      // the driver again and getTableTypesFor returns null meanwhile.
      if (tableTypes == null) {
         ResultSet rs = null;
         
         try {
            Connection c = getConnection();
            if (c != null) {
               rs = c.getMetaData().getTableTypes();
               if (rs != null) {
                  // Sorted with String.compareTo and free of duplicates, so the indexOf lookups in
                  // getTableTypesFor are binary searches on exact names.
                  tableTypes = new StringList(null, true, false, false);
                   TextBuffer tt = new TextBuffer();
                  while (rs.next()) {
                     String tableType = rs.getString(1);
                     if (tableType != null) {
                        tt.assignString(tableType);
                        tableTypes.add(tt.toString());
                     }
                  }
               }
            }
         }
         finally {
            if (rs != null) {
               rs.close();
            }
         }
      }
      return tableTypes;
   }
   
   /**
    * Keeps only the names from the requested groups that the driver actually reports. Example:
    * codes {0, 2} with driver types TABLE, VIEW and SYNONYM give [SYNONYM, TABLE], because ALIAS
    * is not reported and the result list is sorted. Returns null when the driver types are
    * unknown. A code outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    */
   private String[]
   getTableTypesFor(int[] types) throws Exception {
      StringList mds_table_types = getTableTypes2();
      if(mds_table_types == null) {
         return null;
      }
      // Duplicate-free, so overlapping codes such as {0, 0} yield TABLE once.
      StringList valid_tt = new StringList(null, true, false, false);
      if (mds_table_types != null) {
         for (int j=0; j<types.length; ++j) {
            String[] tt_group = TABLE_TYPE_GROUPS[types[j]];
            for (int i=0; i<tt_group.length; ++i) {
               String tt = tt_group[i];
               if (mds_table_types.indexOf(tt) >= 0) {
                  valid_tt.add(tt);
               }
            }
         }
      }
      return valid_tt.toArray2();
   }
   
   /**
    * Returns false when either side is null, including when both are null, so a null schema never
    * counts as equal.
    */
   private static boolean
   equalsNullSafe(String str1, String str2) {
      return (str1 != null && str2 != null)
            ?  str1.equals(str2)
            : false;
   }
   
   /**
    * Element-wise equality; the same reference, including two nulls, also counts as equal.
    */
   private static boolean
   sameArray(int[] a1, int[] a2) {
      if (a1 == a2) {
         return true;
      }
      if (a1 == null || a2 == null || a1.length != a2.length) {
         return false;
      }
      
      for (int i=0; i<a1.length; ++i) {
         if (a1[i] != a2[i]) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Returns TableRecords that pair each table name with the index of its TABLE_TYPE_GROUPS row.
    * tableTypes holds row indexes, not driver type names.
    */
   public Vector
   getTables(String schemaName, int[] tableTypes) throws Exception {
   if (equalsNullSafe(schemaName, lastSchema)
         && sameArray(tableTypes, lastTableTypes)) {
      return lastTables;
   }
   
   // A new Vector is built for each call that gets past the check, so a Vector returned earlier is
   // not changed by later calls.
   lastTables = new Vector();
   
   // A null result, where the driver types are unknown, or an empty one, where none of the
   // requested groups is reported, leaves the returned Vector empty.
   String[] tt_strings = getTableTypesFor(tableTypes);
   
   if (tt_strings != null && tt_strings.length > 0) {
      Connection c = getConnection();
      if (c != null) {
         Vector tables = listTables(c.getMetaData(), schemaName, tt_strings);
         for (int j=0; j<tables.size(); ++j) {
            TableEntry tbl = (TableEntry)tables.elementAt(j);
            // The code defaults to 0, the TABLE row, when the reported type matches no group. The
            // break leaves only the inner loop, so the outer loop keeps scanning; each name
            // appears in only one row, so at most one row matches.
            int tt = 0;
            String type = tbl.tableType();
            for (int k=0; k<TABLE_TYPE_GROUPS.length; ++k) {
               String[] tt_group = TABLE_TYPE_GROUPS[k];
               for (int i=0; i<tt_group.length; ++i) {
                  if (type.equalsIgnoreCase(tt_group[i])) {
                     tt = k;
                     break;
                  }
               }
            }
            lastTables.addElement(new TableRecord(tbl.tableName(), tt));
         }
      }
   }
   return lastTables;
   }
   
   /**
    * Collects the column of each unique index that covers exactly one column. Only if no unique
    * index row was seen at all does it fall back to the primary key, and only when that key has a
    * single column.
    */
   public StringList
   getIndexedColumns(String table, String schema, int type) throws Exception {
      Connection c = getConnection();
      StringList indexedColumns = new StringList();
      if (c != null && table != null) {
         ResultSet rs1 = null;
         boolean foundUniqueIndex = false;
         
         try {
            // Asks only for unique indexes (unique true) with exact data (approximate false).
            // Columns 4, 6 and 9 are NON_UNIQUE, INDEX_NAME and COLUMN_NAME.
            rs1 = c.getMetaData().getIndexInfo(null, schema, table, true, false);
            if (rs1 != null) {
               String currentIndex = null;
               Hashtable indexNames = new Hashtable();
               
               while (rs1.next()) {
                  boolean isNotUnique = rs1.getBoolean(4);
                  String columnString = rs1.getString(9);
                  currentIndex = rs1.getString(6);
                  // Rows without an index name, such as table statistic rows, are skipped.
                  if ((currentIndex != null) && (columnString != null)){
                     if (! isNotUnique ) {
                        // Example: rows (IX1, A), (IX2, B), (IX2, C) add A, then add B and remove
                        // it again, leaving [A]. With only (IX2, B), (IX2, C), the list ends empty
                        // but foundUniqueIndex is true, so the primary key is not consulted.
                        if (indexNames.get(currentIndex) == null) {
                           foundUniqueIndex = true;
                           indexedColumns.add(columnString);
                           indexNames.put(currentIndex, columnString);
                        }
                        else {
                           // a unique index spanning several columns is not
                           // used, so remove its first column again
                           indexedColumns.remove((String)indexNames.get(currentIndex));
                        }
                     }
                  }
               }
            }
         }
         catch (SQLException ex) {
            // ORA-01031 (insufficient privileges) records the schema in privileges, and ORA-01000
            // (maximum open cursors exceeded) reopens the connection. Other SQLExceptions are
            // swallowed, leaving the columns gathered so far.
            if (ex.getMessage().startsWith("ORA-01031")) {
               privileges.add(schema);
            }else if(ex.getMessage().startsWith("ORA-01000")){
               closeConnection();
               // c is refreshed so the primary-key lookup below uses the reopened connection.
               c = getConnection();
            }
         }
         finally {
            if (rs1 != null) {
               rs1.close();
            }
         }
         
         // The final break makes this run at most once, so it acts as a conditional block for the
         // primary-key fallback.
         while (foundUniqueIndex == false) {
            ResultSet rs = null;
            try {
               rs = c.getMetaData().getPrimaryKeys("", schema, table);
               if (rs != null) {
                  if (rs.next()) {
                     String colName = rs.getString(4);
                     // Column 4 is COLUMN_NAME. The second next() must return false, so a
                     // composite key of two or more columns adds nothing.
                     if ((colName != null) && !rs.next()) {
                        indexedColumns.add(colName);
                     }
                  }
               }
            }
            catch (SQLException ex) {
               if(ex.getMessage().startsWith("ORA-01000")){
                  closeConnection();
                  getConnection();
               }
            }
            finally {
               if (rs != null) {
                  rs.close();
               }
            }
            break;
         }
      }
      return indexedColumns;
   }

   /**
    * Returns one ColumnInfo per column, carrying the name, the java.sql.Types code from DATA_TYPE
    * (column 5) and the given schema. Returns null when there is no connection or the table is
    * null, and an empty array when nothing matches.
    */
   public ColumnInfo[]
   getColumns2(String table, String schema, int type) throws Exception {
      ColumnInfo[] columns = null;
      Connection c = getConnection();
      if (c != null && table != null) {
         ResultSet rs = null;
         
         try {
            if (schema != null && schema.length() != 0) {
               // fall back to a lookup without schema if the driver fails
               try {
                  rs = c.getMetaData().getColumns(null, schema, table, null);
               } catch (Throwable t) {
                  rs = c.getMetaData().getColumns(null, null, table, null);
               }
            } else {
               // A null or empty schema searches the table name in every schema.
               rs = c.getMetaData().getColumns(null, null, table, null);
            }
            Vector v = new Vector();
            
            while (rs.next()) {
               String colName = rs.getString(4);
               v.addElement(new ColumnInfo(colName,
                     rs.getShort(5),
                     colName,
                     null,
                     schema));
            }
            columns = new ColumnInfo[v.size()];
            for (int j=0; j<columns.length; ++j) {
               columns[j] = (ColumnInfo) v.elementAt(j);
            }
         }
         finally {
            if (rs != null) {
               rs.close();
            }
         }
      }
      return columns;
   }

   /**
    * Turns '!'-separated names into dot-separated ones, so c!s!t becomes c.s.t; names without '!'
    * come back unchanged.
    */
   public static String
   toQualifiedName(String shortName) {
      if (shortName.indexOf('!') < 0) {
         return shortName;
      }
      else {
         return shortName.replace('!', '.');
      }
   }
   
   /**
    * Only a name with at least two '!' has a catalog part: a!b!c gives a, while a!b and a give
    * null.
    */
   public static String
   getCatalogPart(String objectName) {
      int pos1 = objectName.indexOf('!');
      if(pos1 < 0) {
         return null;
      } else {
         int pos2 = objectName.indexOf('!', pos1+1);
         if(pos2 < 0) {
            return null;
         } else {
            return objectName.substring(0, pos1);
         }
      }
   }
   
   /**
    * With one '!' the schema is the text before it (s!t gives s); with two it is the text between
    * them (c!s!t gives s); with none the result is null.
    */
   public static String
   getSchemaPart(String objectName) {
      int pos1 = objectName.indexOf('!');
      if(pos1 < 0) {
         return null;
      } else {
         int pos2 = objectName.indexOf('!', pos1+1);
         if(pos2 < 0) {
            return objectName.substring(0, pos1);
         } else {
            return objectName.substring(pos1+1, pos2);
         }
      }
   }
   
   /**
    * Returns the text after the second '!', or after the only one, or the whole name: c!s!t, s!t
    * and t all give t. A third '!' stays in the result, so c!s!t!x gives t!x.
    */
   public static String
   getTablePart(String objectName) {
      int pos1 = objectName.indexOf('!');
      if(pos1 < 0) {
          return objectName;
      } else {
         int pos2 = objectName.indexOf('!', pos1+1);
         if(pos2 < 0) {
            return objectName.substring(pos1+1);
         } else {
            return objectName.substring(pos2+1);
         }
      }
   }
   
    /** Quotes the given name if necessary. <p>
    
        Quoting is only done if the given name contains a space, or if
        <i>forceQuote</i> is set and the name contains lower case letters.
        Schema and table part of a name qualified with '!' are quoted
        separately.

        @param name         the name to be quoted
        @param forceQuote   says whether names with lower case letters
                            are quoted too
	    
        @return   the given name quoted if necessary
     */
    public static String
    quoteName(String name, boolean forceQuote) {
	// Lower case only matters when forceQuote is set, and each part is judged on its own. With
	// forceQuote, SCH!Tab gives SCH!"Tab" because SCH has no lower case.
	boolean caseFlag = forceQuote && hasLowerCase(name);
	if (name.indexOf(' ') < 0 && ! caseFlag) {
	    return name;
	}
	else {
	    if (name.indexOf('!') < 0) {
	        return quoteIdentifier(name, caseFlag);
	    }
	    else {
	        return new StringBuffer().append(quoteIdentifier(getSchemaPart(name),
			caseFlag)).append('!')
			.append(quoteIdentifier(getTablePart(name), caseFlag))
			.toString();
	    }
	}
    }
    
    private static boolean
    hasLowerCase(String name) {
	// A null name counts as having no lower case.
	if (name != null) {
	    int length = name.length();
	    for (int i = 0; i < length; ++i) {
		char ch = name.charAt(i);
		if (ch != '!' && Character.isLowerCase(ch)) {
		    return true;
		}
	    }
	}
	return false;
    }
    
   static public String 
   quoteIdentifier(String name, boolean forceQuote) {
       // An empty name always returns here, because it has neither a space nor lower case, so
       // charAt(0) below never runs on it.
       if (name.indexOf(' ') < 0 && (! forceQuote || ! hasLowerCase(name))) {
          return name;
       }
       else {
	      // names that already start or end with a quote are left alone
	      switch (name.charAt(0)) {
	         case '"':
	         case '\'':
	         case '[':
	         case '{':
	           return name;
	      }
	      switch (name.charAt(name.length()-1)) {
	         case '"':
	         case '\'':
	         case ']':
	         case '}':
	            return name;
	      }
          // Example: my col becomes "my col" in double quotes, while [my col] is returned
          // unchanged by the checks above.
          return new StringBuffer().append('"').append(name).append('"').toString();
       }
   }
 
   // Appends a dot-qualified name part by part; with SQL Server drivers a
   // part starting with a digit is put in brackets.
   public static void
   appendQualified(StringBuffer buf, String table, String driverClassName) {
      // indexOf must be greater than 0, so the text has to follow a package prefix, as it does in
      // a full driver class name.
      boolean msDriver = driverClassName.indexOf("jsql.JSQLDriver") > 0 ||
      driverClassName.indexOf("sqlserver.SQLServerDriver") > 0;
      // Splits at the first dot and recurses on both halves, so with a SQL Server driver dbo.1tab
      // gives dbo.[1tab]. A name starting with a dot (dotPos 0) is appended whole.
      int dotPos = table.indexOf('.');
      if (msDriver && dotPos < 0 && Character.isDigit(table.charAt(0))) {
         buf. append('[');
         buf.append(table);
         buf.append(']');
      }
      else {
         if (dotPos > 0) {
            String owner = table.substring(0, dotPos);
            String realTable = table.substring(dotPos+1);
            appendQualified(buf, owner, driverClassName);
            buf.append('.');
            appendQualified(buf, realTable, driverClassName);
         }
         else {
            buf.append(table);
         }
      }
   }

   /**
    * Returns TableEntry objects for every table of the given types. Where the driver supports
    * schemas in table definitions, a null schemaName queries each schema from getSchemas in turn,
    * otherwise only the given schema. Without schema support, one query spans all schemas. If that
    * support check itself fails, the result is an empty Vector.
    */
   public 
   Vector listTables(DatabaseMetaData dmd, String schemaName, String[] tableTypes)
   throws SQLException {
      // A missing type list is replaced by the single name NOTABLES instead of passing null, which
      // getTables treats as every type.
      if (tableTypes == null || tableTypes.length == 0) {
         tableTypes = new String[1];
         tableTypes[0] = "NOTABLES";
      }
      int index = 0;
      Vector tableNames = new Vector();
      
      boolean includesSchema;
      try {
          includesSchema = dmd.supportsSchemasInTableDefinitions();
      }
      catch (Exception ex) {
          dumpDebugInfo(ex, "Exception getting data from database metadata.");
          return tableNames;
      }

      ResultSet rs = null;
      StringList schemas = new StringList();
         
      if (includesSchema) {
          if (schemaName == null) {
              rs = dmd.getSchemas();
              if (rs != null) {
                  try {
                     while (rs.next()) {
                         String schema = rs.getString(1);
                         if (schema != null) {
                             schemas.add(schema);
                         }
                     }
                 }
                 catch (Exception ex) {
                     // A failure while reading schemas empties the list, so the code falls through
                     // to the single query without a schema.
                     schemas.clear();
                 }
                 finally {
                     rs.close();
                 }
             }
         }
         else {
            schemas.add(schemaName);
         }
      }
      
      if (schemas.size() > 0) {
         for (int s=0, l=schemas.size(); s<l; ++s) {
            // The pattern % matches every table name. Columns 3 and 4 are TABLE_NAME and
            // TABLE_TYPE, copied into final locals for the anonymous TableEntry.
            rs = dmd.getTables(null, schemas.get(s), "%", tableTypes);
            if (rs != null) {
               try {
                  while (rs.next()) {
                     final String tname = rs.getString(3);
                     final String ttype = rs.getString(4);
                     tableNames.addElement(new TableEntry() {
                        private String name = tname;
                        private String type = ttype;
                        public String tableName() { return name; }
                        public String tableType() { return type; }
                     });
                  }
               }
               finally {
                  rs.close();
               }
            }
         }
      }
      else {
         rs = dmd.getTables(null, null, "%", tableTypes);
         if (rs != null) {
            try {
               while (rs.next()) {
                  final String tname = rs.getString(3);
                  final String ttype = rs.getString(4);
                  tableNames.addElement(new TableEntry() {
                     private String name = tname;
                     private String type = ttype;
                     public String tableName() { return name; }
                     public String tableType() { return type; }
                  });
               }
               rs.close();
            }
            catch (Exception ex2) {}
         }
      }
      return tableNames;
   }
   
   /** Tells whether the driver class name refers to Oracle.
   */
   private boolean isOracle() {
      return driverClass.toLowerCase().indexOf("oracle") >= 0;
   }  
   private String
   quoteForDriver(String identifier) {
      // For Oracle, names with lower case letters are quoted as well.
      return quoteName(identifier, isOracle());
   }
    
   /**
    * Builds SELECT DISTINCT col FROM tab WHERE col Is Not Null ORDER BY col and returns up to
    * maxValues non-null strings, or null when there is no connection. Example for a driver whose
    * class name lacks oracle: column my col and table orders give SELECT DISTINCT "my col" FROM
    * orders WHERE "my col" Is Not Null ORDER BY "my col".
    */
   public 
   StringList getDistinctValues(String table, String column, int maxValues)
   throws Exception {
      Connection conn = getConnection();
      StringList result = null;
      if (conn != null) {
         String columnStr = quoteForDriver(column);
         String tabStr = quoteIdentifier(table, isOracle());
         StringBuffer query = new StringBuffer("SELECT DISTINCT ");
         appendQualified(query, columnStr, driverClass);
         query.append(" FROM ");
         appendQualified(query, tabStr, driverClass);
         query.append(" WHERE ");
         // Re-quoting columnStr does not double the quotes: a name already wrapped in double
         // quotes starts with one, so quoteIdentifier returns it unchanged.
         appendQualified(query, quoteForDriver(columnStr), driverClass);
         query.append(" Is Not Null ORDER BY ");
         appendQualified(query, quoteForDriver(columnStr), driverClass);
         PreparedStatement stmt = conn.prepareStatement(query.toString());
         try {
            // setMaxRows caps rows at the driver, and the counter stops the loop as well. With
            // maxValues 0, setMaxRows means no limit, yet the loop adds nothing and returns an
            // empty list.
            stmt.setMaxRows(maxValues);
            ResultSet rs = stmt.executeQuery();
            if (rs != null) {
               try {
                  result = new StringList(null, false,false,false);
                  while (rs.next() && maxValues > 0) {
                     String item = rs.getString(1);
                     if (item != null) {
                        result.add(item);
                        --maxValues;
                     }
                  }
               }
               finally {
                  rs.close();
               }
            }
         }
         finally {
            stmt.close();
         }
      }
      return result;
   }
   
   /**
    * Without a query, the first call instantiates the driver class by reflection and registers it
    * with DriverManager; the connection is then opened via openConnection and cached until
    * closeConnection. With a query, a WrappedConnection is acquired once and its underlying
    * Connection is used. Reflection failures become a SQLException without a message.
    */
   private Connection
   getConnection() throws Exception {
      if(query == null) {
         Driver drv;
         if (driverRegistered == false) {
            try {
                  drv = (Driver)Class.forName(driverClass).newInstance();
            } catch (InstantiationException e) {
               throw new SQLException();
            } catch (IllegalAccessException e) {
               throw new SQLException();
            } catch (ClassNotFoundException e) {
               throw new SQLException();
            }
            DriverManager.registerDriver(drv);
            driverRegistered = true;
         }

         if (driverRegistered == true && connection == null) {
            try {
               connection = openConnection(
                     driverClass, url, userName, password
			);
            } catch (SQLException e) {
               connection = null;  // this should be done by previous call
               throw e;
            }
         }
      } else if (wrappedConnection == null) {
         wrappedConnection = (query.acquireConnection());
         connection = wrappedConnection.getConnection();
      }
      return connection;
   }
   
   public String
   getDriverName() {
      return driverClass;
   }
   
   //Common method to return user name
   public String
   getDatabaseName() {
      return this.userName;
   }
   
   /**
    * Without a query, the connection is closed and cleared; with a query, the wrapped connection
    * is handed back. Any exception is swallowed. In the query case, connection keeps its old
    * reference, but the next getConnection replaces it because wrappedConnection is null.
    */
   public void 
   closeConnection() {
       try {
           if(query == null) {
               if (connection != null) {
                   connection.close();
                   connection = null;
               }
           } else {
         query.releaseConnection(wrappedConnection);
               wrappedConnection = null;
           }
       }
       catch (Exception e) {}
   }
   
   /**
    * Opens a connection with the given settings, calls getMetaData on it and closes it again. On
    * any failure, jdbcSpec.releaseConnection() is called before the exception is rethrown.
    */
   static public void
   testConnection(JDBC jdbcSpec) 
   throws Throwable {
      try {
         JdbcMetadata md = new JdbcMetadata(jdbcSpec);
         Connection c = md.getConnection();
         DatabaseMetaData mdmd = c.getMetaData();
         md.closeConnection();
      }
      catch (Throwable ex) {
         jdbcSpec.releaseConnection();
         throw ex;
      }
   }
   
   /**
    * An empty user or password becomes null. The Sybase driver gets a Properties object that also
    * sets FAKE_METADATA to true. For other drivers, a failure with a null credential is retried
    * with empty strings, and then for the Oracle driver with single spaces. When both credentials
    * were given, the first exception is rethrown. Example: user and password both empty try
    * null/null, then empty/empty, then, with Oracle, space/space.
    */
   static public Connection
   openConnection(String driverName, String db, String un, String pw)
   throws SQLException {
       Connection c = null;
       if(un != null && un.length() < 1) {
           un = null;
       }
       if(pw != null && pw.length() < 1) {
           pw = null;
       }
       if (driverName.equals("com.sybase.jdbc2.jdbc.SybDriver")) {
           Properties props = new Properties();
           if(un != null) {
               props.put("user", un);
           }
           if(pw != null) {
               props.put("password", pw);
           }
           props.put("FAKE_METADATA","true");
           c = DriverManager.getConnection(db, props);
       } else {
           try {
               c = DriverManager.getConnection(db, un, pw);
           } catch (SQLException ex){
               // retry with empty user name and password instead of null ones
               if(un == null || pw == null) {
                   try {
                       c = DriverManager.getConnection(db, un == null ? "": un, pw==null?"":pw);
                   } catch(SQLException ex1) {
                       if(driverName.equals("oracle.jdbc.driver.OracleDriver")) {
                           c = DriverManager.getConnection(db, un == null ? " ": un, pw==null?" ":pw);
                       } else {
                           throw ex1;
                       }
                   }
               } else {
                   throw ex;
               }
           }
       }
       
       if (c != null && c.getAutoCommit() &&
             driverName.equals("com.pointbase.jdbc.jdbcUniversalDriver")) {
           // autocommit is turned off for PointBase
            c.setAutoCommit(false);
       }
       return c;
   }
}
