/*
 * Maps between codes and characters through a table of four-char entries; offset picks which value
 * slot is read, and subclasses supply classOf to turn a kind into the class kept in the low five
 * bits. Both lookups scan in order and return the first match's code, or 0.
 */
package com.calnodor.util;

public abstract class WeightLookup implements Marker {
  protected String table;
  protected short offset;

  public WeightLookup(String table, short offset) {
    this.table = table;
    this.offset = offset;
  }

  protected abstract int classOf(int kind);

  protected int mapChar(char ch) {
    return 0;
  }

  // entries are four chars long: code, class, then two values
  public int findChar(int value, int kind) {
    int entryClass = this.classOf(kind);

    for(int index = 0; index < this.table.length(); index += 4) {
      int tableClass = this.table.charAt(index + 1) & 31;
      this.table.charAt(index + 2 + this.offset);
      // Entries with bit 4 set compare their value directly; others go through mapChar, which
      // returns 0 here.
      if (tableClass == (entryClass | 16) && this.table.charAt(index + 2 + this.offset) == value || tableClass == entryClass && this.mapChar(this.table.charAt(index + 2 + this.offset)) == value) {
        return this.table.charAt(index);
      }
    }

    return 0;
  }

  public int findCode(char ch, int kind) {
    kind = this.classOf(kind);

    for(int index = 0; index < this.table.length(); index += 4) {
      // Only entries whose class matches exactly, without bit 4, can be found here.
      if ((this.table.charAt(index + 1) & 31) == kind && this.table.charAt(index + 2 + this.offset) == ch) {
        return this.table.charAt(index);
      }
    }

    return 0;
  }
}
