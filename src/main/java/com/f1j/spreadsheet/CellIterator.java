package com.f1j.spreadsheet;

/**
 * Walks every formula record with flag 13 set across books, sheets and blocks. Headless books and
 * books outside the filter are skipped. Built on a sheet instead, it walks the cells of a range of
 * that sheet row by row (start/hasFirst, next/hasNext, cell at row and col).
 */
public class CellIterator extends CellRange {
	public BookImpl book;
	public FormulaCell2 currentRecord;
	public int bookIndex;
	public int rowIndex;
	public int colIndex;
	public int sheetIndex;
	public RowData block;
	public SheetImpl sheet;
	public RelatedBooks filter;
	Cache cache;

	/** The sheet-range walk: the cell found at row and col; position and limit run over block's columns. */
	public FormulaCell2 cell;
	public int row;
	public int col;
	int position;
	int limit;
	int firstRow;
	int firstCol;
	int lastRow = Integer.MAX_VALUE;
	int lastCol = Integer.MAX_VALUE;

	public CellIterator(Cache cache) {
		this.cache = cache;
	}

	public CellIterator() {
	}

	/** Walks every cell of sheet, row by row. */
	public CellIterator(SheetImpl sheet) {
		this.sheet = sheet;
	}

	/** Walks the cells of sheet standing in rows row1 to row2 and columns col1 to col2. */
	public CellIterator(SheetImpl sheet, int row1, int col1, int row2, int col2) {
		this.sheet = sheet;
		this.firstRow = Math.max(row1, 0);
		this.firstCol = Math.max(col1, 0);
		this.lastRow = row2;
		this.lastCol = col2;
	}

	/** Moves to the first cell of the range; false when it holds none. */
	public boolean start() {
		this.row = this.firstRow - 1;
		return this.nextRow();
	}

	public boolean hasFirst() {
		return this.start();
	}

	public boolean hasNext() {
		return this.next();
	}

	/** Moves to the next cell of the range, row by row; false past the last one. */
	public boolean next() {
		do {
			if (this.position >= this.limit) {
				return this.nextRow();
			}
			this.cell = this.block.cells[++this.position];
		} while (this.cell == null);
		this.col = this.position;
		return true;
	}

	/** Moves to the first cell of the next row of the range that holds one. */
	boolean nextRow() {
		int last = Math.min(this.lastRow, this.sheet.rows.length - 1);
		while (++this.row <= last) {
			this.block = this.sheet.rows[this.row];
			if (this.block == null) {
				continue;
			}
			this.limit = Math.min(this.lastCol, this.block.getSize() - 1);
			for (this.position = this.firstCol; this.position <= this.limit; ++this.position) {
				if ((this.cell = this.block.cells[this.position]) != null) {
					this.col = this.position;
					return true;
				}
			}
		}
		this.cell = null;
		return false;
	}

	/**
	 * Starts before the first book; returns false when no record qualifies.
	 */
	public boolean reset() {
		this.bookIndex = -1;
		return this.nextBook();
	}

	/**
	 * When the current block is used up, moves on to the next block, then sheet, then book.
	 */
	public boolean advance() {
		FormulaCell2 record;
		do {
			if (this.rowIndex >= super.bottom) {
				return this.nextBlock() || this.nextSheet() || this.nextBook();
			}

			++this.rowIndex;
			record = this.block.records[this.rowIndex];
		} while (record == null || !record.isFlag13());

		this.currentRecord = record;
		return true;
	}

	boolean nextBook() {
		while (true) {
			++this.bookIndex;
			if (this.bookIndex < this.cache.getSize()) {
				this.book = this.cache.getBook(this.bookIndex);
				if (this.book.headless || this.filter != null && !this.filter.containsBook(this.book)) {
					continue;
				}

				this.sheetIndex = -1;
				if (!this.nextSheet()) {
					continue;
				}

				return true;
			}

			return false;
		}
	}

	boolean nextSheet() {
		do {
			++this.sheetIndex;
			if (this.sheetIndex >= this.book.getSheetCount()) {
				return false;
			}

			this.sheet = this.book.sheets[this.sheetIndex];
			this.setRow1(0);
			this.setRow2(this.sheet.getLastBlockIndex());
			this.colIndex = -1;
		} while (!this.nextBlock());

		return true;
	}

	/**
	 * Null blocks and blocks without a qualifying record are skipped; the scan stops at the span's
	 * right edge.
	 */
	boolean nextBlock() {
		while (true) {
			if (this.colIndex < super.right) {
				++this.colIndex;
				this.block = this.sheet.blocks[this.colIndex];
				if (this.block == null) {
					continue;
				}

				super.top = 0;
				this.rowIndex = 0;
				super.bottom = this.block.getLastIndex();

				for (; this.rowIndex <= super.bottom; ++this.rowIndex) {
					FormulaCell2 record = this.block.records[this.rowIndex];
					if (record == null || !record.isFlag13()) {
						continue;
					}

					this.currentRecord = record;
					return true;
				}

				continue;
			}

			return false;
		}
	}
}
