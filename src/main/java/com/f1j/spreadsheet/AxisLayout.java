/*
 * Lays out one axis of a grid view, turning row or column indexes into pixel spans. layout()
 * reserves an outline margin and header band, places frozen entries, then adds scrolling entries
 * from the visible index nearest targetIndex until viewportEnd. It stores them in entries: slots
 * below entryCount are frozen, and the rest up to visibleCount scroll. scrollTo, scrollIfOutside
 * and the setters only record a request, so layout() must run before the entries are read.
 * hitTest, locateIn, computeBounds and computeSpan read the stored entries, and for indexes
 * outside them they extrapolate through the AxisSizer; computeShift compares with a saved snapshot
 * to find the scroll distance.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

class AxisLayout extends Obj {

    /**
     * Laid-out entries, grown by getEntry and reused between layouts; each holds its index and
     * inclusive start and end pixels.
     */
    AxisEntry[] entries;
    /**
     * Index of each entry after the last layout(), rebuilt there with length visibleCount.
     */
    int[]      rowIndexes = new int[0];
    /**
     * Sizer for this axis, picked from owner by the vertical flag; size, run and step lookups in
     * this class go through it.
     */
    AxisSizer getSizes() {
        return vertical
            ? owner.colMap
            : owner.rowMap;
    }
    /**
     * Fills bounds with the entry range, index span and pixel span of the scrolling part (bBefore)
     * or the frozen part, reading index and size as the first and last of an index range. Returns
     * false when that part has no entries or the range lies more than one index beyond either end;
     * for entries 5..9 the range 10..12 still passes, because 10 - 1 is not greater than 9.
     */
    boolean fillBounds(EntryBounds bounds, int index, int size, boolean bBefore) {
        if (bBefore) {
            // bounds of the scrolling entries
            bounds.firstEntry = entryCount;
            bounds.lastEntry = visibleCount - 1;
            // The empty check comes first so entries[entryCount] is not read when no scrolling
            // entry exists; the assignments inside the test fill lastIndex and firstIndex as it is
            // evaluated.
            if (
                bounds.firstEntry > bounds.lastEntry
                || index - 1 > (bounds.lastIndex =  entries[bounds.lastEntry].index)
                || size + 1 < (bounds.firstIndex = entries[entryCount].index))
            {
                return false;
            }
            // The scrolling part begins right after the frozen part's last pixel.
            bounds.startPixel = endPixel + 1;
            bounds.endPixel = lastPixel;
        }
        else {
            // bounds of the frozen entries
            bounds.firstEntry = 0;
            bounds.lastEntry = entryCount - 1;
            if (0 > bounds.lastEntry ||
                index - 1 > (bounds.lastIndex = entries[bounds.lastEntry].index) ||
                size + 1 < (bounds.firstIndex = entries[0].index)) {
                // no bounds
                return false;
            }
            // Frozen entries sit between the header band, which ends at fixedEnd, and endPixel.
            bounds.startPixel = fixedEnd + 1;
            bounds.endPixel = endPixel;
        }
        return true;
    }
    /**
     * First scrolling index shown; layout() sets it from findVisible.
     */
    int                    currentIndex;
    /**
     * Index of the last entry laid out.
     */
    int                    lastIndex;
    /**
     * Set to length by init; computeSpan treats 0..limit as the whole axis and locateIn stops at
     * it.
     */
    int                    limit;
    /**
     * Highest index the layout may reach; getFirstIndex, findVisible and hitTest clamp to it.
     */
    int                    extent;
    /**
     * When set, layout() skips the outline margin, view updates and boundary marks, and stops at
     * the first page break; getFirstIndex also ignores frozen indexes.
     */
    boolean unbounded;
    /**
     * Copies r's scalar layout state and its first r.visibleCount entries into this layout's own
     * entry objects, which getEntry grows as needed; computeShift uses this to keep the previous
     * layout.
     */
    void copyFrom(AxisLayout r) {
        beginPixel = r.beginPixel;
        fixedEnd = r.fixedEnd;
        endPixel = r.endPixel;
        lastPixel = r.lastPixel;

        scrollPixel = r.scrollPixel;
        viewportEnd = r.viewportEnd;

        frozenStart = r.frozenStart;
        frozenCount = r.frozenCount;

        entryCount = r.entryCount;
        currentIndex = r.currentIndex;
        lastIndex = r.lastIndex;
        targetIndex = r.targetIndex;
        visibleCount = r.visibleCount;

        limit = r.limit;
        endIndex = r.endIndex;

        scrollOffset = r.scrollOffset;
        extent = r.extent;

        owner = r.owner;

        copyEntries(r.entries, r.visibleCount);

        vertical = r.vertical;

        pendingBackward = r.pendingBackward;
        pendingForward  = r.pendingForward;
        unbounded = r.unbounded;
        clipLastRow = r.clipLastRow;
    }

    /**
     * Runs from the highest index down, so the first getEntry call grows the array to visibleCount
     * at once.
     */
    void copyEntries(AxisEntry[] rEntries, int visibleCount) {
        int i = visibleCount;
        while(i-- > 0)
            getEntry(i).copyFrom(rEntries[i]);
    }

    private EntryBounds scratchBounds = new EntryBounds();
    
    /**
     * Returns a visible index reached from index, with bound first clamped to firstIndex..extent.
     * An in-range index is returned if visible; otherwise it is stepped through the sizer,
     * backward when it began below the unclamped bound and forward otherwise. Once it drops below
     * firstIndex, the method scans forward from firstIndex toward bound; once it rises above
     * extent, it scans backward from extent. Either scan returns the first visible index it finds,
     * or bound itself. layout() passes currentIndex or endIndex as bound and targetIndex as index.
     */
    int findVisible(int bound, int index) {
        int result;
        int firstIndex = getFirstIndex();
        int dir = (index < bound) ? -1 : 1;

        if (bound < firstIndex)
            bound = firstIndex;
        else if (bound > extent)
            bound = extent;

        AxisSizer sizes = getSizes();
        while (true) {
            if (index < firstIndex) {
                for (result = firstIndex; result < bound; result = sizes.nextIndex(result, true)) {
                    if (isVisible(result)) {
                        return result;
                    }
                }
                return bound;
            } else if (index > extent) {
                for (result = extent; result > bound; result = sizes.nextIndex(result, false)) {
                    if (isVisible(result)) {
                        return result;
                    }
                }
                return bound;
            }
            if (isVisible(index))
                return index;
            index = sizes.nextIndex(index, dir > 0);
        }
    }
    
    /**
     * Total entries laid out, frozen plus scrolling.
     */
    int    visibleCount;

    boolean   vertical;

    int    beginPixel;

    /**
     * Last pixel of the header band; frozen entries start at fixedEnd + 1.
     */
    int    fixedEnd;

    /**
     * Last pixel of the frozen part, equal to fixedEnd when nothing is frozen.
     */
    int    endPixel;

    /**
     * End pixel of the last entry, or fixedEnd when there are no entries.
     */
    int    lastPixel;

    int    scrollPixel;

    int    viewportStart;

    /**
     * Pixel limit; layout() stops adding entries once the next pixel reaches it.
     */
    int    viewportEnd;

    int    frozenStart;

    int    frozenCount;

    /**
     * Number of frozen entries; scrolling entries start at this slot.
     */
    int    entryCount;

    /** Pixel span and level count of the outline area before the headers; 0 when the sheet has no outline. */
    int    outlineStart;

    int    outlineEnd;

    int    outlineLevels;

    /** Print (report) mode: the layout was set up to clip its last row, as for a printed page. */
    boolean isPrintMode() {
        return clipLastRow;
    }
    /**
     * Index of the first scrolling entry, or currentIndex when layout produced only frozen
     * entries.
     */
    int getVisibleEnd() {
        return (visibleCount > entryCount)
            ? entries[entryCount].index
            : currentIndex;
    }

    int getCurrentIndex() {
        return   currentIndex;
    }
    /**
     * Last index that fits wholly before viewportEnd, read by scrollIfOutside and computeShift.
     */
    int    endIndex;
    int    scrollOffset;

    /**
     * Index requested by scrollTo or scrollIfOutside; layout() raises it to getFirstIndex() before
     * use.
     */
    int targetIndex;

    /**
     * Set when the target should end up as the last fully shown index; layout() turns it into a
     * start index.
     */
    boolean pendingForward;
    int getEndIndex() {
        return endIndex;
    }

    int getLastIndex() {
        return lastIndex;
    }
    DrawContext owner;
    /**
     * Lowest index from which the rest of the axis fits, as found by updateScrollPos.
     */
    int                cachedExtent;

    boolean      ignoreBreaks;
    int getExtent() {
        return extent;
    }
    /**
     * Lowest index the scrolling part may show: scrollOffset, raised past the frozen indexes in
     * bounded mode and capped at extent; with scrollOffset 0, frozenStart 0 and frozenCount 3 it
     * returns 3.
     */
    int getFirstIndex() {
        int result = scrollOffset;

        if (!isUnbounded()) {
            if (frozenCount != 0) {

                if (result < frozenStart + frozenCount)
                    result = frozenStart + frozenCount;
            }
        }
        if (result > extent)
            result = extent;
        return result;
    }
    /**
     * Page-break source for this axis; a sheet that is not a SheetImpl gets a new GridBorders
     * built from null.
     */
    GridBorders getGridBorders() {
        if (getSheet() instanceof SheetImpl) {
            GridBorderSet gb =
                ((SheetImpl) getSheet()).gridBorders;
            return vertical ? gb.vertical : gb.horizontal;
        } else {
            return new GridBorders(null);
        }
    }


    boolean pendingBackward;

    /**
     * Outline columns reserved in the margin: the level count plus one, or 0.
     */
    int extraCount;
    int anchorPos;

    /**
     * Stores its result in cellOffsets and cellSpans, read back through getCellOffset and
     * getCellSpan.
     */
    void locateCell(int bound, short cellSize) {
        locateIn(bound, cellOffsets, cellSpans, cellSize);
    }

    /**
     * Finds the index whose pixels contain bound and stores it in offsets[0]; spans[0] gets
     * bound's position inside that index, scaled to 0..cellSize and rounded. The search walks back
     * while curBound is past bound, then forward while the next index ends at or before bound. For
     * curBound 100, size 20, bound 110 and cellSize 100, the span is (10 * 100 + 10) / 20 = 50.
     * Reaching index 0 gives span 0, and reaching limit gives span cellSize.
     */
    void locateIn(int bound, int[] offsets, short[] spans, short cellSize) {

        int size;
        int index = currentIndex;
        AxisSizer sizes = getSizes();
        size = sizes.getSize(index);

        // curBound is the pixel just before index; the first scrolling entry starts at endPixel +
        // 1.
        int curBound = endPixel;

        while (curBound > bound) {
            if (index == 0) {
                offsets[0] = index;
                spans[0] = 0;
                return;
            }

            --index;
            size = sizes.getSize(index);
            curBound -= size;
        }

        while (curBound + size <= bound) {
            if (index == limit) {
                offsets[0] = index;
                spans[0] = cellSize;
                return;
            }

            curBound += size;
            ++index;
            size = sizes.getSize(index);
        }

        offsets[0] = index;
        spans[0] =
            (short) (((bound - curBound) * cellSize + size / 2) / size);
    }

    /**
     * Pixel after the outline margin, where the header band begins.
     */
    int baseOffset;

    /**
     * Output of computeRange, read through getRangeFirst and getRangeLast.
     */
    private int[]   rangeBounds = new int[2];
    final int getRangeFirst() {
        return rangeBounds[0];
    }

    final int getRangeLast() {
        return rangeBounds[1];
    }
    private short[]    cellSpans = new short[1];
    final short getCellSpan() {
        return cellSpans[0];
    }

    private int[]      cellOffsets = new int[1];
    final int    getCellOffset() {
        return cellOffsets[0];
    }

    // maps a pixel position to a cell index of the scrolling part
    boolean hitTest(int pos, CellPoint cell, boolean clamp) {
        boolean found = false;
        int result = 0;
        int i = entryCount;
        while (true) {
            // No scrolling entry matched. With clamp, a position at or before the frozen edge maps
            // to the index before currentIndex (at least 0), and any other position maps to the
            // index after lastIndex (at most extent); without clamp, cell is left unchanged.
            if (i == visibleCount) {
                if (clamp) {
                    if (pos <= endPixel) {
                        if ((result = currentIndex - 1) < 0)
                            result = 0;
                    } else if ((result = lastIndex + 1) > extent) {
                        result = extent;
                    }
                    found = true;
                }
                break;
            }
            if (pos >= entries[i].start && pos <= entries[i].end) {
                result = entries[i].index;
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            if (vertical)
                cell.row = result;
            else
                cell.col = result;
        }
        return found;
    }

    int rangeStart;
    int rangeEnd;
    /**
     * Sets rangeStart and rangeEnd to the pixel span drawn for indexes first..last in the
     * scrolling part (bBefore) or the frozen part, returning false when fillBounds rejects the
     * range. The full range 0..limit spans 0..lastPixel - 1. Ends inside the shown entries are
     * pulled in one pixel from the entry's start or end. Ends beyond them sit two pixels outside
     * the part, except that an end before viewportEnd uses endPixel - 1.
     */
    boolean computeSpan(int first, int last, boolean bBefore) {
        if (first == 0 && last == limit) {
            rangeStart = 0;
            rangeEnd = lastPixel - 1;
        } else {
            int i;
            if (!fillBounds(scratchBounds, first, last, bBefore)) {
                return false;
            }
            // A range that only touches the entries, which fillBounds allows with one index of
            // slack, collapses to a single pixel two pixels outside the start or end.
            if (first > scratchBounds.lastIndex ||
                last < scratchBounds.firstIndex) {
                if (last == scratchBounds.firstIndex - 1) {
                    // to left of viewport
                    rangeStart = scratchBounds.startPixel - 2;
                    rangeEnd = scratchBounds.startPixel - 2;
                } else {
                    // to right of viewport
                    rangeStart = scratchBounds.endPixel + 2;
                    rangeEnd = scratchBounds.endPixel + 2;
                }
                return true;
            }

            i = scratchBounds.firstEntry;

            if (first >= scratchBounds.firstIndex) {
                while (first > entries[i].index)
                    ++i;
                rangeStart = entries[i].start + 1;
            } else {
                rangeStart = scratchBounds.startPixel - 2;
            }
            if (last <= scratchBounds.lastIndex) {
                // entirely within current view
                while (last > entries[i].index)
                    ++i;
                // When last is hidden, the loop overshoots to the next entry, so it steps back to
                // the last entry before last.
                if (last < entries[i].index)
                    --i;
                rangeEnd = entries[i].end - 1;
                return true;
            }
            rangeEnd = scratchBounds.endPixel
                + (
                    scratchBounds.endPixel < viewportEnd
                    ? -1
                    : 2);

        }
        return true;
    }
    /**
     * When a recount is pending, finds the lowest index from which indexes through extent fit
     * between endPixel and viewportEnd, skipping hidden ones; it uses extent instead when
     * scrollToLastRC is set. With endPixel 19, viewportEnd 100, extent 10 and sizes of 20, indexes
     * 10, 9, 8 and 7 reach pixel 100 and index 6 would pass it, so the result is 7.
     */
    void updateScrollPos() {
        if (needsRecount) {
            needsRecount = false;

            int lastVisible = extent;
            if (!owner.layoutInfo.scrollToLastRC) {
                int pixel = endPixel + 1;
                int index = extent;
                int visibleCount = 0;
                AxisSizer sizes = getSizes();
                do {
                    int  size = sizes.getSize(index);
                    if (size != 0) {
                        if ((pixel += size) > viewportEnd) {
                            break;
                        }
                        lastVisible = index;
                        ++visibleCount;
                    }
                } while (index-- != 0);
            }
            // Only a change of the result invalidates the view's scroll position.
            if (cachedExtent != lastVisible) {
                owner.view.invalidateScrollPos(false);
                cachedExtent = lastVisible;
            }
        }
    }
    Sheet getSheet() {
        return owner.sheet;
    }
    boolean needsRecount;

    /**
     * Called by the setters: when no layout is pending, it requests one starting at currentIndex,
     * so the change takes effect at the next layout().
     */
    void ensureLayout() {
        if (!needsLayout())
            scrollTo(currentIndex);
    }
    boolean isUnbounded() {
        return unbounded;
    }
    boolean isVisible(int index) {
        return getSizes().getSize(index) != 0;
    }
    private int[]      tmpOffset = new int[1];
    private short[]    tmpSpan   = new short[1];
    private int[]      tmpRange  = new int[2];

    /**
     * True when some index from index through index2 has a nonzero size; when last is 0 and index2
     * is past index, index2 itself is left out.
     */
    boolean hasVisibleIn(int index, short first, int index2, short last) {
        if (last == 0 && index2 > index)
            --index2;
        while (index <= index2) {
            if (isVisible(index++))
                return true;
        }
        return false;
    }
    /**
     * Rebuilds all entries and pixel edges from the pending request. It reserves the outline
     * margin and header band, lays out frozen indexes, and turns a forward request into a start
     * index. It then adds visible scrolling indexes from that start until viewportEnd or extent,
     * marking page-break boundaries. Finally it clears pendingBackward, notifies the view in
     * bounded mode, marks owner dirty, and refreshes rowIndexes and the cross-axis outline levels.
     */
    void layout() {
        int pixel, visibleCount, index, limit, firstIndex;
        OutlineLevels hiddenLevels = null;
        extraCount = 0;
        anchorPos = baseOffset = scrollPixel;

        AxisSizer sizes = getSizes();
        if (!isUnbounded() &&
                owner.view != null) {

            owner.view.invalidateSelection();
            if (owner.view.getSheetViewInfo().showOutlines) {

                Sheet s = getSheet();

                if (s instanceof SheetImpl) {
                    OutlineLevels levels;
                    SheetImpl sheetImpl = (SheetImpl) s;
                    if (vertical) {
                        levels = sheetImpl.verticalOutline;
                        hiddenLevels = sheetImpl.horizontalOutline;
                    } else {
                        levels = sheetImpl.horizontalOutline;
                        hiddenLevels = sheetImpl.verticalOutline;
                    }
                    if ((extraCount = levels.levelCount) > 0) {
                        extraCount += 1;
                        // The margin grows by 4 + 13 * extraCount pixels; two levels give
                        // extraCount 3 and a 43-pixel margin.
                        baseOffset += 4 + 13 * extraCount;
                    }
                    // hiddenLevels is kept only when the other axis has outline levels; the end of
                    // layout() copies them into the entries.
                    if (hiddenLevels.levelCount == 0)
                        hiddenLevels = null;

                }
            }
        }

        outlineStart = anchorPos;
        outlineEnd = baseOffset;
        outlineLevels = extraCount;
        beginPixel = baseOffset;
        endPixel = fixedEnd = beginPixel + sizes.getHeaderSize() - 1;

        pixel = fixedEnd + 1;
        visibleCount = 0;
        firstIndex = getFirstIndex();

        if (this.targetIndex < firstIndex)
            this.targetIndex = firstIndex;

        // Frozen indexes run from frozenStart through frozenStart + frozenCount - 1, stopping
        // before targetIndex when the target lies inside them.
        if (frozenCount != 0) {
            limit = frozenStart + frozenCount - 1;

            if (targetIndex <= limit)
                limit = targetIndex - 1;

            for (int i = frozenStart; i <= limit; ++i) {
                int size = sizes.getSize(i);
                if (size != 0) {
                    AxisEntry entry = getEntry(visibleCount);
                    entry.start = pixel;
                    entry.end = pixel + size - 1;

                    lastIndex = i;
                    entry.index = i;
                    entry.boundary = false;

                    endPixel += size;
                    ++visibleCount;

                    pixel += size;

                    if (pixel >= viewportEnd)
                        break;
                }
            }
            if (visibleCount != 0) {
                getEntry(visibleCount - 1).boundary = true;
            }
        }
        // entryCount fixes the slot where scrolling entries start.
        entryCount = visibleCount;

        // For a forward request, walks back from the target, adding visible sizes from endPixel +
        // 1 until they pass viewportEnd; the earliest index that still fits becomes targetIndex,
        // so the target ends up last in the scrolling part.
        while (pendingForward) {
            pendingForward = false;
            pixel = endPixel + 1;
            index = getEndIndex();

            index = findVisible(index, targetIndex);
            limit = index;
            visibleCount = 0;

            do {
                int  size = sizes.getSize(index);

                if (size != 0) {
                    if ((pixel += size) > viewportEnd) {
                        break;
                    }
                    limit = index;
                    ++visibleCount;
                } else {
                    // a hidden run is passed in one step (rows hidden to the sheet's end)
                    index = sizes.getRun(index).getStart();
                }

                --index;
            } while (index >= firstIndex);

            if (pendingForward)
                continue;

            targetIndex = limit;
            pendingBackward = true;
        }


        do {
            boolean bTop = false;

            pixel = endPixel + 1;
            GridBorders borders = getGridBorders();

            // The scrolling part starts at the visible index nearest targetIndex, and
            // currentIndex, lastIndex, endIndex and limit all start from it.
            index = findVisible(currentIndex, targetIndex);
            visibleCount = entryCount;
            endIndex =
                lastIndex =
                    currentIndex = limit = index;

            // border is the next page-break index after limit; ignoreBreaks pushes it out of
            // reach.
            int border = ignoreBreaks
                ? Integer.MAX_VALUE
                : borders.nextBreak(limit + 1) & 0x7fffffff;

            while (true) {
                int  size = sizes.getSize(index);
                // When the break falls at index + 1, the entry for index gets its boundary flag
                // set; if index is hidden, the next visible entry gets it instead.
                if (border == index + 1 && !isUnbounded())
                    bTop = true;
                if (size != 0) {
                    AxisEntry entry = getEntry(visibleCount);
                    entry.start = pixel;
                    entry.end = pixel + size - 1;
                    lastIndex = index;
                    entry.index = index;
                    entry.boundary =  bTop;
                    bTop = false;

                    ++visibleCount;

                    pixel += size;
                    // An entry reaching viewportEnd ends the part. An exact fit counts it in
                    // endIndex. In clip mode, a partial last entry is dropped as long as another
                    // scrolling entry remains. Otherwise endIndex stays at the previous index.
                    if (pixel >= viewportEnd) {
                        if (pixel == viewportEnd) {
                            endIndex = index;
                        } else if (clipLastRow
                            && visibleCount > this.entryCount + 1)
                        {
                            --visibleCount;

                            lastIndex =
                                getEntry(visibleCount - 1).index;
                        }
                        break;
                    }
                } else {
                    // A hidden index skips to the end of its run, capped at extent - 1; if the run
                    // crosses the break, bTop carries to the next visible entry.
                    limit = sizes.getRun(index).getEnd();
                    if (limit >= extent)
                        limit = extent - 1;
                    if (limit > index) {
                        index = limit;
                        if (index >= border)
                            bTop = true;
                    }
                }
                endIndex = index;
                ++index;

                // Past extent the part ends, and in bounded mode its last scrolling entry is
                // marked as a boundary.
                if (index - 1 >= extent) {
                    if (!isUnbounded() && visibleCount > entryCount) {
                        AxisEntry entry = getEntry(visibleCount - 1);
                        entry.boundary = true;
                    }
                    break;
                }
                // At a page break an unbounded layout stops; a bounded one looks up the next
                // break.
                if (index >= border) {
                    if (isUnbounded())
                        break;
                    border = borders.nextBreak(index + 1) & 0x7fffffff;
                }
            }
        } while (false);
        pendingBackward = false;

        this.visibleCount = visibleCount;

        lastPixel =
            this.visibleCount != 0
            ? getEntry
                (this.visibleCount - 1).end
                : fixedEnd;

        if (!isUnbounded() &&
                owner.view != null) {
            owner.view.m_bLayoutChanged = true;
            owner.view.invalidateScrollPos(false);
        }
        owner.markDirty();

        // rowIndexes is reallocated only when its length differs from visibleCount.
        if (rowIndexes.length != visibleCount) {
            rowIndexes = new int[visibleCount];
        }
            int i = visibleCount;
            while (i-- > 0) {
                rowIndexes[i] = entries[i].index;
            // Level and flags come from the other axis' outline, looked up by each entry's index.
            if (hiddenLevels != null) {
                entries[i].level =
                    hiddenLevels.levelAt(rowIndexes[i]);
                entries[i].levelFlags = hiddenLevels.flagsAt(rowIndexes[i]);
            }
        }
    }
    
    /**
     * Requests a layout whose scrolling part starts at the visible index nearest index.
     */
    void scrollTo(int index) {
        this.targetIndex = index;
        pendingBackward = true;
    }
    boolean needsLayout() {
        return pendingBackward || pendingForward;
    }
    /**
     * Returns the pixel edge nearer to pos within the index under pos. It locates pos with its
     * span scaled to length and takes that index's scrolling bounds. When the span is under half
     * of length it returns one pixel before the start, otherwise the end; with length 100, a span
     * of 30 picks the start side.
     */
    int nearestEdge(int pos, short length) {
        locateIn(pos, tmpOffset, tmpSpan, length);

        computeBounds(tmpOffset[0], tmpOffset[0], tmpRange, true);
        return
            (tmpSpan[0] < length / 2)
            ? (tmpRange[0] - 1)
            : tmpRange[1];
    }

    /**
     * Copy of the layout taken by the last computeShift, created once and then overwritten in
     * place.
     */
    AxisLayout  snapshot;

    /**
     * Saves the current layout into snapshot and runs layout(). When the old and new shown ranges
     * overlap, it puts the pixel distance the kept entries move into pixelShift[0] and returns
     * true. Scrolling back, the shift is the end of the entry before the old first index minus
     * endPixel, and pixelShift stays unchanged when no such entry exists. Scrolling forward, it is
     * the end of the last entry at or before the old lastIndex minus the old last end: 140 against
     * 200 gives -60. pixelBounds always gets endPixel + 1 through the larger lastPixel plus 2,
     * capped at viewportEnd.
     */
    boolean computeShift(
        int[] pixelShift, int[] pixelBounds)
    {

        boolean result = false;
        AxisLayout savedState = snapshot;

        if (savedState != null) {
            savedState.copyFrom(this);
        } else {
            savedState = snapshot = new AxisLayout(this);
        }

        layout();
        if (savedState.currentIndex <= getEndIndex() &&
            savedState.getEndIndex() >= currentIndex) {
            // there was some overlap of current view
            if (currentIndex < savedState.currentIndex) {
                // current view to left of previous
                int index;
                for (index = entryCount;
                     entries[index].index < savedState.currentIndex;
                     ++index)
                    ;
                // get index of entry at left of current view
                if (index > entryCount)
                    pixelShift[0] = entries[index - 1].end - endPixel;
                result = true;
            } else if (currentIndex > savedState.currentIndex) {
                // current view to right of previous
                int index;
                for (index = visibleCount - 1;
                     entries[index].index > savedState.lastIndex;
                     --index)
                    ;
                // get index of entry at right of current view
                pixelShift[0] =
                    entries[index].end - savedState.entries[savedState.visibleCount
                        - 1].end;
                result = true;
            }
        }
        pixelBounds[0] = endPixel + 1;
        pixelBounds[1] = (lastPixel > savedState.lastPixel
                          ? lastPixel : savedState.lastPixel) + 2;
        if (pixelBounds[1] > viewportEnd)
            pixelBounds[1] = viewportEnd;
        return result;
    }

    /**
     * Removing all frozen indexes first scrolls back to frozenStart, so those indexes become the
     * start of the scrolling part.
     */
    void setFrozen(int start, int count) {
        if (frozenCount > 0 && count == 0)
            scrollTo(frozenStart);
        frozenStart = start;
        frozenCount = count;
        ensureLayout();
    }

    void setExtent(int extent) {
        this.extent = extent;
        ensureLayout();
    }

    void setScrollOffset(int pos) {
        scrollOffset = pos;
        ensureLayout();
    }
    /**
     * An index before currentIndex becomes the first scrolling index, and one after endIndex the
     * last fully shown; returns false, requesting nothing, when the index already lies in
     * currentIndex..endIndex.
     */
    boolean scrollIfOutside(int index) {
        if (index < currentIndex) {
            pendingBackward = true;
            targetIndex = index;
        } else if (index > getEndIndex()) {
            pendingForward = true;
            targetIndex = index;
        } else
            return false;
        return true;
    }

    AxisLayout() {
    }

    AxisLayout(AxisLayout r) {
        copyFrom(r);
    }
    void computeRange(int startPos, int endPos, boolean bBefore) {
        computeBounds(startPos, endPos, rangeBounds, bBefore);
    }
    /**
     * Puts into bounds the first and last pixel of indexes first..last for the scrolling part
     * (bBefore) or the frozen part. Ends inside the laid-out entries take entry pixels. Ends
     * outside them are extrapolated from the part's edges through getRun, multiplying getSize(i)
     * by the number of run indexes covered. With scrolling entries starting at index 10 on pixel
     * 50 and sizes of 20, the range 8..8 gives [10, 29].
     */
    void computeBounds(
        int first,
        int last,
        int[] bounds,
        boolean bBefore)
    {
        int cellLeft, cellRight;

        AxisSizer sizes = getSizes();

        cellLeft = endPixel + 1;
        cellRight = lastPixel;
        int index = entryCount;
        int right = visibleCount - 1;
        int left = currentIndex;
        int position = lastIndex;

        // For the frozen part, position is the last frozen entry's index, or frozenStart when
        // there is none.
        if (!bBefore) {
            cellLeft = fixedEnd + 1;
            cellRight = endPixel;
            index = 0;
            right = entryCount - 1;
            left = frozenStart;
            position = (right >= 0)
                ? entries[right].index
                : left;
        }
        bounds[0] = 0;
        bounds[1] = 0;
        boolean isPosition;
        isPosition = false;


        if (first < left) {
            bounds[0] = cellLeft;
            int i = left - 1;
            // Subtracts the sizes of last + 1 through left - 1 to set bounds[1], then the loop
            // below continues down through first for bounds[0]; isPosition keeps the end from
            // being recomputed.
            if (i >= last) {
                // the whole range lies before the first cell
                while (i > last) {
                    int j = sizes.getRun(i).getStart();
                    if (j < last + 1)
                        j = last + 1;

                    bounds[0] -= sizes.getSize(i)
                        * (i - j + 1);
                    i = j - 1;
                }
                isPosition = true;
                bounds[1] = bounds[0] - 1;
            }
            while (i >= first) {
                int j = sizes.getRun(i).getStart();
                if (j < first)
                    j = first;

                bounds[0] -= sizes.getSize(i)
                    * (i - j + 1);
                i = j - 1;
            }
        } else if (first <= position) {
            // Stops at the first entry whose index is at or after first and takes its start pixel.
            while (first > entries[index].index) {
                ++index;
            }
            bounds[0] = entries[index].start;
        }
        if (!isPosition) {
            // Extends from the part's end pixel through last; when first also lies past the
            // entries, the indexes up to first - 1 are added first, and bounds[0] starts right
            // after them.
            if (last > position) {
                bounds[1] = cellRight;
                int i = position + 1;

                if (i <= first) {
                    while (i < first) {
                        int j = sizes.getRun(i).getEnd();
                        if (j > first - 1)
                            j = first - 1;

                        bounds[1] +=
                            sizes.getSize(i)
                            * (j - i + 1);
                        i = j + 1;
                    }
                    bounds[0] = bounds[1] + 1;
                }
                while (i <= last) {
                    int j = sizes.getRun(i).getEnd();
                    if (j > last)
                        j = last;

                    bounds[1] +=
                        sizes.getSize(i)
                        * (j - i + 1);
                    i = j + 1;
                }
            } else {
                while (index < right
                       && last
                       >= entries[index + 1].index) {
                    ++index;
                }
                // After stepping to the last entry at or before last, a last lower than the
                // reached entry's index ends one pixel before that entry's start.
                bounds[1] = last >= entries[index].index
                    ? entries[index].end
                    : entries[index].start - 1;
            }
        }
    }
    /**
     * Prepares the layout for one axis of ctx with length as both limit and extent, and requests a
     * layout and a scroll recount.
     */
    void init(
        DrawContext ctx,
        boolean vertical,
        boolean unbounded,
        int length,
        boolean clipLastRow)
    {
        owner = ctx;
        this.vertical = vertical;
        this.unbounded = unbounded;
        this.limit = length;
        extent = length;
        pendingBackward = true;
        needsRecount = true;
        this.clipLastRow = clipLastRow;
    }
    boolean clipLastRow;
    /**
     * Returns the entry at index, growing entries first when needed: to 12 slots, then by half,
     * and never to fewer than index + 1, so index 12 on 12 slots grows it to 18. New slots get
     * fresh AxisEntry objects and existing ones are kept, so earlier entry references stay in the
     * array.
     */
    AxisEntry getEntry(int index) {
        int oldLength = entries != null
            ? entries.length
            : 0;
        int newLength;
        if (index >= oldLength) {
            if (oldLength < 12)
                newLength = 12;
            else
                newLength = oldLength + oldLength / 2;

            if (newLength < index + 1)
                newLength = index + 1;
            AxisEntry[] newEntries = new AxisEntry[newLength];
            if (oldLength > 0) {
                System.arraycopy
                    (entries, 0, newEntries, 0, oldLength);
            }
            for (int i = oldLength; i < newLength; ++i)
                newEntries[i] = new AxisEntry();
            entries = newEntries;
        }
        return entries[index];
    }

}
