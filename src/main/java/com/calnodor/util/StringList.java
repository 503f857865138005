/*
 * Keeps a growable array of strings that can be kept sorted, by a selection sort on configure and
 * by ordered insertion on add, and searched by binary or linear search. Two flags change matching:
 * caseSensitive chooses between the case-folding compareStrings and String.compareTo, and unique,
 * when false, makes add return an existing equal entry's index instead of adding another.
 * lastIndex remembers the last search position, which binarySearch tries first and add uses as the
 * insertion point in a sorted list. Several trailing methods are aliases of core ones.
 */
package com.calnodor.util;

public
class StringList extends Obj {
  /**
   * Capacity may exceed size; slots at or past size are unused. It is null whenever capacity is
   * zero.
   */
  private String[] items = null;

  private int size = 0;

  private boolean sorted        = false;
  // As add, insertAt, remove and compareKeys read them: caseSensitive set compares ignoring
  // case, and unique set lets duplicates in.
  private boolean caseSensitive = true;
  private boolean unique        = true;
  
  // Position of the last search result, used by binarySearch() and add()
  private int lastIndex = 0;


  public
  StringList() {
  }

  /**
   * Copies the strings, lets configure sort them when s is set, and drops duplicates when u is
   * false.
   */
  public
  StringList(String strings[], boolean s, boolean c, boolean u) {
    if (strings != null && strings.length != 0) {
      setSize(strings.length);
      System.arraycopy(strings, 0, items, 0, strings.length);
    }
    else {
      setSize(0);
    }
    configure(s, c);
    setUnique(u);
  }

  public int
  add(String data) {
    // Searches only when the list is sorted or rejects duplicates; an unsorted list with unique
    // set appends at the end without looking. In a sorted list, a hit inserts beside the equal
    // entry and a miss inserts at lastIndex. Example: sorted [a, c] plus b misses with lastIndex
    // 1, so grow makes size 3, c shifts to slot 2 and b goes to slot 1.
    int  result = (! unique || sorted) ? indexOf(data) : -1;	
    int  pos;

    if (result >= 0 && unique == false) {
      return result;
    }
    grow(1);
    if (sorted) {
      pos = (result >= 0) ? result : lastIndex;
      for (int i = size - 1; i > pos; --i) {
        items[i] = items[i-1];
      }
    }
    else {
      pos = size - 1;
    }
    items[pos] = data;
    return pos;
  }

  public int
  countOf(String value) {
    int count = 0;
   
    for (int i = 0; i < size; ++i) {
      if (value.equals(get(i))) {
        ++count;
      }
    }
    return count;
  }
  
  /**
   * In a sorted list the position is ignored and add decides. With unique off, an equal entry
   * already at pos is kept, and one elsewhere is removed before the insertion.
   */
  public int
  insertAt(String data, int pos) {
     if (sorted) {
        return add(data);
     }
     if (! unique) {
        int  pos0 = indexOf(data);
        if (pos0 == pos) {
           return pos0;
        }
        if (pos0 >= 0) {
           removeAt(pos0);
        }
     }
     int capc = ((items != null && pos > items.length) ? pos - items.length : 0) + 1;
     grow(capc);
     for (int i = size - 1; i > pos; --i) {
        items[i] = items[i-1];
     }
     items[pos] = data;
     return pos;
  }
  
  public void
  clear() {
    setSize(0);
  }

  public Obj
  clone(CopyInfo cinfo) throws F1Exception {
    StringList clone = new StringList();

    clone.copy(this, cinfo);
    return clone;
  }

  /**
   * returns 0 if all Strings are the same, else -1.
   */
  public int
  compare(Obj obj, CopyInfo cinfo) {
    StringList other = (StringList)obj;

    if (size != other.size) {
      return -1;
    }
    for (int i = 0; i < size; ++i) {
      if (compareAt(other.get(i), i) != 0) {
        return -1;
      }
    }
    return 0;
  }

  /**
   * The new array is exactly other.size long. lastIndex is not copied, so a clone starts searching
   * from 0.
   */
  public void
  copy(Obj obj, CopyInfo cinfo) throws F1Exception {
    super.copy(obj, cinfo);
    StringList other = (StringList)obj;
    items = new String[other.size];
    System.arraycopy(other.items, 0, items, 0, other.size);
    size = other.size;
    sorted = other.sorted;
    caseSensitive = other.caseSensitive;
    unique = other.unique;
  }

  public int
  indexOf(String data) {
    // On an empty list the range is 0 to -1, so nothing is found and -1 is returned.
    return binarySearch(data, 0, size - 1);
  }
  
  public String[]
  toArray2() {
     String[] all = new String[size()];
     for(int i = 0; i < all.length; i++) {
        all[i] = items[i];
     }
     return all;
  }
  
  public int
  size() {
     return size;
  }
  
  public String
  get(int n) {
     return items[n];
  }
  
  public boolean
  isEmpty() {
     return size == 0;
  }
  
  public void
  removeAt(int n) {
     for(int i = n; i < size - 1; i++) {
        items[i] = items[i+1];
     }
     --size;
     items[size] = null;  // just to keep things coherent
  }
  
  /**
   * removes the first match; if unique is set, further matches too.
   * Returns the index of the first match or -1.
   */
  public int
  remove(String data) {
    int result = indexOf(data);
    if (result >= 0) {
      removeAt(result);
      if (unique == true) {
        int next;
        while ((next = indexOf(data)) >= 0) {
          removeAt(next);
        }
      }
    }
    return result;
  }

  /**
   * Turning unique off removes existing duplicates at once; turning it on leaves the contents as
   * they are.
   */
  public void
  setUnique(boolean u) {
    if (u != unique) {
      unique = u;
      if (u == false) {
        removeDuplicates();
      }
    }
  }
  
  /**
   * Sorting happens only when a flag changes and s is set, so changing only caseSensitive on a
   * sorted list re-sorts it under the new comparison.
   */
  public void
  configure(boolean s, boolean c) {
    if (sorted != s || caseSensitive != c) {
      sorted        = s;
      caseSensitive = c;
      if (s) {
        sortItems();
      }
    }
  }

  public void
  shrink() {
    resize(size);
  }
  
  private void
  resize(int newCapacity) {
    if (items == null || items.length != newCapacity) {
      if (newCapacity == 0) {
        items = null;
      }
      else {
        String old[] = items;
        items        = new String[newCapacity];
      	if (old != null) {
          System.arraycopy(old, 0, items, 0, Math.min(old.length, newCapacity));
        }
      }
    }
  }
  
  /**
   * Capacity is set to exactly newSize, so clear drops the array and leaves items null.
   */
  private void
  setSize(int newSize) {
    resize(newSize);
    size      = newSize;
  }

  /**
   * no size checking is done
   */
  private void
  swap(int n, int m) {
    if (n != m) {
      String t = items[n];
      items[n] = items[m];
      items[m] = t;
    }
  }
  
  /**
   * Compares character by character ignoring case. Characters that differ only in case count as
   * equal, otherwise their lower-case difference decides; when one string is a prefix of the
   * other, the shorter sorts first. Example: ABC against abd gives 'c' - 'd' = -1. A null against
   * a non-null gives -1 in either order.
   */
  private int
  compareStrings(String s1, String s2) {
     if(s1 == s2) {
        return 0;
     } else if(s1 == null || s2 == null) {
        return -1;
     }
     
     int leno1 = s1.length();
     int leno2 = s2.length();
     int len = Math.min(leno1, leno2);
     
     for(int i = 0; i < len; i++) {
        char c1 = s1.charAt(i);
        char c2 = s2.charAt(i);
        
        if(c1 != c2) {
           char e1 = Character.toUpperCase(c1);
           char e2 = Character.toUpperCase(c2);
            
           if (e1 != e2) {
               e1 = Character.toLowerCase(e1);
               e2 = Character.toLowerCase(e2);
               if (e1 != e2) {
                   return e1 - e2;
               }
           }
        }
     }
     return leno1 - leno2;
  }
  
  /**
   * uses String pointer equality as an extra check
   */
  private int
  compareKeys(String d0, String d1) {
     if (d0 == d1) {
        return 0;
     } else if (d0 == null || d1 == null) {
        return -1;
     } else if (caseSensitive) {
        return compareStrings(d0, d1);
     } else {
        return d0.compareTo(d1);
     }
  }
  
  private int
  compareAt(String data, int pos) {
    return compareKeys(data, get(pos));
  }

  private int
  compareIndexes(int n, int m) {
    return compareKeys(get(n), get(m));
  }

  /**
   * Selection sort: for each slot i, finds the smallest remaining item under compareKeys and swaps
   * it into place, using O(n²) comparisons.
   */
  private void
  sortItems() {
    for (int i = 0; i < size - 1; i++) {
      int last = i;

      for (int j = i + 1; j < size; j++) {
        if (compareIndexes(last, j) > 0) {
          last = j;
        }
      }
      swap(i, last);
    }
  }

  /**
   * searches items left..right; for a sorted list a miss leaves
   * lastIndex at the insertion point
   */
  private int
  binarySearch(String data, int left, int right) {
    // The cached lastIndex is checked first, so repeating a lookup for the same string costs one
    // comparison.
    if (lastIndex < left || lastIndex > right || compareAt(data, lastIndex) != 0) {
      if (sorted) {
        int middle;

        while (left <= right) {
          int result;

          middle = (left + right) / 2;
          result = compareAt(data, middle);
          if (result == 0) {
            lastIndex = middle;
            return middle;
          }
          else if (result < 0) {
            right = middle - 1;
          }
          else {
            left = middle + 1;
          }
        }
        // After the loop, left is one past right, so lastIndex becomes left, the slot where the
        // missing string belongs.
        lastIndex = (right < left) ? left : right;
        return -1;
      }
      else {
        for (int middle = left; middle <= right; ++middle) {
          if (compareAt(data, middle) == 0) {
            lastIndex = middle;
            return middle;
          }
        }
        lastIndex = 0;
        return -1;
      }
    }
    return lastIndex;
  }

  /**
   * For each item, searches only the later slots and removes each equal one, so first occurrences
   * keep their order. Example: [b, a, b, a] becomes [b, a].
   */
  private void
  removeDuplicates() {
    int result;
    if (size > 1) {
      for (int i = 0; i < size; ++i) {
        for ( ; (result = binarySearch(get(i), i + 1, size - 1)) >= 0; ) {
          removeAt(result);
        }
      }
    }
  }

  /**
   * Adds capacity to size and enlarges the array when needed; starting from empty it allocates 8
   * slots. Growth is to twice the new size but at most 1024 slots beyond it, so size 9 gets 18
   * slots and size 2000 gets 3024.
   */
  private void
  grow(int capacity) {
    if (size == 0) {
        resize(8);
        size = capacity;
    } else {
        size += capacity;
        if (size > items.length) {
            resize(Math.min(size << 1, size + 1024));
        }
    }
  }
  
  @Override
  public String
  toString() {
     return super.toString();
  }

  public int
  append(String data) {
    return add(data);
  }

  public int
  count() {
    return size();
  }

  public int
  find(String data) {
    return indexOf(data);
  }

  public String
  getString(int n) {
    return get(n);
  }

  /**
   * Passes allow straight to setUnique, matching that a set unique flag admits duplicates.
   */
  public void
  setAllowDuplicates(boolean allow) {
    setUnique(allow);
  }

  public String[]
  toStringArray() {
    return toArray2();
  }
}
