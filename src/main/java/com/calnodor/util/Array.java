/*
 * Keeps a growable list of Obj references in which size counts the slots in use and items.length
 * is the capacity, so storage can be reserved, grown and trimmed apart from the count. Growing and
 * shrinking all go through setSize, which allocates with newItemArray and installs with setItems;
 * add, insert, move and preAllocate rely on it. Slots may hold null, and the search, enumeration
 * and trimming methods skip or strip those nulls. find, contains and remove compare by identity,
 * while containsEqual uses equals.
 */
package com.calnodor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class Array extends Obj {
    /**
     * Backing storage whose length is the capacity; it is null after clear() or a shrink to zero.
     * delete, move and pop null the slots they vacate.
     */
    public Obj[] items;
    /**
     * Number of slots in use; getObject treats any index at or past it as empty.
     */
    public int size;

    /**
     * Grows through setSize before the write, so items is at least index + 1 long; the returned
     * slot is the old size.
     */
    public int add(Obj obj) {
        int index = this.size;
        this.setSize(index + 1, false);
        this.items[index] = obj;
        return index;
    }

    /**
     * Nulls one slot without changing size; an index at or past size is ignored.
     */
    public void clear(int index) {
        if (index < this.size) {
            this.items[index] = null;
        }

    }

    /**
     * Clamps the range to end at size, then nulls from the last slot down. Example: size 5,
     * clear(3, 4) clears only slots 4 and 3.
     */
    public void clear(int start, int count) {
        if (start + count > this.size) {
            count = this.size - start;
        }

        while (count-- > 0) {
            this.items[start + count] = null;
        }

    }

    /**
     * Drops the storage rather than nulling slots, so the next add allocates again.
     */
    public void clear() {
        this.size = 0;
        this.setItems((Obj[]) null);
    }

    /**
     * Builds an empty Array and fills it through copy, so each element is copied or cloned as copy
     * decides.
     */
    public Obj clone(CopyInfo info) throws F1Exception {
        Array array = new Array();
        array.copy(this, info);
        return array;
    }

    public boolean contains(Obj obj) {
        for (int i = 0; i < this.size; ++i) {
            if (obj == this.items[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls equals on obj, so obj must not be null; array slots may be null.
     */
    public boolean containsEqual(Obj obj) {
        for (int i = 0; i < this.size; ++i) {
            if (obj.equals(this.items[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument must be an Array. Storage is reallocated only when its capacity differs from
     * the source's, so capacities match afterwards; size doubles as the loop counter and ends
     * equal to the source size. An empty source clears this array.
     */
    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
        Array array = (Array) obj;
        if (array.size != 0) {
            if (this.items == null || this.items.length != array.items.length) {
                this.setItems(this.newItemArray(array.items.length));
            }
            for (this.size = 0; this.size < array.size; this.size++) {

                Obj item = array.items[this.size];
                if (item == null) {
                    this.items[this.size] = null;

                } else {
                    Obj existing = this.items[this.size];
                    // An existing element of the same class is updated in place through its own
                    // copy; otherwise the source element is cloned, so no element object is shared
                    // with the source.
                    if (existing != null && existing.getClass() == item.getClass()) {
                        this.items[this.size].copy(item, copyInfo);
                    } else {
                        this.items[this.size] = item.clone(copyInfo);
                    }
                }
            }
        } else {
            this.clear();
        }
    }

    /**
     * Shifts the tail down by count, then nulls the vacated top slots; expects start + count <=
     * size. Example: size 5, delete(1, 2) moves slots 3 and 4 to 1 and 2, nulls 3 and 4, and
     * leaves size 3.
     */
    public void delete(int start, int count) {
        int newSize = this.size - count;

        int index;
        for (index = start + count; index < this.size; ++index) {
            this.items[index - count] = this.items[index];
        }

        for (index = newSize; index < this.size; this.items[index++] = null) ;

        this.size -= count;
    }

    /**
     * Returns the first index holding this exact reference, or -1.
     */
    public int find(Obj obj) {
        for (int i = 0; i < this.size; ++i) {
            if (obj == this.items[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The end is fixed when the enumeration is made; null slots, and slots past a size that has
     * since shrunk, are skipped because getObject returns null for them.
     */
    public Enumeration getElements() {
        return new Enumeration() {
            private int index = 0;
            private int end;

            {
                this.end = Array.this.getSize();
            }

            // Advances past null slots so nextElement returns only non-null elements.
            public boolean hasMoreElements() {
                while (this.index < this.end && Array.this.getObject(this.index) == null) ++this.index;
                return this.index < this.end;
            }

            public Object nextElement() {
                if (!this.hasMoreElements()) throw new NoSuchElementException();
                return Array.this.getObject(this.index++);
            }
        };
    }

    /**
     * Starts at -1 and pre-increments, stopping on the first non-null slot or the last slot.
     * Example: [null, A] stops at 1 and returns 1; [null, null] stops at 1, finds null and returns
     * -1; an empty array returns -1.
     */
    public int getFirst() {
        int i;
        for (i = -1; i + 1 < this.size && this.items[++i] == null; ) ;

        return i >= 0 && this.items[i] != null ? i : -1;
    }

    /**
     * Scans down from the last slot in use; -1 when every slot is null or the array is empty.
     */
    public int getLast() {
        int i;
        for (i = this.size - 1; i >= 0 && this.items[i] == null; --i) {
            ;
        }

        return i;
    }

    /**
     * An index past size yields null instead of reading stale storage.
     */
    public final Obj getObject(int index) {
        return index >= this.size ? null : this.items[index];
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Never reduces size; growth takes the amortised path of setSize.
     */
    public void growSize(int count) {
        if (count > this.size) {
            this.setSize(count, false);
        }

    }

    /**
     * Opens count slots at index by moving the tail up. At or past the end it only extends size to
     * index + count.
     */
    public void insert(int index, int count) {
        if (index < this.size) {
            // Example: size 3, insert(1, 2) calls move(3, 1, 2), leaving size 5 with the old slots
            // 1 and 2 at 3 and 4, and slots 1 and 2 null.
            this.move(index + count, index, this.size - index);
        } else {
            this.setSize(index + count, false);
        }

    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Moves count entries from src to dest. It copies backwards when moving right and forwards when
     * moving left, so overlapping ranges work. Example: size 5, move(3,1,2) puts slots 2,1 into
     * 4,3 and nulls 1,2.
     */
    public void move(int dest, int src, int count) {
        int itemDelta = dest - src;  // offset from the index
        int srcEnd = src + count - 1;  // source end
        int dstEnd = dest + count - 1;  // dst end
        // Source slots past size are empty, so the copied range is clamped to the last slot in
        // use.
        if (srcEnd >= this.size) srcEnd = this.size - 1;
        if (srcEnd >= src) {  // skip when there is nothing in the source range
            if (itemDelta > 0) {  // moving right: grow first, then copy from the end backwards
                this.growSize(srcEnd + itemDelta + 1);
                // dst starts at the last target slot, and dest is set past it so the final clear
                // only touches target slots left unfilled by the clamp.
                int dst = dest + (srcEnd - src);
                dest = dst + 1;
                do {
                    this.items[dst] = this.items[srcEnd];
                    this.items[srcEnd--] = null;
                    --dst;
                } while (src <= srcEnd);
            } else {
                do {  // moving left: copy from the start forwards
                    this.items[dest] = this.items[src];
                    if (dest != src) this.items[src] = null;
                    ++src;
                    ++dest;
                } while (src <= srcEnd);
            }
        }
        // When the whole count was copied this clears zero slots; otherwise it nulls the remaining
        // destination slots, limited to size by clear.
        this.clear(dest, dstEnd - dest + 1);
    }

    /**
     * Must not be called when empty. The vacated slot is nulled so the array keeps no reference to
     * the popped object; capacity is kept.
     */
    public Obj pop() {
        Obj retVal;
        retVal = items[--this.size];
        items[this.size] = null;
        return retVal;
    }

    /**
     * Reserves capacity through setSize, then reports size 0 whatever the earlier size; a smaller
     * request never shrinks storage.
     */
    public void preAllocate(int size) {
        this.setSize(size, false);
        this.size = 0;
    }

    /**
     * Same reservation as preAllocate, but the current size is kept.
     */
    public void safePreAllocate(int size) {
        int savedSize = this.size;
        this.setSize(size, false);
        this.size = savedSize;
    }

    public final void push(Obj obj) {
        this.add(obj);
    }

    /**
     * Only the first identical reference is removed.
     */
    public void remove(Obj obj) {
        int index = this.find(obj);
        if (index >= 0) {
            this.delete(index, 1);
        }
    }

    /**
     * Swaps ends inward over the whole range in use, nulls included; with an odd size the middle
     * slot stays. Example: size 5 swaps 0 with 4 and 1 with 3.
     */
    public void reverse() {
        if (this.size > 1) {
            int half = this.size / 2;
            int front = 0;
            int back = this.size - 1;

            while (front < half) {
                Obj tmp = this.items[front];
                this.items[front] = this.items[back];
                this.items[back] = tmp;
                ++front;
                --back;
            }

        }
    }

    /**
     * Writes with no size check: index must be below items.length, and a write at or past size
     * stays hidden from getObject.
     */
    public final void setObject(int index, Obj obj) {
        this.items[index] = obj;
    }

    /**
     * With exact false, a request within capacity keeps the storage and a larger one grows by
     * size/6 clamped to 4..1024, or to the request if that is more. Example: capacity 8, size 8:
     * setSize(9, false) allocates 8 + 4 = 12 slots, setSize(30, false) allocates 30. With exact
     * true the storage becomes exactly size long, and 0 frees it. size is set to the request in
     * every case.
     */
    public void setSize(int size, boolean exact) {
        int capacity = this.items == null ? 0 : this.items.length;
        int newSize = size;
        if (!exact) {
            if (newSize > capacity) {
                newSize = capacity + Math.min(1024, Math.max(4, this.size / 6));
                if (newSize < size) {
                    newSize = size;
                }
            } else {
                newSize = capacity;
            }
        }

        if (newSize != capacity) {
            if (newSize > capacity) {
                Obj[] grown = this.newItemArray(newSize);
                if (capacity > 0) {
                    System.arraycopy(this.items, 0, grown, 0, capacity);
                }

                this.setItems(grown);
            } else if (newSize > 0) {
                // Slots past the new end are nulled before the copy.
                if (newSize < this.size) {
                    this.clear(newSize, this.size - newSize);
                }

                try {
                    Obj[] shrunk = this.newItemArray(newSize);
                    System.arraycopy(this.items, 0, shrunk, 0, newSize);
                    this.setItems(shrunk);
                } catch (OutOfMemoryError ignored) {
                    ;
                }
            } else {
                this.setItems((Obj[]) null);
            }
        }

        this.size = size;
    }

    /**
     * Drops trailing null slots from size and reallocates to that exact length; nothing changes
     * when the last slot is non-null. Example: size 5 with slots 3 and 4 null becomes size and
     * capacity 3. Any failure leaves the array as it was.
     */
    public void shrink() {
        int newSize;
        for (newSize = this.size; newSize > 0 && this.items[newSize - 1] == null; --newSize) {
            ;
        }

        if (newSize < this.size) {
            try {
                this.setSize(newSize, true);
            } catch (Throwable ignored) {
                ;
            }
        }

    }

    /**
     * Shrinks one element and frees its slot once the element reports empty; size is unchanged.
     */
    public void shrink(int index) {
        Obj obj = this.items[index];
        if (obj != null) {
            obj.shrink();
            if (obj.isEmpty()) {
                this.items[index] = null;
            }
        }

    }

    /**
     * Shrinks every element from the end, nulling those left empty, then trims the trailing nulls
     * this produced.
     */
    public void shrinkArrayOfArrays() {
        int i = this.size;

        while (--i >= 0) {
            Obj obj = this.items[i];
            if (obj != null) {
                obj.shrink();
                if (obj.isEmpty()) {
                    this.items[i] = null;
                }
            }
        }

        this.shrink();
    }

    /**
     * Every replacement of the storage in this class passes through here.
     */
    protected void setItems(Obj[] items) {
        this.items = items;
    }

    /**
     * Every allocation of storage in this class passes through here, sized exactly to length.
     */
    protected Obj[] newItemArray(int length) {
        return new Obj[length];
    }
}
