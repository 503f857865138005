package com.calnodor.util;

/** 
 * An array of IndexObj items that can be renumbered, looked up by
 * equivalence and compacted.
 */
public class CompactArray extends Array {
  
  public Obj clone(CopyInfo theCopyInfo) throws F1Exception {
    Array t = new CompactArray();
    t.copy(this, theCopyInfo);
    return(t);
  }

  /**
   * Compacts the items from 'start' on, dropping null items and items whose
   * new index is unused, then shrinks the array.
   * @param start the first position to compact.
   */
    public void removeUnusedFrom(int start) {
    int size = start; // copy to top  
    for (int i = start, end = this.getSize(); i < end; i++ ) {    	
        IndexObj e = (IndexObj) items[i];
    	items[i] = null;
    	if (e != null && !e.isNewIndexUnused()) {
    	    items[size++] = e;
    	}
        }
        this.shrink();
    }
    
    /**
     * Returns the item at the new index of indexPointer, or adds a copy of
     * indexPointer when its new index is unused.
     */
    public Obj findOrCopy(CompactArray theArray, IndexObj indexPointer, CopyInfo theCopyInfo) throws F1Exception {
		return (indexPointer.isNewIndexUnused()) ? addCopy(indexPointer, theCopyInfo) : items[indexPointer.getNewIndex()];
    }
    
    /**
     * The entry of this array that stands for source's entry (of another book): an equal entry
     * already here, or a copy that is added.
     */
    public Obj mapFrom(CompactArray source, Obj entry, CopyInfo theCopyInfo) throws F1Exception {
		if (entry == null)
			return null;
		for (int i = getSize(); --i >= 0;) {
			Obj other = items[i];
			if (other != null && other.equals(entry, theCopyInfo))
				return other;
		}
		Obj copy = entry.clone(theCopyInfo);
		add(copy);
		return copy;
    }

    /** This array's entry as mapped into target; see mapFrom. */
    public Obj mapEntry(CompactArray target, Obj entry, CopyInfo theCopyInfo) throws F1Exception {
		return target.mapFrom(this, entry, theCopyInfo);
    }

    public CompactArray(int capacity) {}
    
    public CompactArray() {}
    
    /* 
     * Adds a copy of the parameter to the array, if the array does not already contain 
     * one that Obj.equals(parameter); if it does, that one is returned. 
     * Either way the parameter's new index is set to the position found. 
     */
    public Obj addCopy(IndexObj theObject, CopyInfo theCopyInfo) throws F1Exception {    	
		int ndx = this.getSize();
		Obj other = null;
		while (--ndx >= 0 && ((other = items[ndx]) == null || !other.equals(theObject, theCopyInfo))) ;
		if (ndx < 0) {
			other = theObject.clone(theCopyInfo);
			ndx = add(other);
		}
		theObject.setNewIndex(ndx);
		return(other);
    }
    
    /**
     * Searches the array bwd (use Obj.equals) for a value equivalent to its parameter, 
     * and returns the index of an equivalent object it finds. If there is none, it
     * stores the parameter in the first empty slot, or appends it, and returns its index. 
     */
    public int indexOf(IndexObj theObject) {
		int idx = this.getSize();
		int firstEmpty = -1;
		Obj other;
		while (--idx >= 0) {
		    other = this.items[idx];			
		    if (other == null) {
                firstEmpty = idx;
            } else if (other.equals(theObject)) {
                return(idx);
            }
		} 
		// Not found, store the object and get its index
		if (firstEmpty == -1) {
            idx = this.add(theObject);
        } else {
			items[firstEmpty] = theObject;
			idx = firstEmpty;
		}
		return(idx);
    }    
    public Obj getEquivalent(IndexObj theObject) {
		int exists = indexOf(theObject);
		return(items[exists]);
	}
    
    /** Sets the new index of each item to its current position. */
    public void renumberAll() { this.renumberRange(0, this.getSize()); }
    
    /**
     * Marks the new index of every item as unused.
     */
    public void markAllUnused() { this.markUnused(0, this.getSize()); }
    
    /** Calls finish() on every item. */
    public void finishAll() {
        for (int i = this.getSize(); --i >= 0; )
            ((IndexObj) items[i]).finish();
    }
    
    private void markUnused(int start, int upperBound) {
        IndexObj e;
        for (int i = start; i < upperBound; i++)
            if ((e = (IndexObj) items[i]) != null) e.setNewIndexToUnused();
    }
    
    private void renumberRange(int start, int upperbound) {
        IndexObj e;
        for (int i = start; i < upperbound; i++)
            if ((e = (IndexObj) items[i]) != null) e.setNewIndex(i);
    }
    
    /**
     * Renumbers the items, keeping the first 'position' ones, and returns
     * whether the resulting count is below the array size.
     * @see	    #renumber
     */
    public boolean isWithin(int position) {
        return(renumber(position) < this.size);
    }
    
	/** Keeps the positions of the first count items as their new indexes
	 * and marks the new indexes of the rest as unused. */
	public void retainFirst(int count) {
	    renumberRange(0, count);
	    markUnused(count, this.getSize());
	}

	/**
	 * Gives the first count items their positions as new indexes, numbers
	 * the following used items after them, and returns the resulting count.
	 */
	public int renumber(int count) {
		int i = 0;
		for (; i < count; i++) {
		    ((IndexObj) items[i]).setNewIndex(i);
		}
		int size = getSize();
		for (; i < size; i++) {   
		    IndexObj lastTable = (IndexObj) items[i];
			if (lastTable != null && !lastTable.isNewIndexUnused()) {
				lastTable.setNewIndex(count++);
			}
		}
		return(count);
	}

    /** The index of an object equal to obj, adding obj when there is none. */
    public int intern(Obj obj) {
        int idx = this.getSize();
        while (--idx >= 0)
            if (items[idx] != null && items[idx].equals(obj))
                return idx;
        return this.add(obj);
    }

    public Obj getFontAt(int index) {
        return getObject(index);
    }

    /** Marks the new index of every item as not yet set. */
    public void clearNewIndexes() {
        for (int i = this.getSize(); --i >= 0; )
            if (items[i] != null)
                ((IndexObj) items[i]).setNewIndexToUnused();
    }

    public void makeUnused() {
        markAllUnused();
    }

    /** Drops the unused items from start on. */
    public void compact(int start) {
        removeUnusedFrom(start);
    }
}
