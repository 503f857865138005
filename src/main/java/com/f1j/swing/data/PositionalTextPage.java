package com.f1j.swing.data;

import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;

/**
 * Positional Text Wizard (imports fixed-width columns).
 */
public class PositionalTextPage extends ImportWizard {
	/**
	 * Constructor
	 * 
	 * @param book
	 *            The JBook manipulated by this wizard.
	 * @param source
	 *            Source object for this.
	 * @param query
	 *            Query object for this data, or null.
	 */
	public PositionalTextPage(JBook book, Source source, DataQuery query) {
		super(book, source, query, 827);

		try {
			// Set data handler type before creating pages.
			getQuery().setDataHandlerType(4);

			PositionalText pth = (PositionalText) getQuery().getDataHandler();
			// With no positions set, the handler starts with a single position, 0. Any failure
			// here is ignored and the pages are still added.
			if (pth.getDataPositions() == null) {
				pth.setDataPositions(new int[] { 0 });
			}
		} catch (Exception ignored) {
		}

		addPage(new TextOptionsPage(this));
		addPage(new TextPreviewPage(this));
		addPage(new FieldMappingPage(this));
		addPage(new XmlOptionsPage(this, true));
	}
}
