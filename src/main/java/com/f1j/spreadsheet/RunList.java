package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class RunList extends Obj implements Constants
{
    RunList(SheetImpl sheet)
    {
        this.sheet = sheet;
    }

    RunList cloneFor(CopyContext copyinfo)
        throws F1Exception
    {
        // The clone is bound to the copy's target sheet when one is given, so its default format
        // is looked up in the right book.
        RunList runlist = new RunList(copyinfo.hasTargetSheet() ? copyinfo.targetSheet : sheet);
        runlist.copyFrom(this, copyinfo);
        return runlist;
    }

    void copyFrom(RunList runlist, CopyContext copyinfo)
        throws F1Exception
    {
        clear();
        size = runlist.size;
        defaultHidden = runlist.defaultHidden;
        reversed = runlist.reversed;
        defaultWidth = runlist.defaultWidth;
        defaultHeight = runlist.defaultHeight;
        FormatRun formatrun = null;
        for(FormatRun formatrun1 = runlist.head; formatrun1 != null; formatrun1 = formatrun1.next)
        {
            FormatRun formatrun2 = formatrun1.cloneFor(copyinfo);
            formatrun2.previous = formatrun;
            if(formatrun == null)
                head = formatrun2;
            else
                formatrun.next = formatrun2;
            formatrun = formatrun2;
        }

        // Cloned runs may now hold equal properties, and the starts must be recomputed from the
        // ends, so the list is normalised once at the end.
        mergeRuns();
    }

    void initialize(int i, int j, int k, boolean flag)
    {
        size = i;
        defaultWidth = (short)j;
        defaultHeight = (short)k;
        defaultHidden = flag;
        // A single run spans indexes 0 through i. The list always has a head, and findRun and
        // mergeRuns depend on that.
        head = new FormatRun(i, j, flag, sheet.book.getDefaultFormat());
        mergeRuns();
    }

    void insertRange(int i, int j, int k)
        throws F1Exception
    {
        // Example: i=2, j=5, k=3 copies source indexes 2..4 onto 5..7. l is the last destination
        // index and i1 is the last source index.
        int l = j + k - 1;
        int i1 = i + k - 1;
        // The source is clamped to the list's last index, so a source block near the end copies
        // fewer entries than k.
        if(i1 > size)
            i1 = size;
        copyRuns(i, i1 - i + 1, j, l - j + 1, this, null);
        // Reset the part of the destination that the copied runs did not cover.
        int j1 = j;
        int k1 = l;
        // When the source lies before the destination and overlaps it, the reset starts just past
        // the copied source. Otherwise the reset stops just before the source.
        if(i < j)
        {
            if(j <= i1)
                j1 = i1 + 1;
        } else
        if(l >= i)
            k1 = i - 1;
        // Indexes past size do not exist in the list, so the reset range is clamped here too.
        if(k1 > size)
            k1 = size;
        if(j1 <= k1)
        {
            FormatRun formatrun = new FormatRun(0, getDefaultWidth(), defaultHidden, sheet.book.getDefaultFormat());
            setRunAttributes(j1, k1, formatrun);
        }
        mergeRuns();
    }

    void insertAfter(FormatRun formatrun, int i, FormatRun formatrun1)
    {
        // The new run takes over the tail [i+1, old end] and the old run is cut back to end at i.
        // The caller must pass i inside the old run.
        formatrun1.end = formatrun.end;
        formatrun1.start = i + 1;
        formatrun.end = i;
        formatrun1.next = formatrun.next;
        if(formatrun1.next != null)
            formatrun1.next.previous = formatrun1;
        formatrun.next = formatrun1;
        formatrun1.previous = formatrun;
    }

    void removeRun(FormatRun formatrun)
    {
        FormatRun formatrun1 = formatrun.next;
        FormatRun formatrun2 = formatrun.previous;
        // The cursor moves to a neighbour before unlinking, so findRun never walks from a node
        // that is no longer in the list.
        if(formatrun == cursor)
            cursor = formatrun2 != null ? formatrun2 : formatrun1;
        if(formatrun1 != null)
        {
            formatrun1.previous = formatrun2;
            // A run that becomes the head must begin at 0. Only mergeRuns otherwise resets the
            // starts.
            if(formatrun2 == null)
                formatrun1.start = 0;
        }
        if(formatrun2 != null)
        {
            // The previous run absorbs the removed span. If this leaves it equal to the following
            // run, that run is folded in as well.
            formatrun2.end = formatrun.end;
            formatrun2.next = formatrun1;
            if(formatrun1 != null && formatrun2.compareProps(formatrun1) == 0)
                removeRun(formatrun1);
        } else
        {
            head = formatrun1;
        }
    }

    void setRun(int i, int j, boolean flag, boolean flag1, int k, CellFormat2 cellformat2, int l, boolean flag2, boolean flag3)
    {
        // A range covering every index also changes the defaults, so flag is forced true here.
        if(i == 0 && j == size)
            flag = true;
        if(flag)
            setDefaultWidth(k, flag1);
        do
        {
            if(i > j)
                break;
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            // A negative k means "keep the size", so runSize is only compared when k >= 0.
            if(formatrun.collapsed != flag1 || k >= 0 && formatrun.runSize != k || formatrun.format != cellformat2 || formatrun.hidden != flag || formatrun.outlineLevel != l || formatrun.selected != flag2 || formatrun.useDefault != flag3)
            {
                // Split the run so that only [i, i1] receives the new properties.
                FormatRun formatrun1 = null;
                FormatRun formatrun2 = null;
                if(formatrun.getStart() < i)
                    formatrun1 = new FormatRun(formatrun);
                if(formatrun.getEnd() > i1)
                    formatrun2 = new FormatRun(formatrun);
                if(formatrun1 != null)
                {
                    // The piece before i stays in the original node, and the copy becomes the node
                    // that changes.
                    insertAfter(formatrun, i - 1, formatrun1);
                    formatrun = formatrun1;
                }
                if(formatrun2 != null)
                    insertAfter(formatrun, i1, formatrun2);
                formatrun.setSizeAndFlags(k, flag, flag1);
                formatrun.format = cellformat2;
                formatrun.outlineLevel = (byte)l;
                formatrun.selected = flag2;
                formatrun.useDefault = flag3;
                // Coalescing with both neighbours keeps adjacent runs distinct. If the previous
                // run absorbs this one, the loop continues from the merged node.
                if(formatrun.previous != null && formatrun.previous.compareProps(formatrun) == 0)
                {
                    formatrun = formatrun.previous;
                    removeRun(formatrun.next);
                }
                if(formatrun.next != null && formatrun.next.compareProps(formatrun) == 0)
                    removeRun(formatrun.next);
            }
            // The next pass starts after the clamped end, so every pass covers at least one index
            // and the loop ends.
            i = i1 + 1;
        } while(true);
    }

    void setRunAttributes(int i, int j, FormatRun formatrun)
    {
        setRun(i, j, formatrun.hidden, formatrun.collapsed, formatrun.runSize, formatrun.format, formatrun.outlineLevel, formatrun.selected, formatrun.useDefault);
    }

    void copyRuns(int i, int j, int k, int l, RunList runlist, CopyContext copyinfo)
        throws F1Exception
    {
        // Copy from a snapshot when source and destination overlap in this list.
        if(runlist == this && (i <= k && i + j - 1 >= k || k <= i && k + l - 1 >= i))
        {
            RunList runlist1 = new RunList(sheet);
            runlist1.initialize(size, defaultWidth, defaultHeight, false);
            runlist1.copyFrom(runlist, copyinfo);
            runlist = runlist1;
        }
        while(j > 0) 
        {
            int i1 = j;
            int k1 = k;
            // A destination shorter than the source (l > 1) makes the source repeat in blocks of
            // l. When l is 1 or less, the whole source is copied in one block.
            if(i1 > l && l > 1)
                i1 = l;
            j -= i1;
            do
            {
                if(i1 <= 0)
                    break;
                int j1 = i1;
                FormatRun formatrun = findRun(i);
                if(formatrun.getEnd() - i + 1 < j1)
                    j1 = formatrun.getEnd() - i + 1;
                FormatRun formatrun1 = new FormatRun(0, defaultWidth, false, formatrun.format);
                // Source indexes past size have no run, so the destination keeps only the existing
                // format with default width.
                if(k <= size)
                {
                    FormatRun formatrun2 = runlist.findRun(k);
                    formatrun1.copyFrom(formatrun2, copyinfo);
                    if(formatrun1.getEnd() - k + 1 < j1 && l > 1)
                        j1 = formatrun1.getEnd() - k + 1;
                }
                setRunAttributes(i, i + j1 - 1, formatrun1);
                i += j1;
                k += j1;
                i1 -= j1;
            } while(true);
            // Each block writes the same destination pattern again from its first index.
            k = k1;
        }
        mergeRuns();
    }

    void setRunSize(int i, int j, int k, boolean flag, boolean flag1)
        throws F1Exception
    {
        if(i == 0 && j == size)
            flag = true;
        if(flag)
            setDefaultWidth(k, flag1);
        while(i <= j) 
        {
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            // The run is cloned before its size and flags change, because setRunAttributes
            // compares against the live run and could match a node that is still in the list.
            FormatRun formatrun1 = formatrun.cloneFor(BookImpl.defaultCopyContext);
            formatrun1.setSizeAndFlags(k, flag, flag1);
            setRunAttributes(i, i1, formatrun1);
            i = i1 + 1;
        }
        mergeRuns();
    }

    void setHiddenRange(int i, int j, boolean flag)
        throws F1Exception
    {
        while(i <= j) 
        {
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            // Clearing useDefault on a zero-size run also gives it the default width, so it does
            // not stay at size 0.
            if(formatrun.useDefault != flag || !flag && formatrun.runSize == 0)
            {
                FormatRun formatrun1 = formatrun.cloneFor(BookImpl.defaultCopyContext);
                formatrun1.useDefault = flag;
                if(!flag && formatrun1.runSize == 0)
                {
                    formatrun1.runSize = defaultWidth;
                    formatrun1.collapsed = defaultHidden;
                    formatrun1.hidden = true;
                }
                setRunAttributes(i, i1, formatrun1);
            }
            i = i1 + 1;
        }
        mergeRuns();
    }

    void mapFormats(int i, int j, SheetObjectBase sheetobjectbase)
        throws F1Exception
    {
        while(i <= j) 
        {
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            FormatRun formatrun1 = formatrun.cloneFor(BookImpl.defaultCopyContext);
            formatrun1.format = sheetobjectbase.lookupCell(formatrun1.format);
            setRunAttributes(i, i1, formatrun1);
            i = i1 + 1;
        }
    }

    void setFormat(int i, int j, CellFormat2 cellformat2)
        throws F1Exception
    {
        while(i <= j) 
        {
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            if(formatrun.format != cellformat2)
            {
                FormatRun formatrun1 = formatrun.cloneFor(BookImpl.defaultCopyContext);
                formatrun1.format = cellformat2;
                setRunAttributes(i, i1, formatrun1);
            }
            i = i1 + 1;
        }
    }

    void setDefaultWidth(int i, boolean flag)
    {
        boolean flag1 = defaultHidden;
        short word0 = defaultWidth;
        // The value 255 is kept as stored when flag is set, and a negative i leaves the width
        // unchanged.
        if(flag)
            defaultWidth = 255;
        else
        if(i >= 0)
            defaultWidth = (short)i;
        defaultHidden = flag;
        // Runs are normalised again only when a default actually changed, because mergeRuns
        // rewrites every hidden run.
        if(flag1 != defaultHidden || word0 != defaultWidth)
            mergeRuns();
    }

    void mergeRuns()
    {
        // Recompute run starts, default sizes and the highest outline level.
        maxLevel = 0;
        int i = 0;
        boolean flag = false;
        cursor = head;
        // mergeRuns needs a non-empty list. After clear() head is null, so it must not be called
        // until the list is rebuilt.
        cursor.start = 0;
        for(FormatRun formatrun = head; formatrun != null; formatrun = formatrun.next)
        {
            formatrun.start = i;
            if(formatrun.hidden)
            {
                // This is an assignment, not a test. Every hidden run takes defaultHidden, and the
                // width is reset only when that value is false.
                if(formatrun.collapsed = defaultHidden)
                    ;
                else
                    formatrun.runSize = defaultWidth;
            }
            i = formatrun.end + 1;
            if(formatrun.outlineLevel > maxLevel)
                maxLevel = formatrun.outlineLevel;
            flag |= formatrun.selected;
        }

        // A selected run whose first index is no longer covered loses its selection. findRun
        // re-fetches the node because setRun may split or remove nodes.
        if(flag)
            for(FormatRun formatrun1 = head; formatrun1 != null; formatrun1 = formatrun1.next)
                if(formatrun1.selected)
                {
                    int j = formatrun1.start;
                    if(!isCovered(j))
                    {
                        setRun(j, j, formatrun1.hidden, formatrun1.collapsed, formatrun1.runSize, formatrun1.format, formatrun1.outlineLevel, false, formatrun1.useDefault);
                        formatrun1 = findRun(j);
                    }
                }

    }

    final FormatRun findRun(int i)
    {
        // Walks the list from the cached cursor. Callers must pass an index within 0..size, or the
        // walk runs off the list onto null.
        if(i < cursor.getStart())
            do
                cursor = cursor.previous;
            while(i < cursor.getStart());
        else
        if(i > cursor.getEnd())
            do
                cursor = cursor.next;
            while(i > cursor.getEnd());
        return cursor;
    }

    int getSize(int i)
    {
        return getRunSize(i);
    }

    FormatRun getRun(int i)
    {
        return findRun(i);
    }

    /**
     * The index after i (forward) or before it, skipping a collapsed run as a whole.
     */
    int nextIndex(int i, boolean forward)
    {
        int j = forward ? i + 1 : i - 1;
        if(j < 0 || j > size)
            return j;
        FormatRun formatrun = findRun(j);
        if(formatrun.isDefault())
            j = forward ? formatrun.getEnd() + 1 : formatrun.getStart() - 1;
        return j;
    }

    int getRunSize(int i)
    {
        FormatRun formatrun = findRun(i);
        return formatrun.getSize();
    }

    void applyOutlineLevel(int i)
        throws F1Exception
    {
        for(FormatRun formatrun = head; formatrun != null; formatrun = formatrun.next)
            if(formatrun.outlineLevel == i)
            {
                formatrun.useDefault = false;
                // The index that carries the marker is the run's end when reversed and its start
                // otherwise.
                int j = reversed ? formatrun.end : formatrun.start;
                if(getRunState(j) == 1)
                {
                    setRun(j, j, formatrun.hidden, formatrun.collapsed, formatrun.runSize, formatrun.format, formatrun.outlineLevel, true, formatrun.useDefault);
                    formatrun = findRun(j);
                }
            } else
            {
                // Runs below level i are shown and deeper runs take the default. Nodes are
                // re-fetched after each setRun because the list may have changed.
                formatrun.useDefault = formatrun.outlineLevel > i;
                if(formatrun.outlineLevel < i && formatrun.selected)
                {
                    int k = reversed ? formatrun.end : formatrun.start;
                    setRun(k, k, formatrun.hidden, formatrun.collapsed, formatrun.runSize, formatrun.format, formatrun.outlineLevel, false, formatrun.useDefault);
                    formatrun = findRun(k);
                }
            }

    }

    int extendRun(int i, boolean flag)
        throws F1Exception
    {
        FormatRun formatrun = findRun(i);
        setRun(i, i, formatrun.hidden, formatrun.collapsed, formatrun.runSize, formatrun.format, formatrun.outlineLevel, flag, formatrun.useDefault);
        boolean flag1 = flag;
        int j = getLevel(i);
        do
        {
            // The walk moves away from i, one neighbouring run at a time, while the outline level
            // is deeper than i's level.
            int k = reversed ? i + 1 : i - 1;
            if(k < 0 || k > size)
                break;
            FormatRun formatrun1 = findRun(k);
            if(formatrun1.outlineLevel <= j)
                break;
            if(formatrun1.outlineLevel == j + 1)
            {
                formatrun1.useDefault = flag;
                // Runs one level deeper follow flag. Runs deeper still follow the nearest child's
                // selected state ORed with flag.
                flag1 = formatrun1.selected | flag;
            } else
            {
                formatrun1.useDefault = flag1;
            }
            i = reversed ? formatrun1.end : formatrun1.start;
        } while(true);
        return i;
    }

    void adjustLevel(int i, int j, int k, boolean flag)
        throws F1Exception
    {
        boolean flag1 = false;
        while(i <= j) 
        {
            FormatRun formatrun = findRun(i);
            int i1 = formatrun.getEnd();
            if(i1 > j)
                i1 = j;
            int j1 = flag ? formatrun.outlineLevel + k : k;
            // Outline levels are clamped to 0..7. Example: level 6 with k=+3 becomes 7.
            if(j1 < 0)
                j1 = 0;
            else
            if(j1 > 7)
                j1 = 7;
            if(j1 != formatrun.outlineLevel)
            {
                FormatRun formatrun1 = formatrun.cloneFor(BookImpl.defaultCopyContext);
                formatrun1.outlineLevel = (byte)j1;
                setRunAttributes(i, i1, formatrun1);
                flag1 = true;
            }
            i = i1 + 1;
        }
        if(flag1)
            mergeRuns();
    }

    boolean isCovered(int i)
    {
        byte byte0 = 0;
        FormatRun formatrun = findRun(i);
        if(reversed)
        {
            // Only the marker end of a run can be covered, and it is covered when a deeper
            // adjacent run uses the default.
            if(formatrun.end > i)
                return false;
            byte0 = formatrun.outlineLevel;
            while((formatrun = formatrun.next) != null && formatrun.outlineLevel > byte0) 
                if(formatrun.useDefault)
                    return true;
        } else
        {
            if(formatrun.start < i)
                return false;
            byte0 = formatrun.outlineLevel;
            while((formatrun = formatrun.previous) != null && formatrun.outlineLevel > byte0) 
                if(formatrun.useDefault)
                    return true;
        }
        return false;
    }

    void setReversed(boolean flag)
    {
        reversed = flag;
        int i = 0;
        do
        {
            if(i > size)
                break;
            FormatRun formatrun = findRun(i);
            boolean flag1 = isCovered(i);
            // Both ends of a run are checked. The second check moves i to the run's end, so the
            // following i++ skips the run's interior.
            if(formatrun.selected != flag1 || formatrun.end > i && formatrun.selected != (flag1 = isCovered(i = formatrun.end)))
            {
                setRun(i, i, formatrun.hidden, formatrun.collapsed, formatrun.runSize, formatrun.format, formatrun.outlineLevel, flag1, formatrun.useDefault);
                if(i == size)
                    break;
                i++;
                formatrun = findRun(i);
            } else
            {
                i++;
            }
        } while(true);
    }

    short getRunState(int i)
    {
        FormatRun formatrun = findRun(i);
        // Returns 2 for selected, 1 for a marker next to a deeper run, and 0 otherwise.
        if(formatrun.selected)
            return 2;
        if(reversed)
        {
            if(formatrun.end > i || formatrun.next == null || formatrun.next.outlineLevel <= formatrun.outlineLevel)
                return 0;
        } else
        if(formatrun.start < i || formatrun.previous == null || formatrun.previous.outlineLevel <= formatrun.outlineLevel)
            return 0;
        return 1;
    }

    int getLevel(int i)
    {
        FormatRun formatrun = findRun(i);
        return formatrun.outlineLevel;
    }

    int previousVisibleIndex(int i)
    {
        if(i == 0)
            return -1;
        i--;
        // Returns the nearest index at or below i-1 whose run is not default, or -1 if there is
        // none.
        for(FormatRun formatrun = findRun(i); formatrun != null; formatrun = formatrun.previous)
            if(!formatrun.isDefault())
                if(i < formatrun.end)
                    return i;
                else
                    return formatrun.end;

        return -1;
    }

    int nextVisibleIndex(int i)
    {
        if(i == size)
            return i + 1;
        i++;
        // Returns the nearest index at or above i+1 whose run is not default, or size+1 if there
        // is none.
        for(FormatRun formatrun = findRun(i); formatrun != null; formatrun = formatrun.next)
            if(!formatrun.isDefault())
                if(i > formatrun.start)
                    return i;
                else
                    return formatrun.start;

        return size + 1;
    }

    boolean allPlain(BookImpl bookimpl)
    {
        for(FormatRun formatrun = head; formatrun != null; formatrun = formatrun.next)
            if(!formatrun.getFormat().locked)
                return false;

        return true;
    }

    boolean moveNext()
    {
        if(cursor.next != null)
        {
            cursor = cursor.next;
            return true;
        } else
        {
            return false;
        }
    }

    short getDefaultWidth()
    {
        return defaultWidth;
    }

    short getDefaultHeight()
    {
        return defaultHeight;
    }

    void setDefaultHeight(int i)
    {
        defaultHeight = (short)i;
    }

    FormatRun getFirstRun()
    {
        return head;
    }

    void resetCursor()
    {
        cursor = head;
    }

    public void clear()
    {
        cursor = null;
        head = null;
    }

    SheetImpl sheet;
    FormatRun head;
    FormatRun cursor;
    int size;
    boolean defaultHidden;
    boolean reversed;
    short defaultWidth;
    short defaultHeight;
    byte maxLevel;
}
