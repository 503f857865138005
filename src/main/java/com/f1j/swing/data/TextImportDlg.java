package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * Import dialog for delimited text files.
 */
class TextImportDlg extends TextImportDialog {
	/**
	 * Only passes the book, source and query on; TextImportDialog does the work.
	 */
	TextImportDlg(JBook book, Source source, DataQuery query) {
		super(book, source, query);
	}
}
