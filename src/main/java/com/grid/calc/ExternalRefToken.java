/*
 * Formula token that refers to a name through a SharedNameRef, which holds an optional first key
 * and a second key. Copying into a book with a different calc engine re-interns both keys and the
 * ref in that engine's tables, so equal refs share one instance and can be compared by identity.
 * Evaluation pushes error code 7 and never resolves the name. Rendering writes '@', then an
 * optional quoted prefix ending in '!', then the name text; encoding writes the token type plus
 * the ref's index.
 */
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
    public ExternalRefToken(SharedNameRef ref, short type, int delta)
    {
        super(type, delta);
        this.ref = ref;
    }

    /**
     * Returns the name unchanged when source and destination share an engine. Otherwise it
     * rebuilds both keys from their key text and interns them in the destination engine. A null
     * first key stays null. The second key is read without a null check.
     */
    static SharedNameRef internRef(SharedNameRef name, CopyContext context)
    {
        if(context.hasDifferentCalcEngine())
        {
            CalcEngine engine = (CalcEngine)context.dstBook.getCalcEngine();
            GroupingKey firstKey = null;
            if(name.firstKey != null)
            {
                GroupingKey newKey = new GroupingKey(name.firstKey.key);
                firstKey = (GroupingKey)engine.sharedGroupKeys.intern(newKey);
                // Identity with the new object means intern added it rather than finding an
                // existing key, so the engine's cached groupings are invalidated.
                if(newKey == firstKey)
                    engine.invalidateSharedGroupings();
            }
            GroupingKey newKey2 = new GroupingKey(name.secondKey.key);
            GroupingKey secondKey = (GroupingKey)engine.sharedNameKeys.intern(newKey2);
            if(secondKey == newKey2)
                engine.invalidateSharedVirtualNames();
            SharedNameRef newRef = new SharedNameRef(firstKey, secondKey, engine);
            // Interning the ref as well lets isEqual compare refs by identity.
            return (SharedNameRef) engine.virtualRefs.intern(newRef);
        } else
        {
            return name;
        }
    }

    public ParsedToken copy(CopyContext context)
    {
        return new ExternalRefToken(internRef(ref, context), super.type, position());
    }

    public boolean isEqual(ParsedToken other)
    {
        if(super.isEqual(other) == false)
            return false;
        ExternalRefToken eTok = (ExternalRefToken)other;
        // Identity comparison, which depends on refs having been interned.
        return ref == eTok.ref;
    }

    public void pushValue(EvalContext context)
    {
        // Evaluation continues at the next token; this token contributes only the error value.
        context.nextToken = next;
        context.getStack().pushError((short)7);
    }

    public void writeTo(Formula formula)
    {
        super.writeTo(formula);
        // Mixes in the ref's hash so otherwise identical formulas with different refs hash
        // differently.
        formula.mixHash(ref.hashCode());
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
    
    public void renderTo(FormatContext context)
    {
        // Pre-incrementing top claims a fresh buffer, and all output goes into that buffer.
        TextBuffer text = context.buffers[++context.top];
        boolean flag = (context.flags & 0x100) != 0;

        // A missing ref, or flag 0x100 with no second key, renders as the error name alone.
        if(ref == null || (flag && ref.secondKey == null))
        {
            text.appendString(Cell.errorName((short)4, ((CalcContext)context).book.getGroup(), context.settings.m_lcidUI));
            return;
        }

        text.appendChar('@');
        context.engine.checkSharedVirtualNames();
        if(ref.firstKey != null)
        {
            context.engine.checkSharedGroupings();
            CellReference groupName = ref.firstKey.key;
            int nameIndex = context.getNameIndex();
            // A table entry at a valid name index overrides the stored key text.
            if (nameIndex >= 0 && ref.firstKey.tables[nameIndex] != null)
                groupName = ref.firstKey.tables[nameIndex].getReference();
            WeightTable tbl = WeightTable.getInstance(context.engine.group, context.settings.m_lcidFormat);
            // Stops at the first bad character. If only chars[0] fails the first-character test,
            // the whole group name is still quoted, as in 'name'!.
            boolean invalid = !context.engine.isValidNameFirstChar(tbl, (short)groupName.chars[0]);
            for(int k = 1; k < groupName.chars.length && !invalid; k++)
                invalid = !context.engine.isValidNameChar(tbl, (short)groupName.chars[k]);

            if(invalid)
                text.appendChar('\'');
            text.appendSlice(groupName);
            if(invalid)
                text.appendChar('\'');
            text.appendChar('!');
        } else
        if(flag)
        {
            // With no first key under flag 0x100, the prefix comes from context.fallback, or is
            // resolved from the second key's table at the ref index.
            TextSerializable g = context.fallback != null ? context.fallback : context.getSource().resolve(context.getSheetIndex(), context.getBookIndex(), ref.secondKey.tables[context.getRefIndex()]);
            text.appendChar('\'');
            g.writeText(text);
            text.appendChar('\'');
            text.appendChar('!');
        }
        if(ref.secondKey == null)
        {
            text.appendString(Cell.errorName((short)4, ((CalcContext)context).book.getGroup(), context.settings.m_lcidUI));
        } else
        {
            int refIndex = context.getRefIndex();
            // Uses the second key's raw text when the index is negative or that table entry is
            // null.
            if (refIndex >= 0 && ref.secondKey.tables[refIndex] != null)
            	ref.secondKey.tables[refIndex].writeText(text);
            else
            	text.appendSlice(ref.secondKey.key);
        }
        return;
    }

    public void encodeTo(BiffWriter writer)
    {
        if(ref == null)
        {
            writer.writeType(super.type);
            // A null ref is encoded as index -1 after the same type.
            writer.writeIndex(-1);
            return;
        } else
        {
            writer.writeType(super.type);
            writer.writeIndex(ref.getNewIndex());
            return;
        }
    }

    public void refreshName(CalcEngine engine)
    {
        // Under engine.fixCheck the engine first commits the formula, and the interned ref goes to
        // the engine's nameFixup token instead of this token.
        SharedNameRef interned = ref.intern();
        if(interned != ref)
        {
            if(engine.fixCheck)
            {
                engine.commitFormula(false);
                ((ExternalRefToken)engine.nameFixup).ref = interned;
            } else
            {
                ref = interned;
            }
        }
    }

    public SharedNameRef ref;
}
