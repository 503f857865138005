/*
 * A table-field reference token keyed by a shared GroupingKey. Evaluation always pushes error code
 * 7 and moves on, so the token's real work is rendering the field text, writing the key's new
 * index, and refreshing the key when the field's target changes. refreshName gets the current key
 * from resolveName and either stores it here or, when the engine's fixCheck is set, commits the
 * formula and hands the key to the engine's nameFixup token.
 */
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
    public NamedRefToken(GroupingKey key, short type, int delta)
    {
        super(type, delta);
        name = key;
    }

    public ParsedToken copy(CopyContext context)
    {
        // The copy shares the same key object.
        return new NamedRefToken(name, super.type, position());
    }

    public boolean isEqual(ParsedToken other)
    {
        // true if both tokens refer to the same name
        if (super.isEqual(other) == false)
            return false;

        NamedRefToken ref = (NamedRefToken)other;
        // Keys are compared by reference, not by their text.
        return name == ref.name;
    }

    public void pushValue(EvalContext context)
    {
        context.nextToken = next;
        context.getStack().pushError((short)7);
    }

    public void writeTo(Formula formula)
    {
        super.writeTo(formula);
        formula.mixHash(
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

    public void renderTo(FormatContext context)
    {
        // Takes the next text buffer on the render stack, and the field text is appended there.
        TextBuffer text = context.buffers[++context.top];
        // Flag 0x100 selects the escape-marked form with no brackets; otherwise the text is
        // wrapped in square brackets.
        boolean flag = (context.flags & 0x100) != 0;
        if(!flag)
            text.appendChar('[');
        if(name == null)
        {
	        // A missing key renders as the name of error code 4, in the settings' UI locale.
	        text.appendString(Cell.errorName((short)4, ((CalcContext)context).book.getGroup(), context.settings.m_lcidUI));
        } else
        {
            if(flag)
                text.appendString("\033" + "FLD" + ':');
            
            context.engine.checkSharedFields();
            
            int tableIndex = context.getFieldIndex();
            // With no table index, or no table entry for that index, the key's own text is
            // written; otherwise the table's text is written.
            if (tableIndex < 0 || name.tables[tableIndex] == null)
            	text.appendSlice(name.key);
            else
            	name.tables[tableIndex].writeText(text);
            
            if(flag)
                text.appendString("\033" + '\057');
        }
        if(!flag)
            text.appendChar(']');
    }

    public void encodeTo(BiffWriter writer)
    {
        writer.writeType(super.type);
        // A missing key is written as index -1.
        writer.writeIndex(name != null ? name.getNewIndex() : -1);
    }

    private GroupingKey resolveName(CalcEngine engine)
    {
        GroupingKey key = name;
        if(key != null)
        {
            TextSerializable field = name.tables[engine.dataExtFieldSource.getNewIndex()];
            TextSerializable caption = field == null ? null : field.getTarget();
            // A field with no target makes the reference invalid, so the key becomes null. A
            // target equal to the field leaves the key unchanged.
            if (caption == null)
            {
                // no caption for this field, so it is invalid
                key = null;
            }
            else if (caption != field)
            {
                // caption name has changed: look it up in table
                GroupingKey key1 = new GroupingKey(caption.getReference());
    	        key = (GroupingKey)engine.sharedFieldKeys.intern(key1);
    	        // If intern returned the new key, no key with that text existed yet, so the cached
    	        // shared fields are invalidated.
    	        if(key == key1)
    	            engine.invalidateSharedFields();
            }
        }
        return key;
    }

    public void refreshName(CalcEngine engine)
    {
        GroupingKey key = resolveName(engine);
        if(key != name)
        {
            // Under fixCheck, the formula is committed first and the new key is stored on the
            // engine's nameFixup token, not on this one.
            if(engine.fixCheck)
            {
                engine.commitFormula(false);
                ((NamedRefToken)engine.nameFixup).name = key;
            } else
            {
                name = key;
            }
        }
    }

    public GroupingKey name;
}
