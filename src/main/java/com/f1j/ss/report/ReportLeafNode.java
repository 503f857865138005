/*
 * Closes the node chain built by ReportBands: it reports itself as a leaf and always returns a
 * null child, which ends walks over the chain. Cloning keeps its label and parent.
 */
package com.f1j.ss.report;

import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class ReportLeafNode extends ReportNode {

    public ReportLeafNode(CellReference cell, CellView prev){
        super(cell, prev);
    }
    
    public Obj clone(CopyInfo info) throws F1Exception {
        ReportNode clone = new ReportLeafNode(this.getLabel(), this.getParent());
        clone.copy(this, info);
        return clone;
    }
    
    public CellView getChild() {
        return null;
    }
    
    public boolean isLeaf() {
        return true;
    }
    
    public boolean isTopLevel() {
        return this.getParent().isRoot();
    }

}
