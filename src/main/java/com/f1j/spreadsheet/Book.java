package com.f1j.spreadsheet;

import com.f1j.data.DataSourceCollection;
import com.f1j.mvc.Model;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ParseConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Book interface
 */
public interface Book extends Model, Constants, ParseConstants
{
	void initBook();

	void checkRecalc();

	int getVersion();

	short getReportMode();

	void setReportMode(short mode);

	boolean isReportModeDesign();

	/**
	 *  Adds a BookListener to the Book.
	 *  @param l BookListener to add to this Book.
	 */
	void addBookListener(BookListener l);

	/**
	 *  Removes a BookListener from the Book.
	 *  @param l BookListener to remove from this book.
	 */
	void removeBookListener(BookListener l);

	void gc(boolean immediateGC, boolean recalcFormulas);

	Font2 getDefaultFont();

	CellFormat2 getDefaultFormat();

	CellFormat getCellFormat(int sheet, int startRow, int startCol, int endRow, int endCol, int flags)
		throws F1Exception;

	Palette getPalette();

	Sheet getSheet(int sheet);

	int getSheetCount();

	void insertSheets(int bpos, int count) throws F1Exception;

	void deleteSheets(int bpos, int count) throws F1Exception;

	NameExpression getRegion(String name, int firstSheet, int lastSheet, int flags, BasicLocaleInfo bli)
		throws F1Exception;

	void recalc() throws F1Exception;

	void forceRecalc();

	BookViewInfo getBookViewInfo();

	void setNumSheets(int sheets) throws F1Exception;

	String[] getValueFormats(int nLocale, BasicLocaleInfo bli);

	String[] getValueFormats(int nLocale, int flag);

	Book findBook(String bookName);

	int getIterationMax();

	void setIterationMax(int iterationMax);

	double getIterationMaxChange();

	void setIterationMaxChange(double iterationMaxChange);

	String formatRCNr(int row, int col, boolean isRowAbs, boolean isColAbs);

	String getHyperlinkBase();

	void setHyperlinkBase(String sBase);

	void copyAll(Book fromBook) throws F1Exception;

	ReadResults read(InputStream inStream, ReadParams rp) throws IOException, F1Exception;

	ReadResults read(byte[] inBuf, ReadParams rp) throws F1Exception;

	short read(InputStream inStream) throws IOException, F1Exception;

	short read(InputStream inStream, short format) throws IOException, F1Exception;

	short read(String uri) throws IOException, F1Exception;

	ReadResults read(String uri, ReadParams rp) throws IOException, F1Exception;

	short read(byte[] inputBuffer) throws F1Exception;

	short readFromBlob(byte[] blob) throws IOException, F1Exception;

	ReadResults readFromBlob(byte[] blob, ReadParams rp) throws IOException, F1Exception;

	byte[] write(Sheet sheet, short format) throws F1Exception;

	byte[] write(Sheet sheet, WriteParams wp) throws F1Exception;

	boolean write(Sheet sheet, OutputStream outStream, short format) throws IOException, F1Exception;

	boolean write(Sheet sheet, OutputStream outStream, WriteParams wp) throws IOException, F1Exception;

	boolean write(Sheet sheet, OutputStream outStream, short format, short wragnler)
		throws IOException, F1Exception;

	boolean write(Sheet sheet, String uri, short format) throws IOException, F1Exception;

	boolean write(Sheet sheet, String uri, WriteParams wp) throws IOException, F1Exception;

	byte[] writeToBlob() throws F1Exception;

	byte[] writeToBlob(Sheet sheet, WriteParams wp) throws F1Exception;

	void setReportCallback(String fileName) throws F1Exception;

	String getReportCallback();

	void setCallbackDir(String path) throws F1Exception;

	String getCallbackDir();

	void setPromptForReportParameters(boolean state);

	boolean getPromptForReportParameters();

	void setName(String nameError);

	String getName();

	String getGroupName();

	void setGroupName(String name) throws F1Exception;

	int getDefinedNameCount();

	String getDefinedName(String val, int direction, int resolve) throws F1Exception;

	/**
	 *  Deletes the given defined name.
	 *  @param defName the name to be deleted
	 */
	void deleteDefinedName(String defName) throws F1Exception;

	void setDefinedName(String definedName, String nameExpression, Sheet sheet, int refType, int refExpr)
		throws F1Exception;

	void setDefinedName(String definedName, String nameExpression, Sheet sheet, int refType, int refExpr, short comment)
		throws F1Exception;

	void setDefinedName(
		String definedName,
		String nameExpression,
		Sheet sheet,
		int refType,
		int refExpr,
		boolean visible,
		boolean prompt,
		short comment)
		throws F1Exception;

	void setDefinedName(String definedName, String nameExpression, int refType, int refExpr) throws F1Exception;

	void setDefinedName(String definedName, String nameExpression, int refType, int refExpr, short comment)
		throws F1Exception;

	void setDefinedName(
		String definedName,
		String nameExpression,
		int refType,
		int refExpr,
		boolean visible,
		boolean prompt,
		short comment)
		throws F1Exception;

	boolean isAutoRecalc();

	void setAutoRecalc(boolean calcMode);

	BookViewInfo getViewInfo();

	void setViewInfo(BookViewInfo info);

	String getVersionString();

	ReadResults getReadResults();

	int convertColWidth(int width, boolean toTwips);

	DataSourceCollection getDataSourceCollection();

	void setModifiedCount(long l);

	long getModifiedCount();

	boolean isIterationEnabled();

	void setIterationEnabled(boolean iterationEnabled);

	boolean isContainsDataRange();

	boolean isColWidthInTwips();

	FillListSet getAutoFiller();

	void setPrecisionAsDisplayed(boolean b);

	boolean isPrecisionAsDisplayed();

	short getColWidthUnits();
}
