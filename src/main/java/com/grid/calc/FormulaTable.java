package com.grid.calc;

import com.calnodor.util.Obj;

/**
 * The engine's interned formulas: equal formulas (same tokens) share one instance. A hash table
 * of size buckets (items), each a chain of formulas linked through Formula.next. Unused formulas
 * are dropped by marking all unused, marking the ones still referenced used, and removing the
 * rest.
 */
class FormulaTable extends Obj {
    Formula[] items = new Formula[64];
    int size = items.length;
    private int count;

    private int bucket(Formula formula) {
        // Masking the sign bit keeps a negative hashCode from giving a negative bucket index.
        return (formula.hashCode() & 0x7fffffff) % size;
    }

    /** The stored formula equal to formula; formula itself when there is none yet. */
    Formula intern(Formula formula) {
        for (Formula stored = items[bucket(formula)]; stored != null; stored = stored.next) {
            if (stored.sameAs(formula)) {
                return stored;
            }
        }
        add(formula);
        return formula;
    }

    void add(Formula formula) {
        // Grows when chains average two formulas: with 64 buckets, the 129th add first doubles the
        // table to 128 buckets.
        if (count >= size * 2) {
            grow();
        }
        int index = bucket(formula);
        formula.next = items[index];
        items[index] = formula;
        count++;
    }

    private void grow() {
        Formula[] old = items;
        items = new Formula[size * 2];
        size = items.length;
        // add counts each relinked formula again, so the count starts over here.
        count = 0;
        for (int i = 0; i < old.length; i++) {
            for (Formula formula = old[i], next; formula != null; formula = next) {
                // next is saved first because add overwrites formula.next.
                next = formula.next;
                add(formula);
            }
        }
    }

    /** Removes this very instance; true when it was stored. */
    boolean remove(Formula formula) {
        int index = bucket(formula);
        Formula before = null;
        for (Formula stored = items[index]; stored != null; before = stored, stored = stored.next) {
            // Identity, not sameAs, so an equal but distinct formula stays stored.
            if (stored == formula) {
                if (before == null) {
                    items[index] = stored.next;
                } else {
                    before.next = stored.next;
                }
                // The removed formula must not keep a link into this chain.
                stored.next = null;
                count--;
                return true;
            }
        }
        return false;
    }

    int getSize() {
        return count;
    }

    void setAllToUnused() {
        for (int i = 0; i < size; i++) {
            for (Formula formula = items[i]; formula != null; formula = formula.next) {
                formula.setNewIndexToUnused();
            }
        }
    }

    /** Before writing a book: every formula unused until the book marks the ones it uses. */
    public void clear() {
        // Only marks; formulas leave the table in removeUnused once the book has marked the ones
        // it uses.
        setAllToUnused();
    }

    /** Numbers the used formulas from 0 (their new index) and returns how many there are. */
    int count() {
        // The new indexes follow bucket order, so they depend on the table's current size.
        int used = 0;
        for (int i = 0; i < size; i++) {
            for (Formula formula = items[i]; formula != null; formula = formula.next) {
                if (formula.isNewIndexUsed()) {
                    formula.setNewIndex(used++);
                }
            }
        }
        return used;
    }

    void removeUnused() {
        for (int i = 0; i < size; i++) {
            Formula before = null;
            // before stays on the last kept formula, so successive removals relink correctly.
            for (Formula formula = items[i], next; formula != null; formula = next) {
                next = formula.next;
                if (formula.isNewIndexUnused()) {
                    if (before == null) {
                        items[i] = next;
                    } else {
                        before.next = next;
                    }
                    formula.next = null;
                    count--;
                } else {
                    before = formula;
                }
            }
        }
    }
}
