package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

import java.util.Vector;

/**
 * The outline groups of a sheet's rows or columns, worked out from the outline levels of their
 * runs: for each level L every stretch of indexes at level L or deeper is a group. Groups are
 * kept by start. With summaryBelow the summary row (column) of a group is the one after it, else
 * the one before.
 */
public class OutlineInfo extends OutlineLevels {
    final SheetImpl sheet;
    final boolean rows;
    public boolean summaryBelow = true;
    public int lastGroup = -1;
    Vector groups = new Vector();

    public OutlineInfo(SheetImpl sheet, boolean rows) {
        this.sheet = sheet;
        this.rows = rows;
    }

    /**
     * rows picks the sheet's row runs, else its column runs.
     */
    RunList runs() {
        return rows ? sheet.rowRuns : sheet.columnRuns;
    }

    /** Works the groups out again from the runs. */
    public void refresh() {
        groups.removeAllElements();
        levelCount = 0;
        // last ends as the end of the last run with a level, in list order; indexes past it belong
        // to no group.
        int last = -1;
        for (FormatRun run = runs().head; run != null; run = run.next) {
            if (run.outlineLevel > 0) {
                last = run.getEnd();
                levelCount = Math.max(levelCount, run.outlineLevel);
            }
        }
        // One scan per level over 0 to last + 1; the extra step past last closes a group still
        // open there. Levels 0,1,1,2,0 give group 1..3 at level 1 and group 3..3 at level 2.
        for (int level = 1; level <= levelCount; level++) {
            int start = -1;
            for (int i = 0; i <= last + 1; i++) {
                boolean in = i <= last && runs().getLevel(i) >= level;
                if (in && start < 0) {
                    start = i;
                } else if (!in && start >= 0) {
                    insert(new OutlineGroup(start, i - 1, level));
                    start = -1;
                }
            }
        }
        lastGroup = groups.size() - 1;
        // summaryAfter set means summaries come before their detail, so summaryBelow is its
        // negation.
        summaryBelow = !(rows ? sheet.rowDefaults.summaryAfter : sheet.colDefaults.summaryAfter);
    }

    private void insert(OutlineGroup group) {
        int i = groups.size();
        // Inserting from the end keeps groups ordered by start; on equal starts the earlier one
        // stays first, so a shallower group stays before a deeper one starting at the same index.
        while (i > 0 && getGroup(i - 1).start > group.start) {
            i--;
        }
        groups.insertElementAt(group, i);
    }

    public OutlineGroup getGroup(int i) {
        return (OutlineGroup) groups.elementAt(i);
    }

    public int getGroupLevel(int i) {
        return getGroup(i).level;
    }

    public int levelAt(int index) {
        return runs().getLevel(index);
    }

    /** Bit 0: the index is hidden by a collapsed group. */
    public int flagsAt(int index) {
        // A run that follows the default reads as hidden, as SheetImpl.isRowHidden reads it.
        return runs().findRun(index).isDefault() ? 1 : 0;
    }

    /** The deepest group whose summary is at index, or -1. */
    public int findGroup(int index) {
        // The groups are worked out again on every call, so the answer follows the current runs.
        refresh();
        int found = -1;
        for (int i = 0; i <= lastGroup; i++) {
            OutlineGroup g = getGroup(i);
            // Where nested groups share a summary index, as when they end together, the deepest
            // wins.
            if (summaryOf(g) == index && (found < 0 || g.level > getGroup(found).level)) {
                found = i;
            }
        }
        return found;
    }

    /** The first group starting after index; past lastGroup when there is none. */
    public int findNextGroup(int index) {
        refresh();
        int i = 0;
        while (i <= lastGroup && getGroup(i).start <= index) {
            i++;
        }
        return i;
    }

    int summaryOf(OutlineGroup g) {
        // Group 3..5 has its summary at 6 when below, at 2 when above; a group starting at 0 with
        // the summary above gets -1, which no index matches.
        return summaryBelow ? g.end + 1 : g.start - 1;
    }

    /** 0 when index is no group's summary, 1 when its group is shown, 2 when it is collapsed. */
    public short outlineStateAt(int index) {
        int i = findGroup(index);
        if (i < 0) {
            return 0;
        }
        // The run's selected flag is read as the collapsed state.
        return runs().findRun(index).selected ? (short) 2 : (short) 1;
    }

    /** Collapses (or shows) the group whose summary is at index; returns its first index. */
    public int toggleOutline(int index, boolean collapse) throws F1Exception {
        int i = findGroup(index);
        if (i < 0) {
            // An index that is no group's summary comes back unchanged, and nothing toggles.
            return index;
        }
        return runs().extendRun(index, collapse);
    }

    /** Shows the groups up to level and collapses the deeper ones. */
    public void collapseTo(int level) throws F1Exception {
        runs().applyOutlineLevel(level);
    }
}
