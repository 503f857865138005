/*
 * Handles the first group start of an export. It builds the root template, then fills its range
 * element in a fixed order: range group output, range view, snapshot, columns, the begin-group
 * marker and the record's row cells. It adds the template to the stylesheet root and pushes the
 * range element as the bottom of the exporter's node stack.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

class GroupStartWriter extends FragmentWriterBase
{
    BeginGroupWriter beginWriter;
    TemplateWriter templateWriter;
    ColumnWriter columnWriter;
    VirtualRangeGroupWriter rangeGroupWriter;
    private final XslExporter owner;
    
    GroupStartWriter(final XslExporter owner) {
        super(owner);
        this.owner = owner;
        this.beginWriter = new BeginGroupWriter();
        this.templateWriter = new TemplateWriter(owner.report);
        // Column elements get no width settings when the report range adjusts column widths.
        this.columnWriter = new ColumnWriter(owner.report.getSheet(), owner.report.getTargetSelection(), owner.report.getReportRange().isAdjustColWidth());
        this.rangeGroupWriter = new VirtualRangeGroupWriter(owner.report);
    }
    
    public void write(final CellRecord cellRecord) {
        final DocumentFragment fragment = this.templateWriter.buildFragment(this.owner.document, cellRecord);
        final Node rangeElement = this.templateWriter.getRangeElement();
        rangeElement.appendChild(this.rangeGroupWriter.build(this.owner.document, cellRecord));
        // Must come before the row writer below, which reads these names through GridLookup.
        this.owner.gridValues = this.rangeGroupWriter.getRangeNames();
        rangeElement.appendChild(this.owner.report.createRangeView().toDocumentFragment(this.owner.document));
        rangeElement.appendChild(this.owner.report.createSnapshot().toXml(this.owner.document));
        rangeElement.appendChild(this.columnWriter.buildFragment(this.owner.document, cellRecord));
        rangeElement.appendChild(this.beginWriter.buildFragment(this.owner.document, cellRecord));
        rangeElement.appendChild(super.rowWriter.buildFragment(this.owner.document, cellRecord));
        this.owner.document.getDocumentElement().appendChild(fragment);
        // Later steps append below this element while it is on top of the stack.
        this.owner.pushNode(rangeElement);
    }
}
