package com.f1j.data.handler;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.calnodor.util.Array;
import com.calnodor.util.CharWeight;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.io.InputStream;

/**
 * Text class provides IO operations for use in parsed text files.
 */
public abstract class Text extends Handler {

	/** A general-purpose data format*/
	public static final int kGeneral  = 0;

	/** A data format for cells containing text */
	public static final int kText     = 1;
	/**
	 * A data format for cells containing number, date, or general data
	 * types.
	 * @see #setColumnDataFormat
	 * @see #getColumnDataFormat
	 */
	public static final int kNumber   = 2;
	/**
	 * M/D/Y data format
	 * 
	 */	
	public static final int kDateMDY  = 3;
	
	/**
	 * D/M/Y data format
	 */
	public static final int kDateDMY  = 4;
	
	/**
	 * Y/M/D data format
	 */	
	public static final int kDateYMD  = 5;

	/**
	 * M/Y/D data format
	 */
	public static final int kDateMYD  = 6;

	/**
	 * D/Y/M data format
	 */
	public static final int kDateDYM  = 7;

	/**
	 * Y/D/M data format
	 */
	public static final int kDateYDM  = 8;
	/**
	 * The data is ignored 
	 */ 
	public static final int kSkip     = 9;

	
	/**
	 * A limit of -1 means lines are not limited by this handler.
	 */
	protected int lineLimit = -1;
	protected int startRow = 0;

	protected Array columns = new Array();

	/**
	 * Text collected in bleed mode; null when bleed mode is off.
	 */
	protected StringBuffer bleedText = null;	

	protected CharWeight charWeight = null;


	/**
	 * Get the data format of a column or field.
	 * @param column column number
	 * @return column int data format
	 * @see #setColumnDataFormat
	 */
	public int getColumnDataFormat(int column) {
		ColumnEntry entry;

		entry = findColumn(column);

		if (entry == null)
			return kGeneral;
		else
			return entry.format;

	}
	/**
	 * Get the data format of each column in the result.
	 */
	public int[] getColumnDataFormats() {
		int[] columnDataFormats;

		if (columns.getSize() == 0)
			return null;

		// Arrays are sized by the highest column number, so unset columns in between get defaults.
		columnDataFormats = new int[maxColumnIndex() + 1];

		int i;
		for (i = 0; i < columnDataFormats.length; i++) {
			// Columns with no entry report the general format.
			columnDataFormats[i] = kGeneral;
		}

		ColumnEntry entry;
		for (i = 0; i < columns.getSize(); i++) {
			entry = (ColumnEntry) columns.getObject(i);
			columnDataFormats[entry.column] = entry.format;
		}

		return columnDataFormats;
	}

	/**
	 * Get the name of a column.
	 * @param column The column number.
	 * @return The column name,
	 * @see #setColumnName
	 */
	public String getColumnName(int column) {
		int index = indexOfColumn(column);

		if (index == -1)
			return "";
		else {
			Object entry = columns.getObject(index);
			return ((ColumnEntry) entry).name;
		}
	}
	
	/**
	 * Get the name of each column in the result set.
	 * @return The column names.
	 */
	public String[] getColumnNames() {

		String[] columnNames;

		if (columns.getSize() == 0)
			return null;

		columnNames = new String[maxColumnIndex() + 1];

		int i;
		for (i = 0; i < columnNames.length; i++) {
			// Columns with no entry report an empty name.
			columnNames[i] = "";
		}

		ColumnEntry entry;
		for (i = 0; i < columns.getSize(); i++) {
			entry = (ColumnEntry) columns.getObject(i);
			columnNames[entry.column] = entry.name;
		}

		return columnNames;
	}


	/**
	 * Get the limit for the number of lines that should be read from the stream
	 * @return The maximum number of rows allowed to be read-in.
	 * @see #setLineLimit
	 */
	public int getLineLimit() {
		return lineLimit;
	}

	/**
	 * Get the starting row number for importing.
	 * @return The starting row number.
	 * @see #setStartRow
	 */
	public int getStartRow() {
		return startRow;
	}

	/**
	 * Set the data format of a column or field.
	 * @param column The column number.
	 * @param format The data format. 
	 * @see #getColumnDataFormat
	 * @throws F1Exception Invalid column format.
	 */
	public void setColumnDataFormat(final int column, final int format) throws F1Exception {
		// Formats must lie from kGeneral to kSkip, 0 to 9.
		if (format < kGeneral || format > kSkip)
			throw new F1Exception((short) 2);

		ColumnEntry entry = findColumn(column);

		if (entry == null) {
			entry = new ColumnEntry(column, format, "");

			columns.add(entry);
		} else {
			entry.format = format;
		}
	}

	/**
	 * Set the name of a column.
	 * @param column The column number.
	 * @param name The column name.	 
	 * @see #getColumnName
	 * @throws F1Exception Duplicate column name.
	 */
	public void setColumnName(final int column, final String name) throws F1Exception {
		// Name check runs before any change, so a rejected name leaves the column untouched.
		checkColumnName(column, name);

		ColumnEntry entry = findColumn(column);

		if (entry == null) {
			entry = new ColumnEntry(column, Text.kGeneral, name);

			columns.add(entry);
		} else {
			entry.name = name;
		}
	}


	/**
	 * Set linelimit
	 * @param lineLimit int limit
	 * @see #getLineLimit
	 */
	public void setLineLimit(int lineLimit) {
		this.lineLimit = lineLimit;
	}

	/** 
	 * Set the starting row of the file to be loaded into the DataRange.
	 * @param startRow int row
	 * @see #getStartRow
	 */
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	/**
	 * Set the bleed mode for the imported text file.
	 * @param bBleedMode boolean
	 * @see #getBleedText	 
	 */
	public void setBleedMode(boolean bBleedMode) {
		// Turning bleed mode on always starts a new empty buffer, discarding any earlier text.
		if (bBleedMode)
			bleedText = new StringBuffer();
		else	
			bleedText = null;
	}

	/**
	 * Bleed Text
	 * @return Stringbuffer text
	 * @see #setBleedMode	 
	 */
	public StringBuffer getBleedText() {
		return bleedText;
	}


	private int maxColumnIndex()
	{
		// The scan starts one past the last index; that slot is expected to yield null and is
		// skipped.
		int c = columns.getSize();
		int maxIndex = -1;

		while (c >= 0)
		{
			ColumnEntry entry = (ColumnEntry) columns.getObject(c);

			if (entry != null)
				maxIndex = Math.max(maxIndex, entry.column);

			c--;
		}

		return maxIndex;
	}


	/**
	 * Returns the position in the list, not the column number; -1 when absent.
	 */
	private int indexOfColumn(int column)
	{
		int c = columns.getSize();

		while (c >= 0)
		{
			ColumnEntry entry = (ColumnEntry) columns.getObject(c);

			if ((entry != null) && (entry.column == column))
				return c;

			c--;
		}

		return -1;
	}

	private void checkColumnName(int column, String name) throws F1Exception {
		int c;
		ColumnEntry entry;

		c = columns.getSize();

		// A name already used by a different column, compared ignoring case, raises error 57;
		// empty or null names are never checked.
		while (c >= 0) {
			entry = (ColumnEntry) columns.getObject(c);

			if (entry != null)
				if ((name != null) && (name.length() > 0)) {
					if (getGroup().equalsSafeIgnoreCase(name, entry.name)) {
						if (column != entry.column) {
							throw new F1Exception((short) 57);
						}
					}
				}

			c--;
		}
	}
	
	private ColumnEntry findColumn(int column) {
		int index = indexOfColumn(column);

		if (index == -1)
			return null;
		else {
			return (ColumnEntry) columns.getObject(index);
		}
	}

	/**
	 * Returns a row source that produces a list of strings.
	 * @param qd query metadata
	 * @param is input stream for a delimited-text format
	 * @return RowSource RowSource
	 * DataSource.
	 */
	public abstract RowSource getRowSource(QueryMetaData qd, InputStream is) throws Exception;

	/**
	 * Data format and name of one column.
	 */
	private class ColumnEntry extends Obj {
		int column;
		int format;
		String name;

		ColumnEntry(int column, int format, String name) {
			this.column = column;
			this.format = format;
			this.name = name;
		}
	}
}
