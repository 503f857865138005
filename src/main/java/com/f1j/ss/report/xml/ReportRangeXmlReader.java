package com.f1j.ss.report.xml;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.RangeXmlReader;
import com.f1j.data.handler.RsmlHandler;
import com.f1j.spreadsheet.NameExpression;
import com.calnodor.util.F1Exception;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the output of a report stylesheet into its range: "row" elements of "cell" elements,
 * laid out as they are, with no header row of field names. A cell of a virtual range (a field)
 * joins that range in every group begun so far; a begin-group starts its group's ranges anew. A
 * cell's formula takes, for each @NAME, the cells of that range in the group of its row.
 */
public class ReportRangeXmlReader extends RangeXmlReader {
    private final Hashtable groups = new Hashtable();
    private Node lastRow;
    private int rowIndex = -1;

    protected boolean writesFieldNames() {
        return false;
    }

    protected void readCell(Element cell, DataRangeImpl range) throws F1Exception {
        Element row = (Element) cell.getParentNode();
        if (row != lastRow) {
            lastRow = row;
            rowIndex++;
            Node prev = row.getPreviousSibling();
            while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE)
                prev = prev.getPreviousSibling();
            if (prev != null && "begin-group".equals(prev.getNodeName()))
                groups.put(((Element) prev).getAttribute("name"), new Hashtable());
        }
        String name = cell.getAttribute("virtual-range");
        String formula = cell.getAttribute("formula");
        if (name.length() > 0) {
            int c = range.getColumnNumber() + Integer.parseInt(cell.getAttribute("col"));
            for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
                Hashtable names = (Hashtable) e.nextElement();
                if (names.get(name) == null)
                    names.put(name, new NameExpression());
                ((NameExpression) names.get(name)).extendOrAdd(range.getRowNumber() + rowIndex, c);
            }
            try {
                range.setCell(RsmlHandler.decodeDouble(cell.getTextContent()));
                return;
            } catch (NumberFormatException text) {
            }
        } else if (formula.length() > 0) {
            range.setCellFormula(resolve(formula, (Hashtable) groups.get(row.getAttribute("group")), range));
            return;
        }
        super.readCell(cell, range);
    }

    /** The formula with each @NAME replaced by the cells that name took in the group. */
    private String resolve(String formula, Hashtable names, DataRangeImpl range) {
        Matcher m = Pattern.compile("@(\\w+)").matcher(formula);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            NameExpression cells = names == null ? null : (NameExpression) names.get(m.group(1));
            m.appendReplacement(out, cells == null ? m.group() :
                    cells.toText(range.getGroup().getBasicLocaleInfo(536870912)).toString());
        }
        m.appendTail(out);
        return out.toString();
    }
}
