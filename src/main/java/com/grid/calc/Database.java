/*
 * Implements DataBase filtering over three single-range references: a database range whose first
 * row holds column headers, a criteria range, and an extract range. Each range can be set from
 * text, parsed with the group's locale info, or copied from a NameExpression. extract() runs three
 * steps that share state through fields. filterRows turns the criteria cells into a grid of
 * Criteria. collectMatchingRows lists the database rows that satisfy any criteria row. extractRows
 * copies the listed rows' columns under the extract headers. computeStatistics reads the same
 * matchedRows and matchCount, so it depends on a prior collectMatchingRows call.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataBase;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.StringComparator;
import com.calnodor.util.TextBuffer;

public class Database implements DataBase {
	SheetImpl databaseSheet;
	SheetImpl criteriaSheet;
	SheetImpl extractSheet;
	String databaseRange;
	String criteriaRange;
	String extractRange;
	NameExpression databaseRef;
	NameExpression criteriaRef;
	NameExpression extractRef;
	StringComparator[] comparators;
	/**
	 * Holds one row per data row of the criteria range. In each row, filterRows clears the slot
	 * after the last filled one, and collectMatchingRows walks the row until it reaches an entry
	 * whose operator is -1. Only the first resultRowCount rows are current.
	 */
	Criteria[][] resultRows;
	int savedState;
	int resultRowCount;
	/**
	 * The allocated size of resultRows. ensureCapacity only grows these values, and the Criteria
	 * objects already allocated are reused on later runs.
	 */
	int allocatedRows;
	int allocatedCols;
	/**
	 * Holds absolute sheet row numbers in ascending order, and only the first matchCount entries
	 * are valid. The array is replaced with a new, larger one when needed, without copying the old
	 * contents.
	 */
	int[] matchedRows;
	int matchedCapacity;
	int matchCount;
	/**
	 * Both arrays are indexed by output column, relative to the extract range, and are reallocated
	 * only when the extract range is wider than columnCapacity.
	 */
	int[] columnMap;
	int columnCapacity;
	int[] runLengths;
	EvalContext engine;
	CellRange extractTarget;
	CellRange sourceTarget;
	/**
	 * These accumulators are written by computeStatistics. countAll counts numbers only,
	 * countValues counts every non-empty cell, and countNumeric counts numbers plus, in compat
	 * mode, logicals and text. sumValuesSecond receives numbers only, while sumValues also adds
	 * logicals as 1 or 0.
	 */
	double countAll;
	double countNumeric;
	double countValues;
	double maxValue;
	double minValue;
	double sumValues;
	double sumValuesSecond;
	double sumSquares;
	double productValues;
	int fieldIndex;
	/**
	 * A copy of the field cell in the first matched row, or cleared when that cell is empty.
	 */
	Cell firstRowCell;
	/**
	 * Set only when extractRows reaches its end.
	 */
	int rowsSelected;
	public Database() {
		this.comparators = null;
		this.engine = null;
		this.databaseSheet = null;
		this.criteriaSheet = null;
		this.extractSheet = null;
		this.databaseRange = null;
		this.criteriaRange = null;
		this.extractRange = null;
		this.databaseRef = new NameExpression();
		this.criteriaRef = new NameExpression();
		this.extractRef = new NameExpression();
		this.resultRows = null;
		this.resultRowCount = 0;
		this.allocatedRows = 0;
		this.allocatedCols = 0;
		this.matchedRows = null;
		this.matchedCapacity = 0;
		this.columnMap = null;
		this.columnCapacity = 0;
		this.runLengths = null;
		this.extractTarget = new CellRange();
		this.sourceTarget = new CellRange();
		this.firstRowCell = new Cell();
	}
	/**
	 * Keeps the EvalContext for this instance; every other field starts as in the no-argument
	 * constructor.
	 */
	Database(EvalContext context) {
		this();
		this.engine = context;
	}
	/**
	 * All three sheets must be set, and their books must belong to the same non-null group;
	 * otherwise error code 2 is thrown before any work is done.
	 */
	public void extract() throws F1Exception {
		if (this.databaseSheet != null && this.criteriaSheet != null
				&& this.extractSheet != null
				&& this.databaseSheet.book.getGroup() != null
				&& this.databaseSheet.book.getGroup() == this.criteriaSheet.book
						.getGroup()
				&& this.databaseSheet.book.getGroup() == this.extractSheet.book
						.getGroup()) {
			// The saved value is written back in the finally block, so it is restored even when
			// one of the three steps throws.
			int state = this.savedState;
			try {
				// A false argument selects the strict mode, in which every non-empty criteria cell
				// needs a text header that names a database column.
				this.filterRows(false);
				this.collectMatchingRows();
				this.extractRows();
			} finally {
				this.savedState = state;
			}

		} else {
			throw new F1Exception((short) 2);
		}
	}
	public int getCountLastRowsSelected() {
		return this.rowsSelected;
	}
	public String getCriteriaRange() {
		return this.criteriaRange;
	}
	public String getDatabaseRange() {
		return this.databaseRange;
	}
	public String getExtractRange() {
		return this.extractRange;
	}
	/**
	 * The non-Local setters take the group's locale info chosen by a fixed argument, while the
	 * Local setters use the no-argument form. Both kinds end in the same apply method.
	 */
	public void setCriteria(Sheet sheet, String range) throws F1Exception {
		this.applyCriteria(sheet, range,
				sheet.getBook().getGroup()
						.getBasicLocaleInfo((byte) 2 << 28));
	}
	public void setCriteriaLocal(Sheet sheet, String range) throws F1Exception {
		this.applyCriteria(sheet, range, sheet.getBook().getGroup()
				.getBasicLocaleInfo());
	}
	/**
	 * The sheet and range text are cleared first, so a null or empty range leaves the criteria
	 * unset and a later extract throws. criteriaRef is replaced before the count check, so a
	 * multi-range result stays in it even though an exception is thrown.
	 */
	private void applyCriteria(Sheet sheet, String range, BasicLocaleInfo info)
			throws F1Exception {
		this.criteriaSheet = null;
		this.criteriaRange = "";
		if (range != null && range.length() != 0) {
			this.criteriaRef = this.resolveRange(sheet, range, info);
			if (this.criteriaRef.getRangeCount() != 1) {
				throw new F1Exception((short) 14);
			} else {
				this.criteriaRange = range;
				this.criteriaSheet = this.criteriaRef.sheet;
			}
		}
	}
	/**
	 * Copies the ranges into the existing criteriaRef and leaves the range text empty. Unlike
	 * applyCriteria, it does no range-count check.
	 */
	public void setCriteriaRef(NameExpression ref) {
		this.criteriaSheet = ref.sheet;
		this.criteriaRange = "";
		this.criteriaRef.assignRanges(ref);
	}
	public void setDatabaseRef(NameExpression ref) {
		this.databaseSheet = ref.sheet;
		this.databaseRange = "";
		this.databaseRef.assignRanges(ref);
	}
	public void setDatabase(Sheet sheet, String range) throws F1Exception {
		this.applyDatabase(sheet, range,
				sheet.getBook().getGroup()
						.getBasicLocaleInfo((byte) 2 << 28));
	}
	public void setDatabaseLocal(Sheet sheet, String range) throws F1Exception {
		this.applyDatabase(sheet, range, sheet.getBook().getGroup()
				.getBasicLocaleInfo());
	}
	private void applyDatabase(Sheet sheet, String range, BasicLocaleInfo info)
			throws F1Exception {
		this.databaseSheet = null;
		this.databaseRange = "";
		if (range != null && range.length() != 0) {
			this.databaseRef = this.resolveRange(sheet, range, info);
			if (this.databaseRef.getRangeCount() != 1) {
				throw new F1Exception((short) 14);
			} else {
				this.databaseRange = range;
				this.databaseSheet = this.databaseRef.sheet;
			}
		}
	}
	public void setExtract(Sheet sheet, String range) throws F1Exception {
		this.applyExtract(sheet, range,
				sheet.getBook().getGroup()
						.getBasicLocaleInfo((byte) 2 << 28));
	}
	public void setExtractLocal(Sheet sheet, String range) throws F1Exception {
		this.applyExtract(sheet, range, sheet.getBook().getGroup()
				.getBasicLocaleInfo());
	}
	private void applyExtract(Sheet sheet, String range, BasicLocaleInfo info)
			throws F1Exception {
		this.extractSheet = null;
		this.extractRange = "";
		if (range != null && range.length() != 0) {
			this.extractRef = this.resolveRange(sheet, range, info);
			if (this.extractRef.getRangeCount() != 1) {
				throw new F1Exception((short) 14);
			} else {
				this.extractRange = range;
				this.extractSheet = this.extractRef.sheet;
			}
		}
	}
	/**
	 * The text is evaluated as a formula at row 0, column 0 of the sheet. The result must yield
	 * ranges on a sheet in the same book, or error 7 is thrown. A sheet that is not a SheetImpl
	 * gives error 1.
	 */
	NameExpression resolveRange(Sheet sheet, String range, BasicLocaleInfo info)
			throws F1Exception {
		if (sheet instanceof SheetImpl) {
			EvalResult result = ((SheetImpl) sheet).book.getCalcEngine().evaluate(range,
					(SheetImpl) sheet, 0, 0, false, info);
			NameExpression ref = new NameExpression();
			if (result.collectRanges(ref) && ref.sheet != null
					&& ref.sheet.getBook() == sheet.getBook()) {
				return ref;
			} else {
				throw new F1Exception((short) 7);
			}
		} else {
			throw new F1Exception((short) 1);
		}
	}
	/**
	 * The first row of the criteria range holds headers, and each later row becomes one criteria
	 * row. A true argument switches to the lenient rules below. Entries are taken from resultRows
	 * and reused instead of allocated.
	 */
	void filterRows(boolean lenient) throws F1Exception {
		CellRange criteriaArea = this.criteriaRef.getRange(0);
		CellRange databaseArea = this.databaseRef.getRange(0);
		SheetImpl critSheet = this.criteriaRef.sheet;
		SheetImpl dbSheet = this.databaseRef.sheet;
		int headerRow = criteriaArea.getFirstRow();
		int lastRow = criteriaArea.getLastRow();
		int firstCol = criteriaArea.getFirstCol();
		int lastCol = criteriaArea.getLastCol();
		int rowCount = lastRow - headerRow;
		int colCount = lastCol + 1 - firstCol;
		int dbHeaderRow = databaseArea.getFirstRow();
		int dbFirstCol = databaseArea.getFirstCol();
		int dbLastCol = databaseArea.getLastCol();
		// The extra column leaves room for the terminating entry. For example, criteria A1:C3
		// gives rowCount 2 and colCount 3, so ensureCapacity(2, 4) is called.
		this.ensureCapacity(rowCount, colCount + 1);

		for (int row = headerRow + 1; row <= lastRow; ++row) {
			int slot = 0;

			for (int col = firstCol; col <= lastCol; ++col) {
				FormulaCell2 cell = critSheet.getCell(row, col);
				if (cell != null) {
					Criteria criteria = this.resultRows[row - (headerRow + 1)][slot];
					boolean useFormula = false;
					int column = -1;
					Cell header = critSheet.getCell(headerRow, col);
					// In strict mode, every non-empty cell must have a matching header and is sent
					// to the formula path. A cell without a formula then falls through to the
					// value test below.
					if (!lenient) {
						if (header == null || !header.isText()) {
							throw new F1Exception((short) 2);
						}

						column = this.findTextColumn(header.text, dbSheet, databaseArea);
						if (column == -1) {
							throw new F1Exception((short) 2);
						}

						useFormula = true;
					} else if (header != null && header.isText()
							&& (column = this.findTextColumn(header.text, dbSheet,
									databaseArea)) != -1) {
						// In lenient mode, a cell under a matching header is parsed as a formula
						// only when the database sheet is in compat mode; otherwise it is compared
						// by value.
						if ((cell.getFormula() != null) && dbSheet.compatMode) {
							useFormula = true;
						}
					} else if ((cell.getFormula() != null)) {
						useFormula = true;
					} else {
						// In lenient mode, a constant cell without a matching header is skipped in
						// compat mode. Otherwise it becomes a match-all entry only when it holds
						// text, an error, or a number or logical equal to 0; any other constant is
						// skipped.
						if (dbSheet.compatMode
								|| !cell.isText()
								&& (!cell.isNumber() && !cell.isLogical() || !(((Cell) cell).value == 0.0D))
								&& !cell.isError()) {
							continue;
						}

						criteria.clear();
						criteria.setMatchAll();
						++slot;
						continue;
					}

					// The formula text is reparsed against the database sheet, anchored at the
					// first data row and first column of the database range, always with the
					// fixed-argument locale info.
					if (useFormula && (cell.getFormula() != null)) {
						criteria.clear();
						BasicLocaleInfo info = dbSheet.book.getGroup()
								.getBasicLocaleInfo((byte) 2 << 28);
						TextBuffer formula = critSheet.getFormulaText(cell, row, col, info);
						criteria.setRange(lenient, dbSheet.book.getCalcEngine().parse(formula, dbSheet.book,
								dbSheet, dbHeaderRow + 1, dbFirstCol, 3, info), (short) column);
						++slot;
					} else if (cell.isText() || cell.isNumber()
							|| cell.isLogical() || cell.isError()) {
						// A cell that did not take the formula path adds a value criterion only if
						// it holds text, a number, a logical or an error; any other cell adds no
						// slot.
						criteria.setValue(lenient, critSheet, cell, (short) column);
						++slot;
					}
				}
			}

			// Each cell adds at most one slot, so slot never exceeds colCount. The terminator
			// therefore always fits in the colCount + 1 width.
			this.resultRows[row - (headerRow + 1)][slot].clear();
		}

		this.resultRowCount = rowCount;
	}
	/**
	 * New rows are built at the wider of the requested and current widths, so they need no
	 * widening later. New Criteria take the database sheet's group, so databaseSheet must be set.
	 */
	void ensureCapacity(int rows, int cols) {
		int width = Math.max(cols, this.allocatedCols);
		if (rows > this.allocatedRows) {
			Criteria[][] grown = new Criteria[rows][];
			if (this.allocatedRows > 0) {
				System.arraycopy(this.resultRows, 0, grown, 0, this.allocatedRows);
			}

			for (int row = this.allocatedRows; row < rows; ++row) {
				Criteria[] line = new Criteria[width];
				grown[row] = line;

				for (int col = 0; col < width; ++col) {
					line[col] = new Criteria(this, this.databaseSheet.book
							.getGroup());
				}
			}

			this.resultRows = grown;
		}

		// The loop bound is the old allocatedRows, which is still unchanged here, so only the rows
		// that existed before are widened. For example, growing 2×3 to 4×5 creates rows 2 and 3
		// with 5 entries each and then widens rows 0 and 1 from 3 to 5.
		if (cols > this.allocatedCols) {
			for (int row = 0; row < this.allocatedRows; ++row) {
				Criteria[] line = new Criteria[cols];
				if (this.allocatedCols > 0) {
					System.arraycopy(this.resultRows[row], 0, line, 0,
							this.allocatedCols);
				}

				for (int col = this.allocatedCols; col < cols; ++col) {
					line[col] = new Criteria(this,
							this.databaseSheet.book.getGroup());
				}

				this.resultRows[row] = line;
			}

			this.allocatedCols = cols;
		}

		// allocatedRows is updated last, because the widening loop above needs its old value.
		if (rows > this.allocatedRows) {
			this.allocatedRows = rows;
		}
	}
	/**
	 * Scans the header row of the area from left to right and returns the absolute sheet column of
	 * the first text header that compares equal under the book group's comparison rules, or -1 if
	 * there is none.
	 */
	int findTextColumn(TextBuffer name, SheetImpl sheet, CellRange area) {
		int headerRow = area.getFirstRow();
		int lastCol = area.getLastCol();

		for (int col = area.getFirstCol(); col <= lastCol; ++col) {
			Cell header = sheet.getCell(headerRow, col);
			if (header != null && header.isText()
					&& name.compareWith(sheet.getBook().getGroup(), header.text) == 0) {
				return col;
			}
		}

		return -1;
	}
	/**
	 * Replaces matchedRows and matchCount on each call; nothing is kept from earlier runs. When
	 * resultRowCount is 0, no row matches.
	 */
	void collectMatchingRows() {
		CellRange databaseArea = this.databaseRef.getRange(0);
		SheetImpl dbSheet = this.databaseRef.sheet;
		int headerRow = databaseArea.getFirstRow();
		int lastRow = databaseArea.getLastRow();
		int firstCol = databaseArea.getFirstCol();
		int rowCount = lastRow - headerRow;
		this.matchCount = 0;
		// The array is reallocated only when it is too small; otherwise the old array is reused
		// and overwritten from index 0.
		if (rowCount > this.matchedCapacity) {
			this.matchedRows = new int[rowCount];
			this.matchedCapacity = rowCount;
		}

		for (int row = headerRow + 1; row <= lastRow; ++row) {
			boolean matched = false;
			int criteriaRow = 0;

			// A row matches when every criterion of at least one criteria row matches.
			while (!matched && criteriaRow < this.resultRowCount) {
				matched = true;
				Criteria[] line = this.resultRows[criteriaRow];
				int index = 0;

				// A criteria row whose first entry is the terminator keeps matched true and so
				// matches every row. Because the outer loop stops at the first match, each row is
				// recorded at most once.
				while (matched && line[index].operator != -1) {
					matched = line[index].matches((short) row, (short) firstCol,
							dbSheet);
					++index;
				}

				++criteriaRow;
				if (matched) {
					this.matchedRows[this.matchCount++] = row;
				}
			}
		}

	}
	/**
	 * Writes matched rows under the extract headers, bottom row first. Each output column takes
	 * the database column named by its text header, and columns without a matching header stay
	 * empty.
	 */
	void extractRows() throws F1Exception {
		CellRange databaseArea = this.databaseRef.getRange(0);
		SheetImpl dbSheet = this.databaseRef.sheet;
		int dbHeaderRow = databaseArea.getFirstRow();
		int dbFirstCol = databaseArea.getFirstCol();
		int dbLastCol = databaseArea.getLastCol();
		CellRange extractArea = this.extractRef.getRange(0);
		SheetImpl outSheet = this.extractRef.sheet;
		int outHeaderRow = extractArea.getFirstRow();
		int outLastRow = extractArea.getLastRow();
		int outFirstCol = extractArea.getFirstCol();
		int outLastCol = extractArea.getLastCol();
		int outColCount = outLastCol + 1 - outFirstCol;
		// A header-only extract range extends down to the last row of the sheet.
		if (outLastRow == outHeaderRow) {
			outLastRow = 1073741823;
		}

		// Everything below the header is cleared first, so rows left over from an earlier extract
		// do not remain.
		outSheet.clearRange(outHeaderRow + 1, outFirstCol, outLastRow, outLastCol, false, (short) 0, (short) 3, false);
		if (outColCount > this.columnCapacity) {
			this.columnMap = new int[outColCount];
			this.runLengths = new int[outColCount];
			this.columnCapacity = outColCount;
		}

		// columnMap[index] receives the absolute database column for output column index, or -1.
		int col = outFirstCol;

		int index;
		Cell header;
		for (index = 0; col <= outLastCol; ++index) {
			header = outSheet.getCell(outHeaderRow, col);
			if (header != null && header.isText()) {
				this.columnMap[index] = this.findTextColumn(header.text,
						dbSheet, databaseArea);
			} else {
				this.columnMap[index] = -1;
			}

			++col;
		}

		// Group adjacent output columns mapped to consecutive database columns into runs.
		index = 0;

		int current;
		// For example, columnMap [4,5,-1,7] becomes runLengths [2,0,0,1]: output columns 0 and 1
		// copy database columns 4 to 5 as one block, and output column 3 copies column 7. A run
		// start keeps its column in columnMap, and cells folded into a run get length 0.
		for (current = 0; current < outColCount; ++current) {
			if (current == index) {
				if (this.columnMap[current] == -1) {
					this.runLengths[index] = 0;
				} else {
					this.runLengths[index] = 1;
				}
			} else if (this.columnMap[current] < 0
					|| this.columnMap[current - 1] < 0
					|| this.columnMap[current] != this.columnMap[current - 1] + 1) {
				if (this.columnMap[current] == -1) {
					++index;

					while (index <= current) {
						this.runLengths[index] = 0;
						this.columnMap[index] = -1;
						++index;
					}
				} else {
					++index;

					while (index < current) {
						this.runLengths[index] = 0;
						this.columnMap[index] = -1;
						++index;
					}

					this.runLengths[index] = 1;
				}
			} else {
				++this.runLengths[index];
				this.runLengths[current] = 0;
			}
		}

		// When the matches do not fit, the last ones are dropped. For example, with header row 10,
		// last row 12 and 5 matches, targetRow 15 becomes 12 and remaining becomes 2, so
		// matchedRows[1] goes to row 12 and matchedRows[0] to row 11.
		int targetRow = outHeaderRow + this.matchCount;
		int remaining = this.matchCount;
		if (targetRow > outLastRow) {
			remaining -= targetRow - outLastRow;
			targetRow = outLastRow;
		}

		// Rows are filled from the bottom up and runs from right to left. targetCol is decremented
		// once per output column, so it always equals outFirstCol + run.
		while (remaining-- > 0) {
			int targetCol = outLastCol;
			int run = outColCount;

			while (run-- > 0) {
				if (this.runLengths[run] > 0) {
					this.extractTarget.set(targetRow, targetCol, targetRow, targetCol
							+ this.runLengths[run] - 1);
					this.sourceTarget.set(
							this.matchedRows[remaining], this.columnMap[run],
							this.matchedRows[remaining], this.columnMap[run]
									+ this.runLengths[run] - 1);
					outSheet.copyRange(this.extractTarget, dbSheet,
							this.sourceTarget, null, (short) 0, false,
							(short) 6);
				}

				--targetCol;
			}

			--targetRow;
		}

		if (targetRow > outLastRow) {
			throw new F1Exception((short) 28);
		} else {
			// Records matchCount, even when the output range held fewer rows than that.
			this.rowsSelected = this.matchCount;
		}
	}
	/**
	 * Gathers counts, extremes, sums and a product for one field over the rows listed by the last
	 * collectMatchingRows call. result starts as 0 and becomes an error code only on a bad field
	 * or an error cell.
	 */
	void computeStatistics(EvalContext context, Operand result, Operand field) {
		result.setNumber(0.0D);
		this.countAll = 0.0D;
		this.countNumeric = 0.0D;
		this.countValues = 0.0D;
		this.maxValue = -1.7976931348623157E308D;
		this.minValue = Double.MAX_VALUE;
		this.sumValues = 0.0D;
		this.sumValuesSecond = 0.0D;
		this.sumSquares = 0.0D;
		this.productValues = 1.0D;
		CellRange databaseArea = this.databaseRef.getRange(0);
		SheetImpl dbSheet = this.databaseRef.sheet;
		int dbHeaderRow = databaseArea.getFirstRow();
		int dbFirstCol = databaseArea.getFirstCol();
		int dbLastCol = databaseArea.getLastCol();
		// With no field, no cells are read, and both counts equal the number of matched rows.
		if (field == null) {
			this.countNumeric = (double) this.matchCount;
			this.countValues = (double) this.matchCount;
		} else {
			if (field.isNumber()) {
				// The cast truncates, so a field value of 2.9 selects field 2.
				this.fieldIndex = (int) ((Cell) field).value;
				if (this.fieldIndex < 1 || this.fieldIndex > dbLastCol - dbFirstCol + 1) {
					result.setError((short) 3);
					return;
				}

				// This turns a 1-based position into a sheet column. For example, with a database
				// range starting at column 3, field 2 gives column 4.
				this.fieldIndex = this.fieldIndex + dbFirstCol - 1;
			} else {
				if (!field.isText() || (this.fieldIndex = this.findTextColumn(
						((Cell) field).text, dbSheet, databaseArea)) == -1) {
					result.setError((short) 3);
					return;
				}
			}

			// The empty-range start values stay when no value is seen: maxValue is
			// -Double.MAX_VALUE and minValue is Double.MAX_VALUE.
			for (int index = 0; index < this.matchCount; ++index) {
				Cell cell = dbSheet.getCell(this.matchedRows[index], this.fieldIndex);
				if (cell != null) {
					if (index == 0) {
						this.firstRowCell.copyFrom(cell);
					}

					if (cell.isNumber()) {
						double value = cell.value;
						++this.countAll;
						++this.countNumeric;
						++this.countValues;
						if (value > this.maxValue) {
							this.maxValue = value;
						}

						if (value < this.minValue) {
							this.minValue = value;
						}

						this.sumValues += value;
						this.sumValuesSecond += value;
						this.sumSquares += value * value;
						this.productValues *= value;
					} else if (cell.isLogical()) {
						++this.countValues;
						// Logicals count as 1 or 0 toward the extremes, sumValues and
						// productValues. They are added to countNumeric only when the evaluating
						// sheet, not the database sheet, is in compat mode.
						double value = cell.toBoolean(context.helpers.group, false) ? 1.0D : 0.0D;
						if (value > this.maxValue) {
							this.maxValue = value;
						}

						if (value < this.minValue) {
							this.minValue = value;
						}

						if (context.sheet.compatMode) {
							++this.countNumeric;
						}

						this.sumValues += value;
						this.productValues *= value;
					} else if (cell.isText()) {
						++this.countValues;
						double value = 0.0D;
						if (value > this.maxValue) {
							this.maxValue = value;
						}

						if (value < this.minValue) {
							this.minValue = value;
						}

						if (context.sheet.compatMode) {
							++this.countNumeric;
						}

						// Text counts as 0 for the extremes and sets productValues to 0. Later
						// numbers multiply into that 0, so the product stays 0.
						this.productValues = 0.0D;
					} else if (cell.isError()) {
						++this.countValues;
						// Only the first error cell's code is kept, and later error cells add to
						// countValues only.
						if (!result.isError()) {
							result.setError(cell.getErrorCode());
						}
					}
				} else if (index == 0) {
					this.firstRowCell.clear();
				}
			}

		}
	}
}
