/*
 * Builds the text import wizard: the query's data handler is set to type 2, with failures ignored,
 * and four pages follow in order: format, delimiters, field mapping, then options with the
 * intermediate XML settings shown.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * Dialog for importing DELIMITED or FIXED width text files.
 */
public class TextImportDialog extends ImportWizard {

	public TextImportDialog(JBook book, Source source, DataQuery query) {
		super(book, source, query, 826);

		try {
			getQuery().setDataHandlerType(2);
		} catch (Exception e) {
		}

		addPage(new FormatPage(this));
		addPage(new DelimiterPage(this));
		
		addPage(new FieldMappingPage(this));
		addPage(new XmlOptionsPage(this, true));
	}

}
