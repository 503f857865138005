package com.f1j.spreadsheet;

import com.calnodor.util.CellReference;
import com.calnodor.util.NumberParser;

import java.util.Enumeration;

/**
 * Looks a name up among the TextSerializable items that candidates enumerates. An item matches
 * when its reference has the same weights as the name.
 */
public abstract class EnumeratedNameLookup extends NameLookup {

	protected abstract Enumeration candidates();

	protected boolean matches(CellReference key, TextSerializable elem) {
		return elem != null && key.matches(elem.getReference());
	}

	/**
	 * The first of items named by the parser's text from pos to end; on a hit the parser is moved
	 * to the end, on a miss it stays where it was.
	 */
	protected TextSerializable find(int row, int col, NumberParser parser, Enumeration items) {
		// An empty or reversed span gives null and leaves the parser untouched.
		int n = parser.end - parser.pos;
		if (n <= 0)
			return null;
		char[] chars = new char[n];
		System.arraycopy(parser.text, parser.pos, chars, 0, n);
		// No weight table is given. The key takes its weights straight from the parser's weighted
		// text for the same span.
		CellReference key = new CellReference((com.calnodor.util.WeightTable) null, chars);
		System.arraycopy(parser.weightedText, parser.pos, key.weights, 0, n);
		TextSerializable found = find(key, items);
		// Only a hit consumes the text, and then all of it up to end is taken as the name.
		if (found != null)
			parser.pos = parser.end;
		return found;
	}

	private TextSerializable find(CellReference key, Enumeration items) {
		while (items.hasMoreElements()) {
			TextSerializable elem = (TextSerializable) items.nextElement();
			if (matches(key, elem))
				return elem;
		}
		return null;
	}

	public TextSerializable resolve(int row, int col, NumberParser parser) {
		return find(row, col, parser, candidates());
	}

	public TextSerializable resolve(int row, int col, TextSerializable text, NumberParser scratchparser) {
		// text is not used; the name is read from scratchparser.
		return resolve(row, col, scratchparser);
	}

	public TextSerializable resolve(int row, int col, TextSerializable text) {
		// row and col play no part; a null text gives null.
		return text == null ? null : resolve(text.getReference());
	}

	public TextSerializable resolve(CellReference ref) {
		// Each call takes a fresh enumeration from candidates, so the first match in its order
		// wins.
		return ref == null ? null : find(ref, candidates());
	}
}
