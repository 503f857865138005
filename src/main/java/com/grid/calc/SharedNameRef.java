/*
 * Ties a field key and a group key to the formulas that use them, and resolves each key per source
 * through the key's tables. intern rebases both keys on the targets given by the engine's current
 * field and group sources, then returns the matching shared entry from the engine's virtualRefs.
 * Formulas waiting in pending keep their ExternalRefToken in place until withRanges splices in
 * real cell and area tokens or unbindNames puts a reference error there. Both methods clear
 * pending when they finish.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.VirtualReference;
import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.CellReference;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;

/**
 * A shared reference made of a field part and a group part.
 *
 * Either key may be null. Formulas that use the reference before it is
 * bound are kept in the pending table and rewritten by applyNames or
 * unbindNames.
 */
public class SharedNameRef extends IndexObj implements VirtualReference {

    // field part of the reference
    public GroupingKey firstKey;

    // group part of the reference
    public GroupingKey secondKey;

    // formulas holding ExternalRefToken instances that point back to this reference
    Array pending;

    boolean dirty;

    // set once the engine has told the resolver about this reference
    boolean reported;

    /**
     * The engine whose key tables, virtualRefs and invalidation hooks are used by intern and by
     * resolve.
     */
    public CalcEngine engine;

    public SharedNameRef(GroupingKey key1, GroupingKey key2, CalcEngine engine) {
        this.firstKey = key1;
        this.secondKey = key2;
        this.engine = engine;
    }

    /**
     * Keys are compared by identity, so two instances match only when they hold the very same
     * GroupingKey objects.
     */
    public int compare(Obj other) {
        SharedNameRef that = (SharedNameRef)other;

        if (firstKey == that.firstKey && secondKey == that.secondKey) {
            return 0;
        }
        return 1;
    }


    public SharedNameRef intern() {
        TextSerializable cellRef1;
        TextSerializable cellRef2;
        CellReference fieldRef;
        TextSerializable table1;
        TextSerializable table2;
        GroupingKey created;

        SharedNameRef result = this;
        // For each key, its tables entry at the engine's current source index supplies the table
        // whose target decides the key; a null key or a null entry leaves no target.
        table1 = firstKey == null ? null : firstKey.tables[engine.fieldSource.getNewIndex()];
        table2 = secondKey == null ? null : secondKey.tables[engine.groupSource.getNewIndex()];

        cellRef1 = (table1 == null) ? null : table1.getTarget();
        cellRef2 = (table2 == null) ? null : table2.getTarget();

        GroupingKey gp1 = firstKey;
        // With no target, the key is dropped. A target other than the table itself gets a new key
        // for its reference, which is looked up or added in the engine's shared table, and the
        // invalidation runs only when the new key was actually added.
        if (cellRef1 == null) {
            gp1 = null;
        }
        else if (cellRef1 != table1) {
            fieldRef = cellRef1.getReference();
            created = new GroupingKey(fieldRef);
            gp1 = (GroupingKey)engine.sharedGroupKeys.lookupOrAdd(created);

            if (gp1 == created) {
                // let affected formulas know about the update
                engine.invalidateSharedGroupings();
            }
        }

        GroupingKey gp2 = secondKey;
        if (cellRef2 == null) {
            gp2 = null;
        }
        else if (cellRef2 != table2) {
            fieldRef = cellRef2.getReference();
            created = new GroupingKey(fieldRef);
            gp2 = (GroupingKey)engine.sharedNameKeys.lookupOrAdd(created);

            if (gp2 == created) {
                // let affected formulas know about the update
                engine.invalidateSharedVirtualNames();
            }
        }

        // When both keys are unchanged, this instance is returned; otherwise the result is the
        // existing or newly added entry for the new pair of keys.
        if (gp1 != firstKey || gp2 != secondKey) {
            // otherwise need to copy this reference
            result = (SharedNameRef)engine.virtualRefs.lookupOrAdd(
                new SharedNameRef(gp1, gp2, engine));
        }
        return result;
    }

    /** Ends a virtual reference resolution: the reference may be reported again. */
    void endResolution() {
        reported = false;
    }

    public void setUsed() {
        super.setUsed();

        if (firstKey != null) {
            firstKey.setUsed();
        }
        if (secondKey != null) {
            secondKey.setUsed();
        }
    }

    /** Replaces the pending references with the given ranges. */
    public VirtualReference withRanges(NameExpression state) {
        if (pending == null) {
            return this;
        }

        // Token base 2464 marks an ExternalRefToken, and only tokens whose ref is this instance
        // are replaced.
        for (int i = pending.getSize(); i-- > 0;) {
            // Rewrite the references in the pending formula
            Formula formula = (Formula)pending.getObject(i);
            ParsedToken item = formula.head;
            ExternalRefToken token;

            while (item != null) {
                if (Base.getTokenBase(item.type) == 2464 && ((ExternalRefToken)item).ref == this) {
                    token = (ExternalRefToken)item;

                    ParsedToken head;
                    ParsedToken tail;
                    Cell c;

                    head = tail = null;

                    // With no ranges, the token becomes a single constant holding error 1.
                    // Otherwise each range becomes a reference token, and every new token keeps
                    // the 0x60 class bits of the token it replaces.
                    if (state == null || state.getRangeCount() == 0) {
                        c = new Cell();
                        c.setError((short) 1);
                        head = tail = new ConstantToken(c, 0);

                    }
                    else {
                        int n, flags;

                        n = state.getRangeCount();
                        flags = token.type & 0x60;
                        for (int k = 0; k < n; k++) {
                            tail = buildRef(tail, state.getRange(k), flags);
                            if (head == null) {
                                head = tail;
                            }
                        }
                        // With two or more ranges, tail is the last union token built by buildRef,
                        // and its argument count is raised by one.
                        if (n > 1) {
                            tail.setArgCount(tail.getArgCount() + 1);
                        }
                    }

                    // Replace the token with the new list of tokens
                    formula.head = FormulaWriter.replaceRange(formula.head, token, head, tail);
                    // Resuming from tail makes the scan continue after the inserted tokens, so
                    // they are never revisited.
                    item = tail;

                }
                item = item.next;
            }

            // Bit 0x20000 is set and the derived flags are recomputed, because the token list has
            // changed.
            formula.flags |= 0x20000;
            formula.recomputeFlags();
        }
        // Clearing pending means each waiting formula is rewritten only once, and a later call
        // returns at once.
        pending.clear();

        return this;
    }

    /** Replaces the pending references with a reference error. */
    public void unbindNames() {
        if (pending == null) {
            return;
        }

        for (int i = pending.getSize(); i-- > 0;) {
            // Rewrite the references in the pending formula
            Formula formula = (Formula)pending.getObject(i);
            ParsedToken item;
            item = formula.head;
            ExternalRefToken token;

            while (item != null) {
                if (Base.getTokenBase(item.type) == 2464 && ((ExternalRefToken)item).ref == this) {
                    token = (ExternalRefToken)item;

                    Cell c;
                    c = new Cell();
                    c.setError((short) 4);
                    // The replacement takes over the old token's next link, so the list continues
                    // past it and the scan carries on from the replacement.
                    ParsedToken toReplace = new ConstantToken(c, 0);
                    toReplace.next = token.next;
                    item = toReplace;

                    // Replace the token
                    formula.head = FormulaWriter.replaceToken(formula.head, token, item);

                }
                item = item.next;
            }

            formula.flags |= 0x20000;
            formula.recomputeFlags();
        }

        pending.clear();
    }

    /**
     * Appends one reference token to the series that ends at tail and returns the new tail. Every
     * range is built with all of its parts absolute, and from the second range on each one is
     * followed by a union token, so ranges A, B and C give A B union C union.
     */
    protected ParsedToken buildRef(ParsedToken tail, CellRange range, int flags) {

        ParsedToken nu;
        if (range.isSingleCell()) {
            nu = new CellRefToken(
                range.getRow1(),
                range.getCol1(),
                false, false,
                (short)(4 | flags), 0);
        } else {
            nu = new com.grid.calc.CellReference(
                range.getRow1(),
                range.getCol1(),
                range.getRow2(),
                range.getCol2(),
                false,false,false,false,
                (short)(5 | flags),0);
        }

        if (tail == null) {
            // first in series
            return nu;
        }
        tail.next = nu;

        tail = tail.next;
        tail.next = new ParsedToken(Base.eUnion, 0);
        return tail.next;
    }

    public CellReference resolve(NameSource context) {
        CellReference cRef;

        // With a source given, its entry in the key's tables supplies the reference; with no
        // source or no entry, the key's own reference is used.
        engine.checkSharedGroupings();
        if (firstKey == null) {
            return null;
        }
        TextSerializable info = context == null ? null : firstKey.tables[context.getNewIndex()];
        cRef = info == null ? firstKey.key : info.getReference();

        return cRef;
    }

    public CellReference resolveAlt(NameSource context) {
        CellReference cRef;

        // Uses the same lookup as resolve, applied to the group key after the shared virtual names
        // have been checked.
        engine.checkSharedVirtualNames();
        if (secondKey == null) {
            return null;
        }
        TextSerializable info = context == null ? null : secondKey.tables[context.getNewIndex()];
        cRef = info == null ? secondKey.key : info.getReference();
        return cRef;
    }
}  // class SharedNameRef
