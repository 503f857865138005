package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.IndexObjArray;
import com.calnodor.util.Obj;

/**
 * A list of shared objects that each record their owner, so that a release to zero removes them.
 */
public class RefCountedList extends IndexObjArray
{

    public Obj copyOwned(IndexObj indexobj, CopyInfo copyinfo)
        throws F1Exception
    {
        ((RefCountedObject)super.copyOwned(indexobj, copyinfo)).owner = this;
        return indexobj;
    }

    /**
     * A duplicate of an existing entry is released, and the existing entry gains a reference.
     */
    public int indexOwned(IndexObj indexobj)
    {
        int i = super.indexOwned(indexobj);
        Obj obj = items[i];
        if(obj == indexobj)
        {
            ((RefCountedObject)indexobj).owner = this;
        } else
        {
            // an equal entry already exists: drop the new one and share the old one
            ((RefCountedObject)indexobj).release();
            ((RefCountedObject)obj).retain();
        }
        return i;
    }

    public int add(Obj obj)
    {
        ((RefCountedObject)obj).owner = this;
        return super.add(obj);
    }

    /**
     * Clears the slot without shrinking, so other entries keep their indexes. An object that is
     * not found is ignored.
     */
    public void removeOwned(RefCountedObject refcountedobject)
    {
        int i = getSize();
        do
            if(i-- <= 0)
                return;
        while(refcountedobject != items[i]);
        refcountedobject.owner = null;
        items[i] = null;
    }
}
