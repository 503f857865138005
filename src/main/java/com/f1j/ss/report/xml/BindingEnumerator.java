/*
 * Walks the entries of the ReportElementGroups held in the owner's bindings table as one flat
 * sequence and yields each entry's bound name. The outer enumeration runs over the chosen groups,
 * and currentBindings runs over the entries of the group being read. hasMoreElements moves from
 * one group to the next lazily, so nextElement must go through it.
 */
package com.f1j.ss.report.xml;

import com.f1j.ss.report.CellView;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

// Enumerates the entries of all bindings, or only of the binding that listens to the given section.
class BindingEnumerator implements Enumeration
{
    /**
     * Groups still to visit: all bindings, a one-element list, or the shared empty enumeration.
     */
    final Enumeration sectionIterator;
    /**
     * Entries of the group now being read; null until the first hasMoreElements call.
     */
    Enumeration currentBindings;
    private final ReportBindings owner;
    
    public BindingEnumerator(final ReportBindings owner) {
        this(owner, null);
    }
    
    public BindingEnumerator(final ReportBindings owner, final CellView listener) {
        super();
        this.owner = owner;
        this.currentBindings = null;
        if (listener == null) {
            this.sectionIterator = owner.bindings.elements();
        }
        else {
            // Only the first group whose accepts returns true is used, in the table's enumeration
            // order.
            final ReportElementGroup binding = this.findBinding(listener);
            if (binding != null) {
                final Vector vector = new Vector<ReportElementGroup>(1);
                vector.add(binding);
                this.sectionIterator = vector.elements();
            }
            else {
                // The empty enumeration is created once and then shared through ReportBindings.
                if (ReportBindings.emptyElements == null) {
                    ReportBindings.emptyElements = new Vector(0).elements();
                }
                this.sectionIterator = ReportBindings.emptyElements;
            }
        }
    }
    
    private ReportElementGroup findBinding(final CellView listener) {
        final Enumeration elements = this.owner.bindings.elements();
        while (elements.hasMoreElements()) {
            final ReportElementGroup binding = (ReportElementGroup)elements.nextElement();
            if (binding.accepts(listener)) {
                return binding;
            }
        }
        return null;
    }
    
    @Override
    public boolean hasMoreElements() {
        // Skips groups with no entries: for groups A with 0 entries and B with 2, currentBindings
        // moves straight on to B's entries.
        while ((this.currentBindings == null || !this.currentBindings.hasMoreElements()) && this.sectionIterator.hasMoreElements()) {
            this.currentBindings = ((ReportElementGroup)this.sectionIterator.nextElement()).getEntries();
        }
        return this.currentBindings != null && this.currentBindings.hasMoreElements();
    }
    
    @Override
    public Object nextElement() {
        // This call is what advances to the next group; without it, an exhausted group would end
        // the walk early.
        if (!this.hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return (this.currentBindings != null && this.currentBindings.hasMoreElements()) ? ((ReportElementGroupEntry)this.currentBindings.nextElement()).getBoundName() : null;
    }
}
