package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

/** The fixup of a sheet insert or delete: it records nothing for undo. */
public class IndexUpdate implements FixupContext {

    /**
     * Left empty on purpose: sheet inserts and deletes leave no undo record.
     */
    public void recordChange(ChangeTarget target, CachedRange formula) {
    }

    public void recordObject(Obj object) {
    }

}
