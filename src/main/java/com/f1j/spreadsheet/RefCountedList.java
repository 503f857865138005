/*
 * Keeps RefCountedObjects that point back to it through owner. indexOwned shares an equal existing
 * entry instead of storing a duplicate. An entry whose count falls to zero removes itself through
 * removeOwned.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.IndexObjArray;
import com.calnodor.util.Obj;

public class RefCountedList extends IndexObjArray
{

    public Obj copyOwned(IndexObj obj, CopyInfo info)
        throws F1Exception
    {
        ((RefCountedObject)super.copyOwned(obj, info)).owner = this;
        return obj;
    }

    public int indexOwned(IndexObj obj)
    {
        int index = super.indexOwned(obj);
        Obj existing = items[index];
        // super.indexOwned gives the slot of obj or of an equal entry already stored.
        if(existing == obj)
        {
            ((RefCountedObject)obj).owner = this;
        } else
        {
            // an equal entry already exists: drop the new one and share the old one
            ((RefCountedObject)obj).release();
            ((RefCountedObject)existing).retain();
        }
        return index;
    }

    public int add(Obj obj)
    {
        ((RefCountedObject)obj).owner = this;
        return super.add(obj);
    }

    /**
     * Searches from the end by identity, and an absent entry is ignored. The slot is set to null
     * rather than removed, so other indices stay valid.
     */
    public void removeOwned(RefCountedObject entry)
    {
        int i = getSize();
        do
            if(i-- <= 0)
                return;
        while(entry != items[i]);
        entry.owner = null;
        items[i] = null;
    }
}
