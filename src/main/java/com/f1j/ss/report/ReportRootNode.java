/*
 * Heads the node chain as a band node with index -1 and no parent; it reports itself as root,
 * never as top level, and clones to a fresh root.
 */
package com.f1j.ss.report;

import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class ReportRootNode extends ReportBandNode {
    
    public ReportRootNode(CellReference cell){
        super(cell, null, -1);
    }
    
    public Obj clone(CopyInfo info) throws F1Exception {
        ReportBandNode clone = new ReportRootNode(super.getLabel());
        clone.copy(this, info);
        return clone;
    }
    
    public boolean isTopLevel() {
        return false;
    }
    
    public boolean isRoot() {
        return true;
    }

}
