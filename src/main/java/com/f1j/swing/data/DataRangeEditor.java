/*
 * Binds and drives the name field, range field and "current sheet"/"new sheet" radio buttons that
 * a data range dialog uses to create, rename or move a data range. `initControls` must run first,
 * because every other method dereferences the controls it fetches by id from `dialog`. `loadRange`
 * fills the fields either from an existing range or from the book's selection with a generated
 * unique name. `commitRange` reads them back, parses the reference, picks or inserts the target
 * sheet, then creates or renames and moves the range. `handleRadioEvent` strips or restores the
 * quoted sheet prefix on the range text; `sheetName` carries the remembered prefix between all of
 * these calls.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentBase;
import com.f1j.swing.tools.ComponentException;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DataRangeEditor
{
	/**
	 * Source of the controls, looked up by numeric id, and of localized strings via `getString`.
	 */
	private ComponentBase dialog;

	private JTextField nameField;
	private JTextField rangeField;
	private JRadioButton currentSheetButton;
	private JRadioButton newSheetButton;
	/**
	 * Sheet prefix remembered across `loadRange`, `commitRange` and radio toggles; set to null
	 * when a prefix update throws.
	 */
	private String sheetName;
	private JBook book;
	private DataRangeCollection rangeCollection;
	private DataRange dataRange;
	/**
	 * When true and "new sheet" is chosen, `commitRange` deletes the edited range and hands its
	 * query to the newly created one.
	 */
	private final boolean replaceExisting;

	DataRangeEditor(ComponentBase dialog, boolean replaceExisting)
	{
		this.dialog = dialog;
		this.replaceExisting = replaceExisting;
	}

	DataRangeEditor(ComponentBase dialog)
	{
		this(dialog, true);
	}

	void initControls()
	{
		rangeField = dialog.textField(688);
		currentSheetButton = dialog.radioButton(665);
		newSheetButton = dialog.radioButton(689);
		nameField = dialog.textField(662);
	}

	/**
	 * A null `dataRange` means a new range is being defined; `dataQuery` is used only to generate
	 * a unique default name.
	 */
	void loadRange(
		DataRange dataRange,
		JBook book,
		DataRangeCollection rangeCollection,
		DataQuery dataQuery,
		boolean focus)
		throws Throwable
	{
		this.dataRange = dataRange;
		this.book = book;
		this.rangeCollection = rangeCollection;

		int row1 = 0;
		int col1 = 0;
		int row2 = 0;
		int col2 = 0;

		if (dataRange != null)
		{
			CellRange range = dataRange.getRange();
			row1 = range.getRow1();
			col1 = range.getCol1();
			row2 = range.getRow2();
			col2 = range.getCol2();

			this.sheetName = dataRange.getSheet().getName();
			this.nameField.setText(dataRange.getName());
		}
		else
		{
			CellRange selection = book.getSingleSelectedRange();
			row1 = selection.getRow1();
			col1 = selection.getCol1();
			row2 = selection.getRow2();
			col2 = selection.getCol2();

			String newName =
				DataManagerDlg.uniqueRangeName(rangeCollection,
					dataQuery,
					dialog.getString(799));
			this.sheetName = book.getSheetName(book.getSheet());
			this.nameField.setText(newName);
		}
		// Always starts on "current sheet", so the range text built below carries its sheet
		// prefix.
		newSheetButton.setSelected(false);
		currentSheetButton.setSelected(true);
		rangeField.setText(
			buildRangeText(false, sheetName, row1, col1, row2, col2));

		if (focus)
		{
			nameField.requestFocus();
			nameField.selectAll();
		}
	}

	JTextField getRangeField()
	{
		return rangeField;
	}

	/**
	 * Prefixes either the dialog string 554 or the quoted sheet name with '!', then the reference;
	 * a null `sheetName` yields a bare reference.
	 */
	private String buildRangeText(
		boolean withDefinedName, String sheetName,
		int row1, int col1, int row2, int col2)
	{
		TextBuffer textBuffer = new TextBuffer();
		if (withDefinedName)
		{
			textBuffer.appendString(dialog.getString(554));
			textBuffer.appendChar('!');
		}
		else
		{
			if (sheetName != null)
			{
				textBuffer.appendChar('\'');
				textBuffer.appendString(sheetName);
				textBuffer.appendChar('\'');
				textBuffer.appendChar('!');
			}
		}
		// A missing or inverted corner formats only the first cell, e.g. row1=3, row2=1 gives a
		// single-cell reference at row 3.
		if (row2 == -1 || col2 == -1 || row2 < row1 || col2 < col1)
		{
			VersionInfo.formatRef(row1, col1, true, true, textBuffer);
		}
		else
		{
			VersionInfo.formatRef(row1, col1, row2, col2,
				true, true, true, true,
				false, textBuffer);
		}
		return textBuffer.toString();
	}

	private Sheet getTargetSheet()
	{
		return book.getBook().getSheet(book.getSheet());
	}

	/**
	 * Builds "sheet!text" and compares it, ignoring case, against every defined name of the book;
	 * "new sheet" or any `F1Exception` yields false.
	 */
	private boolean hasDefinedName(String text)
	{
		try
		{
			if (newSheetButton.isSelected())
			{
				return false;
			}
			String sheetName = extractSheetName(rangeField.getText());
			StringBuffer sb;
			if (sheetName == null)
			{
				sb = new StringBuffer(getTargetSheet().getName());
			}
			else
			{
				sb = new StringBuffer(sheetName);
			}
			sb.append("!");
			sb.append(text);

			int nDefinedNameCount = book.getDefinedNameCount();
			// Defined names are indexed from 1 through the count inclusive.
			for (int i = 1; i <= nDefinedNameCount; i++)
			{
				if (book.getBook().getGroup().equalsSafeIgnoreCase(book.getDefinedName(i), sb.toString()))
				{
					return true;
				}
			}
			return false;
		}
		catch (F1Exception exb)
		{
			return false;
		}
	}

	void setDataRange( DataRange d )
	{
		dataRange = d;
	}

	/**
	 * Checks run in order: name, range text, parse, collision, name clash. Each failure throws a
	 * `ComponentException` tied to the offending field, so later steps only run on valid input.
	 */
	DataRange commitRange()
		throws Throwable
	{
		String name = BaseDataPanel.textOrNull(nameField);
		if (name == null)
		{
			throw new ComponentException(nameField, 800);
		}

		String formula = BaseDataPanel.textOrNull(rangeField);
		if (formula == null)
		{
			throw new ComponentException(rangeField, 801);
		}

		RangeRef rr = book.formulaToRangeRefLocal(formula);

		Sheet targetSheet = getTargetSheet();
		DataQuery dataQuery = null;

		// create data range in new sheet
		if (newSheetButton.isSelected())
		{
			// delete the current data target
			if (dataRange != null && replaceExisting)
			{
				// The query is kept so the range created further down on the new sheet inherits
				// it.
				dataQuery = dataRange.getQuery();
				DataRangeCollection rC = targetSheet.getDataRangeCollection();
				rC.delete(dataRange);
				dataRange = null;
			}

			book.insertSheets(0, 1);
			// Re-read after the insert, so the target is whatever sheet the book reports as
			// current afterwards.
			targetSheet = getTargetSheet();
		}
		else if (rr.getSheet1() != null)
		{
			// An explicit sheet in the typed reference takes precedence over the active sheet.
			targetSheet = rr.getSheet1();
		}

		rangeCollection = targetSheet.getDataRangeCollection();

		// do range collision tests
		boolean collides;
		// Only new ranges are tested, and only their top-left cell is passed, as both corners.
		collides = dataRange == null && ((SheetImpl)targetSheet).intersectsDataRange(rr.getRow1(), rr.getCol1(),
										rr.getRow1(), rr.getCol1());
		if (collides)
		{
			throw new ComponentException(rangeField, 744);
		}

		if (dataRange == null)
		{
			if (hasDefinedName(name))
			{
				throw new ComponentException(nameField, 565);
			}

			try { dataRange = rangeCollection.createReportRange(
					name, rr.getRow1(), rr.getCol1(),
					rr.getRow2(), rr.getCol2()); }
			catch (F1Exception e)
			{
				// Error 31 is reported on the name field; every other failure is attached to the
				// range field.
				if (e.getError() == 31)
				{
					throw new ComponentException(nameField, 918);
				}
				throw new ComponentException(rangeField, e);
			}

			if (dataQuery != null)
			{
				rangeCollection.setDataQuery(dataRange, dataQuery);
			}
			// set default options
			dataRange.setAdjustColWidth(false);
			dataRange.setCellFormattingMode((short)5);
			dataRange.setInsertMode((short)1);
			dataRange.setResetAutoColumnWidthsAfterFirstRefresh(true);
		}
		else
		{
			// Any failure while renaming is reported as error 918 on the name field.
			try{ dataRange.setName(name);}
			catch( Throwable t ){throw new ComponentException(nameField, 918);}

			// Placement is checked and the range moved by its top-left cell only; the typed
			// bottom-right corner is not applied here.
			try
			{
				((DataRangeCollectionImpl)rangeCollection).checkPlacement(dataRange, rr.getRow1(), rr.getCol1(),
							rr.getRow1(), rr.getCol1());
			}
			catch (Throwable t)
			{
				throw new ComponentException(rangeField, t);
			}

			// `move` returns the range object to use from now on, so the field is replaced.
			dataRange = dataRange.move(targetSheet, rr.getRow1(), rr.getCol1());
		}

		// switch back to the current sheet and show the resulting reference
		newSheetButton.setSelected(false);
		currentSheetButton.setSelected(true);

		sheetName = targetSheet.getName();
		// The field is rewritten with the target sheet name and the full parsed rectangle.
		rangeField.setText(buildRangeText(false, sheetName,
											rr.getRow1(), rr.getCol1(),
											rr.getRow2(), rr.getCol2()));
		return dataRange;
	}

	/**
	 * Failures while moving the cursor are silently ignored.
	 */
	void goToRangeCell()
	{
		if (dataRange != null)
		{
			try
			{
				book.setActiveCell(dataRange.getRowNumber(), dataRange.getColumnNumber());
			}
			catch( Exception ex ){}
		}
	}


	// returns the sheet name from a range reference
	private final static String extractSheetName(String formula)
	{
		// Splits at the first '!', e.g. "'My Sheet'!A1" gives "My Sheet", "S1!A1" gives "S1", and
		// text without '!' gives null.
		int pos = formula.indexOf('!');
		if (pos < 0)
		{
			return null;
		}
		String sheetName = formula.substring(0, pos);
		if (sheetName.startsWith("'"))
		{
			sheetName = sheetName.substring(1, sheetName.lastIndexOf('\''));
		}
		return sheetName;
	}

	// extracts the range name from a range reference
	private final static String extractRangeText(String formula)
	{
		// E.g. "'S'!A1:B2" gives "A1:B2".
		int pos = formula.indexOf('!');
		if (pos < 0)
		{
			// return entire text if no sheet name is included
			return formula;
		}
		return formula.substring(pos+1);
	}

	private void updateSheetPrefix()
	{
		// Switching to "new sheet" drops the prefix but remembers it for switching back.
		if (newSheetButton.isSelected())
		{
			// cut the sheet part off the range text and remember
			// its name
			sheetName = extractSheetName(rangeField.getText());
			rangeField.setText(extractRangeText(rangeField.getText()));
		}
		else
		{
			try
			{
				// Text that already has a prefix is left as typed.
				if (rangeField.getText().indexOf('!') >= 0)
				{
					return;
				}
				String sheet = null;

				if (rangeField.getText() != null)
				{
					sheet = extractSheetName(rangeField.getText());
				}

				// default logic: use the remembered sheet, then the
				// book's current sheet
				if (sheet == null)
				{
					sheet = sheetName;
				}
				if (sheet == null)
				{
					sheet = book.getSheetName(book.getSheet());
				}

				// set the sheet name into the range text
				TextBuffer sb = new TextBuffer('\'');
				sb.appendString(sheet);
				sb.appendChar('\'');
				sb.appendChar('!');
				sb.appendString(rangeField.getText());
				rangeField.setText(sb.toString());

				sheetName = sheet;
			}
			catch (Exception exb)
			{
				sheetName = null;
			}
		}
	}

	/**
	 * Any radio button source triggers the prefix update; true tells the caller the event was
	 * handled.
	 */
	boolean handleRadioEvent(ActionEvent e)
	{
		// handle radio buttons 'current sheet' and 'new sheet'
		if (e.getSource() instanceof JRadioButton)
		{
			updateSheetPrefix();
			return true;
		}
		return false;
	}
}
