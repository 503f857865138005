package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * The dialog class for Importing a XML file to a Book.
 */
public class XmlImportDialog extends ImportWizard  {

	public XmlImportDialog(JBook book, Source source, DataQuery query) {
		super(book, source, query, 828);

		try {
			// Handler type 5 is expected to yield an RsmlHandler, which XslPage casts to. A
			// failure here is ignored.
			getQuery().setDataHandlerType(5);
		} catch (Exception e) {
		}

		addPage(new XslPage(this));
		addPage(new XmlOptionsPage(this, false));
	}
	
}
