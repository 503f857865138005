/*
 * Query over an input stream source: a refresh passes the source's stream, freshly fetched
 * metadata and the data ranges to the handler. It reports no metadata list and a type code of 5.
 */
package com.f1j.data.query;

import com.f1j.data.Resources;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.InputStream;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.Obj;

import com.calnodor.util.F1Exception;

public class InputStreamQuery extends RefreshableQuery implements DataQuery {

	
	public InputStreamQuery(String name, InputStream dataSource, BookImpl book) throws F1Exception {
		super(name, dataSource, book);
	}
	
	public Obj clone(CopyInfo info) throws F1Exception {
		CopyContext cc = (CopyContext) info;
		// The copy binds to the target's source and book when the copy context has a target,
		// otherwise to this query's; the source must be an InputStream source or the cast fails.
		InputStreamQuery copy = new InputStreamQuery(null, (InputStream) (cc.hasTarget() ? cc.targetSource : source), cc.hasTarget() ? cc.targetBook : book);
		copy.copy(this, info);
		return copy;
	}

	public short getType() {
		return 5;
	}
	
	public QueryMetaData[] getAllMetaData() {
		return null;
	}
	
	public void onPreCopy(Object owner) {
		return;
	}
	
	public String getDescription() {
		String desc = "";
		book.getLock();
		try {
			Resources r = Resources.getResources(book.getGroup());
			desc = r.getString(35);
		} finally {
			book.releaseLock();
		}
		return desc;
	}

	public void finishRefresh(CellAdapter adapter) throws Exception {
		InputStream ds = (InputStream) getDataSource();
		Handler dataHandler = getDataHandler();
		// Without a handler nothing is read; the stream is taken from the source on each refresh
		// and is not closed here.
		if (dataHandler == null) {
			return;
		}

		dataHandler.refresh(getMetaData(false), ds.getInputStream(), adapter, getDataRanges());
	}
}
