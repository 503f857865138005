/*
 * Keeps page break positions sorted and without duplicates in an array where count, not the array
 * length, gives the valid entries; add, remove and clear report each change to the owning page
 * setup as a page break change.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class PageBreaks extends Obj {
	int count;
	int[] breaks;
	PageSetup owner;
    
    public void addBreak(int mark) {
    	int i;
        // Finds the first entry not below mark; for breaks 3,7 and mark 5 it stops at i=1, and
        // since 7 is greater than 5 the new value is inserted there to give 3,5,7.
        for(i=0;i<count && breaks[i]<mark;i++);
        if (i==count || breaks[i]>mark) {
                int temp[] = new int[count + 1];
                temp[i]=mark;
                if (i > 0) {
                        System.arraycopy(breaks, 0, temp, 0, i);
                }
                if (count > i) {
                        System.arraycopy(breaks, i, temp, i+1, count-i);
                }
                breaks = temp;
                count++;
        }
        owner.markSheetDirty(true);
    }

    public void copyFrom(PageBreaks info) {
        this.breaks = info.breaks != null ? info.breaks.clone() : null;
        this.count = info.count;
    }
    
    public Obj clone(CopyInfo copyInfo) throws F1Exception {
            PageBreaks copy = new PageBreaks(owner);
            copy.copyFrom(this);
            return copy;
    }
    
    public void clear() {
        breaks = null;
        count = 0;
        owner.markSheetDirty(true);
    }
    
    /**
     * Returns the first break at or after start, or -1 if none; with breaks 3,5,7 and start 6 it
     * returns 7.
     */
    public int nextBreak(int start) {
        int mark = -1;
        for (int i = 0; i < count; i++) {
            if (breaks[i] >= start) {
                mark = breaks[i];
                break;
            }
        }
        return mark;
    }
    
    public void removeBreak(int mark) {
        for (int i=0;i<count;i++) {
                if (breaks[i] == mark) {
                        if (count == 1) {
                                clear();
                        } else {
                                int temp[] = breaks;
                                // Shifts later entries down in place; the array keeps its length,
                                // so a stale value remains past count.
                                System.arraycopy(temp, i + 1, temp, i, 
                                        count - (i + 1));
                                count--;
                        }
                        break;
                }
        }
        owner.markSheetDirty(true);
    }

	PageBreaks(PageSetup owner) {
		this.owner = owner;
	}
}
