package com.f1j.ss.report;

import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.util.Vector;

/**
 * A band of a report: the root band, a group band or the detail band. Its label is the text
 * shown for it; a name given to it replaces the label in the report.
 */
abstract class ReportNode extends Obj implements CellView {

    private final CellReference label;
    ReportNode parent;
    private String name;
    private String description;
    private boolean expanded = true;
    private boolean visible = true;
    private final Vector listeners = new Vector();

    ReportNode(CellReference label, CellView parent) {
        this.label = label;
        this.parent = (ReportNode) parent;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        ReportNode other = (ReportNode) obj;
        name = other.name;
        description = other.description;
        expanded = other.expanded;
        visible = other.visible;
    }

    public CellReference getLabel() {
        return label;
    }

    public String getText() {
        return label == null ? "" : label.toString();
    }

    public String getName() {
        return name != null ? name : getText();
    }

    public void setName(String name) {
        this.name = name;
        fireChanged();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        fireChanged();
    }

    public ReportNode getParent() {
        return parent;
    }

    public CellView getPrevious() {
        return parent;
    }

    public abstract CellView getChild();

    public CellView getNext() {
        return getChild();
    }

    public abstract boolean isTopLevel();

    public boolean isRoot() {
        return false;
    }

    public boolean isLeaf() {
        return false;
    }

    public boolean isRow() {
        return isLeaf();
    }

    public boolean isSentinel() {
        return isRoot();
    }

    /** Accepts the bands that enclose this one. */
    public boolean accepts(CellView key) {
        for (CellView v = parent; v != null; v = v.getParent()) {
            if (v == key)
                return true;
        }
        return false;
    }

    public boolean matches(CellView key) {
        return key == this || (key != null && getText().equalsIgnoreCase(key.getText()));
    }

    public boolean isSameSection(CellView other) {
        return matches(other);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        fireChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        fireChanged();
    }

    public void addListener(ReportNodeListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removeListener(ReportNodeListener listener) {
        if (listeners.removeElement(listener))
            listener.onRemoved();
    }

    private void fireChanged() {
        for (int i = 0; i < listeners.size(); i++)
            ((ReportNodeListener) listeners.elementAt(i)).onChanged();
    }

    public TextSerializable next() {
        return getChild();
    }

    public void writeText(TextBuffer buffer) {
        buffer.appendString(getName());
    }

    public CellReference getReference() {
        return label;
    }
}
