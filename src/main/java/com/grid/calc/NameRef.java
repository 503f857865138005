/*
 * Holds a reference to a defined name or an add-in function by its name text, an optional sheet
 * index and a command flag, and resolves it against a book. Entries compare and hash
 * case-insensitively on the name, so names that differ only in case are treated as one entry.
 * resolve either finds an add-in function, instantiating a class by that name when the first
 * lookup fails, or looks up the defined name in the book when one is present. That lookup is
 * scoped to a sheet when sheetIndex is 0 or more.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

class NameRef extends IndexObj
{
    public Obj clone(CopyInfo info)
    {
        // With no copy context the clone keeps this engine; otherwise it takes the engine of the
        // source book.
        CalcEngine srcEngine = info == null ? engine : (CalcEngine)((CopyContext)info).srcBook.getCalcEngine();
        NameRef clone = new NameRef(srcEngine);
        clone.copy(this, info);
        return clone;
    }

    public int compare(Obj other)
    {
        NameRef ref = (NameRef)other;
        // Returns 0 for equal and 1 for different, so it gives no ordering.
        return engine.group.equalsSafeIgnoreCase(className, ref.className) && isCommand == ref.isCommand && sheetIndex == ref.sheetIndex ? 0 : 1;
    }

    public void copy(Obj obj, CopyInfo info)
    {
        NameRef other = (NameRef)obj;
        isCommand = other.isCommand;
        // The copy is left unresolved, so resolve must run before resolved is read again.
        resolved = null;
        className = other.className;
        sheetIndex = other.sheetIndex;
        attachment = other.attachment == null ? null : (Formula)other.attachment.resolve((CopyContext)info);
    }

    public int hashCode()
    {
        int i = 0;
        if(className != null)
        {
            int length = className.length();
            for(int j = 0; j < length; j++)
                i = 31 * i + Character.toUpperCase(className.charAt(j));

            return i;
        } else
        {
            return i;
        }
    }

    NameRef(CalcEngine engine)
    {
        this.engine = engine;
        // A sheetIndex of -1 means the name is looked up at book level, not on a sheet.
        sheetIndex = -1;
    }

    void configure(Group group, String className, int sheetIndex, boolean isCommand, ExternalBookRef bookRef)
    {
        this.className = className;
        this.isCommand = isCommand;
        this.sheetIndex = sheetIndex;
        resolve(group, bookRef, false);
    }

    void resolve(Group group, ExternalBookRef bookRef, boolean active)
    {
        int i = 1;
        lookup: {
            if(bookRef.isAddIn)
            {
                // findFunction runs at most twice. If the first try fails, isLocal is set and a
                // class named className is instantiated, and the second try then ends the loop
                // whatever it finds. For an add-in, resolved is left as it was and no defined name
                // is looked up.
                do
                {
                    if(i > 2)
                        break lookup;
                    entry = SpreadsheetFunction.findFunction(FunctionTable.getInstance(group), className, group);
                    if(entry != null || bookRef.isLocal)
                        break lookup;
                    try
                    {
                        bookRef.isLocal = true;
                        Class.forName(className).newInstance();
                    }
                    catch(Throwable throwable) { break lookup; }
                    i++;
                } while(true);
            }
            resolved = null;
            BookImpl bookImpl = bookRef.book;
            if(bookImpl != null)
            {
                SheetImpl sheetImpl = null;
                if(sheetIndex >= 0)
                {
                    // When active is set, the stored sheet index is remapped to its new index and
                    // kept. It falls back to -1, meaning book level, if the sheet entry is gone.
                    if(active)
                    {
                        IndexObj src = bookRef.getSheetEntry(sheetIndex);
                        if(src == null || (sheetIndex = src.getNewIndex()) < 0)
                            sheetIndex = -1;
                    }
                    if(sheetIndex >= 0)
                        sheetImpl = bookImpl.sheets[sheetIndex];
                }
                resolved = bookRef.book.findDefinedName(className, sheetImpl);
            }
        }
    }

    Formula attachment;
    DefinedName resolved;
    CalcEngine engine;
    String className;
    SpreadsheetFunction entry;
    int sheetIndex;
    boolean isCommand;
}
