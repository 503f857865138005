package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class RunList extends Obj implements Constants
{
    RunList(SheetImpl sheet)
    {
        this.sheet = sheet;
    }

    RunList cloneFor(CopyContext context)
        throws F1Exception
    {
        // The clone is bound to the copy's target sheet when one is given, so its default format
        // is looked up in the right book.
        RunList clone = new RunList(context.hasTargetSheet() ? context.targetSheet : sheet);
        clone.copyFrom(this, context);
        return clone;
    }

    void copyFrom(RunList source, CopyContext context)
        throws F1Exception
    {
        clear();
        size = source.size;
        defaultHidden = source.defaultHidden;
        reversed = source.reversed;
        defaultWidth = source.defaultWidth;
        defaultHeight = source.defaultHeight;
        FormatRun last = null;
        for(FormatRun run = source.head; run != null; run = run.next)
        {
            FormatRun copy = run.cloneFor(context);
            copy.previous = last;
            if(last == null)
                head = copy;
            else
                last.next = copy;
            last = copy;
        }

        // Cloned runs may now hold equal properties, and the starts must be recomputed from the
        // ends, so the list is normalised once at the end.
        mergeRuns();
    }

    void initialize(int lastIndex, int width, int height, boolean automatic)
    {
        size = lastIndex;
        defaultWidth = (short)width;
        defaultHeight = (short)height;
        defaultHidden = automatic;
        // A single run spans indexes 0 through lastIndex. The list always has a head, and findRun
        // and mergeRuns depend on that.
        head = new FormatRun(lastIndex, width, automatic, sheet.book.getDefaultFormat());
        mergeRuns();
    }

    void insertRange(int to, int from, int count)
        throws F1Exception
    {
        // Example: to=2, from=5, count=3 copies source indexes 5..7 onto 2..4. fromLast is the last
        // source index and toLast is the last destination index.
        int fromLast = from + count - 1;
        int toLast = to + count - 1;
        // The destination is clamped to the list's last index, so a destination block near the end
        // takes fewer entries than count.
        if(toLast > size)
            toLast = size;
        copyRuns(to, toLast - to + 1, from, fromLast - from + 1, this, null);
        // Reset the part of the source that the copied runs did not cover.
        int resetFirst = from;
        int resetLast = fromLast;
        // When the destination lies before the source and overlaps it, the reset starts just past
        // the destination. Otherwise the reset stops just before the destination.
        if(to < from)
        {
            if(from <= toLast)
                resetFirst = toLast + 1;
        } else
        if(fromLast >= to)
            resetLast = to - 1;
        // Indexes past size do not exist in the list, so the reset range is clamped here too.
        if(resetLast > size)
            resetLast = size;
        if(resetFirst <= resetLast)
        {
            FormatRun blank = new FormatRun(0, getDefaultWidth(), defaultHidden, sheet.book.getDefaultFormat());
            setRunAttributes(resetFirst, resetLast, blank);
        }
        mergeRuns();
    }

    void insertAfter(FormatRun run, int last, FormatRun tail)
    {
        // The new run takes over the tail [last+1, old end] and the old run is cut back to end at
        // last. The caller must pass last inside the old run.
        tail.end = run.end;
        tail.start = last + 1;
        run.end = last;
        tail.next = run.next;
        if(tail.next != null)
            tail.next.previous = tail;
        run.next = tail;
        tail.previous = run;
    }

    void removeRun(FormatRun run)
    {
        FormatRun next = run.next;
        FormatRun previous = run.previous;
        // The cursor moves to a neighbour before unlinking, so findRun never walks from a node
        // that is no longer in the list.
        if(run == cursor)
            cursor = previous != null ? previous : next;
        if(next != null)
        {
            next.previous = previous;
            // A run that becomes the head must begin at 0. Only mergeRuns otherwise resets the
            // starts.
            if(previous == null)
                next.start = 0;
        }
        if(previous != null)
        {
            // The previous run absorbs the removed span. If this leaves it equal to the following
            // run, that run is folded in as well.
            previous.end = run.end;
            previous.next = next;
            if(next != null && previous.compareProps(next) == 0)
                removeRun(next);
        } else
        {
            head = next;
        }
    }

    void setRun(int first, int last, boolean defaultSize, boolean automatic, int runSize, CellFormat2 format, int level, boolean collapsed, boolean hidden)
    {
        // A range covering every index also changes the defaults, so defaultSize is forced true
        // here.
        if(first == 0 && last == size)
            defaultSize = true;
        if(defaultSize)
            setDefaultWidth(runSize, automatic);
        do
        {
            if(first > last)
                break;
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            // A negative runSize means "keep the size", so the run's size is only compared when
            // runSize >= 0.
            if(run.collapsed != automatic || runSize >= 0 && run.runSize != runSize || run.format != format || run.hidden != defaultSize || run.outlineLevel != level || run.selected != collapsed || run.useDefault != hidden)
            {
                // Split the run so that only [first, end] receives the new properties.
                FormatRun middle = null;
                FormatRun tail = null;
                if(run.getStart() < first)
                    middle = new FormatRun(run);
                if(run.getEnd() > end)
                    tail = new FormatRun(run);
                if(middle != null)
                {
                    // The piece before first stays in the original node, and the copy becomes the
                    // node that changes.
                    insertAfter(run, first - 1, middle);
                    run = middle;
                }
                if(tail != null)
                    insertAfter(run, end, tail);
                run.setSizeAndFlags(runSize, defaultSize, automatic);
                run.format = format;
                run.outlineLevel = (byte)level;
                run.selected = collapsed;
                run.useDefault = hidden;
                // Coalescing with both neighbours keeps adjacent runs distinct. If the previous
                // run absorbs this one, the loop continues from the merged node.
                if(run.previous != null && run.previous.compareProps(run) == 0)
                {
                    run = run.previous;
                    removeRun(run.next);
                }
                if(run.next != null && run.next.compareProps(run) == 0)
                    removeRun(run.next);
            }
            // The next pass starts after the clamped end, so every pass covers at least one index
            // and the loop ends.
            first = end + 1;
        } while(true);
    }

    void setRunAttributes(int first, int last, FormatRun run)
    {
        setRun(first, last, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, run.selected, run.useDefault);
    }

    void copyRuns(int to, int count, int from, int fromCount, RunList source, CopyContext context)
        throws F1Exception
    {
        // Copy from a snapshot when source and destination overlap in this list.
        if(source == this && (to <= from && to + count - 1 >= from || from <= to && from + fromCount - 1 >= to))
        {
            RunList snapshot = new RunList(sheet);
            snapshot.initialize(size, defaultWidth, defaultHeight, false);
            snapshot.copyFrom(source, context);
            source = snapshot;
        }
        while(count > 0) 
        {
            int blockLeft = count;
            int blockFrom = from;
            // A source shorter than the destination (fromCount > 1) makes the source repeat in
            // blocks of fromCount. When fromCount is 1 or less, the whole source is copied in one
            // block.
            if(blockLeft > fromCount && fromCount > 1)
                blockLeft = fromCount;
            count -= blockLeft;
            do
            {
                if(blockLeft <= 0)
                    break;
                int step = blockLeft;
                FormatRun target = findRun(to);
                if(target.getEnd() - to + 1 < step)
                    step = target.getEnd() - to + 1;
                FormatRun copy = new FormatRun(0, defaultWidth, false, target.format);
                // Source indexes past size have no run, so the destination keeps only the existing
                // format with default width.
                if(from <= size)
                {
                    FormatRun sourceRun = source.findRun(from);
                    copy.copyFrom(sourceRun, context);
                    if(copy.getEnd() - from + 1 < step && fromCount > 1)
                        step = copy.getEnd() - from + 1;
                }
                setRunAttributes(to, to + step - 1, copy);
                to += step;
                from += step;
                blockLeft -= step;
            } while(true);
            // Each block writes the same destination pattern again from its first index.
            from = blockFrom;
        }
        mergeRuns();
    }

    void setRunSize(int first, int last, int runSize, boolean defaultSize, boolean automatic)
        throws F1Exception
    {
        if(first == 0 && last == size)
            defaultSize = true;
        if(defaultSize)
            setDefaultWidth(runSize, automatic);
        while(first <= last) 
        {
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            // The run is cloned before its size and flags change, because setRunAttributes
            // compares against the live run and could match a node that is still in the list.
            FormatRun copy = run.cloneFor(BookImpl.defaultCopyContext);
            copy.setSizeAndFlags(runSize, defaultSize, automatic);
            setRunAttributes(first, end, copy);
            first = end + 1;
        }
        mergeRuns();
    }

    void setHiddenRange(int first, int last, boolean hide)
        throws F1Exception
    {
        while(first <= last) 
        {
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            // Clearing useDefault on a zero-size run also gives it the default width, so it does
            // not stay at size 0.
            if(run.useDefault != hide || !hide && run.runSize == 0)
            {
                FormatRun copy = run.cloneFor(BookImpl.defaultCopyContext);
                copy.useDefault = hide;
                if(!hide && copy.runSize == 0)
                {
                    copy.runSize = defaultWidth;
                    copy.collapsed = defaultHidden;
                    copy.hidden = true;
                }
                setRunAttributes(first, end, copy);
            }
            first = end + 1;
        }
        mergeRuns();
    }

    void mapFormats(int first, int last, SheetObjectBase mapper)
        throws F1Exception
    {
        while(first <= last) 
        {
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            FormatRun copy = run.cloneFor(BookImpl.defaultCopyContext);
            copy.format = mapper.lookupCell(copy.format);
            setRunAttributes(first, end, copy);
            first = end + 1;
        }
    }

    void setFormat(int first, int last, CellFormat2 format)
        throws F1Exception
    {
        while(first <= last) 
        {
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            if(run.format != format)
            {
                FormatRun copy = run.cloneFor(BookImpl.defaultCopyContext);
                copy.format = format;
                setRunAttributes(first, end, copy);
            }
            first = end + 1;
        }
    }

    void setDefaultWidth(int width, boolean automatic)
    {
        boolean oldHidden = defaultHidden;
        short oldWidth = defaultWidth;
        // The value 255 is kept as stored when automatic is set, and a negative width leaves the
        // width unchanged.
        if(automatic)
            defaultWidth = 255;
        else
        if(width >= 0)
            defaultWidth = (short)width;
        defaultHidden = automatic;
        // Runs are normalised again only when a default actually changed, because mergeRuns
        // rewrites every hidden run.
        if(oldHidden != defaultHidden || oldWidth != defaultWidth)
            mergeRuns();
    }

    void mergeRuns()
    {
        // Recompute run starts, default sizes and the highest outline level.
        maxLevel = 0;
        int start = 0;
        boolean anySelected = false;
        cursor = head;
        // mergeRuns needs a non-empty list. After clear() head is null, so it must not be called
        // until the list is rebuilt.
        cursor.start = 0;
        for(FormatRun run = head; run != null; run = run.next)
        {
            run.start = start;
            if(run.hidden)
            {
                // This is an assignment, not a test. Every hidden run takes defaultHidden, and the
                // width is reset only when that value is false.
                if(run.collapsed = defaultHidden)
                    ;
                else
                    run.runSize = defaultWidth;
            }
            start = run.end + 1;
            if(run.outlineLevel > maxLevel)
                maxLevel = run.outlineLevel;
            anySelected |= run.selected;
        }

        // A selected run whose first index is no longer covered loses its selection. findRun
        // re-fetches the node because setRun may split or remove nodes.
        if(anySelected)
            for(FormatRun run = head; run != null; run = run.next)
                if(run.selected)
                {
                    int index = run.start;
                    if(!isCovered(index))
                    {
                        setRun(index, index, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, false, run.useDefault);
                        run = findRun(index);
                    }
                }

    }

    final FormatRun findRun(int index)
    {
        // Walks the list from the cached cursor. Callers must pass an index within 0..size, or the
        // walk runs off the list onto null.
        if(index < cursor.getStart())
            do
                cursor = cursor.previous;
            while(index < cursor.getStart());
        else
        if(index > cursor.getEnd())
            do
                cursor = cursor.next;
            while(index > cursor.getEnd());
        return cursor;
    }

    int getSize(int index)
    {
        return getRunSize(index);
    }

    FormatRun getRun(int index)
    {
        return findRun(index);
    }

    /**
     * The index after the given one (forward) or before it, skipping a collapsed run as a whole.
     */
    int nextIndex(int index, boolean forward)
    {
        int next = forward ? index + 1 : index - 1;
        if(next < 0 || next > size)
            return next;
        FormatRun run = findRun(next);
        if(run.isDefault())
            next = forward ? run.getEnd() + 1 : run.getStart() - 1;
        return next;
    }

    int getRunSize(int index)
    {
        return findRun(index).getSize();
    }

    void applyOutlineLevel(int level)
        throws F1Exception
    {
        for(FormatRun run = head; run != null; run = run.next)
            if(run.outlineLevel == level)
            {
                run.useDefault = false;
                // The index that carries the marker is the run's end when reversed and its start
                // otherwise.
                int index = reversed ? run.end : run.start;
                if(getRunState(index) == 1)
                {
                    setRun(index, index, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, true, run.useDefault);
                    run = findRun(index);
                }
            } else
            {
                // Runs below the level are shown and deeper runs take the default. Nodes are
                // re-fetched after each setRun because the list may have changed.
                run.useDefault = run.outlineLevel > level;
                if(run.outlineLevel < level && run.selected)
                {
                    int index = reversed ? run.end : run.start;
                    setRun(index, index, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, false, run.useDefault);
                    run = findRun(index);
                }
            }

    }

    int extendRun(int index, boolean collapse)
        throws F1Exception
    {
        FormatRun run = findRun(index);
        setRun(index, index, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, collapse, run.useDefault);
        boolean inherited = collapse;
        int level = getLevel(index);
        do
        {
            // The walk moves away from index, one neighbouring run at a time, while the outline
            // level is deeper than index's level.
            int next = reversed ? index + 1 : index - 1;
            if(next < 0 || next > size)
                break;
            FormatRun neighbour = findRun(next);
            if(neighbour.outlineLevel <= level)
                break;
            if(neighbour.outlineLevel == level + 1)
            {
                neighbour.useDefault = collapse;
                // Runs one level deeper follow collapse. Runs deeper still follow the nearest
                // child's selected state ORed with collapse.
                inherited = neighbour.selected | collapse;
            } else
            {
                neighbour.useDefault = inherited;
            }
            index = reversed ? neighbour.end : neighbour.start;
        } while(true);
        return index;
    }

    void adjustLevel(int first, int last, int level, boolean relative)
        throws F1Exception
    {
        boolean changed = false;
        while(first <= last) 
        {
            FormatRun run = findRun(first);
            int end = run.getEnd();
            if(end > last)
                end = last;
            int newLevel = relative ? run.outlineLevel + level : level;
            // Outline levels are clamped to 0..7. Example: level 6 with a relative level of +3
            // becomes 7.
            if(newLevel < 0)
                newLevel = 0;
            else
            if(newLevel > 7)
                newLevel = 7;
            if(newLevel != run.outlineLevel)
            {
                FormatRun copy = run.cloneFor(BookImpl.defaultCopyContext);
                copy.outlineLevel = (byte)newLevel;
                setRunAttributes(first, end, copy);
                changed = true;
            }
            first = end + 1;
        }
        if(changed)
            mergeRuns();
    }

    boolean isCovered(int index)
    {
        byte level = 0;
        FormatRun run = findRun(index);
        if(reversed)
        {
            // Only the marker end of a run can be covered, and it is covered when a deeper
            // adjacent run uses the default.
            if(run.end > index)
                return false;
            level = run.outlineLevel;
            while((run = run.next) != null && run.outlineLevel > level) 
                if(run.useDefault)
                    return true;
        } else
        {
            if(run.start < index)
                return false;
            level = run.outlineLevel;
            while((run = run.previous) != null && run.outlineLevel > level) 
                if(run.useDefault)
                    return true;
        }
        return false;
    }

    void setReversed(boolean reverse)
    {
        reversed = reverse;
        int index = 0;
        do
        {
            if(index > size)
                break;
            FormatRun run = findRun(index);
            boolean covered = isCovered(index);
            // Both ends of a run are checked. The second check moves index to the run's end, so
            // the following index++ skips the run's interior.
            if(run.selected != covered || run.end > index && run.selected != (covered = isCovered(index = run.end)))
            {
                setRun(index, index, run.hidden, run.collapsed, run.runSize, run.format, run.outlineLevel, covered, run.useDefault);
                if(index == size)
                    break;
                index++;
                run = findRun(index);
            } else
            {
                index++;
            }
        } while(true);
    }

    short getRunState(int index)
    {
        FormatRun run = findRun(index);
        // Returns 2 for selected, 1 for a marker next to a deeper run, and 0 otherwise.
        if(run.selected)
            return 2;
        if(reversed)
        {
            if(run.end > index || run.next == null || run.next.outlineLevel <= run.outlineLevel)
                return 0;
        } else
        if(run.start < index || run.previous == null || run.previous.outlineLevel <= run.outlineLevel)
            return 0;
        return 1;
    }

    int getLevel(int index)
    {
        return findRun(index).outlineLevel;
    }

    int previousVisibleIndex(int index)
    {
        if(index == 0)
            return -1;
        index--;
        // Returns the nearest index at or below index-1 whose run is not default, or -1 if there
        // is none.
        for(FormatRun run = findRun(index); run != null; run = run.previous)
            if(!run.isDefault())
                if(index < run.end)
                    return index;
                else
                    return run.end;

        return -1;
    }

    int nextVisibleIndex(int index)
    {
        if(index == size)
            return index + 1;
        index++;
        // Returns the nearest index at or above index+1 whose run is not default, or size+1 if
        // there is none.
        for(FormatRun run = findRun(index); run != null; run = run.next)
            if(!run.isDefault())
                if(index > run.start)
                    return index;
                else
                    return run.start;

        return size + 1;
    }

    boolean allPlain(BookImpl book)
    {
        for(FormatRun run = head; run != null; run = run.next)
            if(!run.getFormat().locked)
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

    void setDefaultHeight(int height)
    {
        defaultHeight = (short)height;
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
