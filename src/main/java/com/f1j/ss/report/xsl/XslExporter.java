/*
 * Builds an XSLT stylesheet as a DOM document from a report and then writes it out. write creates
 * the document, adds the stylesheet header with one variable per query field, and traverses the
 * report binding. The first group start goes to GroupStartWriter, later group starts and all
 * details go to GroupEndWriter, and group ends go to RowEndWriter. These writers share the
 * exporter's document, its node stack, which decides where nested output goes, and gridValues,
 * which GroupStartWriter sets and GridLookup reads.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.ReportTreeVisitor;
import com.f1j.ss.report.ReportSheet;
import com.f1j.ss.report.QueryBinding;
import com.f1j.ss.report.CellRecord;
import com.f1j.xml.XmlIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XslExporter
{
    /**
     * Cell values for the range, indexed row then column; GroupStartWriter sets them.
     */
    String[][] gridValues;
    /**
     * Nodes that receive nested output: start and end writers push nodes, and row-end writers pop
     * them.
     */
    private Stack nodeStack;
    Document document;
    ReportSheet report;
    
    public XslExporter() {
        super();
        this.nodeStack = new Stack();
        this.document = null;
        this.report = null;
    }
    
    public void write(final ReportSheet report) {
        try {
            this.report = report;
            // Each call starts a new document, replacing any earlier one.
            this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            this.buildHeader();
            report.getBinding().traverse(new ReportTreeVisitor() {
                // Only the first group start opens the range; each write makes a new visitor, so
                // this flag holds for one traversal.
                private boolean first = true;
                
                @Override
                public boolean startGroup(final CellRecord record) {
                    if (this.first) {
                        this.first = false;
                        // A new writer is made for each event, each with its own
                        // RangeFragmentWriter built from the report's current state.
                        new GroupStartWriter(XslExporter.this).write(record);
                    }
                    else {
                        new GroupEndWriter(XslExporter.this).write(record);
                    }
                    return true;
                }
                
                @Override
                public boolean startDetail(final CellRecord record) {
                    new GroupEndWriter(XslExporter.this).write(record);
                    return true;
                }
                
                @Override
                public boolean endGroup(final CellRecord record) {
                    // Pops the stack, so each group end needs an earlier push.
                    new RowEndWriter(XslExporter.this).write(record);
                    return true;
                }
            });
        }
        catch (ParserConfigurationException | FactoryConfigurationError ex) {}
    }
    
    /**
     * write must run first. Transformer errors are thrown as IOException, and the stream may
     * then be left incomplete.
     */
    public void writeTo(final OutputStream outputStream) throws IOException {
        if (this.document == null) {
            throw new IllegalStateException();
        }
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("encoding", "UTF-8");
            transformer.setOutputProperty("method", "xml");
            transformer.setOutputProperty("indent", "yes");
            try {
                // A transformer that does not support this key throws; catching that lets the
                // output go ahead without it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }
            catch (Throwable t) {}
            transformer.transform(new DOMSource(this.document), new StreamResult(outputStream));
        }
        catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }
    
    private void buildHeader() {
        // The root element and its namespace are written as plain attributes.
        final Element element = this.document.createElement("xsl:stylesheet");
        this.document.appendChild(element);
        element.setAttribute("version", "1.0");
        element.setAttribute("xmlns:xsl", "http://www.w3.org/1999/XSL/Transform");
        final Element outputElement = this.document.createElement("xsl:output");
        element.appendChild(outputElement);
        outputElement.setAttribute("method", "xml");
        outputElement.setAttribute("version", "1.0");
        outputElement.setAttribute("encoding", "UTF-8");
        outputElement.setAttribute("indent", "no");
        final QueryBinding querySource = this.report.getQuerySource();
        // Each field's variable name goes through makeValid, and its select gives the field's
        // 1-based position among metadata fields: a field with two preceding siblings gives count
        // 2 plus 1, which is 3.
        for (int i = 0; i < querySource.getFieldCount(); ++i) {
            final QueryBinding.ReportField field = querySource.getField(i);
            final Element variableElement = this.document.createElement("xsl:variable");
            element.appendChild(variableElement);
            variableElement.setAttribute("name", XmlIdentifier.makeValid(field.getName()));
            variableElement.setAttribute("select", new StringBuffer().append("count(rsml/metadata//field[@name='").append(field.getName()).append("']/preceding-sibling::field)+1").toString());
        }
    }
    
    /**
     * Throws EmptyStackException when nothing was pushed.
     */
    protected Node popNode() {
        return (Node)this.nodeStack.pop();
    }
    
    protected void pushNode(final Node item) {
        this.nodeStack.push(item);
    }
    
    protected Node peekNode() {
        return (Node)this.nodeStack.peek();
    }
}
