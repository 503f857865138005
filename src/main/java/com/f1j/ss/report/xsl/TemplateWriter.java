/*
 * Builds an xsl:template that matches the document root. The template declares FIRST_ and LAST_
 * field variables for each ancestor of the record's section and holds an empty range element for
 * later steps to fill. The range element is kept, so callers can fetch it through getRangeElement
 * after buildFragment.
 */
package com.f1j.ss.report.xsl;

import com.f1j.spreadsheet.VersionInfo;
import com.f1j.spreadsheet.CellRange;
import com.f1j.ss.report.ReportSheet;
import com.f1j.ss.report.CellRecord;
import com.f1j.ss.report.CellView;
import com.calnodor.util.TextBuffer;
import com.f1j.xml.XmlIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class TemplateWriter extends XmlFragmentWriter
{
    private final ReportSheet report;
    /**
     * Null until the first buildFragment; each call replaces it.
     */
    private Element rangeElement;
    
    public TemplateWriter(final ReportSheet report) {
        super();
        this.rangeElement = null;
        this.report = report;
    }
    
    @Override
    public DocumentFragment buildFragment(final Document document, final CellRecord cellRecord) {
        super.buildFragment(document, cellRecord);
        final Element element = super.document.createElement("xsl:template");
        super.fragment.appendChild(element);
        element.setAttribute("match", "/");
        // Starts at the parent, so the record's own section gets no variables.
        CellView cellView = cellRecord.getSection().getParent();
        String firstPath = "rsml/data/";
        String lastPath = "rsml/data/";
        // Each pass extends the paths with the previous pass's selects, so views higher up select
        // deeper paths. Example: with parent P visible and grandparent G hidden, P's FIRST_
        // variable selects rsml/data/row[1]/field and G's selects rsml/data/row[1]/group[1]/field.
        while (cellView != null) {
            // A visible view is selected as row elements and a hidden one as group elements; first
            // takes [1] and last takes [last()].
            final String firstSelect = new StringBuffer().append(firstPath).append(cellView.isVisible() ? "row[1]" : "group[1]").toString();
            final String lastSelect = new StringBuffer().append(lastPath).append(cellView.isVisible() ? "row[last()]" : "group[last()]").toString();
            final Element firstVariable = super.document.createElement("xsl:variable");
            element.appendChild(firstVariable);
            // The name is the view's name plus "_fields", passed through XmlIdentifier.makeValid
            // and prefixed with FIRST_ or LAST_.
            firstVariable.setAttribute("name", new StringBuffer().append("FIRST_").append(XmlIdentifier.makeValid(new StringBuffer().append(cellView.getName().toString()).append("_fields").toString())).toString());
            firstVariable.setAttribute("select", new StringBuffer().append(firstSelect).append("/field").toString());
            final Element lastVariable = super.document.createElement("xsl:variable");
            element.appendChild(lastVariable);
            lastVariable.setAttribute("name", new StringBuffer().append("LAST_").append(XmlIdentifier.makeValid(new StringBuffer().append(cellView.getName().toString()).append("_fields").toString())).toString());
            lastVariable.setAttribute("select", new StringBuffer().append(lastSelect).append("/field").toString());
            cellView = cellView.getParent();
            firstPath = new StringBuffer().append(firstSelect).append("/").toString();
            lastPath = new StringBuffer().append(lastSelect).append("/").toString();
        }
        this.rangeElement = super.document.createElement("range");
        element.appendChild(this.rangeElement);
        // The origin is the reference text for the target selection's left and top, built by
        // VersionInfo.appendReference.
        this.rangeElement.setAttribute("formula-origin", this.formulaOrigin(this.report.getTargetSelection()));
        this.rangeElement.setAttribute("version", "1000");
        return super.fragment;
    }
    
    private String formulaOrigin(final CellRange cellRange) {
        final TextBuffer textBuffer = new TextBuffer(10);
        VersionInfo.appendReference(cellRange.getLeft(), cellRange.getTop(), true, true, textBuffer);
        return textBuffer.toString();
    }
    
    public Element getRangeElement() {
        return this.rangeElement;
    }
}
