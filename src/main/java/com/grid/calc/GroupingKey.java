package com.grid.calc;

import com.f1j.spreadsheet.TextSerializable;
import com.calnodor.util.CellReference;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

/**
 * GroupingKey
 *
 * A group or field specifier.
 */
public class GroupingKey extends IndexObj {

	public TextSerializable[] tables;
    public CellReference key;	 // group or field spec

    /** constructor */
    public GroupingKey(CellReference key) {
        this.key = key;
    }

    /** Returns 0 when the keys match, 1 otherwise. */
    public int compare(Obj other) {
        GroupingKey gk;

        gk = (GroupingKey)other;
        if (key.matches(gk.key)) {
            return 0;
        }
        return 1;
    }

}
