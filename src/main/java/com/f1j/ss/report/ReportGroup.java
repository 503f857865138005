package com.f1j.ss.report;

/**
 * The group of a report section: the section's band and the bands around it.
 */
public class ReportGroup {
    private final CellView section;

    public ReportGroup(CellView section) {
        this.section = section;
    }

    public String getName() {
        return section.getName();
    }

    public boolean isRoot() {
        return section.getParent() == null;
    }

    /** The innermost section, holding the detail rows. */
    public boolean isRow() {
        return section.isRow();
    }

    /** The enclosing band nearest to the section; walking getPrevious ends at the root. */
    public CellView getFirstParam() {
        // A sentinel section stands for itself. Any other section gives its previous band.
        return section.isSentinel() ? section : section.getPrevious();
    }

    public CellView getFirstChild() {
        return section.getChild();
    }

    public CellView getRootView() {
        CellView v = section;
        // Climbs parents until one has none; that band is the root.
        while (v.getParent() != null)
            v = v.getParent();
        return v;
    }
}
