package com.f1j.data;

import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a transformed XML document into a data range. The rows are the "row" elements of the
 * document, or the children of the root when it has none; the element children of a row are its
 * cells. A cell's "type" attribute of "number" or "boolean" makes it a number or a logical value;
 * the value parser reads any other cell's text as a number, date or logical value where it can,
 * and a "text" type keeps it text. The header row, when the range shows field names, takes the cell
 * element names of the first row, or their "name" attribute where they have one.
 */
public class RangeXmlReader {

    /**
     * Events reach the range in a fixed nesting: startRange, the optional metadata with one field
     * info per cell of the first row, then each row with its cells, then endRange. A document
     * without a root writes nothing, not even an empty range.
     */
    public void read(Document document, DataRangeImpl range) throws F1Exception {
        Element root = document.getDocumentElement();
        if (root == null)
            return;
        Element[] rows = rows(root);
        range.startRange();
        // Labels come from the first row only, so cells past its length in later rows get no field
        // label.
        if (writesFieldNames()) {
            range.startMetaData();
            // With no rows the metadata block is still written, but it is empty.
            Element[] cells = rows.length > 0 ? children(rows[0]) : new Element[0];
            for (int i = 0; i < cells.length; i++) {
                range.startFieldInfo();
                // DOM getAttribute gives an empty string for a missing attribute, so the tag name
                // is the fallback.
                String name = cells[i].getAttribute("name");
                range.setFieldLabel(name.length() > 0 ? name : cells[i].getTagName());
                range.endFieldInfo();
            }
            range.endMetaData();
        }
        for (int r = 0; r < rows.length; r++) {
            range.startRow();
            Element[] cells = children(rows[r]);
            for (int c = 0; c < cells.length; c++) {
                range.startCell();
                readCell(cells[c], range);
                range.endCell();
            }
            range.endRow();
        }
        range.endRange();
    }

    /** Whether the first row's cell names become the header row. */
    protected boolean writesFieldNames() {
        return true;
    }

    protected String getRowTag() {
        return "row";
    }

    protected void readCell(Element cell, DataRangeImpl range) throws F1Exception {
        String type = cell.getAttribute("type");
        String text = cell.getTextContent();
        // A blank number cell, or one whose text does not parse, falls through to the value parser
        // instead of failing.
        if (("number".equals(type) || "double".equals(type)) && text.trim().length() > 0) {
            try {
                range.setCell(Double.parseDouble(text.trim()));
                return;
            } catch (NumberFormatException e) {
            }
        } else if ("boolean".equals(type)) {
            // Anything but "true", in any case, reads as false.
            range.setCell(Boolean.valueOf(text.trim()).booleanValue());
            return;
        }
        // Every other cell ends up here, and the raw type attribute goes to the parser with its
        // text.
        new ValueParser(range.getGroup(), false).parseInto(new TextBuffer(text), type, false, 0, new DataRangeDefCollection(new DataRangeImpl[] {range}));
    }

    private Element[] rows(Element root) {
        // getElementsByTagName searches all descendants, so row elements at any depth count, in
        // document order.
        NodeList list = root.getElementsByTagName(getRowTag());
        if (list.getLength() == 0)
            return children(root);
        Element[] rows = new Element[list.getLength()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = (Element) list.item(i);
        return rows;
    }

    /**
     * Two passes: the first counts the element children to size the array, and text, comments and
     * other nodes are skipped.
     */
    private static Element[] children(Element parent) {
        NodeList list = parent.getChildNodes();
        int n = 0;
        for (int i = 0; i < list.getLength(); i++)
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                n++;
        Element[] result = new Element[n];
        n = 0;
        for (int i = 0; i < list.getLength(); i++)
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                result[n++] = (Element) list.item(i);
        return result;
    }
}
