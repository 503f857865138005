package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.GroupDefinition;
import com.f1j.data.query.FieldDefinition;
import com.f1j.data.query.QueryFieldInfo;
import com.f1j.data.query.QueryGroupInfo;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.SimpleQueryMetaData;
import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads RSML documents, as RsmlWriter writes them: a "metadata" element describing nested
 * groups and the fields of each, then a "data" element with the group values and rows. The
 * document may first be transformed by the stylesheet at the XSL path.
 */
public class RsmlHandler extends Handler {

	private final BookImpl book;
	/**
	 * Empty means no transform; setXslPath trims the path and turns null into empty.
	 */
	private String xslPath = "";

	public RsmlHandler(Group group, BookImpl book) {
		this.group = group;
		this.book = book;
	}

	public short getType() {
		return kRSML;
	}

	public String getXslPath() {
		return xslPath;
	}

	public void setXslPath(String path) {
		xslPath = path == null ? "" : path.trim();
	}

	/**
	 * Takes the text saved with the handler: the XSL path.
	 */
	public void setText(String text) {
		// The whole saved text is taken as the path, trimmed.
		setXslPath(text);
	}

	public QueryMetaData readMetaData(InputStream is) throws Exception {
		// The field order is built and discarded here, since only refresh needs it.
		return buildMetaData(read(is), new Vector());
	}

	public void refresh(InputStream is, CellAdapter adapter, DataRange[] ranges) throws Exception {
		Document doc = read(is);
		Vector order = new Vector();
		QueryMetaData meta = buildMetaData(doc, order);
		Vector rows = new Vector();
		Element data = child(doc.getDocumentElement(), "data");
		// One slot per field, with each group level's fields in nesting order and the row's fields
		// last, matching the metadata.
		if (data != null)
			collectRows(data, order, new String[meta.getFieldCount()], rows);
		refresh(meta, new ListRowSource(rows), adapter, ranges);
	}

	private Document read(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// External entities are switched off, so parsing fetches no outside files; a parser
			// that does not know these features keeps its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not know these features
		}
		Document doc = factory.newDocumentBuilder().parse(is);
		if (xslPath.length() > 0) {
			// A new transformer on every read, so the stylesheet is loaded from the path each
			// time.
			Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslPath));
			DOMResult result = new DOMResult();
			t.transform(new DOMSource(doc), result);
			doc = (Document) result.getNode();
		}
		// Checked after the transform, so the stylesheet's output, not the input, must have the
		// rsml root.
		if (doc.getDocumentElement() == null || !"rsml".equals(doc.getDocumentElement().getTagName()))
			throw new F1Exception((short) 4, "rsml");
		return doc;
	}

	/**
	 * Builds the metadata; order receives, per nesting level, the names of the fields at that
	 * level, the row's fields last.
	 */
	private QueryMetaData buildMetaData(Document doc, Vector order) throws F1Exception {
		Element meta = child(doc.getDocumentElement(), "metadata");
		if (meta == null)
			throw new F1Exception((short) 4, "metadata");
		Vector fields = new Vector();
		Vector groups = new Vector();
		Vector groupFields = new Vector();
		Element level = meta;
		// Each group sits inside the previous one; the loop follows the first group child at each
		// level down to the innermost.
		while (true) {
			Element g = child(level, "group");
			if (g == null)
				break;
			int gi = groups.size();
			Vector names = new Vector();
			for (Node n = g.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "field".equals(((Element) n).getTagName())) {
					Element f = (Element) n;
					// gi is the nesting level of the group, with 0 the outermost.
					fields.addElement(new FieldDefinition(f.getAttribute("name"), typeOf(f.getAttribute("type")), gi));
					names.addElement(f.getAttribute("name"));
				}
			}
			groups.addElement(g);
			groupFields.addElement(names);
			order.addElement(names);
			level = g;
		}
		// The row definition is looked for inside the innermost group, or under metadata when
		// there are no groups.
		Element row = child(level, "row");
		Vector rowNames = new Vector();
		if (row != null) {
			for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "field".equals(((Element) n).getTagName())) {
					Element f = (Element) n;
					fields.addElement(new FieldDefinition(f.getAttribute("name"), typeOf(f.getAttribute("type")), QueryMetaData.kNoGroup));
					rowNames.addElement(f.getAttribute("name"));
				}
			}
		}
		// Added even when empty, so order always has one entry per group plus a final one for the
		// row.
		order.addElement(rowNames);
		QueryFieldInfo[] fa = new QueryFieldInfo[fields.size()];
		fields.copyInto(fa);
		QueryGroupInfo[] ga = new QueryGroupInfo[groups.size()];
		for (int i = 0; i < ga.length; i++) {
			Element g = (Element) groups.elementAt(i);
			String key = g.getAttribute("field");
			int index = -1;
			// The last field with the key's name wins, and -1 means no field matched.
			for (int f = 0; f < fa.length; f++)
				if (fa[f].getName().equals(key))
					index = f;
			ga[i] = new GroupDefinition(g.getAttribute("name"), index);
		}
		return new SimpleQueryMetaData(fa, ga);
	}

	/** A number as RsmlWriter writes it: 13 base-32 digits of a double's bits and '=', or plain. */
	public static double decodeDouble(String v) {
		v = v.trim();
		// Alphabet A to Z then 2 to 7: 'A' is 0, 'Z' is 25, '2' is 26 and '7' is 31. Thirteen
		// digits carry 65 bits, so the top bit of the first digit shifts out of the long.
		// "AAAAAAAAAAAAA=" gives 0.0.
		if (v.length() == 14 && v.charAt(13) == '=') {
			long bits = 0;
			for (int k = 0; k < 13; k++) {
				char c = v.charAt(k);
				bits = bits << 5 | (c >= 'A' && c <= 'Z' ? c - 'A' : c - '2' + 26);
			}
			return Double.longBitsToDouble(bits);
		}
		// Any other text is parsed as a plain number and throws NumberFormatException when it is
		// not one.
		return Double.parseDouble(v);
	}

	private static int typeOf(String name) {
		// An unknown or missing type name becomes text.
		if ("boolean".equals(name))
			return QueryMetaData.kTypeBoolean;
		if ("number".equals(name) || "double".equals(name))
			return QueryMetaData.kTypeDouble;
		return QueryMetaData.kTypeText;
	}

	/**
	 * Walks the data: each group element sets the values of its level's fields, and each row
	 * element gives one record with the values of all enclosing groups.
	 */
	private void collectRows(Element parent, Vector order, String[] values, Vector rows) {
		// The parent's depth below data picks the level: groups directly under data fill level 0
		// from slot 0, and groups inside them fill level 1 after level 0's fields.
		int depth = depthOf(parent);
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if ("group".equals(e.getTagName())) {
				int start = offset(order, depth);
				int i = 0;
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && "field".equals(((Element) c).getTagName()))
						values[start + i++] = valueOf((Element) c);
				}
				// values is shared and overwritten in place, so a later sibling group replaces the
				// values of an earlier one.
				collectRows(e, order, values, rows);
			} else if ("row".equals(e.getTagName())) {
				// A copy, so later groups cannot change records already collected.
				String[] record = values.clone();
				int start = offset(order, order.size() - 1);
				int i = 0;
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					// Row fields beyond the metadata's slots are dropped.
					if (c instanceof Element && "field".equals(((Element) c).getTagName()) && start + i < record.length)
						record[start + i++] = valueOf((Element) c);
				}
				rows.addElement(record);
			}
		}
	}

	private static int depthOf(Element e) {
		int d = 0;
		for (Node p = e; p != null && !"data".equals(p.getNodeName()); p = p.getParentNode())
			d++;
		return d;
	}

	private static int offset(Vector order, int level) {
		int n = 0;
		for (int i = 0; i < level && i < order.size(); i++)
			n += ((Vector) order.elementAt(i)).size();
		return n;
	}

	private static String valueOf(Element field) {
		// An empty field element gives null, a missing value; one with any child, even whitespace,
		// gives its text.
		if (!field.hasChildNodes())
			return null;
		return field.getTextContent();
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
				return (Element) n;
		return null;
	}

	/** The collected records, as text read through the typed getters. */
	private static final class ListRowSource implements RowSource {
		private final Vector rows;
		/**
		 * Starts before the first row, so next() must come before any getter.
		 */
		private int index = -1;
		private boolean wasNull;

		ListRowSource(Vector rows) {
			this.rows = rows;
		}

		public boolean next() {
			return ++index < rows.size();
		}

		public void close() {
		}

		public boolean wasNull() {
			return wasNull;
		}

		public String getString(int i) {
			String[] r = (String[]) rows.elementAt(index);
			String v = i < r.length ? r[i] : null;
			// wasNull always reflects the last getter call.
			wasNull = v == null;
			return v;
		}

		public boolean getBoolean(int i) {
			String v = getString(i);
			// Only "true" in any case, or "1", is true; null and any other text are false.
			return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
		}

		public double getDouble(int i) {
			String v = getString(i);
			if (v == null)
				return 0;
			try {
				return decodeDouble(v);
			} catch (NumberFormatException e) {
				// Text that is not a number reads as 0 and is marked null.
				wasNull = true;
				return 0;
			}
		}

		public Date getTimestamp(int i) {
			String v = getString(i);
			if (v == null)
				return null;
			try {
				// Expects the java.sql.Timestamp form yyyy-mm-dd hh:mm:ss with optional fraction;
				// any other text reads as null.
				return java.sql.Timestamp.valueOf(v.trim());
			} catch (IllegalArgumentException e) {
				wasNull = true;
				return null;
			}
		}

		public String getLongString(int i) {
			return getString(i);
		}
	}
}
