package com.f1j.ss.report.xml;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.RangeXmlReader;
import com.f1j.data.handler.RsmlHandler;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CellReference;
import com.calnodor.util.F1Exception;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the output of a report stylesheet into its range: "row" elements of "cell" elements,
 * laid out as they are, with no header row of field names. A resolver over the document's groups
 * gathers the cells of each virtual range (a field) in every group; a begin-group starts its
 * group's ranges anew. A cell's formula takes, for each @NAME, the cells of that range in the
 * group of its row.
 */
public class ReportRangeXmlReader extends RangeXmlReader {
    private VirtualRefResolver resolver;
    private final Vector groups = new Vector();
    private NodeList rows;
    private RangeRef from;
    private Node lastRow;
    /**
     * Starts at -1 so the first step gives 0, the index of the first "row" element and its offset
     * from the range's top.
     */
    private int rowIndex = -1;

    /**
     * With no header row, the first "row" element lands in the range's first row.
     */
    protected boolean writesFieldNames() {
        return false;
    }

    protected void readCell(Element cell, DataRangeImpl range) throws F1Exception {
        if (resolver == null) {
            // groups() fills the field list and must run once only, as it appends; the resolver
            // null check ensures that.
            resolver = new VirtualRefResolver(range.getSheet(), groups(cell.getOwnerDocument().getDocumentElement(), range));
            rows = cell.getOwnerDocument().getDocumentElement().getElementsByTagName(getRowTag());
            // the origin is the same for the whole document: read once, not for each formula
            String origin = cell.getOwnerDocument().getDocumentElement().getAttribute("formula-origin");
            BookImpl book = (BookImpl) range.getSheet().getBook();
            // An empty formula-origin leaves from null, and formulas are then taken as written in
            // the range's first cell.
            from = origin.length() == 0 ? null : book.getCalcEngine().evaluate(origin, (SheetImpl) range.getSheet(), 0, 0, false,
                    book.getGroup().getBasicLocaleInfo(536870912)).getRangeRef();
        }
        Element row = (Element) cell.getParentNode();
        // a row the stylesheet left without cells counts as well
        while (row != lastRow) {
            lastRow = rows.item(++rowIndex);
            Node prev = lastRow.getPreviousSibling();
            // Skips whitespace and other non-element nodes, so a begin-group just before a row is
            // found and adds its name source before that row's cells.
            while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE)
                prev = prev.getPreviousSibling();
            if (prev != null && "begin-group".equals(prev.getNodeName()))
                resolver.addNameSource(((Element) prev).getAttribute("name"));
        }
        String name = cell.getAttribute("virtual-range");
        String formula = cell.getAttribute("formula");
        if (name.length() > 0) {
            for (int i = 0; i < groups.size(); i++)
                resolver.replaceName(groups.elementAt(i).toString(), name);
            // The cell's place is range top plus rowIndex, range left plus col: a range at (5, 2)
            // with rowIndex 3 and col "1" gives (8, 3). A col that is not an integer throws here.
            resolver.registerRef(new CellPoint(range.getRowNumber() + rowIndex,
                    range.getColumnNumber() + Integer.parseInt(cell.getAttribute("col"))), name);
            // A value that is not a number is still registered, then read as an ordinary cell
            // below.
            try {
                range.setCell(RsmlHandler.decodeDouble(cell.getTextContent()));
                return;
            } catch (NumberFormatException text) {
            }
        } else if (formula.length() > 0) {
            // The formula is moved first and its @NAMEs replaced after, because the @NAMEs parse
            // only in the range's first cell.
            range.setCellFormula(resolve(moved(cell, row, range), row.getAttribute("group"), range));
            return;
        }
        super.readCell(cell, range);
    }

    /** The names of the nested "group" elements of the document's "groups", outermost first. */
    private List groups(Element root, DataRangeImpl range) {
        // DOM order is document order, so an enclosing group comes before the groups nested in it.
        NodeList list = root.getElementsByTagName("group");
        for (int i = 0; i < list.getLength(); i++)
            groups.addElement(new CellReference(range.getGroup(), ((Element) list.item(i)).getAttribute("name")));
        return groups;
    }

    /**
     * The cell's formula as written in its row of the template, its relative references moved as far as the cell
     * it goes to lies from the cell it was written in (the document's formula-origin, else the range's first cell,
     * plus its row and column); as written where its row names no row. It is parsed in the range's first cell,
     * which every run leaves in the range (its @NAMEs parse only there), and written back that far from it.
     */
    private String moved(Element cell, Element row, DataRangeImpl range) throws F1Exception {
        if (row.getAttribute("row").length() == 0)
            return cell.getAttribute("formula");
        SheetImpl sheet = (SheetImpl) range.getSheet();
        BookImpl book = (BookImpl) sheet.getBook();
        BasicLocaleInfo info = book.getGroup().getBasicLocaleInfo(536870912);
        int top = range.getRowNumber(), left = range.getColumnNumber();
        // With no origin, down is rowIndex minus the row attribute: rowIndex 7 and row "2" give 5.
        // With top 10 and origin row 4 it is 10 + 7 - 2 - 4 = 11.
        int down = top + rowIndex - Integer.parseInt(row.getAttribute("row")) - (from == null ? top : from.getRow1());
        // With left 3 and origin column 1 the formula moves 2 columns right; with no origin it
        // does not move sideways.
        int right = from == null ? 0 : left - from.getCol1();
        CachedRange parsed = book.getCalcEngine().parse(cell.getAttribute("formula"), book, sheet, top, left, 16, info);
        return book.getCalcEngine().unparse(parsed, book, sheet, top + down, left + right, info).toString();
    }

    /** The formula with each @NAME replaced by the cells that name took in the group. */
    private String resolve(String formula, String group, DataRangeImpl range) {
        // Names are letters, digits and underscores; a name with no cells in the group stays as
        // "@NAME".
        Matcher m = Pattern.compile("@(\\w+)").matcher(formula);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            NameExpression cells = resolver.getRanges(group, m.group(1));
            m.appendReplacement(out, cells == null ? m.group() :
                    cells.toText(range.getGroup().getBasicLocaleInfo(536870912)).toString());
        }
        m.appendTail(out);
        return out.toString();
    }
}
