package com.f1j.spreadsheet;

/**
 * The outline levels of rows or columns: levels[i] for index i, flags[i] its outline flags (bit
 * 0 collapsed, bit 1 hidden by a collapsed group), levelCount the deepest level in use.
 */
public class OutlineLevels {
    public int levelCount;
    byte[] levels = new byte[0];
    byte[] flags = new byte[0];

    public int levelAt(int index) {
        // Indexes outside the arrays read as level 0; flagsAt likewise reads 0 there.
        return index >= 0 && index < levels.length ? levels[index] : 0;
    }

    public int flagsAt(int index) {
        return index >= 0 && index < flags.length ? flags[index] : 0;
    }

    public void setLevel(int index, int level, int flag) {
        if (index >= levels.length) {
            // Grows to index + 16, so setting nearby indexes in order does not copy both arrays
            // each time.
            byte[] l = new byte[index + 16];
            byte[] f = new byte[index + 16];
            System.arraycopy(levels, 0, l, 0, levels.length);
            System.arraycopy(flags, 0, f, 0, flags.length);
            levels = l;
            flags = f;
        }
        levels[index] = (byte) level;
        flags[index] = (byte) flag;
        // levelCount only grows here; lowering a level leaves it as it was.
        if (level > levelCount) {
            levelCount = level;
        }
    }
}
