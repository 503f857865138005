package com.f1j.spreadsheet;

/**
 * Walks every formula record with flag 13 set across books, sheets and blocks. Headless books and
 * books outside the filter are skipped.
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

	public CellIterator(Cache cache) {
		this.cache = cache;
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
			this.setColumnSpan(0, this.sheet.getLastBlockIndex());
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
