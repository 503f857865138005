package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

/**
  * <p>
  * Handler Class - Base class for handling the various types of data
  * imports into the DataRange.
  * Encompasses the individual parameters and translations for properly
  * importing data based upon the various types of inputs.
  * 
  */
public abstract class Handler {
	/** Value of inValid */
	public static final short kInvalid = (short) -1;

	/** Value of JDBCResultSet */
	public static final short kJDBCResultSet = (short) 0;

	/** Value of RowSource */
	public static final short kRowSource = (short) 1;

	/** Value of DelimitedText */
	public static final short kDelimitedText = (short) 2;

	/** Value of XML */
	public static final short kXML = (short) 3;

	/** Value of PositionalText */
	public static final short kPositionalText = (short) 4;

	/** Value of RSML */
	public static final short kRSML = (short) 5;

	public static final short kNumDataHandlers = (short) 6;

	
	/**
	 * Is type value valid
	 */
	public static final boolean isValidType(int type) {
		// Valid types are 0 through 5; both bounds are exclusive, so -1 and 6 are rejected.
		return ((type > kInvalid) && (type < kNumDataHandlers));
	}

	
	/**
	 * Create the range of data handlers
	 * @param group Group
	 * @param Book BookImpl
	 */
	public static Handler[] createHandlers(Group group, BookImpl Book) {
		// One slot per handler type, indexed by the type constants; the array length must stay
		// equal to kNumDataHandlers.
		Handler[] dh = new Handler[kNumDataHandlers];
		
		for (int i = 0; i < dh.length; i++) {
			dh[i] = null;
		}
		// Every slot is filled, so each valid type maps to a handler.
		dh[kJDBCResultSet] = new JdbcResultSetHandler(group);
		dh[kDelimitedText] = new DelimitedText(group);
		dh[kPositionalText] = new PositionalText(group);
		dh[kXML] = new XML(group);
		dh[kRSML] = new RsmlHandler(group, Book);
		dh[kRowSource] = new RowSourceHandler(group);

		return dh;
	} 	

	////////////////////////////////////////////////////////////////////////
	// End of Static Items
	////////////////////////////////////////////////////////////////////////
	
	// Instance variables
	protected short codePage = (short) 0;
	protected Group group = null;

	/**
	 * Get the type of handler 
	 */
	public abstract short getType();

	
	/**
	 * Set the localization code page.
	 * @param codepage page
	 */
	public void setCodePage(int codepage)  {
		// Stored as a short; values outside the short range wrap, e.g. 65536 becomes 0.
		codePage = (short)codepage;
	}

	/**
	 * Get the codePage
	 * @return int codePage
	 */
	public int getCodePage()	{
		return (int)codePage;
	}
	
	
	/**
	 * Get the group 
	 * @return Group
	 */
	public Group getGroup() {
		return group;
	}


	/**
	 * Returns a row source that produces a list of strings.
	 * @param qd query metadata
	 * @param is input stream for a delimited-text format
	 * DataSource.
	 * @throws Any exception error.
	 */
	public RowSource getRowSource(QueryMetaData qd, InputStream is) throws Exception {
		// Base handlers reject every input form they do not override with error 59.
		throw new F1Exception((short) 59);				
	}
	

	/** 
	 * Read data from a stream into a DataRange.  
	 * @param qd QueryMetaData
	 * @param is InputStream
	 * @param adapter CellAdapter
	 * @param ranges DataRange[]
	 * @throws Any exception error.
	 */
	public void refresh(QueryMetaData qd, InputStream is, CellAdapter adapter, DataRange [] ranges) throws Exception {
		throw new F1Exception((short) 59);			
	}

	/**
	 * Read data from an input stream into a DataRange.
	 * @param is InputStream
	 * @param adapter CellAdapter
	 * @throws Any exception error.
	 */
	public void refresh(InputStream is, CellAdapter adapter, DataRange [] ranges) throws Exception {
		throw new F1Exception((short) 59);			
	}

	/** 
	 * Read data from a reader into a DataRange.
	 * @param reader Reader
	 * @param adapter CellAdapter
	 */
	public void refresh(Reader reader, CellAdapter adapter, DataRange [] ranges) throws Exception {
		throw new F1Exception((short) 59);			
	}


	/** 
	 * Read data from a JDBC result set into a DataRange.
	 * @param qd QueryMetaData
	 * @param rs ResultSet
	 * @param adapter CellAdapter	 
	 * @throws Any exception error.
	 */
	public int refresh(ResultSet rs, QueryMetaData qd, CellAdapter adapter, DataRange [] ranges) throws Exception {
		throw new F1Exception((short) 59);			
	}

	/**
	 * Read data from a XML into memory
	 * @param doc XmlDocument doc
	 * @param adapter CellAdapter adapter
	 * @throws Any exception error.
	 */
	public void refresh(XmlDocument doc, CellAdapter adapter, DataRange [] ranges) throws Exception {
		throw new F1Exception((short) 59);			
	}

	/**
	 * Refresh using a rowSource
	 * @param qd QueryMetaData metadata
	 * @param rs RowSource row source
	 * @param adapter CellAdapter adapter
	 * @throws Any exception error.
	 */
	public int refresh(QueryMetaData qd, RowSource rs, CellAdapter adapter, DataRange [] ranges) throws Exception {

		int totalRows = 0;

		Boolean bool = null;

		int c;
		int nCols;
		boolean complaint = false;
		
		int fieldType;

		// Ranges and metadata must be given before startRange, since the adapter writes metadata
		// right after.
		adapter.setRanges(ranges);
		adapter.setMetaData(qd);
		adapter.startRange();
		adapter.startMetaData();
		adapter.writeMetaData();
		adapter.endMetaData();
		adapter.startData();
		
		// iterate through each item in the result set
		while (rs.next()) {
			adapter.startRow();

			nCols = qd.getFieldCount();
			for (c = 0; c < nCols; c++) {

				adapter.startCell();
				fieldType = qd.getFieldType(c);

				// Field type codes select the accessor; an unknown code leaves the cell empty but
				// still ends it, so columns stay aligned.
				switch (fieldType) {
					case 256 : // boolean
						bool = new Boolean(rs.getBoolean(c));

						if (rs.wasNull())
							adapter.setCell(null);
						else 	
							adapter.setCell(bool.booleanValue());

						break;

					case 16384 : // date and time kinds
					case 32768 :
					case 49152 : // time
						Date d = rs.getTimestamp(c);

						DateTime dt = new DateTime();
						
						if (d != null) {

							Calendar gc = Calendar.getInstance();

							gc.setTime(d);

							dt.setDate(gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DATE), gc.get(Calendar.YEAR));
							dt.setTime(gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc.get(Calendar.MILLISECOND));

							// If the value cannot become a date-time serial, fields of type 49152
							// are tried as a time only.
							boolean rv = dt.dateTimeToNumber();
							if (!rv) {
								if (qd.getFieldType(c) == 49152) {
									rv = dt.timeToNumber((gc.get(Calendar.MONTH) == 0) && (gc.get(Calendar.DAY_OF_WEEK) == 0) && (gc.get(Calendar.YEAR) == 0));

								}
							}

							// When neither conversion succeeds the cell is left unset.
							if (rv)
								adapter.setCell(dt.m_nNumber);
						} else {
							adapter.setCell(null);
						}

						break;
					case 32 : // number kinds
					case 255 :
						double dbl = rs.getDouble(c);

						if (rs.wasNull())
							adapter.setCell(null);
						else 	adapter.setCell(dbl);

						break;
					case 1024 : // string
						String st = null;

						st = rs.getString(c);

						// A null string and a null SQL value both give an empty cell.
						if (st == null || rs.wasNull())
							st = null;
						adapter.setCell(st);

						break;
					case 2048 : // long string
						String ls = null;

						ls = rs.getLongString(c);
						adapter.setCell(ls);
						break;
		
					default :
						// Unknown types do not stop the import; the error 48 is raised only after
						// all rows are written and the adapter closed.
						complaint = true;
				}

				adapter.endCell();
			}

			adapter.endRow();
			// The count covers rows read, including rows with unknown field types.
			totalRows++;
		}

		adapter.endData();		
		adapter.endRange();
		adapter.clearRanges();
		
		if (complaint)
			throw new F1Exception((short) 48);

		return totalRows;
	}
}
