/*
 * Carries a manual reference count that starts at 1. retain adds one. release subtracts one and,
 * on reaching exactly zero, asks the owning RefCountedList to drop the object. compare and copy
 * cover only id, flags, type, name and data. refCount is transient, so serialization does not
 * write it.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Handle;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

import java.io.Serializable;

public class RefCountedObject extends IndexObj
    implements Serializable
{

    public RefCountedObject()
    {
        flags = 0;
        font = null;
        format = null;
        refCount = 1;
        type = 0;
    }

    public int retain()
    {
        return ++refCount;
    }

    /**
     * An object with no owner is only counted down, and removal happens only at exactly zero.
     */
    public int release()
    {
        refCount--;
        if(refCount == 0 && owner != null)
            owner.removeOwned(this);
        return refCount;
    }

    public Obj clone(CopyInfo info)
        throws F1Exception
    {
        RefCountedObject copy = new RefCountedObject();
        copy.copy(this, info);
        return copy;
    }

    /**
     * Returns 0 or 1. name must be non-null on this object. data is compared with Object.equals,
     * which for arrays matches only the same array.
     */
    public int compare(Obj other, CopyInfo info)
    {
        CopyContext context = (CopyContext)info;
        RefCountedObject otherObject = (RefCountedObject)other;
        if(id != otherObject.id)
            return 1;
        if(flags != otherObject.flags)
            return 1;
        if(type != otherObject.type)
            return 1;
        if(!name.equals(otherObject.name))
            return 1;
        return !data.equals(otherObject.data) ? 1 : 0;
    }

    /**
     * name and data are shared by reference. refCount and owner are untouched, so a clone starts
     * at a count of 1 with no owner.
     */
    public void copy(Obj obj, CopyInfo info)
        throws F1Exception
    {
        RefCountedObject source = (RefCountedObject)obj;
        id = source.id;
        flags = source.flags;
        type = source.type;
        name = source.name;
        data = source.data;
    }

    int id;
    short flags;
    Handle format;
    Handle font;
    transient int refCount;
    short type;
    String name;
    byte data[];
    int offset;
    int size;
    int width;
    int height;
    int originX;
    int originY;
    RefCountedList owner;
}
