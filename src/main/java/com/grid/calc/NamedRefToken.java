package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

/*
     Structured reference to a table field.
*/

public class NamedRefToken extends ParsedToken
{
    public NamedRefToken(GroupingKey key, short pp, int delta)
    {
        super(pp, delta);
        name = key;
    }

    public ParsedToken copy(CopyContext info)
    {
        return new NamedRefToken(name, super.type, position());
    }

    public boolean isEqual(ParsedToken a1)
    {
        // true if both tokens refer to the same name
        if (super.isEqual(a1) == false)
            return false;

        NamedRefToken ref = (NamedRefToken)a1;
        return name == ref.name;
    }

    public void pushValue(EvalContext ctx)
    {
        ctx.nextToken = next;
        ctx.getStack().pushError((short)7);
    }

    public void writeTo(Formula a1)
    {
        super.writeTo(a1);
        a1.mixHash(
                     name == null ?
                     hashCode() :
                     name.hashCode());
    }

    public int getFlags()
    {
        return 65536;
    }

    public int getTypeCode()
    {
        return 6192;
    }

    public int getValueCode()
    {
        return 6192;
    }

    public void setUsed()
    {
        if(name != null)
            name.setUsed();
    }

    public void renderTo(FormatContext vh1)
    {
        TextBuffer o1 = vh1.buffers[++vh1.top];
        boolean flag = (vh1.flags & 0x100) != 0;
        if(!flag)
            o1.appendChar('[');
        if(name == null)
        {
	        o1.appendString(Cell.errorName((short)4, ((CalcContext)vh1).book.getGroup(), vh1.settings.m_lcidUI));
        } else
        {
            if(flag)
                o1.appendString("\033" + "FLD" + ':');
            
            vh1.engine.checkSharedFields();
            
            int tableIndex = vh1.getFieldIndex();
            if (tableIndex < 0 || name.tables[tableIndex] == null)
            	o1.appendSlice(name.key);
            else
            	name.tables[tableIndex].writeText(o1);
            
            if(flag)
                o1.appendString("\033" + '\057');
        }
        if(!flag)
            o1.appendChar(']');
    }

    public void encodeTo(BiffWriter vg1)
    {
        vg1.writeType(super.type);
        vg1.writeIndex(name != null ? name.getNewIndex() : -1);
    }

    private GroupingKey resolveName(CalcEngine a1)
    {
        GroupingKey key = name;
        if(key != null)
        {
            TextSerializable obj1 = name.tables[a1.dataExtFieldSource.getNewIndex()];
            TextSerializable obj = obj1 == null ? null : obj1.getTarget();
            if (obj == null)
            {
                // no caption for this field, so it is invalid
                key = null;
            }
            else if (obj != obj1)
            {
                // caption name has changed: look it up in table
                GroupingKey key1 = new GroupingKey(obj.getReference());
    	        key = (GroupingKey)a1.sharedFieldKeys.intern(key1);
    	        if(key == key1)
    	            a1.invalidateSharedFields();
            }
        }
        return key;
    }

    public void refreshName(CalcEngine a1)
    {
        GroupingKey key = resolveName(a1);
        if(key != name)
        {
            if(a1.fixCheck)
            {
                a1.commitFormula(false);
                ((NamedRefToken)a1.nameFixup).name = key;
            } else
            {
                name = key;
            }
        }
    }

    public GroupingKey name;
}
