package com.f1j.paint;

import com.f1j.mvc.View;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class TextLayoutPainter extends Obj {

    /**
     * The layout being drawn: text, fonts by run, alignment, wrap and rotation settings. The slow
     * path of layoutFormat sets it for the length of the call and sets it back to null afterwards.
     */
    private TextLayout layout;
    /**
     * When non-null, supplies the per-character layout info (see computeLayout) and the UI locale
     * that decides rightToLeft.
     */
    private View view;
    /**
     * A nonzero value marks the line layout as stale, so needsRelayout returns true and
     * layoutBlock lays out again, then resets it to 0. The constructor starts it at 79, and
     * layoutFormat ORs in 65535 before each slow-path call.
     */
    private int flags;
    /**
     * Created on first use by computeLayout when there is no view.
     */
    private LayoutCache layoutCache;
    /**
     * The last info array returned by layoutCache; it is passed back in on the next call, and
     * whatever comes back is kept.
     */
    private int[] layoutInfo;
    /**
     * The device scale, screen resolution and box size used by the last layoutBlock run. The box
     * is stored after the width/height swap that flows 2 and 3 make, so needsRelayout must swap
     * the same way before it compares.
     */
    private int cachedDeviceScale;
    private int cachedScreenResolution;
    private int cachedBoxWidth;
    private int cachedBoxHeight;
    /**
     * The number of lines filled by the current layout. Once rebuildLines has run, lines is
     * trimmed so that its length equals this count.
     */
    private int lineCount;
    /**
     * Grown ten slots at a time by addLine. LineInfo objects left in it from an earlier layout are
     * handed out again by lineAt and overwritten.
     */
    private LineInfo[] lines;
    /**
     * The fallback source of fonts and metrics when a method is called with a null DrawContext.
     */
    private TextContext context;

    /**
     * One laid-out line. start and end are inclusive text indices, and end is -1 for a line that
     * holds only a CR or LF. width runs along the text and height across it. In flow 1, width is
     * therefore the summed height of the stacked pieces and height is the column width, as
     * measureWrapped packs them.
     */
    private class LineInfo {

        public int start;
        public int end;
        public int width;
        public int height;
        /**
         * The number of positions in start..end whose info carries 0x80000; justified drawing
         * spreads spare space after exactly these.
         */
        public int stretchCount;
        /**
         * The tallest ascent, indent included, among the font runs of the line; the drawing
         * methods add it to the line's top to reach the baseline.
         */
        public int maxAscent;
        /**
         * True when a CR or LF closed the line; lines closed this way are never stretched by the
         * justifying draws.
         */
        public boolean endsWithBreak;
    }
    
    /**
     * Delegates with a null layout and view, so rightToLeft comes from the default locale. The
     * TextContext then supplies fonts and metrics whenever no DrawContext is passed.
     */
    public TextLayoutPainter(TextContext textcontext) {
        this(((TextLayout) (null)), ((View) (null)));
        context = textcontext;
    }

    public TextLayoutPainter(TextLayout layout, View view) {
        layoutCache = null;
        layoutInfo = null;
        // -1 means no measurement is cached; measureInternal skips its cache while this holds.
        cachedSize = -1L;
        // Any nonzero value forces the first measure or paint to lay out.
        flags = 79;
        this.layout = layout;
        this.view = view;
        // Locale family 3 sets rightToLeft. The only place that reads it is drawColumnAligned, to
        // place columns from the right.
        rightToLeft = Locale.getFamily(view != null ? view.getGroup().getUILocale() : Locale.getDefault()) == 3;
    }

    /**
     * Setting any nonzero bits makes the next measure or paint lay out again.
     */
    public void addFlags(int bits) {
        flags |= bits;
    }

    public void clear() {
        // With no layout, paint returns without drawing.
        layout = null;
    }

    public Obj clone(CopyInfo copyinfo) throws F1Exception {
        // The clone gets the same layout and view, and copy brings over the flags. Lines, cached
        // size and scratch objects are not copied, so the clone does its own layout.
        TextLayoutPainter painter = new TextLayoutPainter(layout, view);
        painter.copy(this, null);
        return painter;
    }

    public void copy(Obj obj, CopyInfo copyinfo) throws F1Exception {
        super.copy(obj, copyinfo);
        // obj must be a TextLayoutPainter, or the cast throws ClassCastException.
        TextLayoutPainter source = (TextLayoutPainter) obj;
        layout = source.layout;
        view = source.view;
        flags = source.flags;
    }

    private TextBuffer getText() {
        return layout.getText();
    }

    private Font2 fontAt(int runIndex) {
        return layout.getFont(runIndex);
    }

    /**
     * Maps a text offset to its font run, then to that run's font.
     */
    private Font2 fontAtOffset(int offset) {
        return fontAt(layout.getRunIndex(offset));
    }

    private void applyFont(DrawContext drawcontext, Font2 font2) {
        if (drawcontext != null) {
            // At zoom 100, with an output resolution equal to the screen resolution, the font is
            // set unscaled; otherwise it is scaled by zoom and resolution. For example, 200
            // percent zoom takes the scaled branch.
            if (drawcontext.getZoom() == 100 && drawcontext.getResolution() == drawcontext.getScreenResolution()) {
                drawcontext.setFont(font2);
            } else {
                drawcontext.setScaledFont(font2, drawcontext.getZoom(), drawcontext.getResolution());
            }
        } else if (context != null) {
            context.setFont(font2, null, context.getZoom(), context.getResolution());
        }
    }

    private void applyFontAt(DrawContext drawcontext, int offset) {
        applyFont(drawcontext, fontAtOffset(offset));
    }

    // Packs two ints into one long, the first in the high 32 bits.
    private long packRange(int high, int low) {
        // The low int is OR'ed in as a long, so a negative low sign-extends into the high word. The
        // values packed here are expected to be non-negative.
        return (long) high << 32 | low;
    }

    /**
     * The arithmetic shift brings the high word down, for example packRange(14, 120) gives 14 here
     * and 120 from unpackSecond.
     */
    private int unpackFirst(long packed) {
        return (int) (packed >> 32);
    }

    /**
     * The mask keeps all 64 bits, so it is the narrowing cast that selects the low 32 bits.
     */
    private int unpackSecond(long packed) {
        return (int) (packed & 0xffffffffffffffffL);
    }

    /**
     * Returns packed (start of the last break segment, index just after the line end). A line ends
     * at CR, LF, CRLF or LFCR, with the pair consumed together. It also ends at a position whose
     * info lacks 0x20000 when the previous position lacks 0x10000 (TextLayoutInfo).
     */
    private long findLineBreak(TextBuffer textbuffer, int pos, int info[]) {
        // Holds whether the previous position carries 0x10000. It starts true, so the first
        // position can never end the line by the 0x20000 test.
        boolean flag = true;
        // Tracks the last position lacking 0x80000, so positions that carry 0x80000 at the tail of
        // a segment are left out of the returned range. Example: positions 0 and 1 lack it and 2
        // and 3 carry it; if position 4 lacks 0x20000 while 3 lacked 0x10000, the result is (1,
        // 4).
        int segmentStart = pos;
        for (; pos < textbuffer.length; pos++) {
            // A break character returns before its own info is looked at. For "ab\r\ncd" scanned
            // from 0 with no 0x80000 marks, the CR at 2 and the LF at 3 are consumed together, and
            // the result is (1, 4).
            if (textbuffer.charAt(pos) == '\r') {
                pos++;
                if (pos < textbuffer.length && textbuffer.charAt(pos) == '\n') {
                    pos++;
                }
                return packRange(segmentStart, pos);
            }
            if (textbuffer.charAt(pos) == '\n') {
                pos++;
                if (pos < textbuffer.length && textbuffer.charAt(pos) == '\r') {
                    pos++;
                }
                return packRange(segmentStart, pos);
            }
            int bits = info[pos];
            // This test runs before segmentStart is updated, so the returned end stays at or
            // before the previous segment's last unmarked position.
            if (!flag && (0x20000 & bits) == 0) {
                return packRange(segmentStart, pos);
            }
            if ((0x80000 & bits) == 0) {
                segmentStart = pos;
            }
            flag = (0x10000 & bits) != 0;
        }
        // Reaching the end of the text gives the text length as the second value, which callers
        // read as "no more text".
        return packRange(segmentStart, textbuffer.length);
    }

    /**
     * In twips; added to every ascent and font height measured here.
     */
    private int indent = 0;

    public void setIndent(int twips) {
        indent = twips;
    }

    /**
     * With a DrawContext, the indent is converted by scaleTwips. Otherwise it is turned into
     * points at twenty twips to a point, rounding half up: 150 twips gives 7.5 + 0.5, truncated to
     * 8. With a null DrawContext, context must be set.
     */
    private int getAscent(DrawContext drawcontext) {
        int ascent = 0;
        if (drawcontext != null) {
            ascent = drawcontext.getAscent();
            if (indent != 0) {
                ascent += drawcontext.scaleTwips(indent);
            }
        } else {
            ascent = context.getAscent();
            if (indent != 0) {
                ascent += (int) (indent / 20D + 0.5D);
            }
        }
        return ascent;
    }

    /**
     * Walks the range one font run at a time and applies each run's font before reading its
     * ascent. Example: runs starting at 0 and 5, range 2..8, gives the pieces 2..4 and 5..8.
     */
    private int measureMaxAscent(DrawContext drawcontext, int start, int end) {
        int maxAscent = 0;
        int runEnd;
        for (; start <= end; start = runEnd + 1) {
            runEnd = Math.min(end, endOfRun(start));
            applyFontAt(drawcontext, start);
            if (getAscent(drawcontext) > maxAscent) {
                maxAscent = getAscent(drawcontext);
            }
        }

        return maxAscent;
    }

    /**
     * Finishes a layout pass after one of the wrappers has filled lines. It trims the array to
     * lineCount, then sets each line's stretch count and tallest ascent from info and the current
     * fonts.
     */
    private void rebuildLines(DrawContext drawcontext, int info[]) {
        if (info != null) {
            // Trimming makes lines.length the true line count, which every drawing and measuring
            // loop uses as its bound.
            if (lineCount != lines.length) {
                LineInfo trimmed[] = new LineInfo[lineCount];
                System.arraycopy(lines, 0, trimmed, 0, lineCount);
                // The old array's slots are cleared after the copy, so the trimmed array holds the
                // only references.
                for (int j = 0; j < lines.length; j++) {
                    lines[j] = null;
                }

                lines = trimmed;
            }
        } else {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }

            lines = null;
        }
        for (int k = 0; k < lines.length; k++) {
            // Counts positions carrying 0x80000 across the inclusive range; the wrappers set
            // stretchCount to 0, and this loop sets its final value.
            int stretchCount = 0;
            int pos = lines[k].start;
            for (int end = lines[k].end; pos <= end; pos++) {
                if ((0x80000 & info[pos]) != 0) {
                    stretchCount++;
                }
            }

            lines[k].stretchCount = stretchCount;
            lines[k].maxAscent = measureMaxAscent(drawcontext, lines[k].start, lines[k].end);
        }
    }

    /**
     * Returns the stored object, so a slot filled by an earlier layout is reused in place. An
     * out-of-range or empty slot gives a fresh LineInfo, which is not stored until addLine.
     */
    private LineInfo lineAt(int index) {
        if (lines == null || index < 0 || index >= lines.length || lines[index] == null) {
            return new LineInfo();
        } else {
            return lines[index];
        }
    }

    /**
     * The first call allocates ten slots and resets lineCount. After that the array grows by ten
     * when it is full; for example, adding an 11th line to a full array of 10 copies it into an
     * array of 20.
     */
    private void addLine(LineInfo line) {
        if (lines == null) {
            lines = new LineInfo[10];
            lineCount = 0;
        } else if (lineCount >= lines.length) {
            LineInfo grown[] = new LineInfo[lines.length + 10];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[lineCount++] = line;
    }

    /**
     * Stores the finished line, then prepares the slot at the new lineCount as an empty line
     * starting at start. The font at start is applied so later measuring begins in the right font.
     */
    private LineInfo beginLine(DrawContext drawcontext, LineInfo line, int start) {
        addLine(line);
        LineInfo next = lineAt(lineCount);
        applyFont(drawcontext, fontAtOffset(start));
        next.end = start;
        next.start = start;
        next.width = 0;
        next.height = 0;
        next.stretchCount = 0;
        next.endsWithBreak = false;
        return next;
    }

    /**
     * Per-character info comes from the view when there is one. Otherwise it comes from a
     * LayoutCache created on first use, whose result is kept in layoutInfo.
     */
    private int[] computeLayout(TextBuffer textbuffer) {
        if (view != null) {
            return view.getTextLayoutInfo(textbuffer);
        }
        if (layoutCache == null) {
            layoutCache = new LayoutCache();
        }
        layoutInfo = layoutCache.getLayoutInfo(layoutInfo, textbuffer);
        return layoutInfo;
    }

    private int endOfRun(int offset) {
        // Returns the last index of the font run containing offset, or the text length for the last
        // run or when there are no runs.
        if (layout.getRunCount() == 0) {
            return getText().length;
        }
        // Example: runs starting at 0, 5 and 12. Offset 7 is in run 1, and run 2 starts at 12, so
        // the result is 11. Offset 13 is in the last run and gives the text length; callers clamp
        // this with Math.min against their own end.
        int nextRun = layout.getRunIndex(offset) + 1;
        if (nextRun < layout.getRunCount()) {
            return layout.getRunStart(nextRun++) - 1;
        } else {
            return getText().length;
        }
    }

    /**
     * Measures with the DrawContext if there is one, then the TextContext, and returns 0 when both
     * are null.
     */
    private int measureText(DrawContext drawcontext, TextBuffer textbuffer, int start, int length) {
        if (drawcontext != null) {
            return drawcontext.getTextWidth(textbuffer, start, length);
        }
        if (context != null) {
            return context.getTextWidth(textbuffer, start, length);
        } else {
            return 0;
        }
    }

    /**
     * end is inclusive, so 3..7 measures 5 characters.
     */
    private int measureSegment(DrawContext drawcontext, int start, int end) {
        return measureText(drawcontext, getText(), start, end - start + 1);
    }

    /**
     * Adds the indent in the same way as getAscent: 30 twips becomes 1.5 + 0.5, truncated to 2.
     */
    private int getFontHeight(DrawContext drawcontext) {
        int height = 0;
        if (drawcontext != null) {
            height = drawcontext.getFontHeight();
            if (indent != 0) {
                height += drawcontext.scaleTwips(indent);
            }
        } else {
            height = context.getFontHeight();
            if (indent != 0) {
                height += (int) (indent / 20D + 0.5D);
            }
        }
        return height;
    }

    /**
     * Sums the widths of the font-run pieces and keeps the tallest height, packed with height in
     * the high word and width in the low word. Example: pieces 40 and 25 wide, with fonts 16 and
     * 20 high, give (20, 65).
     */
    private long measureBlock(DrawContext drawcontext, int start, int end) {
        int width = 0;
        int height = 0;
        int runEnd;
        for (; start <= end; start = runEnd + 1) {
            // Each piece ends at the end of the current font run or at end, whichever comes first.
            // This way a segment is never measured in the wrong font.
            runEnd = Math.min(end, endOfRun(start));
            applyFontAt(drawcontext, start);
            width += measureSegment(drawcontext, start, runEnd);
            height = Math.max(height, getFontHeight(drawcontext));
        }

        return packRange(height, width);
    }

    /**
     * Skips every position marked 0x100000 after pos. At the end of the text it returns the text
     * length.
     */
    private int nextBreakOpportunity(int pos, int info[]) {
        // pos is advanced before the test, so the result is always past the starting position.
        // Example: if positions 4 and 5 carry 0x100000, a call from 3 returns 6, and callers
        // subtract one to get the unit 3..5.
        pos++;
        for (int length = getText().length; pos < length; pos++) {
            if ((0x100000 & info[pos]) == 0) {
                return pos;
            }
        }

        return getText().length;
    }

    /**
     * Measures for flow 1, where each unit between break opportunities sits below the previous
     * one. The total of the unit heights is the length down the column, and widest is the column
     * width. They are packed as (widest, total), so callers storing the high word as height and
     * the low word as width get the column width and the column length.
     */
    private long measureWrapped(DrawContext drawcontext, int start, int end, int info[]) {
        int total = 0;
        int widest = 0;
        int blockEnd;
        for (; start <= end; start = blockEnd + 1) {
            // The unit is clamped to end: min(next, end + 1) - 1 never passes end.
            blockEnd = Math.min(nextBreakOpportunity(start, info), end + 1) - 1;
            long block = measureBlock(drawcontext, start, blockEnd);
            int blockHeight = unpackFirst(block);
            int blockWidth = unpackSecond(block);
            total += blockHeight;
            // A unit 10 wide and 14 high adds 14 to the total. It offers max(12, 14) = 14 for the
            // column width, since 1.2 times 10 rounds to 12.
            widest = Math.max(widest, Math.max((int) (1.2D * blockWidth + 0.5D), blockHeight));
        }

        return packRange(widest, total);
    }

    /**
     * The orientation comes from the layout. Flow 0 runs left to right and flow 1 stacks columns.
     * paint draws flows 2 and 3 turned by minus and plus 90 degrees, and draws any other mode at
     * an angle. Every mode other than 0 and 1 falls back to 0 when the context cannot rotate text.
     */
    private int getFlowMode(DrawContext drawcontext) {
        int mode = layout.getOrientation();
        if (mode != 0 && mode != 1 && !isRotated(drawcontext)) {
            mode = 0;
        }
        return mode;
    }

    /**
     * The layout's rotation in degrees, or 0 when text cannot be rotated.
     */
    private int getRotationSpacing(DrawContext drawcontext) {
        return isRotated(drawcontext) ? layout.getRotation() : 0;
    }

    /**
     * Flow 1 measures units stacked down a column; every other flow measures one horizontal run.
     */
    private long measureByMode(DrawContext drawcontext, int start, int end, int info[]) {
        if (getFlowMode(drawcontext) == 1) {
            return measureWrapped(drawcontext, start, end, info);
        } else {
            return measureBlock(drawcontext, start, end);
        }
    }

    /**
     * In flow 1 the limit is the box height; otherwise it is the box width.
     */
    private boolean exceedsLimit(DrawContext drawcontext, int extent, int width, int height) {
        // For flows 2 and 3, layoutBlock has already swapped width and height, so the width tested
        // here is the box's original height.
        if (getFlowMode(drawcontext) == 1) {
            return extent > height;
        } else {
            return extent > width;
        }
    }

    /**
     * An exact fit makes the wrappers close the line right after the piece instead of waiting for
     * the next one to overflow.
     */
    private boolean isAtLimit(DrawContext drawcontext, int extent, int width, int height) {
        if (getFlowMode(drawcontext) == 1) {
            return extent == height;
        } else {
            return extent == width;
        }
    }

    /**
     * Used when neither wrap flag is set: each CR- or LF-separated paragraph becomes one line,
     * whatever its width.
     */
    private void splitParagraphs(DrawContext drawcontext, int width, int height, int info[]) {
        TextBuffer textbuffer = getText();
        int length = textbuffer.length;
        int pos = 0;
        while (pos < length) {
            int start = pos;
            // Scans to the next CR or LF, or to the end of the text.
            for (; pos < length && textbuffer.chars[pos] != '\n' && textbuffer.chars[pos] != '\r'; pos++) { }
            LineInfo line = lineAt(lineCount);
            line.start = start;
            // An empty paragraph, such as the one between two line breaks, gets end = start - 1.
            line.end = pos - 1;
            long size = measureByMode(drawcontext, start, pos - 1, info);
            line.width = unpackSecond(size);
            line.height = unpackFirst(size);
            // True unless the paragraph ran to the end of the text. Text that ends with a break,
            // such as "ab\n", produces no trailing empty line, because pos reaches the length and
            // the loop stops.
            line.endsWithBreak = pos < length;
            line.stretchCount = 0;
            addLine(line);
            // CRLF and LFCR pairs are consumed as one break. The pos < length - 1 test keeps pos +
            // 1 inside the buffer.
            if (pos < length - 1) {
                if (textbuffer.chars[pos] == '\n') {
                    if (textbuffer.chars[pos + 1] == '\r') {
                        pos++;
                    }
                } else if (textbuffer.chars[pos] == '\r' && textbuffer.chars[pos + 1] == '\n') {
                    pos++;
                }
            }
            // Steps past the break character, or past the second character of a pair.
            pos++;
        }
    }

    /**
     * Used when only isCharWrap is set. It measures from the line start through each following
     * break-opportunity unit in turn.
     */
    private void wrapWords(DrawContext drawcontext, int width, int height, int info[]) {
        TextBuffer textbuffer = getText();
        int first = 0;
        int length = textbuffer.length;
        // The first line starts out measured over just the first character.
        long size = measureByMode(drawcontext, 0, 0, info);
        LineInfo line = lineAt(first);
        line.start = 0;
        line.end = 0;
        line.width = unpackSecond(size);
        line.height = unpackFirst(size);
        line.endsWithBreak = false;
        line.stretchCount = 0;
        int end = nextBreakOpportunity(line.start, info) - 1;
        while (end < textbuffer.length) {
            long extent = measureByMode(drawcontext, line.start, end, info);
            // When the extent runs past the limit, the current line is closed, and a new line is
            // begun at index end; that new line then takes this extent as its size.
            if (exceedsLimit(drawcontext, unpackSecond(extent), width, height)) {
                line = beginLine(drawcontext, line, end);
            }
            line.end = end;
            line.width = unpackSecond(extent);
            line.height = unpackFirst(extent);
            end++;
            // On an exact fit the line is closed right after the unit; end has already moved past
            // it, so the new line begins there.
            if (isAtLimit(drawcontext, unpackSecond(extent), width, height)) {
                line = beginLine(drawcontext, line, end);
            }
            // Stops once the unit just handled reaches the last character.
            if (end >= textbuffer.length) {
                return;
            }
            end = nextBreakOpportunity(end, info) - 1;
        }
    }

    /**
     * Used when isWordWrap is set. It appends whole segments found by findLineBreak while they
     * fit, starts a new line when one does not, and breaks inside a segment only when isCharWrap
     * is also set.
     */
    private void wrapCharacters(DrawContext drawcontext, int width, int height, int info[]) {
        TextBuffer textbuffer = getText();
        applyFont(drawcontext, fontAt(0));
        LineInfo line = lineAt(0);
        line.start = 0;
        line.end = 0;
        line.width = 0;
        line.height = 0;
        line.endsWithBreak = false;
        line.stretchCount = 0;
        int pos = 0;
        // Set to 1 once a segment has been placed on the current line, and cleared whenever a new
        // line is begun.
        int anyFit = 0;
        do {
            long brk = findLineBreak(textbuffer, pos, info);
            int breakAt = unpackFirst(brk);
            int next = unpackSecond(brk);
            // The measured range runs from the line start through the segment's last position
            // without 0x80000.
            long size = measureByMode(drawcontext, line.start, breakAt, info);
            int lineWidth = unpackSecond(size);
            int lineHeight = unpackFirst(size);
            if (!exceedsLimit(drawcontext, lineWidth, width, height)) {
                anyFit = 1;
                line.end = breakAt;
                // A line whose only content is a CR or LF is stored with end = -1, so drawing and
                // counting skip it.
                if (line.start == line.end && (textbuffer.chars[line.start] == '\n' || textbuffer.chars[line.start] == '\r')) {
                    line.end = -1;
                }
                line.width = lineWidth;
                line.height = lineHeight;
                // The line counts as broken when the character just before next is a CR or LF,
                // that is, when findLineBreak stopped at a break.
                line.endsWithBreak = next - 1 >= 0 && next - 1 < textbuffer.length && (textbuffer.chars[next - 1] == '\n' || textbuffer.chars[next - 1] == '\r');
                // The last segment ends the layout after storing the line.
                if (next >= textbuffer.length) {
                    addLine(line);
                    return;
                }
                // A break character or an exact fit closes the line, and the next one starts at
                // next.
                if (line.endsWithBreak || isAtLimit(drawcontext, lineWidth, width, height)) {
                    line = beginLine(drawcontext, line, next);
                    anyFit = 0;
                }
            } else {
                // The segment did not fit, but the line already holds text. A new line is begun at
                // this segment's start, and the continue retries the segment there without moving
                // pos.
                if (anyFit != 0) {
                    line = beginLine(drawcontext, line, pos);
                    anyFit = 0;
                    continue;
                }
                if (layout.isCharWrap()) {
                    // Nothing fits up to the next word break, so break inside the word.
                    long firstSize = measureByMode(drawcontext, line.start, line.start, info);
                    line.end = line.start;
                    line.width = unpackSecond(firstSize);
                    line.height = unpackFirst(firstSize);
                    line.endsWithBreak = false;
                    line.stretchCount = 0;
                    // Grows the piece one break-opportunity unit at a time from the line start,
                    // stopping before the first unit that would overflow.
                    int end = nextBreakOpportunity(line.start, info) - 1;
                    long pieceSize = 0;
                    do {
                        if (end >= textbuffer.length) {
                            break;
                        }
                        pieceSize = measureByMode(drawcontext, line.start, end, info);
                        if (exceedsLimit(drawcontext, unpackSecond(pieceSize), width, height)) {
                            break;
                        }
                        line.end = end;
                        line.width = unpackSecond(pieceSize);
                        line.height = unpackFirst(pieceSize);
                        end++;
                        if (end >= textbuffer.length) {
                            addLine(line);
                            return;
                        }
                        end = nextBreakOpportunity(end, info) - 1;
                    } while (!isAtLimit(drawcontext, unpackSecond(pieceSize), width, height));
                    // The next line resumes after the last unit that fit.
                    pos = line.end + 1;
                    // the spaces after the last piece end the line out of its width, as those
                    // after a line's last word do, and the next line begins after them
                    while (pos < textbuffer.length && (0x80000 & info[pos]) != 0) {
                        pos++;
                    }
                    // a last letter wider than the line ends the text on a line of its own
                    if (pos >= textbuffer.length) {
                        addLine(line);
                        return;
                    }
                    line = beginLine(drawcontext, line, pos);
                    continue;
                }
                // Without char wrap, a segment wider than the box stays alone on its own line and
                // overflows it, and the next line starts after the segment.
                line.end = breakAt;
                line.width = lineWidth;
                line.height = lineHeight;
                line.endsWithBreak = next - 1 >= 0 && next - 1 < textbuffer.length && (textbuffer.chars[next - 1] == '\n' || textbuffer.chars[next - 1] == '\r');
                if (next >= textbuffer.length) {
                    addLine(line);
                    return;
                }
                pos = next;
                line = beginLine(drawcontext, line, next);
                continue;
            }
            // The segment fitted without closing the line, so the next segment continues the same
            // line.
            pos = next;
        } while (true);
    }

    /**
     * Returns 0 with no context; needsRelayout compares the result with cachedDeviceScale.
     */
    private int getDeviceScale(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.getDeviceScale();
        }
        if (context != null) {
            return TextContext.getDefaultDeviceScale();
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 with no context; needsRelayout compares the result with cachedScreenResolution.
     */
    private int getScreenResolution(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.getScreenResolution();
        }
        if (context != null) {
            return TextContext.getDefaultScreenResolution();
        } else {
            return 0;
        }
    }

    /**
     * Lays out only when needsRelayout allows it. It records the conditions it used, runs one
     * wrapper to fill lines, then calls rebuildLines.
     */
    private void layoutBlock(DrawContext drawcontext, int width, int height) {
        if (!needsRelayout(drawcontext, width, height)) {
            return;
        }
        // Flows 2 and 3 draw text turned 90 degrees, so lines are wrapped against the box height;
        // needsRelayout makes the same swap.
        switch (getFlowMode(drawcontext)) {
            case 2:
            case 3:
                int swap = width;
                width = height;
                height = swap;
                break;
        }
        cachedDeviceScale = getDeviceScale(drawcontext);
        cachedScreenResolution = getScreenResolution(drawcontext);
        cachedBoxWidth = width;
        cachedBoxHeight = height;
        // Clearing flags marks the layout current until addFlags or layoutFormat sets bits again.
        flags = 0;
        lineCount = 0;
        // Kept for drawLineRotated, which uses it as the target length when justifying lines at an
        // angle.
        wrapLength = width;
        int info[] = null;
        if (getText() != null && getText().length > 0) {
            info = computeLayout(getText());
            // isWordWrap takes precedence: it selects wrapCharacters even when isCharWrap is also
            // set.
            if (layout.isWordWrap()) {
                wrapCharacters(drawcontext, width, height, info);
            } else if (layout.isCharWrap()) {
                wrapWords(drawcontext, width, height, info);
            } else {
                splitParagraphs(drawcontext, width, height, info);
            }
        }
        rebuildLines(drawcontext, info);
    }

    /**
     * Adds the ascent to get the baseline, then draws the range one font run at a time. x advances
     * by each piece's width only when another piece follows it.
     */
    private void drawLines(DrawContext drawcontext, int x, int y, int start, int end, int ascent) {
        TextBuffer textbuffer = getText();
        y += ascent;
        int runEnd;
        for (; start <= end; start = runEnd + 1) {
            runEnd = Math.min(end, endOfRun(start));
            applyFontAt(drawcontext, start);
            drawcontext.drawText(textbuffer, start, (runEnd - start) + 1, x, y);
            if (runEnd < end) {
                x += measureSegment(drawcontext, start, runEnd);
            }
        }
    }

    /**
     * Draws one stored line at its own tallest ascent.
     */
    private void drawLine(DrawContext drawcontext, int x, int y, int line) {
        drawLines(drawcontext, x, y, lines[line].start, lines[line].end, lines[line].maxAscent);
    }

    /**
     * Returns the first index in start..end carrying 0x80000, or end when there is none. For
     * example, with a mark only at 6, a call over 3..9 returns 6.
     */
    private int nextFlagIndex(int start, int end, int info[]) {
        while (start <= end) {
            if ((0x80000 & info[start]) != 0) {
                return start;
            }
            start++;
        }
        return end;
    }

    /**
     * Justifies a line to width by spreading the shortfall over its stretch positions. Lines with
     * no stretch positions, lines already at width, and lines closed by a break are drawn plainly.
     */
    private void drawLineJustified(DrawContext drawcontext, int x, int y, int line, int width) {
        if (lines[line].stretchCount > 0 && width != lines[line].width && !lines[line].endsWithBreak) {
            int pos = lines[line].start;
            int end = lines[line].end;
            int height = lines[line].height;
            TextBuffer textbuffer = getText();
            int info[] = computeLayout(textbuffer);
            y += lines[line].maxAscent;
            // Example: width 100, line width 83 and 4 stretch positions give gap 4 and extra 1.
            // The first stretch gets 5 pixels and the others 4, adding 17 in all.
            int gap = (width - lines[line].width) / lines[line].stretchCount;
            int extra = (width - lines[line].width) % lines[line].stretchCount;
            while (pos <= end) {
                int stretchAt = nextFlagIndex(pos, end, info);
                // Each piece ends at the next stretch position, the end of the font run or the end
                // of the line, whichever comes first.
                int pieceEnd = Math.min(stretchAt, Math.min(end, endOfRun(pos)));
                applyFontAt(drawcontext, pos);
                drawcontext.drawText(textbuffer, pos, (pieceEnd - pos) + 1, x, y);
                if (pieceEnd < end) {
                    x += measureSegment(drawcontext, pos, pieceEnd);
                    // Only a piece ending exactly on a stretch position adds the gap, and the
                    // remainder pixels go to the earliest stretches.
                    if (pieceEnd == stretchAt) {
                        x += gap;
                        if (extra > 0) {
                            x++;
                            extra--;
                        }
                    }
                }
                pos = pieceEnd + 1;
            }
        } else {
            drawLine(drawcontext, x, y, line);
        }
    }

    /**
     * Places horizontal lines inside the box. Vertical alignment moves the starting y, and each
     * line is then placed by the horizontal alignment.
     */
    private void drawAlignedLines(DrawContext drawcontext, int x, int y, int width, int height) {
        int gap = 0;
        int extra = 0;
        int vAlign = layout.getVerticalAlignment();
        int hAlign = layout.getHorizontalAlignment();
        if (vAlign != 0) {
            int top = y;
            int total = 0;
            // The total height of all lines is what the vertical alignment divides up.
            for (int line = 0; line < lines.length; line++) {
                total += lines[line].height;
            }

            switch (vAlign) {
                default:
                    break;

                case 1:
                    y += (height - total) / 2;
                    break;

                case 2:
                    y += height - total;
                    break;

                case 3:
                    // Alignment 3 spreads the spare height between lines: height 100, total 90 and
                    // 3 lines give gap 5; with 6 lines it gives gap 2 and extra 0.
                    if (lines.length > 1) {
                        gap = (height - total) / (lines.length - 1);
                        extra = (height - total) % (lines.length - 1);
                        // When the lines are taller than the box, the spread would be negative, so
                        // the lines are packed with no gap.
                        if (gap < 0) {
                            gap = 0;
                            extra = 0;
                        }
                    }
                    break;
            }
            // With isClampToStart, centred or bottom-aligned text taller than the box starts at
            // the top instead of above it.
            if (top > y && layout.isClampToStart()) {
                y = top;
            }
        }
        for (int line = 0; line < lines.length; line++) {
            switch (hAlign) {
                default:
                    break;

                case 0: // general, as getHorizontalAlignment reports it: left
                case 1:
                    drawLine(drawcontext, x, y, line);
                    break;

                case 2:
                    // Centres the line: width 200 and line width 150 start it at x + 25.
                    drawLine(drawcontext, x + (width - lines[line].width) / 2, y, line);
                    break;

                case 3:
                    drawLine(drawcontext, (x + width) - lines[line].width, y, line);
                    break;

                case 5:
                    drawLineJustified(drawcontext, x, y, line, width);
                    break;
            }
            // Each line advances by its height plus the gap, and the first extra lines get one
            // more pixel each.
            y += lines[line].height + gap;
            if (extra > 0) {
                y++;
                extra--;
            }
        }

    }

    private void drawRotatedLine(DrawContext drawcontext, int x, int y, int line, int direction) {
        int pos = lines[line].start;
        int end = lines[line].end;
        int height = lines[line].height;
        TextBuffer textbuffer = getText();
        // The direction argument is +1 or -1 and sets the rotation to plus or minus 90 degrees
        // (pi/2). The line is first shifted back by the direction times its maxAscent.
        x -= direction * lines[line].maxAscent;
        // Draws the line one font run at a time, all at the same x, stepping y along the turned
        // text by each piece's width.
        while (pos <= end) {
            int runEnd = Math.min(end, endOfRun(pos));
            applyFontAt(drawcontext, pos);
            drawcontext.drawRotatedText(textbuffer, pos, (runEnd - pos) + 1, x, y, direction * 1.5707963267948966D);
            if (runEnd < end) {
                y += direction * measureSegment(drawcontext, pos, runEnd);
            }
            pos = runEnd + 1;
        }
    }

    /**
     * The same spreading as drawLineJustified, but along y and signed by direction.
     */
    private void drawRotatedJustified(DrawContext drawcontext, int x, int y, int line, int width, int direction) {
        if (lines[line].stretchCount > 0 && width != lines[line].width && !lines[line].endsWithBreak) {
            int pos = lines[line].start;
            int end = lines[line].end;
            int height = lines[line].height;
            TextBuffer textbuffer = getText();
            int info[] = computeLayout(textbuffer);
            x -= direction * lines[line].maxAscent;
            // gap carries the direction's sign, while extra stays positive and is applied below as
            // one step of direction.
            int gap = direction * ((width - lines[line].width) / lines[line].stretchCount);
            int extra = (width - lines[line].width) % lines[line].stretchCount;
            while (pos <= end) {
                int stretchAt = nextFlagIndex(pos, end, info);
                int pieceEnd = Math.min(stretchAt, Math.min(end, endOfRun(pos)));
                applyFontAt(drawcontext, pos);
                drawcontext.drawRotatedText(textbuffer, pos, (pieceEnd - pos) + 1, x, y, direction * 1.5707963267948966D);
                if (pieceEnd < end) {
                    y += direction * measureSegment(drawcontext, pos, pieceEnd);
                    if (pieceEnd == stretchAt) {
                        y += gap;
                        if (extra > 0) {
                            y += direction;
                            extra--;
                        }
                    }
                }
                pos = pieceEnd + 1;
            }
        } else {
            drawRotatedLine(drawcontext, x, y, line, direction);
        }
    }

    /**
     * Lays out lines turned plus or minus 90 degrees, stacked across x. Each line moves x by minus
     * direction times its height, so with direction 1 (x at the right edge) lines step leftward,
     * and with -1 they step rightward.
     */
    private void drawRotatedAligned(DrawContext drawcontext, int x, int y, int width, int height, int direction) {
        int gap = 0;
        int extra = 0;
        int vAlign = layout.getVerticalAlignment();
        int hAlign = layout.getHorizontalAlignment();
        int total = 0;
        for (int line = 0; line < lines.length; line++) {
            total += lines[line].height;
        }

        int startX = x;
        // With direction 1, case 1 moves the block to the left edge. For width 300 and total 120,
        // x moves back 180, so the last line ends at the box's left side.
        switch (hAlign) {
            default:
                break;

            case 1:
                if (direction == 1) {
                    x -= width - total;
                }
                break;

            case 2:
                x -= direction * ((width - total) / 2);
                break;

            case 3:
                if (direction != 1) {
                    x += width - total;
                }
                break;

            case 5:
                if (lines.length > 1) {
                    gap = (width - total) / (lines.length - 1);
                    extra = (width - total) % (lines.length - 1);
                }
                break;
        }
        // With isClampToStart, the first line is kept from starting outside the box on the side it
        // is placed from.
        if (layout.isClampToStart()) {
            if (direction == 1) {
                if (startX < x) {
                    x = startX;
                }
            } else if (startX > x) {
                x = startX;
            }
        }
        for (int line = 0; line < lines.length; line++) {
            // The vertical alignment places each line along y by comparing its length with the box
            // height. Case 3 justifies the line to the full height.
            switch (vAlign) {
                case 0:
                    if (direction == 1) {
                        drawRotatedLine(drawcontext, x, y, line, direction);
                    } else {
                        drawRotatedLine(drawcontext, x, y - (height - lines[line].width), line, direction);
                    }
                    break;

                case 1:
                    drawRotatedLine(drawcontext, x, y + direction * ((height - lines[line].width) / 2), line, direction);
                    break;

                case 2:
                    if (direction == 1) {
                        drawRotatedLine(drawcontext, x, y + (height - lines[line].width), line, direction);
                    } else {
                        drawRotatedLine(drawcontext, x, y, line, direction);
                    }
                    break;

                case 3:
                    drawRotatedJustified(drawcontext, x, y, line, height, direction);
                    break;
            }
            // The remainder pixels move x one step further for the first lines.
            x -= direction * (lines[line].height + gap);
            if (extra > 0) {
                x -= direction;
                extra--;
            }
        }

    }

    /**
     * Draws one column in flow 1. Each break-opportunity unit is drawn as its own row, centred
     * across the column, and the rows are stacked down the page. The spare length is spread after
     * units that contain a stretch position.
     */
    private void drawColumn(DrawContext drawcontext, int x, int y, int line, int length) {
        int gap = 0;
        int extra = 0;
        // Justification uses the same rule as horizontal lines, with length as the target.
        if (lines[line].stretchCount > 0 && length != lines[line].width && !lines[line].endsWithBreak) {
            gap = (length - lines[line].width) / lines[line].stretchCount;
            extra = (length - lines[line].width) % lines[line].stretchCount;
        }
        int pos = lines[line].start;
        int end = lines[line].end;
        // The line's height holds the column width that measureWrapped computed.
        int columnWidth = lines[line].height;
        int info[] = computeLayout(getText());
        while (pos <= end) {
            int blockEnd = Math.min(nextBreakOpportunity(pos, info), end + 1) - 1;
            long block = measureBlock(drawcontext, pos, blockEnd);
            // Centres the unit in the column: a column 14 wide and a unit 10 wide give an offset
            // of 2.
            drawLines(drawcontext, x + (columnWidth - unpackSecond(block)) / 2, y, pos, blockEnd, measureMaxAscent(drawcontext, pos, blockEnd));
            y += unpackFirst(block);
            if (gap != 0 || extra != 0) {
                boolean stretches;
                // Looks for a stretch position inside the unit to decide whether the gap follows
                // it.
                for (stretches = false; !stretches && pos <= blockEnd;) {
                    stretches = (info[pos++] & 0x80000) != 0;
                }

                if (stretches) {
                    y += gap;
                    if (extra > 0) {
                        y++;
                        extra--;
                    }
                }
            }
            pos = blockEnd + 1;
        }
    }

    /**
     * Places columns side by side across the box, from the left, or from the right when
     * rightToLeft is set.
     */
    private void drawColumnAligned(DrawContext drawcontext, int x, int y, int width, int height) {
        int gap = 0;
        int extra = 0;
        int vAlign = layout.getVerticalAlignment();
        int hAlign = layout.getHorizontalAlignment();
        // Plain left alignment in left-to-right order needs no offset, so the total is not
        // computed.
        if (hAlign != 1 || rightToLeft) {
            int startX = x;
            int total = 0;
            for (int line = 0; line < lines.length; line++) {
                total += lines[line].height;
            }

            // Right-to-left starts at the far edge of the block, and each column steps left before
            // it is drawn.
            if (rightToLeft) {
                x += total;
                startX = x;
            }
            switch (hAlign) {
                case 3:
                    x += width - total;
                    break;

                case 2:
                    x += (width - total) / 2;
                    break;

                case 5:
                    if (lines.length > 1) {
                        gap = (width - total) / (lines.length - 1);
                        extra = (width - total) % (lines.length - 1);
                    }
                    break;
            }
            if (startX > x && layout.isClampToStart()) {
                x = startX;
            }
        }
        for (int line = 0; line < lines.length; line++) {
            int top = y;
            int length = lines[line].width;
            // Case 3 stretches each column to the full height. Case 2 aligns columns to the bottom
            // and case 1 centres them.
            switch (vAlign) {
                case 3:
                    length = height;
                    break;

                case 2:
                    top += height - lines[line].width;
                    break;

                case 1:
                    top += (height - lines[line].width) / 2;
                    break;
            }
            // Stepping before drawing makes each right-to-left column occupy x to x plus its
            // width.
            if (rightToLeft) {
                x -= lines[line].height + gap;
                if (extra > 0) {
                    x--;
                    extra--;
                }
                drawColumn(drawcontext, x, top, line, length);
            } else {
                drawColumn(drawcontext, x, top, line, length);
                x += lines[line].height + gap;
                if (extra > 0) {
                    x++;
                    extra--;
                }
            }
        }

    }

    /**
     * Draws the layout into the box, clipping when the measured size exceeds it. The
     * preferred-size calls run measureInternal, which lays out lines and sets the angle fields, so
     * the layoutBlock calls below usually return at once.
     */
    public void paint(DrawContext drawcontext, int x, int y, int width, int height) {
        if (layout == null || getText() == null || getText().length < 1 || width < 1 || height < 1) {
            return;
        }
        int preferredWidth = getPreferredWidth(drawcontext, width, height);
        int preferredHeight = getPreferredHeight(drawcontext, width, height);
        boolean clip = preferredWidth > width || preferredHeight > height;
        if (clip) {
            drawcontext.pushClip(x, y, width, height);
        }
        // One-line, one-font text with no wrap or rotation is drawn directly, without line layout.
        if (fitsOnLine(layout)) {
            tempBounds.left = x;
            tempBounds.top = y;
            tempBounds.right = x + width;
            tempBounds.bottom = y + height;
            Font2 font2 = null;
            if (layout.getFontSet() != null && layout.getFontSet().getCount() > 0) {
                font2 = layout.getFont(0);
            }
            // clip is false because paint has already pushed a clip if one was needed.
            layoutAligned(drawcontext, font2, tempBounds, layout.getHorizontalAlignment(), layout.getVerticalAlignment(), layout.getText(), false);
        } else {
            switch (getFlowMode(drawcontext)) {
                case 0:
                    layoutBlock(drawcontext, width, height);
                    drawAlignedLines(drawcontext, x, y, width, height);
                    break;

                case 1:
                    layoutBlock(drawcontext, width, height);
                    drawColumnAligned(drawcontext, x, y, width, height);
                    break;

                case 2:
                    layoutBlock(drawcontext, width, height);
                    // Flow 2 draws with direction -1, starting at the bottom of the box.
                    drawRotatedAligned(drawcontext, x, y + height, width, height, -1);
                    break;

                case 3:
                    layoutBlock(drawcontext, width, height);
                    // Flow 3 draws with direction 1, starting at the right edge of the box.
                    drawRotatedAligned(drawcontext, x + width, y, width, height, 1);
                    break;

                default:
                    // Any other flow draws lines at the layout's angle; drawRotatedBlock measures,
                    // and so lays out, by itself.
                    drawRotatedBlock(drawcontext, x, y, width, height);
                    break;
            }
        }
        if (clip) {
            drawcontext.popClip();
        }
    }

    private boolean needsRelayout(DrawContext drawcontext, int width, int height) {
        if (flags != 0 || getDeviceScale(drawcontext) != cachedDeviceScale || getScreenResolution(drawcontext) != cachedScreenResolution) {
            return true;
        }
        // Without word wrap, the lines do not depend on the box, so a size change alone does not
        // force relayout.
        if (!layout.isWordWrap()) {
            return false;
        }
        // Rotated flows swap width and height before comparing. This matches the swap that
        // layoutBlock stores in cachedBoxWidth and cachedBoxHeight.
        switch (getFlowMode(drawcontext)) {
            case 2:
            case 3:
                int swap = width;
                width = height;
                height = swap;
                break;
        }
        return width != cachedBoxWidth || height != cachedBoxHeight;
    }

    /**
     * Both preferred sizes come from the same packed result, with height in the high word and
     * width in the low word.
     */
    public int getPreferredWidth(DrawContext drawcontext, int width, int height) {
        return unpackSecond(measure(drawcontext, width, height));
    }

    public int getPreferredHeight(DrawContext drawcontext, int width, int height) {
        return unpackFirst(measure(drawcontext, width, height));
    }

    /**
     * Truncates, then steps one unit up when the truncated value is positive, or down otherwise,
     * unless the fraction is under 0.00001. Examples: 3.2 gives 4, -3.2 gives -4, and 3.000001
     * gives 3.
     */
    private int roundAway(double d) {
        int i = (int) d;
        if (Math.abs(d - i) > 0.00001D) {
            if (i > 0) {
                i++;
            } else {
                i--;
            }
        }
        return i;
    }

    private long measure(DrawContext drawcontext, int width, int height) {
        return measureInternal(drawcontext, width, height, false);
    }

    /**
     * The angle and its trigonometric values are set by measureInternal for flow 4 and read by
     * drawRotatedBlock and drawLineRotated, so measuring must come before drawing at an angle.
     */
    private double sinAngle;
    private double cosAngle;
    private double tanAngle;
    private double angle;
    /**
     * The last measured size, returned again while needsRelayout stays false.
     */
    private long cachedSize = -1L;
    /**
     * Reused bounds for the one-line paths, so they do not allocate.
     */
    private Bounds tempBounds = new Bounds();

    /**
     * Computes the packed (height, width) the text needs in the box. When stopAtOverflow is set,
     * flows 0 to 3 also stop counting lines at the first one that no longer fits.
     */
    private long measureInternal(DrawContext drawcontext, int width, int height, boolean stopAtOverflow) {
        if (layout == null || getText() == null || getText().length < 1) {
            // Empty text with font runs, in flow 0, reports the tallest font's height and zero
            // width.
            if (layout.getRunCount() != 0 && getFlowMode(drawcontext) == 0) {
                applyFont(drawcontext, layout.getFont(0));
                int maxHeight = getFontHeight(drawcontext);
                for (int run = 1; run < layout.getRunCount(); run++) {
                    applyFont(drawcontext, layout.getFont(run));
                    if (getFontHeight(drawcontext) > maxHeight) {
                        maxHeight = getFontHeight(drawcontext);
                    }
                }

                return packRange(maxHeight, 0);
            } else {
                return 0L;
            }
        }
        // The box origin is 0, so after layoutFast the right and bottom of the bounds are the
        // width and height.
        if (fitsOnLine(layout)) {
            tempBounds.left = 0;
            tempBounds.top = 0;
            tempBounds.right = width;
            tempBounds.bottom = height;
            layoutFast(drawcontext, layout.getFont(0), tempBounds, layout.getText(), 0, layout.getText().length);
            return packRange(tempBounds.bottom, tempBounds.right);
        }
        // Under word wrap, a box with no room along the wrapping direction measures as 0 by 0.
        if (layout.isWordWrap()) {
            switch (getFlowMode(drawcontext)) {
                case 0:
                    if (width < 1) {
                        return 0L;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    if (height < 1) {
                        return 0L;
                    }
                    break;

                default:
                    if (width < 1 || height < 1) {
                        return 0L;
                    }
                    break;
            }
        }
        // Reuses the cached size when nothing that affects layout has changed.
        if (cachedSize != -1L && !needsRelayout(drawcontext, width, height)) {
            return cachedSize;
        }
        int measuredWidth = 0;
        int measuredHeight = 0;
        if (getFlowMode(drawcontext) == 4) {
            int lineHeight = 0;
            // The tallest font across all runs serves as the line height when computing the wrap
            // length.
            applyFont(drawcontext, layout.getFont(0));
            lineHeight = getFontHeight(drawcontext);
            for (int run = 1; run < layout.getRunCount(); run++) {
                applyFont(drawcontext, layout.getFont(run));
                if (getFontHeight(drawcontext) > lineHeight) {
                    lineHeight = getFontHeight(drawcontext);
                }
            }

            // Converts degrees to radians and uses magnitudes for the trigonometry; the sign of
            // angle decides line order below.
            angle = (getRotationSpacing(drawcontext) * 3.1415926535897931D) / 180D;
            tanAngle = Math.tan(Math.abs(angle));
            sinAngle = Math.sin(Math.abs(angle));
            cosAngle = Math.cos(Math.abs(angle));
            // d1 is the horizontal run a line rising at the angle needs to climb the box height.
            // If that exceeds the width, the width caps it and d is lowered to match.
            double d = height;
            double d1 = d / tanAngle;
            if (d1 > width) {
                d1 = width;
                d = d1 * tanAngle;
            }
            // The usable line length is the box diagonal at this angle, less one line height.
            // Example at 45 degrees with a box 300 by 100 and lineHeight 20: d = d1 = 100, each
            // term is 100 - 14.14 = 85.86, and the result is 85.86 times 1.414, truncated to 121.
            int wrapLength = (int) Math.sqrt((d1 - lineHeight * sinAngle) * (d1 - lineHeight * sinAngle) + (d - lineHeight * cosAngle) * (d - lineHeight * cosAngle));
            // An effectively unlimited height leaves wrapLength as the only limit on line length.
            layoutBlock(drawcontext, wrapLength, 0x3fffffff);
            measuredWidth = 0;
            measuredHeight = 0;
            double d2 = 0.0D;
            // For a positive angle, lines are taken top first. d2 builds up each line's horizontal
            // offset, and the widest extent and the tallest turned line give the bounding box.
            if (angle > 0.0D) {
                for (int line = 0; line < lines.length; line++) {
                    d2 += lines[line].height * sinAngle;
                    int extent = roundAway(d2 + lines[line].width * cosAngle);
                    if (extent > measuredWidth) {
                        measuredWidth = extent;
                    }
                    if (line < lines.length - 1) {
                        // Adds the horizontal shift between this line and the next along the
                        // slanted stack.
                        d2 += lines[line].height * cosAngle / tanAngle;
                    }
                    extent = roundAway(lines[line].width * sinAngle + lines[line].height * cosAngle);
                    if (extent > measuredHeight) {
                        measuredHeight = extent;
                    }
                }

                // Stored for layoutFormat, which returns contentWidth and contentOffset packed
                // together.
                contentWidth = (int) (d2 + 0.5D);
                contentOffset = (int) (lines[0].height * cosAngle / tanAngle + 0.5D);
            } else {
                // A negative angle takes the lines in reverse order, mirroring the loop above.
                for (int line = lines.length - 1; line >= 0; line--) {
                    d2 += lines[line].height * sinAngle;
                    int extent = roundAway(d2 + lines[line].width * cosAngle);
                    if (extent > measuredWidth) {
                        measuredWidth = extent;
                    }
                    if (line > 0) {
                        d2 += lines[line - 1].height * cosAngle / tanAngle;
                    }
                    extent = roundAway(lines[line].width * sinAngle + lines[line].height * cosAngle);
                    if (extent > measuredHeight) {
                        measuredHeight = extent;
                    }
                }

                contentWidth = (int) (d2 + 0.5D);
                contentOffset = (int) (lines[lines.length - 1].height * cosAngle / tanAngle + 0.5D);
            }
        } else {
            contentOffset = 0;
            layoutBlock(drawcontext, width, height);
            switch (getFlowMode(drawcontext)) {
                case 0:
                    // Flow 0 sums line heights for the height and keeps the widest line.
                    for (int line = 0; line < lines.length;) {
                        measuredHeight += lines[line].height;
                        // When stopAtOverflow is set, measuring stops at the first line that would
                        // overflow the height. At least one line is always kept, so the result is
                        // never empty just because the box is too small.
                        if (stopAtOverflow && measuredHeight > height && line > 0) {
                            measuredHeight -= lines[line].height;
                            break;
                        }
                        if (lines[line].width > measuredWidth) {
                            measuredWidth = lines[line].width;
                        }
                        line++;
                    }

                    // For flow 0, layoutFormat reports the total line height as contentWidth.
                    contentWidth = measuredHeight;
                    break;

                case 1:
                case 2:
                case 3:
                    // In flows 1 to 3 the lines are stacked across the box, so their heights sum
                    // into the width and the longest line gives the height.
                    for (int line = 0; line < lines.length;) {
                        measuredWidth += lines[line].height;
                        if (stopAtOverflow && measuredWidth > width && line > 0) {
                            measuredWidth -= lines[line].height;
                            break;
                        }
                        if (lines[line].width > measuredHeight) {
                            measuredHeight = lines[line].width;
                        }
                        line++;
                    }

                    contentWidth = measuredWidth;
                    break;

                default:
                    break;
            }
        }
        cachedSize = packRange(measuredHeight, measuredWidth);
        return cachedSize;
    }

    /**
     * Draws one line at angle -angle, advancing a double-precision position along the line so
     * rounding does not add up; each piece's position is rounded only when it is drawn.
     */
    private void drawLineRotated(DrawContext drawcontext, double x, double y, int line, int info[], int width) {
        int pos = lines[line].start;
        int end = lines[line].end;
        int height = lines[line].height;
        TextBuffer textbuffer = getText();
        int extra = 0;
        int gap = 0;
        int hAlign = layout.getHorizontalAlignment();
        // Right and centre alignment move the start along the line by the spare length, or half of
        // it, and only when there is more than one line.
        switch (hAlign) {
            default:
                break;

            case 3:
            case 2:
                if (lines.length > 1) {
                    // width is the measured block width that drawRotatedBlock passes in.
                    double offset = width - lines[line].width;
                    if (hAlign == 2) {
                        offset /= 2D;
                    }
                    x += sinAngle * offset;
                    if (getRotationSpacing(drawcontext) >= 0) {
                        y -= cosAngle * offset;
                    } else {
                        y += cosAngle * offset;
                    }
                }
                break;

            case 5:
                if (lines[line].stretchCount >= 1) {
                    // Uses wrapLength, the wrap length passed to layoutBlock, as the target width
                    // for justification.
                    gap = (wrapLength - lines[line].width) / lines[line].stretchCount;
                    extra = (wrapLength - lines[line].width) % lines[line].stretchCount;
                }
                break;
        }
        while (pos <= end) {
            int pieceEnd = Math.min(end, endOfRun(pos));
            int stretchAt = -1;
            // Pieces are cut at stretch positions only when justification adds space.
            if (extra != 0 || gap != 0) {
                stretchAt = nextFlagIndex(pos, end, info);
                pieceEnd = Math.min(stretchAt, pieceEnd);
            }
            applyFontAt(drawcontext, pos);
            drawcontext.drawRotatedText(textbuffer, pos, (pieceEnd - pos) + 1, (int) (x + 0.5D), (int) (y + 0.5D), -angle);
            if (pieceEnd < end) {
                int advance = measureSegment(drawcontext, pos, pieceEnd);
                // Moves along the line's direction: x by sin times the advance, and y up for a
                // positive angle or down for a negative one.
                x += sinAngle * advance;
                if (angle > 0.0D) {
                    y -= cosAngle * advance;
                } else {
                    y += cosAngle * advance;
                }
                // After a stretch position, the gap and one remainder pixel are applied along the
                // same direction.
                if (pieceEnd == stretchAt) {
                    if (gap != 0) {
                        x += sinAngle * gap;
                        if (angle > 0.0D) {
                            y -= cosAngle * gap;
                        } else {
                            y += cosAngle * gap;
                        }
                    }
                    if (extra > 0) {
                        x += sinAngle;
                        if (angle > 0.0D) {
                            y -= cosAngle;
                        } else {
                            y += cosAngle;
                        }
                        extra--;
                    }
                }
            }
            pos = pieceEnd + 1;
        }
    }

    /**
     * The values layoutFormat returns: contentWidth in the high word and contentOffset in the low
     * word.
     */
    private int contentOffset;
    private int contentWidth;

    /**
     * Draws flow-4 text at an arbitrary angle. It measures first, which lays out lines and sets
     * the angle fields, then aligns the block in the box and draws each line from its own start
     * point.
     */
    private void drawRotatedBlock(DrawContext drawcontext, int x, int y, int width, int height) {
        // The measured width and height are those of the turned bounding box.
        long size = measure(drawcontext, width, height);
        int measuredWidth = unpackSecond(size);
        int measuredHeight = unpackFirst(size);
        int info[] = computeLayout(getText());
        int gap = 0;
        int extra = 0;
        int rotation = getRotationSpacing(drawcontext);
        // For a positive rotation, lines rise from a start point at the bottom, so the vertical
        // alignment works out where that start point goes.
        switch (layout.getVerticalAlignment()) {
            case 0:
                if (rotation >= 0) {
                    y += measuredHeight;
                }
                break;

            case 1:
                if (rotation >= 0) {
                    y += height - ((height - measuredHeight) / 2);
                } else {
                    y += (height - measuredHeight) / 2;
                }
                break;

            case 2:
                if (rotation >= 0) {
                    y += height;
                } else {
                    y += height - measuredHeight;
                }
                break;

            case 3:
                if (rotation >= 0) {
                    y += height;
                }
                break;
        }
        // Right and centre alignment move the block across x; case 5 spreads spare width between
        // lines.
        switch (layout.getHorizontalAlignment()) {
            case 3:
                x += width - measuredWidth;
                break;

            case 2:
                x += (width - measuredWidth) / 2;
                break;

            case 5:
                if (lines.length > 1) {
                    gap = (width - measuredWidth) / (lines.length - 1);
                    extra = (width - measuredWidth) % (lines.length - 1);
                }
                break;
        }
        double lineX = x;
        if (rotation >= 0) {
            for (int line = 0; line < lines.length; line++) {
                // Moves the start point from the baseline to the bottom of the line box: the
                // descent is height minus maxAscent, taken along the angle.
                int descent = lines[line].height - lines[line].maxAscent;
                drawLineRotated(drawcontext, lineX + lines[line].maxAscent * sinAngle, y - descent * cosAngle, line, info, measuredWidth);
                if (line < lines.length - 1) {
                    // Steps to the next line along the slant, using the same spacing
                    // measureInternal used for contentWidth.
                    lineX += lines[line].height * sinAngle + (lines[line + 1].height * cosAngle) / tanAngle;
                    lineX += gap;
                    if (extra > 0) {
                        lineX += 1.0D;
                        extra--;
                    }
                }
            }

        } else {
            // A negative rotation draws lines in reverse order, starting from the top edge shifted
            // by the ascent.
            for (int line = lines.length - 1; line >= 0; line--) {
                drawLineRotated(drawcontext, lineX + (lines[line].height - lines[line].maxAscent) * sinAngle, y + lines[line].maxAscent * cosAngle, line, info, measuredWidth);
                if (line > 0) {
                    lineX += lines[line].height * sinAngle + (lines[line - 1].height * cosAngle) / tanAngle;
                    lineX += gap;
                    if (extra > 0) {
                        lineX += 1.0D;
                        extra--;
                    }
                }
            }

        }
    }

    /**
     * One TextLayout, created on first use, shared by layoutText, layoutWithFormat and drawText;
     * its painter is this object.
     */
    private TextLayout scratchLayout;

    private TextLayout getScratchLayout() {
        if (scratchLayout == null) {
            scratchLayout = new TextLayout();
            scratchLayout.setPainter(this);
        }
        return scratchLayout;
    }

    /**
     * The default font comes from the DrawContext, then the TextContext, and is null when neither
     * exists.
     */
    private Font2 getDefaultFont(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.getDefaultFont();
        }
        if (context != null) {
            return context.getDefaultFont();
        } else {
            return null;
        }
    }

    /**
     * Rotation is possible only when the active context says it can rotate text; with no context
     * it is not.
     */
    private boolean isRotated(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.canRotateText();
        }
        if (context != null) {
            return context.canRotateText();
        } else {
            return false;
        }
    }

    // Flags that ask for the bounds to be measured instead of painting the text.
    private static int FLAG_MASK = 0x700F200;

    /**
     * Measures or paints textlayout in bounds according to options. On the slow path it returns
     * contentWidth and contentOffset packed, and the measuring bits write the result into bounds.
     */
    public long layoutFormat(DrawContext drawcontext, TextLayout textlayout, Bounds bounds, int options) {
        // One-line text is measured or drawn directly; the result carries the font height in the
        // high word and 0 in the low word.
        if (fitsOnLine(textlayout)) {
            Font2 font2 = null;
            if (textlayout.getFontSet() != null && textlayout.getFontSet().getCount() > 0) {
                font2 = textlayout.getFont(0);
            }
            if ((options & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textlayout.getText(), 0, textlayout.getText().length);
            } else {
                layoutAligned(drawcontext, font2, bounds, textlayout.getHorizontalAlignment(), textlayout.getVerticalAlignment(), textlayout.getText(), true);
            }
            return packRange(getFontHeight(drawcontext), 0);
        }
        // The layout is borrowed for this call and released at the end, and the forced flags make
        // the layout fresh.
        layout = textlayout;
        addFlags(65535);
        if ((options & FLAG_MASK) != 0) {
            // A 0x200 request with one side zero becomes an unlimited measure along that side:
            // -513 clears 0x200, and 8192 (0x2000) or 32768 (0x8000) is set. With width 0 and
            // height 40, the 0x2000 branch measures at unlimited width within height 40.
            if ((options & 0x200) != 0 && (bounds.getWidth() > 0 || bounds.getHeight() > 0)) {
                if (bounds.getWidth() == 0) {
                    options = options & -513 | 8192;
                }
                if (bounds.getHeight() == 0) {
                    options = options & -513 | 32768;
                }
            }
            // The bits are tested in a fixed order, and only the first one found is acted on.
            if ((options & 0x1000) != 0) {
                bounds.right = bounds.left + getPreferredWidth(drawcontext, 0x3fffffff, bounds.getHeight());
            } else if ((options & 0x4000) != 0) {
                bounds.bottom = bounds.top + getPreferredHeight(drawcontext, bounds.getWidth(), 0x3fffffff);
                // Rotated text then has its bounds refined by a search over heights.
                if (layout.getRotation() != 0) {
                    placeByWidth(drawcontext, bounds);
                }
            } else if ((options & 0x2000) != 0) {
                long size = measure(drawcontext, 0x3fffffff, bounds.getHeight());
                bounds.right = bounds.left + unpackSecond(size);
                bounds.bottom = bounds.top + unpackFirst(size);
            } else if ((options & 0x8000) != 0) {
                long size = measure(drawcontext, bounds.getWidth(), 0x3fffffff);
                bounds.right = bounds.left + unpackSecond(size);
                bounds.bottom = bounds.top + unpackFirst(size);
            } else if ((options & 0x200) != 0) {
                long size = measure(drawcontext, bounds.getWidth(), bounds.getHeight());
                // Without 0x800, only the bottom edge moves and the given width is kept.
                if ((options & 0x800) != 0) {
                    bounds.right = bounds.left + unpackSecond(size);
                    bounds.bottom = bounds.top + unpackFirst(size);
                } else {
                    bounds.bottom = bounds.top + unpackFirst(size);
                }
            } else if ((options & 0x1000000) != 0) {
                placeByWidth(drawcontext, bounds);
            } else if ((options & 0x2000000) != 0) {
                placeByHeight(drawcontext, bounds);
            } else if ((options & 0x4000000) != 0) {
                // Measures inside the box and drops the lines that would overflow it, keeping at
                // least the first.
                long size = measureInternal(drawcontext, bounds.getWidth(), bounds.getHeight(), true);
                bounds.right = bounds.left + unpackSecond(size);
                bounds.bottom = bounds.top + unpackFirst(size);
            }
        } else {
            boolean clip = false;
            // With 0x400, the box is clipped when the measured text exceeds it.
            if ((options & 0x400) != 0) {
                long size = measure(drawcontext, bounds.getWidth(), bounds.getHeight());
                clip = unpackSecond(size) > bounds.getWidth() || unpackFirst(size) > bounds.getHeight();
            }
            if (clip) {
                drawcontext.pushClipBounds(bounds);
            }
            paint(drawcontext, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            if (clip) {
                drawcontext.popClip();
            }
        }
        layout = null;
        return packRange(contentWidth, contentOffset);
    }

    // Binary search for the smallest width whose height still fits.
    private void placeByHeight(DrawContext drawcontext, Bounds bounds) {
        int width = bounds.getWidth();
        int height = bounds.getHeight();
        long size = measure(drawcontext, width, 0x3fffffff);
        if (unpackFirst(size) < height && unpackSecond(size) <= width) {
            int low = 0;
            int high = width - 1;
            int best = width;
            do {
                if (low > high) {
                    break;
                }
                int mid = (low + high) / 2;
                long midSize = measure(drawcontext, mid, 0x3fffffff);
                // The text cannot be made narrower than mid, so the search stops.
                if (unpackSecond(midSize) > mid) {
                    break;
                }
                // Too tall at mid moves the upper bound down. A fit records mid if it is below
                // best, then moves the lower bound up.
                if (unpackFirst(midSize) > height) {
                    high = mid - 1;
                } else {
                    if (mid < best) {
                        best = mid;
                    }
                    low = mid + 1;
                }
            } while (true);
            // Measures once more at best, so the bounds and cachedSize match the chosen width.
            size = measure(drawcontext, best, 0x3fffffff);
            bounds.right = bounds.left + unpackSecond(size);
            bounds.bottom = bounds.top + unpackFirst(size);
        } else {
            bounds.right = bounds.left + unpackSecond(size);
            bounds.bottom = bounds.top + unpackFirst(size);
        }
    }

    // Binary search for the smallest height whose width still fits.
    private void placeByWidth(DrawContext drawcontext, Bounds bounds) {
        // Mirrors placeByHeight with the axes swapped: each step measures at height mid with
        // unlimited width and compares the width with the box.
        int width = bounds.getWidth();
        int height = bounds.getHeight();
        long size = measure(drawcontext, 0x3fffffff, height);
        if (unpackFirst(size) <= height && unpackSecond(size) < width) {
            int low = 0;
            int high = height - 1;
            int best = height;
            do {
                if (low > high) {
                    break;
                }
                int mid = (low + high) / 2;
                long midSize = measure(drawcontext, 0x3fffffff, mid);
                if (unpackFirst(midSize) > mid) {
                    break;
                }
                if (unpackSecond(midSize) > width) {
                    high = mid - 1;
                } else {
                    if (mid < best) {
                        best = mid;
                    }
                    low = mid + 1;
                }
            } while (true);
            size = measure(drawcontext, 0x3fffffff, best);
            bounds.right = bounds.left + unpackSecond(size);
            bounds.bottom = bounds.top + unpackFirst(size);
        } else {
            bounds.right = bounds.left + unpackSecond(size);
            bounds.bottom = bounds.top + unpackFirst(size);
        }
    }

    /**
     * Bits are checked in priority order: 1 gives 1, 4 gives 3, 2 gives 2 and 8 gives 5, with 1
     * otherwise. For example, options 6 gives 3.
     */
    private int getHAlign(int options) {
        if ((options & 1) != 0) {
            return 1;
        }
        if ((options & 4) != 0) {
            return 3;
        }
        if ((options & 2) != 0) {
            return 2;
        }
        return (options & 8) == 0 ? 1 : 5;
    }

    /**
     * 0x10 gives 0, 0x40 gives 2 and 0x20 gives 1, with 0 otherwise; 0x10 wins when several are
     * set.
     */
    private int getVAlign(int options) {
        if ((options & 0x10) != 0) {
            return 0;
        }
        if ((options & 0x40) != 0) {
            return 2;
        }
        return (options & 0x20) == 0 ? 0 : 1;
    }

    /**
     * True when the alignment is not 5, the rotation byte in bits 16 to 23 is zero, and wrapping
     * is off because 0x100 is clear or 0x80 is set.
     */
    private boolean isSimple(int options) {
        return isWrapMode(getHAlign(options)) && ((options >>> 16) & 0xff) == 0 && (((options & 0x100) == 0) || (options & 0x80) != 0);
    }

    /**
     * True for alignments 1, 2 and 3; false for 5.
     */
    private boolean isWrapMode(int hAlign) {
        return hAlign == 1 || hAlign == 3 || hAlign == 2;
    }

    public long layoutText(DrawContext drawcontext, TextBuffer textbuffer, Bounds bounds, int options, FontSet fontset) {
        // One-line, one-font text with simple options skips the scratch layout.
        if (isSimple(options) && isPlainFontSet(fontset) && isSingleLine(textbuffer, 0, textbuffer.length)) {
            Font2 font2 = fontset == null ? null : fontset.getFont(0);
            if ((options & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textbuffer, 0, textbuffer.length);
            } else {
                layoutAligned(drawcontext, font2, bounds, getHAlign(options), getVAlign(options), textbuffer, true);
            }
            return packRange(getFontHeight(drawcontext), 0);
        }
        TextLayout textlayout = getScratchLayout();
        FontSet savedFontSet = null;
        boolean hasFontSet = fontset != null;
        // A supplied font set is installed for this call only, and the base font set is restored
        // afterwards.
        if (hasFontSet) {
            textlayout.setText(textbuffer);
            savedFontSet = textlayout.getBaseFontSet();
            textlayout.setFontSet(fontset);
        } else {
            textlayout.setTextAndFont(textbuffer, getDefaultFont(drawcontext));
        }
        // Both wrap flags are set from the same test, so layoutBlock takes the wrapCharacters path
        // when it is on.
        textlayout.setWordWrap((options & 0x100) != 0 && (options & 0x80) == 0);
        textlayout.setCharWrap((options & 0x100) != 0 && (options & 0x80) == 0);
        textlayout.setHorizontalAlignment(getHAlign(options));
        textlayout.setVerticalAlignment(getVAlign(options));
        // The rotation byte maps to degrees by subtracting 91, with 0 meaning none: 181 gives 90
        // and 1 gives -90.
        int rotation = options >>> 16 & 0xff;
        textlayout.setRotation(rotation != 0 ? rotation - 91 : 0);
        // Alignment clamping applies only to unrotated text.
        textlayout.setClampToStart(textlayout.getRotation() == 0);
        long result = layoutFormat(drawcontext, textlayout, bounds, options);
        if (hasFontSet) {
            textlayout.setFontSet(savedFontSet);
        }
        return result;
    }

    public long layoutWithFormat(DrawContext drawcontext, TextBuffer textbuffer, Bounds bounds, TextFormat textformat, int options) {
        if (isSimple(options) && isSimpleFormat(textformat) && isSingleLine(textbuffer, 0, textbuffer.length)) {
            Font2 font2 = textformat == null || textformat.getFontSet() == null ? null : textformat.getFont(0);
            if ((options & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textbuffer, 0, textbuffer.length);
            } else {
                layoutAligned(drawcontext, font2, bounds, getHAlign(options), getVAlign(options), textbuffer, true);
            }
            return packRange(getFontHeight(drawcontext), 0);
        }
        TextLayout textlayout = getScratchLayout();
        textlayout.setText(textbuffer);
        // The format is copied, and the layout invalidated with 255, only when it differs from the
        // one the scratch layout already holds.
        if (!textlayout.sameFormat(textformat)) {
            textlayout.getFormat().copyFrom(textformat);
            textlayout.invalidate(255);
        }
        // A layout with no font runs gets the context's default font, so measuring has a font.
        if (textlayout.getRunCount() == 0) {
            textlayout.setFont(getDefaultFont(drawcontext));
        }
        return layoutFormat(drawcontext, textlayout, bounds, options);
    }

    public void drawText(DrawContext drawcontext, int x, int y, TextBuffer textbuffer, int start, int length, FontSet fontset) {
        if (length <= 0) {
            return;
        }
        // A range without CR, LF or tab, with no font set or a one-font set, is drawn directly at
        // the baseline.
        if (isSingleLine(textbuffer, start, length)) {
            if (fontset == null) {
                drawTextFast(drawcontext, null, x, y, textbuffer, start, length);
                return;
            }
            if (isPlainFontSet(fontset)) {
                drawTextFast(drawcontext, fontset.getFont(0), x, y, textbuffer, start, length);
                return;
            }
        }
        TextLayout textlayout = getScratchLayout();
        // The whole buffer is used as it is; a sub-range is copied out as a string.
        if (start == 0 && length == textbuffer.length) {
            textlayout.setText(textbuffer);
        } else {
            textlayout.setTextString(textbuffer.toString().substring(start, start + length));
        }
        FontSet savedFontSet = null;
        boolean hasFontSet = fontset != null;
        if (hasFontSet) {
            savedFontSet = textlayout.getBaseFontSet();
            textlayout.setFontSet(fontset);
        } else {
            textlayout.setFont(getDefaultFont(drawcontext));
        }
        textlayout.setWordWrap(false);
        textlayout.setCharWrap(false);
        textlayout.setHorizontalAlignment(1);
        textlayout.setVerticalAlignment(0);
        textlayout.setRotation(0);
        if (scratchBounds == null) {
            scratchBounds = new Bounds();
        }
        // Huge bounds mean no wrapping limit and no clip around the drawn text.
        scratchBounds.setBounds(x, y, 0x3fffffff, 0x3fffffff);
        // Options 0 selects the painting path of layoutFormat.
        layoutFormat(drawcontext, textlayout, scratchBounds, 0);
        if (hasFontSet) {
            textlayout.setFontSet(savedFontSet);
        }
    }

    /**
     * A tab, CR or LF anywhere in the range rules out the one-line paths.
     */
    private boolean isSingleLine(TextBuffer textbuffer, int start, int length) {
        for (int end = start + length; start < end; start++) {
            char c = textbuffer.chars[start];
            if (c == '\r' || c == '\n' || c == '\t') {
                return false;
            }
        }

        return true;
    }

    private boolean isPlainFontSet(FontSet fontset) {
        return fontset == null || fontset.getCount() == 1;
    }

    private boolean isSimpleFormat(TextFormat textformat) {
        return !textformat.isWordWrap() && !textformat.isCharWrap() && textformat.getRotation() == 0 && isWrapMode(textformat.getHorizontalAlignment()) && isPlainFontSet(textformat.getFontSet());
    }

    /**
     * Requires the simple format plus text with no break or tab characters.
     */
    private boolean fitsOnLine(TextLayout textlayout) {
        return isSimpleFormat(textlayout.getFormat()) && isSingleLine(textlayout.getText(), 0, textlayout.getText().length);
    }

    /**
     * y is the top of the text, so the ascent is added to reach the baseline.
     */
    private void drawTextFast(DrawContext drawcontext, Font2 font2, int x, int y, TextBuffer textbuffer, int start, int length) {
        if (font2 != null) {
            applyFont(drawcontext, font2);
        }
        drawcontext.drawText(textbuffer, start, length, x, y + drawcontext.getAscent());
    }

    /**
     * Keeps left and top, and sets right and bottom from the measured width and the font height.
     */
    private void layoutFast(DrawContext drawcontext, Font2 font2, Bounds bounds, TextBuffer textbuffer, int start, int length) {
        if (font2 != null) {
            applyFont(drawcontext, font2);
        }
        bounds.right = bounds.left + measureText(drawcontext, textbuffer, start, length);
        bounds.bottom = bounds.top + getFontHeight(drawcontext);
    }

    /**
     * Scratch bounds: workBounds for the clip test in layoutAligned, and scratchBounds created on
     * first use by drawText.
     */
    private Bounds workBounds = new Bounds();
    private Bounds scratchBounds;
    private boolean rightToLeft;
    /**
     * Set by layoutBlock to the wrap width of the last layout.
     */
    private int wrapLength;

    /**
     * Draws one line of text aligned in bounds. When clip is true, it first measures into
     * workBounds and clips only if the text is larger than bounds.
     */
    private void layoutAligned(DrawContext drawcontext, Font2 font2, Bounds bounds, int hAlign, int vAlign, TextBuffer textbuffer, boolean clip) {
        if (clip) {
            workBounds.copyFrom(bounds);
            layoutFast(drawcontext, font2, workBounds, textbuffer, 0, textbuffer.length);
            clip = bounds.getWidth() < workBounds.getWidth() || bounds.getHeight() < workBounds.getHeight();
            if (clip) {
                drawcontext.pushClipBounds(bounds);
            }
        }
        int x = bounds.left;
        int y = bounds.top;
        // Right alignment puts the text against the right edge, and centre alignment splits the
        // spare width; any other value keeps the left edge.
        switch (hAlign) {
            case 3:
                x += bounds.getWidth() - measureText(drawcontext, textbuffer, 0, textbuffer.length);
                break;

            case 2:
                x += (bounds.getWidth() - measureText(drawcontext, textbuffer, 0, textbuffer.length)) / 2;
                break;
        }
        // Vertical centre and bottom use the font height; any other value keeps the top.
        switch (vAlign) {
            case 1:
                y += (bounds.getHeight() - getFontHeight(drawcontext)) / 2;
                break;

            case 2:
                y += bounds.getHeight() - getFontHeight(drawcontext);
                break;
        }
        drawTextFast(drawcontext, font2, x, y, textbuffer, 0, textbuffer.length);
        if (clip) {
            drawcontext.popClip();
        }
    }

    public String toString() {
        return super.toString();
    }



    /**
     * Defaults to 1 and is changed only through setScale.
     */
    private int scale = 1;

    /** The units of the layout per device unit, such as 20 for twips. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
