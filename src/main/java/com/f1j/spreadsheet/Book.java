/*
 * Declares the operations a workbook offers to the rest of the spreadsheet package. These run from
 * sheet and defined-name management, through recalculation, iteration and report settings, to file
 * input and output. The interface has no state or behaviour of its own. Because it extends Model,
 * Constants and ParseConstants, their members belong to the same type, so implementers and callers
 * reach those constants through Book.
 */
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
	 *  @param listener BookListener to add to this Book.
	 */
	void addBookListener(BookListener listener);

	/**
	 *  Removes a BookListener from the Book.
	 *  @param listener BookListener to remove from this book.
	 */
	void removeBookListener(BookListener listener);

	void gc(boolean collectBook, boolean collectEngine);

	Font2 getDefaultFont();

	CellFormat2 getDefaultFormat();

	/**
	 * Takes two sheet/row/col triples, so one call covers a block of cells rather than a single
	 * cell.
	 */
	CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
		throws F1Exception;

	Palette getPalette();

	Sheet getSheet(int index);

	int getSheetCount();

	void insertSheets(int index, int count) throws F1Exception;

	void deleteSheets(int index, int count) throws F1Exception;

	/**
	 * The formula text is read relative to the given sheet index and row/col, with the supplied
	 * BasicLocaleInfo. Failures arrive as F1Exception rather than a null result.
	 */
	NameExpression getRegion(String formula, int sheetIndex, int row, int col, BasicLocaleInfo info)
		throws F1Exception;

	void recalc() throws F1Exception;

	void forceRecalc();

	BookViewInfo getBookViewInfo();

	void setNumSheets(int count) throws F1Exception;

	/**
	 * Two overloads accept the locale either as a BasicLocaleInfo or as an int.
	 */
	String[] getValueFormats(int kind, BasicLocaleInfo info);

	String[] getValueFormats(int kind, int locale);

	Book findBook(String bookName);

	int getIterationMax();

	void setIterationMax(int max);

	double getIterationMaxChange();

	void setIterationMaxChange(double maxChange);

	String formatRCNr(int row, int col, boolean rowAbsolute, boolean colAbsolute);

	String getHyperlinkBase();

	void setHyperlinkBase(String base);

	void copyAll(Book book) throws F1Exception;

	/**
	 * The read overloads form two families. Forms taking ReadParams return ReadResults; the rest
	 * return a short. Sources are an InputStream, a byte array, a path or a blob. Only the plain
	 * byte-array forms omit IOException.
	 */
	ReadResults read(InputStream stream, ReadParams params) throws IOException, F1Exception;

	ReadResults read(byte[] data, ReadParams params) throws F1Exception;

	short read(InputStream stream) throws IOException, F1Exception;

	/**
	 * Same as read(InputStream) but with an explicit short codePage.
	 */
	short read(InputStream stream, short codePage) throws IOException, F1Exception;

	short read(String path) throws IOException, F1Exception;

	ReadResults read(String path, ReadParams params) throws IOException, F1Exception;

	short read(byte[] data) throws F1Exception;

	short readFromBlob(byte[] data) throws IOException, F1Exception;

	ReadResults readFromBlob(byte[] data, ReadParams params) throws IOException, F1Exception;

	/**
	 * The write overloads pick the output format by a short fileType or by WriteParams. Forms
	 * without a stream or path return the bytes. Stream and path forms return a boolean instead.
	 */
	byte[] write(Sheet sheet, short fileType) throws F1Exception;

	byte[] write(Sheet sheet, WriteParams params) throws F1Exception;

	boolean write(Sheet sheet, OutputStream stream, short fileType) throws IOException, F1Exception;

	boolean write(Sheet sheet, OutputStream stream, WriteParams params) throws IOException, F1Exception;

	boolean write(Sheet sheet, OutputStream stream, short fileType, short codePage)
		throws IOException, F1Exception;

	boolean write(Sheet sheet, String path, short fileType) throws IOException, F1Exception;

	boolean write(Sheet sheet, String path, WriteParams params) throws IOException, F1Exception;

	/**
	 * writeToBlob has a no-argument form and a form taking a Sheet and WriteParams.
	 */
	byte[] writeToBlob() throws F1Exception;

	byte[] writeToBlob(Sheet sheet, WriteParams params) throws F1Exception;

	void setReportCallback(String callback) throws F1Exception;

	String getReportCallback();

	void setCallbackDir(String dir) throws F1Exception;

	String getCallbackDir();

	void setPromptForReportParameters(boolean prompt);

	boolean getPromptForReportParameters();

	void setName(String bookName);

	String getName();

	String getGroupName();

	void setGroupName(String groupName) throws F1Exception;

	int getDefinedNameCount();

	String getDefinedName(String text, int row, int col) throws F1Exception;

	/**
	 *  Deletes the given defined name.
	 *  @param text the name to be deleted
	 */
	void deleteDefinedName(String text) throws F1Exception;

	/**
	 * setDefinedName comes in two groups, with or without a Sheet. Each group takes either a
	 * single short flags value or separate report, runTime and valueType arguments.
	 */
	void setDefinedName(String name, String formula, Sheet sheet, int row, int col)
		throws F1Exception;

	void setDefinedName(String name, String formula, Sheet sheet, int row, int col, short flags)
		throws F1Exception;

	void setDefinedName(
		String name,
		String formula,
		Sheet sheet,
		int row,
		int col,
		boolean report,
		boolean runTime,
		short valueType)
		throws F1Exception;

	void setDefinedName(String name, String formula, int row, int col) throws F1Exception;

	void setDefinedName(String name, String formula, int row, int col, short flags)
		throws F1Exception;

	void setDefinedName(
		String name,
		String formula,
		int row,
		int col,
		boolean report,
		boolean runTime,
		short valueType)
		throws F1Exception;

	boolean isAutoRecalc();

	void setAutoRecalc(boolean enabled);

	BookViewInfo getViewInfo();

	void setViewInfo(BookViewInfo info);

	String getVersionString();

	ReadResults getReadResults();

	int convertColWidth(int width, boolean toTwips);

	DataSourceCollection getDataSourceCollection();

	/**
	 * The modified count is a long in both directions.
	 */
	void setModifiedCount(long count);

	long getModifiedCount();

	boolean isIterationEnabled();

	void setIterationEnabled(boolean enabled);

	boolean isContainsDataRange();

	boolean isColWidthInTwips();

	FillListSet getAutoFiller();

	void setPrecisionAsDisplayed(boolean enabled);

	boolean isPrecisionAsDisplayed();

	short getColWidthUnits();
}
