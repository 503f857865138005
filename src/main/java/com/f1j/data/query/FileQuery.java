/*
 * Query over a file source read as delimited or positional text, RSML or XML. Each time the
 * handler is fetched, its type, code page and text settings are filled in from the source file.
 * Metadata for text files is built by reading the file's first row. A refresh opens the file
 * through the book, passes the stream and the data ranges to the handler, and closes it. The
 * header-row flag is copied with the query and stored as one byte after the superclass's data.
 */
package com.f1j.data.query;

import com.f1j.data.Resources;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.RsmlHandler;
import com.f1j.data.handler.Text;
import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileQuery extends RefreshableQuery implements DataQuery {

	/**
	 * When true, column names come from the first row's cells instead of column0, column1 and so
	 * on.
	 */
	private boolean useHeaderRow = false; 

	public FileQuery(String name, File dataSource, BookImpl book) throws F1Exception {
		super(name, dataSource, book);
	}
	
	public void copyFrom(DataQuery source, CopyInfo info) throws F1Exception {
		super.copyFrom(source, info);
		FileQuery f = (FileQuery)source;
		this.useHeaderRow = f.useHeaderRow;
		return ;
	}
	
	public Obj clone(CopyInfo info) throws F1Exception {
		CopyContext cc = (CopyContext)info;
		// With a copy target the clone binds to the target's book and source, otherwise to this
		// query's; the source must be a File or the cast fails.
		BookImpl dstBook = cc.hasTarget() ? cc.targetBook : book;
		Source dstSource = cc.hasTarget() ? cc.targetSource : source;
		FileQuery sourceClone = new FileQuery(null, (File)dstSource, dstBook);
		sourceClone.copy(this, info);
		return sourceClone;
	}
	
	public void copy(Obj obj, CopyInfo info) throws F1Exception {
		super.copy(obj, info);
		FileQuery f = (FileQuery)obj;
		copyFrom(f, info);
	}
	
	public int compare(Obj other, CopyInfo info) {
		return super.compare(other, info);
	}
	
	/**
	 * Opens an input stream for the given file, resolved against the book.
	 * A malformed URL leaves the URL null.
	 * 
	 * @param bi book this query lives with
	 * @param qualifiedFile the file to open
	 * @return the opened stream
	 * @throws Exception
	 */
	private static InputStream openStream(BookImpl bi, String qualifiedFile) throws Exception {
        // If the name cannot be resolved, the null URL is still passed to VersionInfo.openStream;
        // finishRefresh and getRowSource treat a null stream as nothing to read.
        URL url = null;
        InputStream inStream = null;
        try {
        	url = VersionInfo.resolveUrl(bi, qualifiedFile);
        } catch (MalformedURLException e) {
        	;
        }
        inStream = VersionInfo.openStream(url);
        return inStream;
	}
	public short getType() {
		return 2;
	}
	
	/**
	 * Returns null for handlers that are neither RSML nor Text; for Text it always returns
	 * metadata, with a null field array when the file could not be opened or read, since every
	 * read error is swallowed.
	 */
	public QueryMetaData buildTextMetaData() {
		QueryMetaData metaData = null;
		File ds = (File)getDataSource();
		Handler handler = getDataHandler();
		if (handler instanceof RsmlHandler) {
			try {
				// RSML files carry their own metadata, which the handler parses from the stream; a
				// failed parse leaves null.
				InputStream is = openStream(((File)source).getBook(), ds.getFileName());
				try {
					metaData = ((RsmlHandler)handler).readMetaData(is);
					
				} catch (Exception e1) {
				} finally {
					is.close();
				}
				
			} catch (Exception e) {
			}	
		} else if (handler instanceof Text) {
			Text hText = (Text)handler;
			String colIdent = "column";
			StringList colNames = new StringList();
			QueryFieldInfo colFields[] = null;			
			QueryGroup groups[] = new QueryGroup[0];
			try {
				InputStream is = openStream(((File)source).getBook(), ds.getFileName());
				if (is != null) {
					// The start row is forced to 0 so the first row read is the file's first line,
					// whatever row the data starts at, and it is restored in finally.
					int oldStartRow = hText.getStartRow(); 
					hText.setStartRow(0);
					try {
						RowSource rowSrc = hText.getRowSource(null, is);
						if (rowSrc.next()) {
							// The field count of the first row fixes the column count; a row with
							// no fields leaves the field array null.
							int fields = ((QueryReader)rowSrc).getLastIndex();
							if (fields > 0) {
								colFields = new QueryFieldInfo[fields];
								for (int i=0; i < fields; ++i) {
									if (useHeaderRow) {
										// Duplicate header names get a numeric suffix: three cells
										// reading Name give Name, Name_1 and Name_2, as the loop
										// tries each suffix until one is unused. Cells that
										// sanitize alike, such as 'a b' and 'a_b', also collide
										// and become a_b and a_b_1.
										String colName = toFieldName(rowSrc.getString(i));
										String cn = colName;
										int x = 1;
										// append a counter until the name is unique
										while (colNames.indexOf(cn) != -1) {
											cn = new StringBuffer().append(colName).append("_").append(x++).toString();	
										}
										colNames.add(cn);
									} else {
										colNames.add(new StringBuffer().append(colIdent).append(i).toString());
									}
									colFields[i] = new FieldDefinition(colNames.get(i), 1024, -1);
								}
							}
						}
					} catch (Exception e1) {
					} finally {
						hText.setStartRow(oldStartRow);
						is.close();
					}
				}
			} catch (Exception e) {
				;
			}
			
			metaData = new SimpleQueryMetaData(colFields, groups);
		}
		return metaData;
	}
	
	public QueryMetaData[] getAllMetaData() {
		QueryMetaData before[] = new QueryMetaData[1];
		before[0] = buildTextMetaData();
		return before;
	}
	
	public void onPreCopy(Object owner) {
		return;
	}
	
	public String getDescription() {
		String desc = "";
		book.getLock();
		try {
			Resources r = Resources.getResources(book.getGroup());

			// The description resource depends on the handler type: 35 for delimited text, 36 for
			// positional text, 34 for any other.
			if (getDataHandlerType() == Handler.kDelimitedText) {
				desc = r.getString(35);
			} else if (getDataHandlerType() == Handler.kPositionalText) {
				desc = r.getString(36);
			} else {
				desc = r.getString(34);
			}
		} finally {
			book.releaseLock();
		}
		return desc;
	}
	
	public void resetState() {
		super.resetState();
	}
	
	public void finishRefresh(CellAdapter adapter) throws Exception {
		File ds = (File) getDataSource();
		Handler dataHandler = getDataHandler();
		InputStream is = openStream(((File)source).getBook(), ds.getFileName());
		// A null handler or a null stream ends the refresh without reading.
		if (dataHandler == null) {
			return;
		}
		if (is == null) {
			return;
		}
		try {
			// Text handlers get freshly fetched metadata (getMetaData(false)) to split rows into
			// fields; RSML and XML handlers read the stream alone; other handler types leave the
			// ranges untouched.
			if (dataHandler.getType() == Handler.kDelimitedText
					|| dataHandler.getType() == Handler.kPositionalText) {
				dataHandler.refresh(getMetaData(false), is, adapter, getDataRanges());
			} else if (dataHandler.getType() == Handler.kRSML) {
				dataHandler.refresh(is, adapter, getDataRanges());
			} else if (dataHandler.getType() == Handler.kXML) {
				dataHandler.refresh(is, adapter, getDataRanges());
			}
		} finally {
			is.close();
		}
	}

	public RowSource getRowSource() throws Exception {
		RowSource ret = null;
		File ds = (File) getDataSource();
		// Header names are applied to the mapper first so the row source sees them; the row source
		// is built with cached metadata and receives the stream unclosed.
		applyColumnNames();
		Handler dataHandler = getDataHandler();
		InputStream is = openStream(((File)source).getBook(), ds.getFileName());
		if (dataHandler == null) {
			return ret;
		}
		if (is == null) {
			return ret;
		}
		ret = dataHandler.getRowSource(getMetaData(true), is);
		return ret;
	}
	
	public Handler getDataHandler() {
		
		// Each fetch first settles the handler type and code page from the source file, so callers
		// need no separate setup step.
		updateDataHandler();
		return super.getDataHandler();
	}
	
	/**
	 * Makes a field name of a header cell's text: letters, digits and '_' are kept, anything
	 * else becomes '_'; an empty text gives "column".
	 */
	private String toFieldName(String text) {
		// Example: '  Unit Price ($) ' trims to 'Unit Price ($)' and becomes 'Unit_Price____';
		// letters outside ASCII count as letters and are kept.
		String t = text == null ? "" : text.trim();
		if (t.length() == 0)
			return "column";
		StringBuffer b = new StringBuffer(t.length());
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			b.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		return b.toString();
	}

	/**
	 * Gives the handler the source file's code page when the handler has none of its own.
	 */
	private void updateDataHandler() {
		// a query made for a source's range takes the source's file type
		if (getDataHandlerType() == Handler.kInvalid && Handler.isValidType(((File) getDataSource()).getFileType())) {
			// Only a query with no handler type yet takes the file's type and then the source
			// handler's settings; an F1Exception here is ignored and the query keeps whatever
			// handler state it reached.
			try {
				setDataHandlerType(((File) getDataSource()).getFileType());
				takeSettings(getDataSource().getDataHandler(), super.getDataHandler());
			} catch (F1Exception e) {
			}
		}
		Handler h = super.getDataHandler();
		short cp = ((File) getDataSource()).getCodePage();
		if (h != null && h.getCodePage() == 0 && cp != 0)
			h.setCodePage(cp);
	}

	/**
	 * Gives the query's new handler the settings the source's handler carries (as the data source
	 * loader and the older file records set them on the source).
	 */
	private static void takeSettings(Handler from, Handler to) throws F1Exception {
		to.setCodePage(from.getCodePage());
		if (from instanceof Text) {
			Text f = (Text) from, t = (Text) to;
			t.setStartRow(f.getStartRow());
			// Column names and data formats are copied index by index; a null array copies
			// nothing.
			String names[] = f.getColumnNames();
			for (int i = 0; names != null && i < names.length; i++)
				t.setColumnName(i, names[i]);
			int formats[] = f.getColumnDataFormats();
			for (int i = 0; formats != null && i < formats.length; i++)
				t.setColumnDataFormat(i, formats[i]);
		}
		if (from instanceof DelimitedText) {
			DelimitedText f = (DelimitedText) from, t = (DelimitedText) to;
			// For delimited text the delimiters, consecutive-delimiter merging and text qualifier
			// follow; for positional text the positions are copied only when the source handler
			// has some.
			t.setDelimiters(f.getDelimiters());
			t.setTreatConsecutiveDelimitersAsOne(f.isTreatConsecutiveDelimitersAsOne());
			t.setTextQualifier(f.getTextQualifier());
		} else if (from instanceof PositionalText && ((PositionalText) from).getDataPositions() != null)
			((PositionalText) to).setDataPositions(((PositionalText) from).getDataPositions());
	}

	public boolean getUseHeaderRow() {
		return this.useHeaderRow;
	}

	public void setUseHeaderRow(boolean val) {
		this.useHeaderRow = val;
		// Changing the flag re-runs the handler update but rebuilds no metadata or mapper.
		updateDataHandler();
	}
	
	/** Takes the column names the text handler now has. */
	public void updateColumns() throws Exception {
		applyColumnNames();
	}

	public void applyColumnNames() throws Exception {
		// Only delimited and positional handlers have column names to apply; other types leave the
		// mapper alone.
		if (getDataHandlerType() == Handler.kDelimitedText
					|| getDataHandlerType() == Handler.kPositionalText) {
			String columnNames[] = ((Text)super.getDataHandler()).getColumnNames();
			if (columnNames != null) {
				MetaDataMapper rm = getMapper();
				if (rm == null) {
					setMapper(rm = new MetaDataMapper(getMetaData(true), this));
				}
				for (int i=0; i < columnNames.length; ++i) {
					// Empty names and columns already renamed keep their names: names {'', 'Qty'}
					// with column 1 not renamed set only field 1 to Qty.
					if (columnNames[i].length() > 0 && ! rm.isRenamed(i)) {
						rm.setFieldName(i, columnNames[i]);
					}
				}
			}
		}
	}
	
	protected void applyMetaData(QueryMetaData data[], BinaryReader in) throws Exception {
		super.applyMetaData(data, in);
		// Must mirror writeTo: the flag byte follows the superclass's data; 1 means true and any
		// other value means false.
		useHeaderRow = (in.readUByte() == 1);
	}
	
	public void writeTo(DataWriter out) throws Exception {
		super.writeTo(out);
		out.writeByte((byte)(useHeaderRow ? 1 : 0));
	}
}
