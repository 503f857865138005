package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.Cell;
import com.calnodor.util.CellReference;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;

/*
     Handles external and shared name references.
*/

public class ExternalRefToken extends ParsedToken
{
    public ExternalRefToken(SharedNameRef ref, short pp, int delta)
    {
        super(pp, delta);
        this.ref = ref;
    }

    static SharedNameRef internRef(SharedNameRef name, CopyContext info)
    {
        if(info.hasDifferentCalcEngine())
        {
            CalcEngine a1 = (CalcEngine)info.srcBook.getCalcEngine();
            GroupingKey key1 = null;
            if(name.firstKey != null)
            {
                GroupingKey newKey = new GroupingKey(name.firstKey.key);
                key1 = (GroupingKey)a1.sharedGroupKeys.intern(newKey);
                if(newKey == key1)
                    a1.invalidateSharedGroupings();
            }
            GroupingKey newKey2 = new GroupingKey(name.secondKey.key);
            GroupingKey key = (GroupingKey)a1.sharedNameKeys.intern(newKey2);
            if(key == newKey2)
                a1.invalidateSharedVirtualNames();
            SharedNameRef ref1 = new SharedNameRef(key1, key, a1);
            return (SharedNameRef) a1.virtualRefs.intern(ref1);
        } else
        {
            return name;
        }
    }

    public ParsedToken copy(CopyContext ctx)
    {
        return new ExternalRefToken(internRef(ref, ctx), super.type, position());
    }

    public boolean isEqual(ParsedToken token)
    {
        if(super.isEqual(token) == false)
            return false;
        ExternalRefToken eTok = (ExternalRefToken)token;
        return ref == eTok.ref;
    }

    public void pushValue(EvalContext ctx)
    {
        ctx.nextToken = next;
        ctx.getStack().pushError((short)7);
    }

    public void writeTo(Formula a1)
    {
        super.writeTo(a1);
        a1.mixHash(ref.hashCode());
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
        ref.setUsed();
    }
    
    public void renderTo(FormatContext vh1)
    {
        TextBuffer o1 = vh1.buffers[++vh1.top];
        boolean flag = (vh1.flags & 0x100) != 0;

        if(ref == null || (flag && ref.secondKey == null))
        {
            o1.appendString(Cell.errorName((short)4, ((CalcContext)vh1).book.getGroup(), vh1.settings.m_lcidUI));
            return;
        }

        o1.appendChar('@');
        vh1.engine.checkSharedVirtualNames();
        if(ref.firstKey != null)
        {
            vh1.engine.checkSharedGroupings();
            CellReference ref1 = ref.firstKey.key;
            int nameIndex = vh1.getNameIndex();
            if (nameIndex >= 0 && ref.firstKey.tables[nameIndex] != null)
                ref1 = ref.firstKey.tables[nameIndex].getReference();
            WeightTable tbl = WeightTable.getInstance(vh1.engine.group, vh1.settings.m_lcidFormat);
            boolean invalid = !vh1.engine.isValidNameFirstChar(tbl, (short)ref1.chars[0]);
            for(int k = 1; k < ref1.chars.length && !invalid; k++)
                invalid = !vh1.engine.isValidNameChar(tbl, (short)ref1.chars[k]);

            if(invalid)
                o1.appendChar('\'');
            o1.appendSlice(ref1);
            if(invalid)
                o1.appendChar('\'');
            o1.appendChar('!');
        } else
        if(flag)
        {
            TextSerializable g = vh1.fallback != null ? vh1.fallback : vh1.getSource().resolve(vh1.getSheetIndex(), vh1.getBookIndex(), ref.secondKey.tables[vh1.getRefIndex()]);
            o1.appendChar('\'');
            g.writeText(o1);
            o1.appendChar('\'');
            o1.appendChar('!');
        }
        if(ref.secondKey == null)
        {
            o1.appendString(Cell.errorName((short)4, ((CalcContext)vh1).book.getGroup(), vh1.settings.m_lcidUI));
        } else
        {
            int refIndex = vh1.getRefIndex();
            if (refIndex >= 0 && ref.secondKey.tables[refIndex] != null)
            	ref.secondKey.tables[refIndex].writeText(o1);
            else
            	o1.appendSlice(ref.secondKey.key);
        }
        return;
    }

    public void encodeTo(BiffWriter a1)
    {
        if(ref == null)
        {
            a1.writeType(super.type);
            a1.writeIndex(-1);
            return;
        } else
        {
            a1.writeType(super.type);
            a1.writeIndex(ref.getNewIndex());
            return;
        }
    }

    public void refreshName(CalcEngine a1)
    {
        SharedNameRef ref1 = ref.intern();
        if(ref1 != ref)
        {
            if(a1.fixCheck)
            {
                a1.commitFormula(false);
                ((ExternalRefToken)a1.nameFixup).ref = ref1;
            } else
            {
                ref = ref1;
            }
        }
    }

    public SharedNameRef ref;
}
