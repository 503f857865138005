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
        CalcEngine a6 = info == null ? engine : (CalcEngine)((CopyContext)info).srcBook.getCalcEngine();
        NameRef a7 = new NameRef(a6);
        a7.copy(this, info);
        return a7;
    }

    public int compare(Obj obj)
    {
        NameRef aae = (NameRef)obj;
        return engine.group.equalsSafeIgnoreCase(className, aae.className) && isCommand == aae.isCommand && sheetIndex == aae.sheetIndex ? 0 : 1;
    }

    public void copy(Obj obj, CopyInfo info)
    {
        NameRef aae = (NameRef)obj;
        isCommand = aae.isCommand;
        resolved = null;
        className = aae.className;
        sheetIndex = aae.sheetIndex;
        attachment = aae.attachment == null ? null : (Formula)aae.attachment.resolve((CopyContext)info);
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
        sheetIndex = -1;
    }

    void configure(Group group, String className, int sheetIndex, boolean isCommand, ExternalBookRef a4)
    {
        this.className = className;
        this.isCommand = isCommand;
        this.sheetIndex = sheetIndex;
        resolve(group, a4, false);
    }

    void resolve(Group group, ExternalBookRef a1, boolean active)
    {
        int i = 1;
        label0: {
            if(a1.isAddIn)
            {
                do
                {
                    if(i > 2)
                        break label0;
                    entry = SpreadsheetFunction.findFunction(FunctionTable.getInstance(group), className, group);
                    if(entry != null || a1.isLocal)
                        break label0;
                    try
                    {
                        a1.isLocal = true;
                        Class.forName(className).newInstance();
                    }
                    catch(Throwable throwable) { break label0; }
                    i++;
                } while(true);
            }
            resolved = null;
            BookImpl bookImpl = a1.book;
            if(bookImpl != null)
            {
                SheetImpl sheetImpl = null;
                if(sheetIndex >= 0)
                {
                    if(active)
                    {
                        IndexObj src = a1.getSheetEntry(sheetIndex);
                        if(src == null || (sheetIndex = src.getNewIndex()) < 0)
                            sheetIndex = -1;
                    }
                    if(sheetIndex >= 0)
                        sheetImpl = bookImpl.sheets[sheetIndex];
                }
                resolved = a1.book.findDefinedName(className, sheetImpl);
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
