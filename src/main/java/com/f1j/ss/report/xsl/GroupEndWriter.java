/*
 * Handles each group start after the first and each detail record during an export. It appends the
 * apply-templates output to the node on top of the exporter's stack, adds a new template to the
 * stylesheet root, and fills that template with the record's row cells.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.report.CellRecord;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

class GroupEndWriter extends FragmentWriterBase
{
    GroupTemplateWriter templateWriter;
    ApplyTemplatesWriter applyWriter;
    private final XslExporter owner;
    
    GroupEndWriter(final XslExporter owner) {
        super(owner);
        this.owner = owner;
        this.templateWriter = new GroupTemplateWriter();
        this.applyWriter = new ApplyTemplatesWriter();
    }
    
    /**
     * Needs a non-empty stack: peekNode throws EmptyStackException otherwise. A group
     * section's template is pushed so that nested output lands inside it.
     */
    public void write(final CellRecord cellRecord) {
        final DocumentFragment applyTemplates = this.applyWriter.build(this.owner.document, cellRecord);
        // The top of the stack is the range element or a template pushed by an earlier group.
        this.owner.peekNode().appendChild(applyTemplates);
        final DocumentFragment template = this.templateWriter.build(this.owner.document, cellRecord);
        // Read after build, so it is the template that was just built.
        final Node templateElement = this.templateWriter.getTemplateElement();
        templateElement.appendChild(super.rowWriter.buildFragment(this.owner.document, cellRecord));
        this.owner.document.getDocumentElement().appendChild(template);
        if (!cellRecord.getSection().isRow()) {
            this.owner.pushNode(templateElement);
        }
    }
}
