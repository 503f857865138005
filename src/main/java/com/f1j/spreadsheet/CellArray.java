/*
 * Stores defined names and copies them in two passes. The first pass creates an empty name for
 * each filled slot, bound to the context's source book while the context is busy and otherwise to
 * the source name's own book. The second pass renumbers the source names and then copies each
 * name's contents.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CompactArray;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

//==============================================================================

	class CellArray extends CompactArray {

		public CellArray(int maxSize) {
			super(maxSize);
		}
		
		// dummy constructor
		public CellArray() {
		}
	
	public void copy(Obj src, CopyInfo context) throws F1Exception {
		CellArray names = (CellArray) src;
		CopyContext cc = (CopyContext) context;
		setSize(names.size, false);
		for (int ptr = 0; ptr < size; ptr++) {
			Obj name = names.items[ptr];
			items[ptr] = name == null? null: new DefinedName(cc.isBusy()? cc.srcBook: ((DefinedName) name).book);
		}
		names.renumberAll();
		for (int ptr = 0; ptr < size; ptr++) {
			Obj name = names.items[ptr];
			if (name != null) items[ptr].copy(name, context);
		}
	}
}
