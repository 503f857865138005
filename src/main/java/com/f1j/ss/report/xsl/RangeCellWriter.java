package com.f1j.ss.report.xsl;

import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.xml.XmlIdentifier;
import com.calnodor.util.F1Exception;
import com.f1j.ss.report.ReportStyle;
import com.f1j.ss.report.ReportVisitor;

import org.w3c.dom.Element;

/**
 * Writes the cells of a record into the fragment of a RangeFragmentWriter: one "row" element
 * per row, naming its row in the range, one "cell" element per cell. A cell bound to a report
 * name selects its value in the stylesheet; a cell with a formula on a field (@FIELD) shows the
 * record's field, one with another formula passes it on; any other cell keeps its text. A styled
 * cell names its style.
 */
class RangeCellWriter implements ReportVisitor {
    private final RangeFragmentWriter owner;
    private Element row;

    RangeCellWriter(RangeFragmentWriter owner) {
        this.owner = owner;
    }

    public boolean visitRow(int index) {
        row = owner.document.createElement("row");
        owner.fragment.appendChild(row);
        row.setAttribute("group", owner.context.getName());
        // The offset within the fragment: index 12 with firstRow 10 gives "2".
        // ReportRangeXmlReader reads it back with its group.
        row.setAttribute("row", String.valueOf(index - owner.firstRow));
        return true;
    }

    public boolean visitColumn(int column) {
        // A new column drops the current row, so its next cell opens a fresh "row" element.
        row = null;
        return true;
    }

    public boolean visitCell(int r, int c, FormulaCell2 cell) {
        // A cell reached before any visitRow gets a row made for it.
        if (row == null)
            visitRow(r);
        Element e = owner.document.createElement("cell");
        row.appendChild(e);
        // An offset from the first column; ReportRangeXmlReader parses it back as an integer.
        e.setAttribute("col", String.valueOf(c - owner.firstCol));
        if (cell != null) {
            ReportStyle style = owner.formatter.findEntry(cell.getFormulaRef());
            if (style != null)
                e.setAttribute("style", style.getName());
        }
        String name = null;
        try {
            // The grid takes the column first, then the row.
            name = owner.gridAccessor.valueAt(c - owner.firstCol, r - owner.firstRow);
        } catch (RuntimeException outside) {
            // cells outside the named grid have no name
        }
        // A name wins over a formula, and a formula over text.
        if (name != null && name.length() > 0) {
            Element value = owner.document.createElement("xsl:value-of");
            value.setAttribute("select", name);
            e.appendChild(value);
        } else if (cell != null && cell.getFormula() != null) {
            String formula = formulaAt(r, c);
            // a field's cell shows the field of the record; any other formula is read back as one
            if (formula.matches("@\\w+")) {
                e.setAttribute("virtual-range", formula.substring(1));
                Element value = owner.document.createElement("xsl:value-of");
                // The variable name is made a valid XML name, while virtual-range keeps the field
                // name as it is.
                value.setAttribute("select", "field[$" + XmlIdentifier.makeValid(formula.substring(1)) + "]");
                e.appendChild(value);
            } else
                e.setAttribute("formula", formula);
        } else {
            String text = owner.sheet.getText(r, c);
            // Empty text writes no text node.
            if (text != null && text.length() > 0)
                e.appendChild(owner.document.createTextNode(text));
        }
        return true;
    }

    private String formulaAt(int r, int c) {
        try {
            return owner.sheet.getFormula(r, c);
        } catch (F1Exception e) {
            // An unreadable formula becomes "", which is written as an empty formula attribute and
            // read back as an ordinary cell.
            return "";
        }
    }
}
