/*
 * Names a sheet in an indexed table kept per calc engine. Two entries compare equal when their
 * names match ignoring case, using the engine's group.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

class SheetName extends IndexObj
{
    public Obj clone(CopyInfo info) throws F1Exception
    {
        CalcEngine srcEngine = info == null ? engine : (CalcEngine)((CopyContext)info).srcBook.getCalcEngine();
        // A clone takes the source book's engine when a copy context is given, and otherwise this
        // engine.
        return new SheetName(srcEngine, name);
    }

    public int compare(Obj other)
    {
        return engine.group.equalsSafeIgnoreCase(name, ((SheetName)other).name) ? 0 : 1;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception
    {
        // Only the name is copied; the engine stays as it was built.
        this.name = ((SheetName)obj).name;
    }

    SheetName(CalcEngine engine, String name)
    {
        this.engine = engine;
        this.name = name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    CalcEngine engine;
    String name;
}
