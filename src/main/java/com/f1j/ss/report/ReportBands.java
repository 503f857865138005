/*
 * Builds and holds a linear chain of report nodes: a root with the first label, one band per
 * section label in list order, and a closing leaf with the last label. The same nodes are kept in
 * chain order in entries, which sameLabels, getLabels and toFormat read. Labels the caller does
 * not supply are built from the group's resource strings and cached in firstLabel and lastLabel.
 * writeLabels stores these two labels, and the BinaryReader constructor reads them back in the
 * same order before build picks them up from the cache.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.ListNameSource;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.Resources;
import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.ObjectList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ReportBands extends Obj {

    private CellReference firstLabel = null;
    private CellReference lastLabel = null;
    private final ObjectList entries = new ObjectList();
    private ReportRootNode root = null;

    /**
     * Takes the first and last list elements as the root and leaf labels, evaluated left to right,
     * so the list is shortened and must hold at least two CellReference entries. Example: [A, B,
     * C, D] gives root A, leaf D and bands B, C.
     */
    public ReportBands(Group g, List sections) {
        this(g, sections, (CellReference)sections.remove(0),
                (CellReference)sections.remove(sections.size() - 1));
    }

    /**
     * With share false, a copy is passed, so the caller's list keeps its first and last elements;
     * with true, the caller's own list is shortened.
     */
    public ReportBands(Group g, List sections, boolean share) {
        this(g, share ? sections : new ArrayList(sections));
    }

    public ReportBands(Group g, List sections,
            CellReference firstLabel, CellReference lastLabel) {

        this.build(g, sections, firstLabel, lastLabel);
    }

    public ReportBands(QueryBinding q) {
        this(q.getGroup(), q.getGroupKeys(), null, null);
    }

    public ReportBands(QueryBinding q, BinaryReader reader)
            throws Exception {

        // With a null reader, no labels are cached and build falls back to the resource labels.
        if (reader != null) {
            this.firstLabel = new CellReference(q.getGroup(), reader.readString());
            this.lastLabel = new CellReference(q.getGroup(), reader.readString());
        }

        this.build(q.getGroup(), q.getGroupKeys(), null, null);
    }

    // Builds the chain root -> one band per section -> closing leaf.
    private void build(Group g, List sections,
            CellReference firstLabel, CellReference lastLabel) {

        CellReference label = firstLabel != null
                ? firstLabel
                : this.getFirstLabel(g);

        this.root = new ReportRootNode(label);
        this.entries.add(this.root);
        ReportBandNode parent = this.root;
        // A null section list counts as empty, so the chain is just the root followed by the leaf.
        int count = sections == null
                ? 0
                : sections.size();

        // Runs count + 1 times; the extra pass adds the leaf. Example: with two sections, the
        // chain is root, band 0, band 1, leaf, and entries holds 4 nodes.
        for (int i = 0; i <= count; i++) {
            ReportBandNode band;
            ReportNode leaf;

            if (i < count) {
                label = (CellReference)sections.get(i);
                leaf = band = new ReportBandNode(label, parent, i);
            } else {
            	label = (lastLabel != null)
            	? lastLabel
            	: this.getLastLabel(g);
            	leaf = new ReportLeafNode(label, parent);
            	band = null;
            }

            this.entries.add(leaf);
            parent.setChild(leaf);

            // The new band becomes the parent of the next node; after the leaf pass parent is
            // null, but the loop has already ended.
            parent = band;
        }
    }

    void writeLabels(DataWriter writer) throws Exception {
    	CellReference firstLabel = this.getFirstLabel(writer.getBook().getGroup());
    	CellReference lastLabel = this.getLastLabel(writer.getBook().getGroup());

    	writer.writeString(firstLabel.toString());
    	writer.writeString(lastLabel.toString());
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);

        ReportBands b = (ReportBands)obj;

        // The root takes b's chain through its copy, which clones the child nodes. entries is then
        // rebuilt by following getChild from the root until the leaf returns null.
        this.root.copy(b.root, info);
        this.entries.clear();

        CellView node = this.root;
        
        while (node != null) {
            this.entries.add((ReportNode)node);            
            node = node.getChild();
        }
    }

    public boolean sameLabels(ReportBands b) {
        // Chains match only when they hold the same number of nodes and each pair, in order, has
        // the same text ignoring case; a null argument gives false.
        boolean result = b != null
                && this.getEntries().getSize() == b.getEntries().getSize();

        if (result) {
        	Enumeration e1 = this.getEntries().getElements();
        	Enumeration e2 = b.getEntries().getElements();

            while (result && e1.hasMoreElements() && e2.hasMoreElements()) {
            	ReportNode n1 = (ReportNode)e1.nextElement();
            	ReportNode n2 = (ReportNode)e2.nextElement();

                result = n1.getText()
                        .equalsIgnoreCase(n2.getText());
            }
        }

        return result;
    }

    public NameSource toFormat() {
        return new ListNameSource(this.getEntries());
    }

    private String resourceText(Group g, int ordinal) {
        Resources r = Resources.getResources(g);
        return r.getString(ordinal);
    }

    private CellReference getFirstLabel(Group g) {
        if (firstLabel == null) {
            // Built once from a group resource string, then reused by build and writeLabels.
            this.firstLabel = new CellReference(g,
                    this.resourceText(g, 54));
        }

        return this.firstLabel;
    }

    private CellReference getLastLabel(Group g) {
        if (this.lastLabel == null) {
            this.lastLabel = new CellReference(g,
                    this.resourceText(g, 58));
        }

        return this.lastLabel;
    }

    public ObjectList getEntries() {
        return this.entries;
    }

    /**
     * The array is as long as entries. With all false, the root and leaf slots stay null; for
     * example root, B, C, leaf gives [null, B, C, null].
     */
    public CellReference[] getLabels(boolean all) {
        int count = this.getEntries().getSize();
        CellReference[] result = new CellReference[count];

        for (int i = 0; i < count; i++) {
        	ReportNode entry =
                    (ReportNode)this.getEntries().getObject(i);

            if (all || (!entry.isRoot() && !entry.isLeaf())) {
                result[i] = entry.getLabel();
            }
        }

        return result;
    }

    public ReportRootNode getRoot(){
        return root;
    }

}
