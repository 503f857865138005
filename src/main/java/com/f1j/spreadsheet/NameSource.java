/*
 * Abstract resolver that turns a cell position, optionally with text or a number parser, or a cell
 * reference into a text-serializable result.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CellReference;
import com.calnodor.util.IndexObj;
import com.calnodor.util.NumberParser;

public abstract class NameSource extends IndexObj {

	public abstract TextSerializable resolve(int row, int col, NumberParser parser);

	public abstract TextSerializable resolve(int row, int col, TextSerializable text, NumberParser scratchparser);

	public abstract TextSerializable resolve(int row, int col, TextSerializable text);

	public abstract TextSerializable resolve(CellReference ref);

}
