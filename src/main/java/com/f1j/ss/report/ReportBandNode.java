/*
 * Models one band in the node chain that ReportBands builds: a label cell, a parent view, a
 * position index and at most one child view. copy deep-clones the source's child, so cloning the
 * root clones the whole chain down to the leaf.
 */
package com.f1j.ss.report;

import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class ReportBandNode extends ReportNode {
    private CellView prev = null;
    private CellView child = null;
    /**
     * Position of the section in the list given to ReportBands, counting from 0; the root passes
     * -1.
     */
    private final int index;
    
    public ReportBandNode(CellReference cell, CellView prev, int index){
        super(cell, prev);
        this.index = index;
    }
    
    public Obj clone(CopyInfo info) throws F1Exception {
        ReportBandNode clone = new ReportBandNode(this.getLabel(),
                this.getParent(), this.getIndex());
        clone.copy(this, info);
        return clone;
    }
    
    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        ReportBandNode clonedSource = (ReportBandNode)obj;
        
        if (clonedSource.child != null) {
            // The child's clone is made with the source's parent, so the next line points its
            // parent at this copy; otherwise the copied chain would lead back into the source.
            this.child = (CellView)((ReportNode)clonedSource.child).clone(info);
            ((ReportNode)this.child).parent = this;
        }
    }
    
    protected void setChild(ReportNode child){
        this.child = child;
    }
    
    public int getIndex(){
        return this.index;
    }
    
    public CellView getChild() {
        return this.child;
    }
    
    public boolean isTopLevel() {
        // The parent must not be null, which holds for every node except the root, and the root
        // overrides this.
        return this.getParent().isRoot();
    }

}
