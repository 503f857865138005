/*
 * Query over an XML DOM source. A refresh hands the source's parsed document to the data handler,
 * which writes it into the query's data ranges through the cell adapter; no metadata list is
 * reported.
 */
package com.f1j.data.query;

import com.f1j.data.Resources;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.DOM;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

import com.calnodor.util.F1Exception;
import com.f1j.xml.dom.XmlDocument;

public class DomQuery extends RefreshableQuery implements DataQuery {
	
	public DomQuery(String name, Source dataSource, BookImpl book) throws F1Exception {
		super(name, dataSource, book);
	}
	
	public Obj clone(CopyInfo info) throws F1Exception {
		CopyContext cc = (CopyContext) info;
		// With a copy target the clone binds to the target's source and book, otherwise to this
		// query's own; it starts unnamed before copy takes this query's state.
		DomQuery copy = new DomQuery(null, cc.hasTarget() ? cc.targetSource : source, cc.hasTarget() ? cc.targetBook : book);
		copy.copy(this, info);
		return copy;
	}

	public short getType() {
		return 6;
	}
	
	public QueryMetaData[] getAllMetaData() {
		return null;
	}
	
	public void onPreCopy(Object owner) {
		return;
	}
	
	public String getDescription() {
		String desc = "";
		// The book lock covers the resource lookup and is released in finally even when the lookup
		// throws.
		book.getLock();
		try {
			Resources r = Resources.getResources(book.getGroup());
			desc = r.getString(34);
		} finally {
			book.releaseLock();
		}
		return desc;
	}
	
	public void finishRefresh(CellAdapter adapter)
	throws Exception	{
		XmlDocument xdoc = ((DOM)getDataSource()).getDocument();
		Handler dataHandler = getDataHandler();

		// A missing document or handler makes the refresh do nothing.
		if (xdoc != null && dataHandler != null) {
			dataHandler.refresh(xdoc, adapter, getDataRanges());
		}
	}
}
