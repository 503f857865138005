/*
 * Keeps a report's section views by name, an alias table mapping names to section views, and a
 * table of ReportElementGroups keyed by section name that bindingFor creates on demand. expandRows
 * records names as aliases of a section. collapseRows and setValue send a name to the group of its
 * aliased section when that section differs from the given one. Two name lookups search the data:
 * the flat one over the section views, and the hierarchical one over binding entries through
 * BindingEnumerator. Sections are fixed at construction, while bindings and aliases grow as
 * methods are called.
 */
package com.f1j.ss.report.xml;

import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.ss.report.BoundName;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.ReportBands;
import com.f1j.spreadsheet.NameLookup;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.VirtualReference;
import com.f1j.spreadsheet.EnumeratedNameLookup;
import com.calnodor.util.Obj;
import com.calnodor.util.ObjectList;
import com.calnodor.util.NumberParser;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ReportBindings
{
    /**
     * Shared, lazily created empty enumeration, handed to each BindingEnumerator whose listener
     * has no binding.
     */
    protected static Enumeration emptyElements = null;
    protected final SheetImpl sheet;
    protected final Dictionary aliases;
    /**
     * Section views keyed by name; only the constructor fills it.
     */
    protected final Dictionary sections;
    /**
     * ReportElementGroups keyed by section name; bindingFor adds them.
     */
    protected final Dictionary bindings;
    protected NameLookup hierarchyLookup;
    protected NameLookup flatLookup;
    
    /**
     * When two views share a name, the later one in the list replaces the earlier one in sections.
     */
    public ReportBindings(final SheetImpl sheet, final ObjectList list) {
        super();
        this.aliases = new Hashtable();
        this.sections = new Hashtable();
        this.bindings = new Hashtable();
        this.hierarchyLookup = new HierarchyLookup();
        this.flatLookup = new FlatLookup();
        this.sheet = sheet;
        if (list != null) {
            for (int i = 0, size = list.getSize(); i < size; ++i) {
                final CellView cellView = (CellView)list.getObject(i);
                this.sections.put(cellView.getName(), cellView);
            }
        }
    }
    
    /** The names of the report's groups, found through the band hierarchy. */
    public NameSource getGroupingSource() {
        return this.hierarchyLookup;
    }

    /** The report's names, found in any band. */
    public NameSource getNameSource() {
        return this.flatLookup;
    }

    /**
     * The section views come from the entries of a ReportBands built over the book's group and the
     * given list.
     */
    public ReportBindings(final SheetImpl sheet, final List list) {
        this(sheet, new ReportBands(sheet.getBook().getGroup(), list, false).getEntries());
    }
    
    /**
     * Every binding gets the same cell point and section, in the table's enumeration order.
     */
    public void refresh(final CellPoint cellPoint, final String section) {
        final Enumeration elements = this.bindings.elements();
        while (elements.hasMoreElements()) {
            ((ReportElementGroup)elements.nextElement()).applyNames(cellPoint, section);
        }
    }
    
    public void showSection(final String section) {
        final CellView view = this.sectionNamed(section);
        view.setName(view.getName());
    }
    
    public void hideSection(final String section) {
        final CellView view = this.sectionNamed(section);
        view.setDescription(view.getName());
    }
    
    /**
     * Returns null when no section has that name, so no group is made for unknown names; a second
     * call returns the same group.
     */
    public ReportElementGroup bindingFor(final String section) {
        ReportElementGroup binding = (ReportElementGroup)this.bindings.get(section);
        if (binding == null) {
            final CellView view = this.sectionNamed(section);
            if (view != null) {
                binding = new ReportElementGroup(this.sheet, section, view);
                this.bindings.put(section, binding);
            }
        }
        return binding;
    }
    
    /**
     * Table order, not report order, decides which expanded view is found first.
     */
    private CellView firstExpanded() {
        final Enumeration elements = this.sections.elements();
        while (elements.hasMoreElements()) {
            final CellView cellView = (CellView)elements.nextElement();
            if (cellView.isExpanded()) {
                return cellView;
            }
        }
        return null;
    }
    
    /**
     * A null section name stands for the first expanded view, or for null when no view is
     * expanded.
     */
    public CellView sectionNamed(final String section) {
        if (section == null) {
            return this.firstExpanded();
        }
        return (CellView)this.sections.get(section);
    }
    
    /**
     * The alias stores the section's view, not its name, so aliasTarget returns the view directly.
     */
    public void addAlias(final String alias, final String section) {
        this.aliases.put(alias, this.sectionNamed(section));
    }
    
    public CellView aliasTarget(final String alias) {
        return (CellView)this.aliases.get(alias);
    }
    
    public NameLookup getFlatLookup() {
        return this.flatLookup;
    }
    
    public NameLookup getHierarchyLookup() {
        return this.hierarchyLookup;
    }
    
    /**
     * Calls notifyRemoved on each group; the groups stay in the table afterwards.
     */
    public void reset() {
        final Enumeration elements = this.bindings.elements();
        while (elements.hasMoreElements()) {
            ((ReportElementGroup)elements.nextElement()).notifyRemoved();
        }
    }
    
    public void setValue(final String section, final String name, final VirtualReference virtualReference) {
        final CellView view = this.sectionNamed(section);
        final CellView aliasTarget = this.aliasTarget(name);
        // A name with no alias, or with an alias to a view that matches the given section, stays
        // in this section's group; any other name goes to its alias target's group. For example,
        // "Total" aliased to section B and set under a section A that does not match B lands in
        // B's group.
        if (aliasTarget == null || view.matches(aliasTarget)) {
            this.bindingFor(view.getName()).setEntryValue(name, virtualReference);
        }
        else {
            this.bindingFor(aliasTarget.getName()).setEntryValue(name, virtualReference);
        }
    }
    
    /**
     * Each token becomes an alias of the section. Returns false for null or empty names, or when no
     * section has that name.
     */
    public boolean expandRows(final String section, final String names) {
        if (names != null && names.length() > 0) {
            final ReportElementGroup binding = this.bindingFor(section);
            if (binding != null) {
                // The group's tokenize decides how the names string is split.
                final Enumeration tokens = binding.tokenize(names);
                while (tokens.hasMoreElements()) {
                    this.addAlias((String)tokens.nextElement(), section);
                }
                return true;
            }
        }
        return false;
    }
    
    public boolean collapseRows(final String section, final String names) {
        if (names != null && names.length() > 0) {
            final ReportElementGroup binding = this.bindingFor(section);
            if (binding != null) {
                final Enumeration tokens = binding.tokenize(names);
                while (tokens.hasMoreElements()) {
                    final String name = (String)tokens.nextElement();
                    // Same routing as setValue: a token aliased to a section that the group's
                    // listener does not match is added to that section's group instead.
                    final CellView aliasTarget = this.aliasTarget(name);
                    (aliasTarget != null && !binding.getListener().matches(aliasTarget) ? this.bindingFor(aliasTarget.getName()) : binding).addEntry(name);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Searches binding entries per section through BindingEnumerator, so only the group that
     * accepts a given view is searched.
     */
    private class HierarchyLookup extends EnumeratedNameLookup
    {
        protected Enumeration candidates() {
            return new BindingEnumerator(ReportBindings.this);
        }
        
        protected Enumeration candidates(final CellView cellView) {
            return new BindingEnumerator(ReportBindings.this, cellView);
        }
        
        /**
         * Used by equals, so two lookups are equal exactly when they belong to the same
         * ReportBindings.
         */
        private Object owner() {
            return ReportBindings.this;
        }
        
        public boolean equals(final Obj other) {
            if (other instanceof HierarchyLookup) {
                return this.owner() == ((HierarchyLookup)other).owner();
            }
            return false;
        }
        
        // Searches the given section and its successors; a hit counts only if its alias target fits the starting section.
        @Override
        public TextSerializable resolve(final int row, final int col, final TextSerializable text, final NumberParser scratchparser) {
            // text must be a CellView; any other TextSerializable fails the cast.
            final CellView cellView = (CellView)text;
            CellView current = cellView;
            while (current != null) {
                // Example: start view S has no hit but its next view T has one; that hit's alias
                // target is then checked against S with accepts, not against T.
                final BoundName boundName = (BoundName)super.find(row, col, scratchparser, this.candidates(current));
                if (boundName == null) {
                    current = current.getNext();
                }
                else {
                    final CellView aliasTarget = ReportBindings.this.aliasTarget(boundName.getName());
                    // A hit with no alias ends the search with null instead of trying later views.
                    if (aliasTarget == null) {
                        break;
                    }
                    if (current == aliasTarget) {
                        return boundName;
                    }
                    if (current == cellView) {
                        return current.matches(aliasTarget) ? boundName : null;
                    }
                    return cellView.accepts(aliasTarget) ? boundName : null;
                }
            }
            return null;
        }
    }
    
    /**
     * Searches the section views themselves, in table order.
     */
    private class FlatLookup extends EnumeratedNameLookup
    {
        @Override
        protected Enumeration candidates() {
            return ReportBindings.this.sections.elements();
        }
        
        private Object owner() {
            return ReportBindings.this;
        }
        
        public boolean equals(final Obj other) {
            if (other instanceof FlatLookup) {
                return this.owner() == ((FlatLookup)other).owner();
            }
            return false;
        }
    }
}
