package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

/**
 * Callbacks through which cell and object changes get recorded for undo.
 */
public interface FixupContext
{
    void recordChange(ChangeTarget target, CachedRange formula);
    void recordObject(Obj object);

    /** Records a formula holder about to get the formula fixed. */
    default void recordFormula(ChangeTarget holder, CachedRange fixed)
    {
        recordChange(holder, fixed);
    }
}
