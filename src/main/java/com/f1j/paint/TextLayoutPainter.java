package com.f1j.paint;

import com.f1j.mvc.View;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class TextLayoutPainter extends Obj {

    private TextLayout layout;
    private View view;
    private int flags;
    private LayoutCache layoutCache;
    private int[] layoutInfo;
    private int cachedWidth;
    private int cachedHeight;
    private int rangeStart;
    private int rangeEnd;
    private int lineCount;
    private LineInfo[] lines;
    private TextContext context;

    private class LineInfo {

        public int start;
        public int end;
        public int width;
        public int height;
        public int stretchCount;
        public int maxWidth;
        public boolean endsWithBreak;
    }
    
    public TextLayoutPainter(TextContext textcontext) {
        this(((TextLayout) (null)), ((View) (null)));
        context = textcontext;
    }

    public TextLayoutPainter(TextLayout textlayout, View view1) {
        layoutCache = null;
        layoutInfo = null;
        cachedSize = -1L;
        // Starting with flags non-zero makes the first measure or paint run a full layout.
        flags = 79;
        layout = textlayout;
        view = view1;
        // Locale family 3 selects right-to-left column order.
        rightToLeft = Locale.getFamily(view1 != null ? view1.getGroup().getUILocale() : Locale.getDefault()) == 3;
    }

    public void addFlags(int i) {
        flags |= i;
    }

    public void clear() {
        layout = null;
    }

    public Obj clone(CopyInfo copyinfo) throws F1Exception {
        TextLayoutPainter textlayoutpainter = new TextLayoutPainter(layout, view);
        textlayoutpainter.copy(this, null);
        return textlayoutpainter;
    }

    public void copy(Obj obj, CopyInfo copyinfo) throws F1Exception {
        super.copy(obj, copyinfo);
        TextLayoutPainter textlayoutpainter = (TextLayoutPainter) obj;
        layout = textlayoutpainter.layout;
        view = textlayoutpainter.view;
        flags = textlayoutpainter.flags;
    }

    private TextBuffer getText() {
        return layout.getText();
    }

    private Font2 fontAt(int i) {
        return layout.getFont(i);
    }

    private Font2 fontAtOffset(int i) {
        return fontAt(layout.getRunIndex(i));
    }

    private void applyFont(DrawContext drawcontext, Font2 font2) {
        if (drawcontext != null) {
            // The plain font is used only at 100% zoom and native resolution; otherwise a scaled
            // font is set.
            if (drawcontext.getZoom() == 100 && drawcontext.getResolution() == drawcontext.getScreenResolution()) {
                drawcontext.setFont(font2);
            } else {
                drawcontext.setScaledFont(font2, drawcontext.getZoom(), drawcontext.getResolution());
            }
        } else if (context != null) {
            context.setFont(font2, null, context.getZoom(), context.getResolution());
        }
    }

    private void applyFontAt(DrawContext drawcontext, int i) {
        Font2 font2 = fontAtOffset(i);
        applyFont(drawcontext, font2);
    }

    // Packs two ints into one long, the first in the high 32 bits.
    private long packRange(int i, int j) {
        // The low int is OR'ed in as a long, so a negative j sign-extends into the high word. The
        // values packed here are expected to be non-negative.
        return (long) i << 32 | j;
    }

    private int unpackFirst(long l) {
        return (int) (l >> 32);
    }

    private int unpackSecond(long l) {
        return (int) (l & 0xffffffffffffffffL);
    }

    /**
     * Returns packed (start of the last break segment, index just after the line end). A line ends
     * at CR, LF, CRLF or LFCR, with the pair consumed together. It also ends at a position whose
     * info lacks 0x20000 when the previous position lacks 0x10000 (TextLayoutInfo).
     */
    private long findLineBreak(TextBuffer textbuffer, int i, int ai[]) {
        boolean flag = true;
        int j = i;
        for (; i < textbuffer.length; i++) {
            if (textbuffer.charAt(i) == '\r') {
                i++;
                if (i < textbuffer.length && textbuffer.charAt(i) == '\n') {
                    i++;
                }
                return packRange(j, i);
            }
            if (textbuffer.charAt(i) == '\n') {
                i++;
                if (i < textbuffer.length && textbuffer.charAt(i) == '\r') {
                    i++;
                }
                return packRange(j, i);
            }
            int k = ai[i];
            if (!flag && (0x20000 & k) == 0) {
                return packRange(j, i);
            }
            // Positions without the 0x80000 bit move the segment start forward, so the returned
            // start is the last position where a break could be made.
            if ((0x80000 & k) == 0) {
                j = i;
            }
            flag = (0x10000 & k) != 0;
        }
        // With no hard break, the segment runs to the end of the text.
        return packRange(j, textbuffer.length);
    }

    private int indent = 0;

    public void setIndent(int i) {
        indent = i;
    }

    private int getAscent(DrawContext drawcontext) {
        int i = 0;
        if (drawcontext != null) {
            i = drawcontext.getAscent();
            if (indent != 0) {
                i += drawcontext.scaleTwips(indent);
            }
        } else {
            i = context.getAscent();
            if (indent != 0) {
                // Without a draw context, indent is in twips and is converted at 20 per pixel,
                // rounded. Example: 30 twips gives 2.
                i += (int) (indent / 20D + 0.5D);
            }
        }
        return i;
    }

    private int measureMaxWidth(DrawContext drawcontext, int i, int j) {
        int k = 0;
        int l;
        for (; i <= j; i = l + 1) {
            l = Math.min(j, endOfLine(i));
            applyFontAt(drawcontext, i);
            if (getAscent(drawcontext) > k) {
                k = getAscent(drawcontext);
            }
        }

        return k;
    }

    private void rebuildLines(DrawContext drawcontext, int ai[]) {
        if (ai != null) {
            // Trims the array to lineCount so that lines.length equals the line count, which the
            // drawing loops rely on.
            if (lineCount != lines.length) {
                LineInfo alineinfo[] = new LineInfo[lineCount];
                System.arraycopy(lines, 0, alineinfo, 0, lineCount);
                for (int j = 0; j < lines.length; j++) {
                    lines[j] = null;
                }

                lines = alineinfo;
            }
        } else {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }

            lines = null;
        }
        for (int k = 0; k < lines.length; k++) {
            int l = 0;
            int j1 = lines[k].start;
            for (int k1 = lines[k].end; j1 <= k1; j1++) {
                // stretchCount counts positions marked 0x80000. These are the gaps justification
                // can widen.
                if ((0x80000 & ai[j1]) != 0) {
                    l++;
                }
            }

            lines[k].stretchCount = l;
            lines[k].maxWidth = measureMaxWidth(drawcontext, lines[k].start, lines[k].end);
        }
    }

    private LineInfo lineAt(int i) {
        // Any index outside the array gets a fresh detached LineInfo, so callers can fill it in
        // before adding it.
        if (lines == null || i < 0 || i >= lines.length || lines[i] == null) {
            return new LineInfo();
        } else {
            return lines[i];
        }
    }

    private void addLine(LineInfo lineinfo) {
        if (lines == null) {
            // Lines are stored in an array that grows 10 slots at a time. lineCount counts the
            // slots in use.
            lines = new LineInfo[10];
            lineCount = 0;
        } else if (lineCount >= lines.length) {
            LineInfo alineinfo[] = new LineInfo[lines.length + 10];
            System.arraycopy(lines, 0, alineinfo, 0, lines.length);
            lines = alineinfo;
        }
        lines[lineCount++] = lineinfo;
    }

    private LineInfo beginLine(DrawContext drawcontext, LineInfo lineinfo, int i) {
        addLine(lineinfo);
        LineInfo lineinfo1 = lineAt(lineCount);
        applyFont(drawcontext, fontAtOffset(i));
        lineinfo1.end = i;
        lineinfo1.start = i;
        lineinfo1.width = 0;
        lineinfo1.height = 0;
        lineinfo1.stretchCount = 0;
        lineinfo1.endsWithBreak = false;
        return lineinfo1;
    }

    private int[] computeLayout(TextBuffer textbuffer) {
        // A view supplies shared layout info. Without a view, a private cache reuses the previous
        // array.
        if (view != null) {
            return view.getTextLayoutInfo(textbuffer);
        }
        if (layoutCache == null) {
            layoutCache = new LayoutCache();
        }
        layoutInfo = layoutCache.getLayoutInfo(layoutInfo, textbuffer);
        return layoutInfo;
    }

    private int endOfLine(int i) {
        // Returns the last index of the font run containing i, or the text length for the last run
        // or when there are no runs.
        if (layout.getRunCount() == 0) {
            return getText().length;
        }
        int j = layout.getRunIndex(i) + 1;
        if (j < layout.getRunCount()) {
            return layout.getRunStart(j++) - 1;
        } else {
            return getText().length;
        }
    }

    private int measureText(DrawContext drawcontext, TextBuffer textbuffer, int i, int j) {
        if (drawcontext != null) {
            return drawcontext.getTextWidth(textbuffer, i, j);
        }
        if (context != null) {
            return context.getTextWidth(textbuffer, i, j);
        } else {
            return 0;
        }
    }

    private int measureSegment(DrawContext drawcontext, int i, int j) {
        return measureText(drawcontext, getText(), i, j - i + 1);
    }

    private int getDescent(DrawContext drawcontext) {
        int i = 0;
        if (drawcontext != null) {
            i = drawcontext.getFontHeight();
            if (indent != 0) {
                i += drawcontext.scaleTwips(indent);
            }
        } else {
            i = context.getFontHeight();
            if (indent != 0) {
                i += (int) (indent / 20D + 0.5D);
            }
        }
        return i;
    }

    /**
     * Measures the range run by run, so each font is applied before its segment is measured. The
     * result packs (tallest font height, total width).
     */
    private long measureBlock(DrawContext drawcontext, int i, int j) {
        int l = 0;
        int j1 = 0;
        int i2;
        for (; i <= j; i = i2 + 1) {
            // Each piece ends at the end of the current font run or at j, whichever comes first.
            // This way a segment is never measured in the wrong font.
            i2 = Math.min(j, endOfLine(i));
            applyFontAt(drawcontext, i);
            l += measureSegment(drawcontext, i, i2);
            j1 = Math.max(j1, getDescent(drawcontext));
        }

        return packRange(j1, l);
    }

    /**
     * Skips every position marked 0x100000 after i. At the end of the text it returns the text
     * length.
     */
    private int nextBreakOpportunity(int i, int ai[]) {
        i++;
        for (int j = getText().length; i < j; i++) {
            if ((0x100000 & ai[i]) == 0) {
                return i;
            }
        }

        return getText().length;
    }

    /**
     * In the vertical flow each word block is stacked. The first packed value is the widest of 1.2
     * times the block width, rounded, and the block height. Example: a block 10 wide and 8 high
     * gives 12.
     */
    private long measureWrapped(DrawContext drawcontext, int i, int j, int ai[]) {
        int l = 0;
        int j1 = 0;
        int i2;
        for (; i <= j; i = i2 + 1) {
            i2 = Math.min(nextBreakOpportunity(i, ai), j + 1) - 1;
            long l1 = measureBlock(drawcontext, i, i2);
            int k2 = unpackFirst(l1);
            int l2 = unpackSecond(l1);
            l += k2;
            j1 = Math.max(j1, Math.max((int) (1.2D * (double) l2 + 0.5D), k2));
        }

        return packRange(j1, l);
    }

    private int getFlowMode(DrawContext drawcontext) {
        int i = layout.getOrientation();
        // Orientations other than 0 and 1 fall back to 0 when the context cannot rotate text.
        if (i != 0 && i != 1 && !isRotated(drawcontext)) {
            i = 0;
        }
        return i;
    }

    private int getRotationSpacing(DrawContext drawcontext) {
        return isRotated(drawcontext) ? layout.getRotation() : 0;
    }

    private long measureByMode(DrawContext drawcontext, int i, int j, int ai[]) {
        if (getFlowMode(drawcontext) == 1) {
            return measureWrapped(drawcontext, i, j, ai);
        } else {
            return measureBlock(drawcontext, i, j);
        }
    }

    /**
     * In flow 1 the limit is the box height k; otherwise it is the box width j.
     */
    private boolean exceedsLimit(DrawContext drawcontext, int i, int j, int k) {
        if (getFlowMode(drawcontext) == 1) {
            return i > k;
        } else {
            return i > j;
        }
    }

    private boolean isAtLimit(DrawContext drawcontext, int i, int j, int k) {
        if (getFlowMode(drawcontext) == 1) {
            return i == k;
        } else {
            return i == j;
        }
    }

    /**
     * No wrapping here: one line per hard break. CRLF and LFCR count as a single break, so they do
     * not produce an empty extra line.
     */
    private void splitParagraphs(DrawContext drawcontext, int i, int j, int ai[]) {
        TextBuffer textbuffer = getText();
        int k = textbuffer.length;
        int l = 0;
        while (l < k) {
            int i1 = l;
            for (; l < k && textbuffer.chars[l] != '\n' && textbuffer.chars[l] != '\r'; l++) { }
            LineInfo lineinfo = lineAt(lineCount);
            lineinfo.start = i1;
            lineinfo.end = l - 1;
            long l1 = measureByMode(drawcontext, i1, l - 1, ai);
            lineinfo.width = unpackSecond(l1);
            lineinfo.height = unpackFirst(l1);
            // Only the last paragraph has no trailing break. Justification skips lines with this
            // flag set, so paragraph ends are not stretched.
            lineinfo.endsWithBreak = l < k;
            lineinfo.stretchCount = 0;
            addLine(lineinfo);
            if (l < k - 1) {
                if (textbuffer.chars[l] == '\n') {
                    if (textbuffer.chars[l + 1] == '\r') {
                        l++;
                    }
                } else if (textbuffer.chars[l] == '\r' && textbuffer.chars[l + 1] == '\n') {
                    l++;
                }
            }
            l++;
        }
    }

    private void wrapWords(DrawContext drawcontext, int i, int j, int ai[]) {
        TextBuffer textbuffer = getText();
        int k = 0;
        int l = textbuffer.length;
        long l1 = measureByMode(drawcontext, 0, 0, ai);
        LineInfo lineinfo = lineAt(k);
        lineinfo.start = 0;
        lineinfo.end = 0;
        lineinfo.width = unpackSecond(l1);
        lineinfo.height = unpackFirst(l1);
        lineinfo.endsWithBreak = false;
        lineinfo.stretchCount = 0;
        // Grows the line one break opportunity at a time. It starts a new line before the segment
        // that overflows, or right after a segment that fits exactly.
        int i1 = nextBreakOpportunity(lineinfo.start, ai) - 1;
        while (i1 < textbuffer.length) {
            long l2 = measureByMode(drawcontext, lineinfo.start, i1, ai);
            if (exceedsLimit(drawcontext, unpackSecond(l2), i, j)) {
                lineinfo = beginLine(drawcontext, lineinfo, i1);
            }
            lineinfo.end = i1;
            lineinfo.width = unpackSecond(l2);
            lineinfo.height = unpackFirst(l2);
            i1++;
            if (isAtLimit(drawcontext, unpackSecond(l2), i, j)) {
                lineinfo = beginLine(drawcontext, lineinfo, i1);
            }
            if (i1 >= textbuffer.length) {
                return;
            }
            i1 = nextBreakOpportunity(i1, ai) - 1;
        }
    }

    private void wrapCharacters(DrawContext drawcontext, int i, int j, int ai[]) {
        TextBuffer textbuffer = getText();
        applyFont(drawcontext, fontAt(0));
        LineInfo lineinfo = lineAt(0);
        lineinfo.start = 0;
        lineinfo.end = 0;
        lineinfo.width = 0;
        lineinfo.height = 0;
        lineinfo.endsWithBreak = false;
        lineinfo.stretchCount = 0;
        int k = 0;
        int i1 = 0;
        do {
            long l = findLineBreak(textbuffer, k, ai);
            int j1 = unpackFirst(l);
            int k1 = unpackSecond(l);
            long l1 = measureByMode(drawcontext, lineinfo.start, j1, ai);
            int i2 = unpackSecond(l1);
            int j2 = unpackFirst(l1);
            // The candidate segment fits. It is accepted, and the line continues unless a hard
            // break ends it or the limit is met exactly.
            if (!exceedsLimit(drawcontext, i2, i, j)) {
                i1 = 1;
                lineinfo.end = j1;
                // A line made only of a break character gets end = -1, so it is treated as empty
                // when drawn or measured.
                if (lineinfo.start == lineinfo.end && (textbuffer.chars[lineinfo.start] == '\n' || textbuffer.chars[lineinfo.start] == '\r')) {
                    lineinfo.end = -1;
                }
                lineinfo.width = i2;
                lineinfo.height = j2;
                lineinfo.endsWithBreak = k1 - 1 >= 0 && k1 - 1 < textbuffer.length && (textbuffer.chars[k1 - 1] == '\n' || textbuffer.chars[k1 - 1] == '\r');
                if (k1 >= textbuffer.length) {
                    addLine(lineinfo);
                    return;
                }
                if (lineinfo.endsWithBreak || isAtLimit(drawcontext, i2, i, j)) {
                    lineinfo = beginLine(drawcontext, lineinfo, k1);
                    i1 = 0;
                }
            } else {
                // The first segment that overflows, after at least one segment has fit, starts a
                // new line at the same position. The continue retries the measurement there.
                if (i1 != 0) {
                    lineinfo = beginLine(drawcontext, lineinfo, k);
                    i1 = 0;
                    continue;
                }
                if (layout.isCharWrap()) {
                    // Nothing fits up to the next word break, so break inside the word.
                    long l2 = measureByMode(drawcontext, lineinfo.start, lineinfo.start, ai);
                    lineinfo.end = lineinfo.start;
                    lineinfo.width = unpackSecond(l2);
                    lineinfo.height = unpackFirst(l2);
                    lineinfo.endsWithBreak = false;
                    lineinfo.stretchCount = 0;
                    // Adds pieces up to each break opportunity until the next piece would
                    // overflow. The next line starts right after the last piece that fit.
                    int j3 = nextBreakOpportunity(lineinfo.start, ai) - 1;
                    long l3 = 0;
                    do {
                        if (j3 >= textbuffer.length) {
                            break;
                        }
                        l3 = measureByMode(drawcontext, lineinfo.start, j3, ai);
                        if (exceedsLimit(drawcontext, unpackSecond(l3), i, j)) {
                            break;
                        }
                        lineinfo.end = j3;
                        lineinfo.width = unpackSecond(l3);
                        lineinfo.height = unpackFirst(l3);
                        j3++;
                        if (j3 >= textbuffer.length) {
                            addLine(lineinfo);
                            return;
                        }
                        j3 = nextBreakOpportunity(j3, ai) - 1;
                    } while (!isAtLimit(drawcontext, unpackSecond(l3), i, j));
                    k = lineinfo.end + 1;
                    // the spaces after the last piece end the line out of its width, as those
                    // after a line's last word do, and the next line begins after them
                    while (k < textbuffer.length && (0x80000 & ai[k]) != 0) {
                        k++;
                    }
                    // a last letter wider than the line ends the text on a line of its own
                    if (k >= textbuffer.length) {
                        addLine(lineinfo);
                        return;
                    }
                    lineinfo = beginLine(drawcontext, lineinfo, k);
                    continue;
                }
                // Without wrapping inside words, a segment that is too wide is placed on its own
                // line and allowed to overflow, so the loop still makes progress.
                lineinfo.end = j1;
                lineinfo.width = i2;
                lineinfo.height = j2;
                lineinfo.endsWithBreak = k1 - 1 >= 0 && k1 - 1 < textbuffer.length && (textbuffer.chars[k1 - 1] == '\n' || textbuffer.chars[k1 - 1] == '\r');
                if (k1 >= textbuffer.length) {
                    addLine(lineinfo);
                    return;
                }
                k = k1;
                lineinfo = beginLine(drawcontext, lineinfo, k1);
                continue;
            }
            k = k1;
        } while (true);
    }

    private int getBaseline(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.getDeviceScale();
        }
        if (context != null) {
            return TextContext.getDefaultDeviceScale();
        } else {
            return 0;
        }
    }

    private int getFontHeight(DrawContext drawcontext) {
        if (drawcontext != null) {
            return drawcontext.getScreenResolution();
        }
        if (context != null) {
            return TextContext.getDefaultScreenResolution();
        } else {
            return 0;
        }
    }

    private void layoutBlock(DrawContext drawcontext, int i, int j) {
        if (!needsRelayout(drawcontext, i, j)) {
            return;
        }
        // For flows 2 and 3 the text runs vertically, so the box height becomes the line length.
        // The same swap must stay in step with needsRelayout.
        switch (getFlowMode(drawcontext)) {
            case 2:
            case 3:
                int k = i;
                i = j;
                j = k;
                break;
        }
        cachedWidth = getBaseline(drawcontext);
        cachedHeight = getFontHeight(drawcontext);
        rangeStart = i;
        rangeEnd = j;
        // Clearing flags here marks the layout as current. addFlags sets flags again to force the
        // next relayout.
        flags = 0;
        lineCount = 0;
        layoutStart = i;
        int ai[] = null;
        if (getText() != null && getText().length > 0) {
            ai = computeLayout(getText());
            // The word-wrap setting selects wrapCharacters and the char-wrap setting selects
            // wrapWords. The dispatch goes by the layout's getters as written, not by the method
            // names.
            if (layout.isWordWrap()) {
                wrapCharacters(drawcontext, i, j, ai);
            } else if (layout.isCharWrap()) {
                wrapWords(drawcontext, i, j, ai);
            } else {
                splitParagraphs(drawcontext, i, j, ai);
            }
        }
        rebuildLines(drawcontext, ai);
    }

    private void drawLines(DrawContext drawcontext, int i, int j, int k, int l, int i1) {
        TextBuffer textbuffer = getText();
        j += i1;
        int j1;
        for (; k <= l; k = j1 + 1) {
            j1 = Math.min(l, endOfLine(k));
            applyFontAt(drawcontext, k);
            drawcontext.drawText(textbuffer, k, (j1 - k) + 1, i, j);
            if (j1 < l) {
                i += measureSegment(drawcontext, k, j1);
            }
        }
    }

    private void drawLine(DrawContext drawcontext, int i, int j, int k) {
        drawLines(drawcontext, i, j, lines[k].start, lines[k].end, lines[k].maxWidth);
    }

    private int nextFlagIndex(int i, int j, int ai[]) {
        while (i <= j) {
            if ((0x80000 & ai[i]) != 0) {
                return i;
            }
            i++;
        }
        return j;
    }

    private void drawLineJustified(DrawContext drawcontext, int i, int j, int k, int l) {
        // Justification applies only when there are stretch positions, the line is not already the
        // target width, and the line does not end in a hard break.
        if (lines[k].stretchCount > 0 && l != lines[k].width && !lines[k].endsWithBreak) {
            int i1 = lines[k].start;
            int j1 = lines[k].end;
            int k1 = lines[k].height;
            TextBuffer textbuffer = getText();
            int ai[] = computeLayout(textbuffer);
            j += lines[k].maxWidth;
            // The spare width is spread over the stretch positions. The remainder goes out one
            // pixel at a time to the first gaps. Example: 17 spare pixels over 5 gaps gives 3
            // each, and the first 2 gaps get 4.
            int l1 = (l - lines[k].width) / lines[k].stretchCount;
            int i2 = (l - lines[k].width) % lines[k].stretchCount;
            while (i1 <= j1) {
                int j2 = nextFlagIndex(i1, j1, ai);
                int k2 = Math.min(j2, Math.min(j1, endOfLine(i1)));
                applyFontAt(drawcontext, i1);
                drawcontext.drawText(textbuffer, i1, (k2 - i1) + 1, i, j);
                if (k2 < j1) {
                    i += measureSegment(drawcontext, i1, k2);
                    if (k2 == j2) {
                        i += l1;
                        if (i2 > 0) {
                            i++;
                            i2--;
                        }
                    }
                }
                i1 = k2 + 1;
            }
        } else {
            drawLine(drawcontext, i, j, k);
        }
    }

    private void drawAlignedLines(DrawContext drawcontext, int i, int j, int k, int l) {
        int i1 = 0;
        int j1 = 0;
        int k1 = layout.getVerticalAlignment();
        int l1 = layout.getHorizontalAlignment();
        if (k1 != 0) {
            int i2 = j;
            int j2 = 0;
            for (int l2 = 0; l2 < lines.length; l2++) {
                j2 += lines[l2].height;
            }

            switch (k1) {
                default:
                    break;

                case 1:
                    j += (l - j2) / 2;
                    break;

                case 2:
                    j += l - j2;
                    break;

                case 3:
                    if (lines.length > 1) {
                        // Vertical justify spreads the spare height between lines, with one fewer
                        // gap than there are lines. A negative gap, from content taller than the
                        // box, is clamped to 0 so lines never overlap.
                        i1 = (l - j2) / (lines.length - 1);
                        j1 = (l - j2) % (lines.length - 1);
                        if (i1 < 0) {
                            i1 = 0;
                            j1 = 0;
                        }
                    }
                    break;
            }
            // Clamp to start keeps the first line from starting above the box top when the content
            // is taller than the box.
            if (i2 > j && layout.isClampToStart()) {
                j = i2;
            }
        }
        for (int k2 = 0; k2 < lines.length; k2++) {
            switch (l1) {
                default:
                    break;

                case 0: // general, as getHorizontalAlignment reports it: left
                case 1:
                    drawLine(drawcontext, i, j, k2);
                    break;

                case 2:
                    drawLine(drawcontext, i + (k - lines[k2].width) / 2, j, k2);
                    break;

                case 3:
                    drawLine(drawcontext, (i + k) - lines[k2].width, j, k2);
                    break;

                case 5:
                    drawLineJustified(drawcontext, i, j, k2, k);
                    break;
            }
            // Moves down by the line height plus the justify gap. One extra pixel is added per
            // line until the remainder is used up.
            j += lines[k2].height + i1;
            if (j1 > 0) {
                j++;
                j1--;
            }
        }

    }

    private void drawRotatedLine(DrawContext drawcontext, int i, int j, int k, int l) {
        int i1 = lines[k].start;
        int j1 = lines[k].end;
        int k1 = lines[k].height;
        TextBuffer textbuffer = getText();
        // The direction argument l is +1 or -1 and sets the rotation to plus or minus 90 degrees
        // (pi/2). The line is first shifted back by the direction times its maxWidth.
        i -= l * lines[k].maxWidth;
        while (i1 <= j1) {
            int l1 = Math.min(j1, endOfLine(i1));
            applyFontAt(drawcontext, i1);
            drawcontext.drawRotatedText(textbuffer, i1, (l1 - i1) + 1, i, j, l * 1.5707963267948966D);
            if (l1 < j1) {
                j += l * measureSegment(drawcontext, i1, l1);
            }
            i1 = l1 + 1;
        }
    }

    private void drawRotatedJustified(DrawContext drawcontext, int i, int j, int k, int l, int i1) {
        if (lines[k].stretchCount > 0 && l != lines[k].width && !lines[k].endsWithBreak) {
            int j1 = lines[k].start;
            int k1 = lines[k].end;
            int l1 = lines[k].height;
            TextBuffer textbuffer = getText();
            int ai[] = computeLayout(textbuffer);
            i -= i1 * lines[k].maxWidth;
            // The per-gap step carries the direction sign, so in the opposite direction it moves
            // the pen backwards along the line.
            int i2 = i1 * ((l - lines[k].width) / lines[k].stretchCount);
            int j2 = (l - lines[k].width) % lines[k].stretchCount;
            while (j1 <= k1) {
                int k2 = nextFlagIndex(j1, k1, ai);
                int l2 = Math.min(k2, Math.min(k1, endOfLine(j1)));
                applyFontAt(drawcontext, j1);
                drawcontext.drawRotatedText(textbuffer, j1, (l2 - j1) + 1, i, j, i1 * 1.5707963267948966D);
                if (l2 < k1) {
                    j += i1 * measureSegment(drawcontext, j1, l2);
                    if (l2 == k2) {
                        j += i2;
                        if (j2 > 0) {
                            j += i1;
                            j2--;
                        }
                    }
                }
                j1 = l2 + 1;
            }
        } else {
            drawRotatedLine(drawcontext, i, j, k, i1);
        }
    }

    private void drawRotatedAligned(DrawContext drawcontext, int i, int j, int k, int l, int i1) {
        int j1 = 0;
        int k1 = 0;
        int l1 = layout.getVerticalAlignment();
        int i2 = layout.getHorizontalAlignment();
        int j2 = 0;
        for (int k2 = 0; k2 < lines.length; k2++) {
            j2 += lines[k2].height;
        }

        int l2 = i;
        switch (i2) {
            default:
                break;

            case 1:
                if (i1 == 1) {
                    i -= k - j2;
                }
                break;

            case 2:
                i -= i1 * ((k - j2) / 2);
                break;

            case 3:
                if (i1 != 1) {
                    i += k - j2;
                }
                break;

            case 5:
                if (lines.length > 1) {
                    j1 = (k - j2) / (lines.length - 1);
                    k1 = (k - j2) % (lines.length - 1);
                }
                break;
        }
        // Clamping keeps text from starting before the box edge on the side set by the direction.
        if (layout.isClampToStart()) {
            if (i1 == 1) {
                if (l2 < i) {
                    i = l2;
                }
            } else if (l2 > i) {
                i = l2;
            }
        }
        for (int i3 = 0; i3 < lines.length; i3++) {
            switch (l1) {
                case 0:
                    if (i1 == 1) {
                        drawRotatedLine(drawcontext, i, j, i3, i1);
                    } else {
                        drawRotatedLine(drawcontext, i, j - (l - lines[i3].width), i3, i1);
                    }
                    break;

                case 1:
                    drawRotatedLine(drawcontext, i, j + i1 * ((l - lines[i3].width) / 2), i3, i1);
                    break;

                case 2:
                    if (i1 == 1) {
                        drawRotatedLine(drawcontext, i, j + (l - lines[i3].width), i3, i1);
                    } else {
                        drawRotatedLine(drawcontext, i, j, i3, i1);
                    }
                    break;

                case 3:
                    drawRotatedJustified(drawcontext, i, j, i3, l, i1);
                    break;
            }
            // Lines move across the box against the direction, one line height plus the justify
            // gap at a time.
            i -= i1 * (lines[i3].height + j1);
            if (k1 > 0) {
                i -= i1;
                k1--;
            }
        }

    }

    private void drawColumn(DrawContext drawcontext, int i, int j, int k, int l) {
        int i1 = 0;
        int j1 = 0;
        if (lines[k].stretchCount > 0 && l != lines[k].width && !lines[k].endsWithBreak) {
            i1 = (l - lines[k].width) / lines[k].stretchCount;
            j1 = (l - lines[k].width) % lines[k].stretchCount;
        }
        int k1 = lines[k].start;
        int l1 = lines[k].end;
        int i2 = lines[k].height;
        int ai[] = computeLayout(getText());
        while (k1 <= l1) {
            // Each word block is drawn centred within the column height, then the pen moves down
            // by the block height.
            int j2 = Math.min(nextBreakOpportunity(k1, ai), l1 + 1) - 1;
            long l2 = measureBlock(drawcontext, k1, j2);
            drawLines(drawcontext, i + (i2 - unpackSecond(l2)) / 2, j, k1, j2, measureMaxWidth(drawcontext, k1, j2));
            j += unpackFirst(l2);
            // A block that contains a stretch position gets the extra justify spacing after it.
            if (i1 != 0 || j1 != 0) {
                boolean flag;
                for (flag = false; !flag && k1 <= j2;) {
                    flag = (ai[k1++] & 0x80000) != 0;
                }

                if (flag) {
                    j += i1;
                    if (j1 > 0) {
                        j++;
                        j1--;
                    }
                }
            }
            k1 = j2 + 1;
        }
    }

    private void drawColumnAligned(DrawContext drawcontext, int i, int j, int k, int l) {
        int i1 = 0;
        int j1 = 0;
        int k1 = layout.getVerticalAlignment();
        int l1 = layout.getHorizontalAlignment();
        // For left alignment without right-to-left, the columns start at the left edge, so the
        // totals are not needed.
        if (l1 != 1 || rightToLeft) {
            int i2 = i;
            int j2 = 0;
            for (int k2 = 0; k2 < lines.length; k2++) {
                j2 += lines[k2].height;
            }

            // Right-to-left starts from the far edge of the content, and the loop subtracts each
            // column's width before drawing it.
            if (rightToLeft) {
                i += j2;
                i2 = i;
            }
            switch (l1) {
                case 3:
                    i += k - j2;
                    break;

                case 2:
                    i += (k - j2) / 2;
                    break;

                case 5:
                    if (lines.length > 1) {
                        i1 = (k - j2) / (lines.length - 1);
                        j1 = (k - j2) % (lines.length - 1);
                    }
                    break;
            }
            if (i2 > i && layout.isClampToStart()) {
                i = i2;
            }
        }
        for (int l2 = 0; l2 < lines.length; l2++) {
            int i3 = j;
            int j3 = lines[l2].width;
            switch (k1) {
                case 3:
                    j3 = l;
                    break;

                case 2:
                    i3 += l - lines[l2].width;
                    break;

                case 1:
                    i3 += (l - lines[l2].width) / 2;
                    break;
            }
            if (rightToLeft) {
                i -= lines[l2].height + i1;
                if (j1 > 0) {
                    i--;
                    j1--;
                }
                drawColumn(drawcontext, i, i3, l2, j3);
            } else {
                drawColumn(drawcontext, i, i3, l2, j3);
                i += lines[l2].height + i1;
                if (j1 > 0) {
                    i++;
                    j1--;
                }
            }
        }

    }

    /**
     * Nothing is drawn for a missing layout, empty text, or a zero or negative size. The clip is
     * pushed only when the preferred size is larger than the box.
     */
    public void paint(DrawContext drawcontext, int i, int j, int k, int l) {
        if (layout == null || getText() == null || getText().length < 1 || k < 1 || l < 1) {
            return;
        }
        int i1 = getPreferredWidth(drawcontext, k, l);
        int j1 = getPreferredHeight(drawcontext, k, l);
        boolean flag = i1 > k || j1 > l;
        if (flag) {
            drawcontext.pushClip(i, j, k, l);
        }
        // A single line with a single font takes the fast path with no line layout.
        if (fitsOnLine(layout)) {
            tempBounds.left = i;
            tempBounds.top = j;
            tempBounds.right = i + k;
            tempBounds.bottom = j + l;
            Font2 font2 = null;
            if (layout.getFontSet() != null && layout.getFontSet().getCount() > 0) {
                font2 = layout.getFont(0);
            }
            layoutAligned(drawcontext, font2, tempBounds, layout.getHorizontalAlignment(), layout.getVerticalAlignment(), layout.getText(), false);
        } else {
            switch (getFlowMode(drawcontext)) {
                case 0:
                    layoutBlock(drawcontext, k, l);
                    drawAlignedLines(drawcontext, i, j, k, l);
                    break;

                case 1:
                    layoutBlock(drawcontext, k, l);
                    drawColumnAligned(drawcontext, i, j, k, l);
                    break;

                case 2:
                    layoutBlock(drawcontext, k, l);
                    // Flow 2 starts at the bottom-left and draws upward (direction -1). Flow 3
                    // starts at the top-right and draws downward (direction +1).
                    drawRotatedAligned(drawcontext, i, j + l, k, l, -1);
                    break;

                case 3:
                    layoutBlock(drawcontext, k, l);
                    drawRotatedAligned(drawcontext, i + k, j, k, l, 1);
                    break;

                default:
                    drawRotatedBlock(drawcontext, i, j, k, l);
                    break;
            }
        }
        if (flag) {
            drawcontext.popClip();
        }
    }

    private boolean needsRelayout(DrawContext drawcontext, int i, int j) {
        // Any pending flag or a change of device scale or screen resolution forces a new layout.
        // After that, only word wrap depends on the box size.
        if (flags != 0 || getBaseline(drawcontext) != cachedWidth || getFontHeight(drawcontext) != cachedHeight) {
            return true;
        }
        if (!layout.isWordWrap()) {
            return false;
        }
        // Rotated flows swap width and height before comparing. This matches the swap that
        // layoutBlock stores in rangeStart and rangeEnd.
        switch (getFlowMode(drawcontext)) {
            case 2:
            case 3:
                int k = i;
                i = j;
                j = k;
                break;
        }
        return i != rangeStart || j != rangeEnd;
    }

    public int getPreferredWidth(DrawContext drawcontext, int i, int j) {
        return unpackSecond(measure(drawcontext, i, j));
    }

    public int getPreferredHeight(DrawContext drawcontext, int i, int j) {
        return unpackFirst(measure(drawcontext, i, j));
    }

    /**
     * Rounds away from zero unless d is within 0.00001 of a whole number. Examples: 3.2 gives 4,
     * -3.2 gives -4, 3.000001 gives 3. When the integer part truncates to 0 (for example 0.4), the
     * "else" branch makes the result -1.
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

    private long measure(DrawContext drawcontext, int i, int j) {
        return measureInternal(drawcontext, i, j, false);
    }

    private double sinAngle;
    private double cosAngle;
    private double tanAngle;
    private double angle;
    private long cachedSize = -1L;
    private Bounds tempBounds = new Bounds();

    private long measureInternal(DrawContext drawcontext, int i, int j, boolean flag) {
        if (layout == null || getText() == null || getText().length < 1) {
            if (layout.getRunCount() != 0 && getFlowMode(drawcontext) == 0) {
                applyFont(drawcontext, layout.getFont(0));
                int l2 = getDescent(drawcontext);
                for (int k3 = 1; k3 < layout.getRunCount(); k3++) {
                    applyFont(drawcontext, layout.getFont(k3));
                    if (getDescent(drawcontext) > l2) {
                        l2 = getDescent(drawcontext);
                    }
                }

                return packRange(l2, 0);
            } else {
                return 0L;
            }
        }
        if (fitsOnLine(layout)) {
            tempBounds.left = 0;
            tempBounds.top = 0;
            tempBounds.right = i;
            tempBounds.bottom = j;
            layoutFast(drawcontext, layout.getFont(0), tempBounds, layout.getText(), 0, layout.getText().length);
            return packRange(tempBounds.bottom, tempBounds.right);
        }
        if (layout.isWordWrap()) {
            switch (getFlowMode(drawcontext)) {
                case 0:
                    if (i < 1) {
                        return 0L;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    if (j < 1) {
                        return 0L;
                    }
                    break;

                default:
                    if (i < 1 || j < 1) {
                        return 0L;
                    }
                    break;
            }
        }
        // The cached size can be reused only when the same inputs that layoutBlock checks are
        // unchanged. A value of -1 means nothing has been measured yet.
        if (cachedSize != -1L && !needsRelayout(drawcontext, i, j)) {
            return cachedSize;
        }
        int k1 = 0;
        int i2 = 0;
        if (getFlowMode(drawcontext) == 4) {
            int j1 = 0;
            applyFont(drawcontext, layout.getFont(0));
            // Even with no text, the height is the tallest run font's height, so an empty
            // single-flow layout still reserves one line of height. Only the tallest font counts,
            // not the sum of all fonts.
            j1 = getDescent(drawcontext);
            for (int k2 = 1; k2 < layout.getRunCount(); k2++) {
                applyFont(drawcontext, layout.getFont(k2));
                if (getDescent(drawcontext) > j1) {
                    j1 = getDescent(drawcontext);
                }
            }

            // Converts the layout rotation from degrees to radians. For example, 45 gives about
            // 0.785, where tan is 1 and sin and cos are both about 0.707.
            angle = ((double) getRotationSpacing(drawcontext) * 3.1415926535897931D) / 180D;
            tanAngle = Math.tan(Math.abs(angle));
            sinAngle = Math.sin(Math.abs(angle));
            cosAngle = Math.cos(Math.abs(angle));
            // Fits a slanted baseline inside the box. The run along the width is height /
            // tan(angle), capped at the box width. When capped, the height is recomputed from the
            // capped width so both stay on the same slope. Example: at 45 degrees in a 100 x 60
            // box, d1 = 60 and d = 60.
            double d = j;
            double d1 = d / tanAngle;
            if (d1 > i) {
                d1 = i;
                d = d1 * tanAngle;
            }
            // The wrap length is the slanted diagonal, shortened by one line height on both axes,
            // so the first line stays inside the box. Example: d1 = d = 60, line height 10, angle
            // 45 degrees: sqrt(2 * (60 - 7.07)^2), which is about 74.
            int l2 = (int) Math.sqrt((d1 - (double) j1 * sinAngle) * (d1 - (double) j1 * sinAngle) + (d - (double) j1 * cosAngle) * (d - (double) j1 * cosAngle));
            // 0x3fffffff stands for an unbounded second extent. It is large, but small enough that
            // adding small offsets does not overflow an int.
            layoutBlock(drawcontext, l2, 0x3fffffff);
            k1 = 0;
            i2 = 0;
            double d2 = 0.0D;
            // Positive and negative angles walk the lines in opposite orders, so that
            // contentOffset always comes from the line that sits at the leading edge.
            if (angle > 0.0D) {
                for (int k3 = 0; k3 < lines.length; k3++) {
                    d2 += (double) lines[k3].height * sinAngle;
                    // roundAway pushes any fractional part away from zero, so the measured box
                    // never falls short of the drawn text.
                    int i4 = roundAway(d2 + (double) lines[k3].width * cosAngle);
                    if (i4 > k1) {
                        k1 = i4;
                    }
                    if (k3 < lines.length - 1) {
                        // Moves along the width by the next line's slanted step. The step is
                        // skipped after the last line, so trailing space is not counted.
                        d2 += (double) lines[k3].height * cosAngle / tanAngle;
                    }
                    // Size of one line's rotated bounding box across the other axis. The largest
                    // over all lines becomes the height.
                    i4 = roundAway((double) lines[k3].width * sinAngle + (double) lines[k3].height * cosAngle);
                    if (i4 > i2) {
                        i2 = i4;
                    }
                }

                contentWidth = (int) (d2 + 0.5D);
                contentOffset = (int) ((double) lines[0].height * cosAngle / tanAngle + 0.5D);
            } else {
                for (int l3 = lines.length - 1; l3 >= 0; l3--) {
                    d2 += (double) lines[l3].height * sinAngle;
                    int j4 = roundAway(d2 + (double) lines[l3].width * cosAngle);
                    if (j4 > k1) {
                        k1 = j4;
                    }
                    if (l3 > 0) {
                        d2 += (double) lines[l3 - 1].height * cosAngle / tanAngle;
                    }
                    j4 = roundAway((double) lines[l3].width * sinAngle + (double) lines[l3].height * cosAngle);
                    if (j4 > i2) {
                        i2 = j4;
                    }
                }

                contentWidth = (int) (d2 + 0.5D);
                contentOffset = (int) ((double) lines[lines.length - 1].height * cosAngle / tanAngle + 0.5D);
            }
        } else {
            contentOffset = 0;
            layoutBlock(drawcontext, i, j);
            switch (getFlowMode(drawcontext)) {
                case 0:
                    for (int l1 = 0; l1 < lines.length;) {
                        i2 += lines[l1].height;
                        // When flag is set, measuring stops at the first line that would overflow
                        // the height. At least one line is always kept, so the result is never
                        // empty just because the box is too small.
                        if (flag && i2 > j && l1 > 0) {
                            i2 -= lines[l1].height;
                            break;
                        }
                        if (lines[l1].width > k1) {
                            k1 = lines[l1].width;
                        }
                        l1++;
                    }

                    contentWidth = i2;
                    break;

                case 1:
                case 2:
                case 3:
                    for (int i1 = 0; i1 < lines.length;) {
                        k1 += lines[i1].height;
                        // This is the same stopping rule as the branch above, but with the axes
                        // swapped for the column and rotated flows.
                        if (flag && k1 > i && i1 > 0) {
                            k1 -= lines[i1].height;
                            break;
                        }
                        if (lines[i1].width > i2) {
                            i2 = lines[i1].width;
                        }
                        i1++;
                    }

                    contentWidth = k1;
                    break;

                default:
                    break;
            }
        }
        // The height goes in the high word and the width in the low word. Callers read them back
        // with unpackFirst and unpackSecond.
        cachedSize = packRange(i2, k1);
        return cachedSize;
    }

    /**
     * Draws one line along the angle. Every advance is split into a sine part on x and a cosine
     * part on y, and the sign of the y part depends on the sign of the angle.
     */
    private void drawLineRotated(DrawContext drawcontext, double d, double d1, int i, int ai[], int j) {
        int k = lines[i].start;
        int l = lines[i].end;
        int i1 = lines[i].height;
        TextBuffer textbuffer = getText();
        int j1 = 0;
        int k1 = 0;
        int k2 = layout.getHorizontalAlignment();
        switch (k2) {
            default:
                break;

            case 3:
            case 2:
                if (lines.length > 1) {
                    double d2 = j - lines[i].width;
                    if (k2 == 2) {
                        d2 /= 2D;
                    }
                    d += sinAngle * d2;
                    if (getRotationSpacing(drawcontext) >= 0) {
                        d1 -= cosAngle * d2;
                    } else {
                        d1 += cosAngle * d2;
                    }
                }
                break;

            case 5:
                if (lines[i].stretchCount >= 1) {
                    // Uses layoutStart, the wrap length passed to layoutBlock, as the target width
                    // for justification.
                    k1 = (layoutStart - lines[i].width) / lines[i].stretchCount;
                    j1 = (layoutStart - lines[i].width) % lines[i].stretchCount;
                }
                break;
        }
        while (k <= l) {
            int l1 = Math.min(l, endOfLine(k));
            int i2 = -1;
            if (j1 != 0 || k1 != 0) {
                i2 = nextFlagIndex(k, l, ai);
                l1 = Math.min(i2, l1);
            }
            applyFontAt(drawcontext, k);
            drawcontext.drawRotatedText(textbuffer, k, (l1 - k) + 1, (int) (d + 0.5D), (int) (d1 + 0.5D), -angle);
            if (l1 < l) {
                int j2 = measureSegment(drawcontext, k, l1);
                d += sinAngle * (double) j2;
                if (angle > 0.0D) {
                    d1 -= cosAngle * (double) j2;
                } else {
                    d1 += cosAngle * (double) j2;
                }
                if (l1 == i2) {
                    if (k1 != 0) {
                        d += sinAngle * (double) k1;
                        if (angle > 0.0D) {
                            d1 -= cosAngle * (double) k1;
                        } else {
                            d1 += cosAngle * (double) k1;
                        }
                    }
                    if (j1 > 0) {
                        d += sinAngle;
                        if (angle > 0.0D) {
                            d1 -= cosAngle;
                        } else {
                            d1 += cosAngle;
                        }
                        j1--;
                    }
                }
            }
            k = l1 + 1;
        }
    }

    private int contentOffset;
    private int contentWidth;

    private void drawRotatedBlock(DrawContext drawcontext, int i, int j, int k, int l) {
        long l1 = measure(drawcontext, k, l);
        int i2 = unpackSecond(l1);
        int j2 = unpackFirst(l1);
        int ai[] = computeLayout(getText());
        int k2 = 0;
        int l2 = 0;
        int j3 = getRotationSpacing(drawcontext);
        // Positive angles anchor the line starts at the bottom of the content; negative angles
        // anchor them at the top.
        switch (layout.getVerticalAlignment()) {
            case 0:
                if (j3 >= 0) {
                    j += j2;
                }
                break;

            case 1:
                if (j3 >= 0) {
                    j += l - ((l - j2) / 2);
                } else {
                    j += (l - j2) / 2;
                }
                break;

            case 2:
                if (j3 >= 0) {
                    j += l;
                } else {
                    j += l - j2;
                }
                break;

            case 3:
                if (j3 >= 0) {
                    j += l;
                }
                break;
        }
        switch (layout.getHorizontalAlignment()) {
            case 3:
                i += k - i2;
                break;

            case 2:
                i += (k - i2) / 2;
                break;

            case 5:
                if (lines.length > 1) {
                    k2 = (k - i2) / (lines.length - 1);
                    l2 = (k - i2) % (lines.length - 1);
                }
                break;
        }
        double d = i;
        if (j3 >= 0) {
            for (int k3 = 0; k3 < lines.length; k3++) {
                int i4 = lines[k3].height - lines[k3].maxWidth;
                drawLineRotated(drawcontext, d + (double) lines[k3].maxWidth * sinAngle, (double) j - (double) i4 * cosAngle, k3, ai, i2);
                if (k3 < lines.length - 1) {
                    // Steps to the next line's start: this line's height along sine, plus the next
                    // line's slanted offset.
                    d += (double) lines[k3].height * sinAngle + ((double) lines[k3 + 1].height * cosAngle) / tanAngle;
                    d += k2;
                    if (l2 > 0) {
                        d += 1.0D;
                        l2--;
                    }
                }
            }

        } else {
            for (int l3 = lines.length - 1; l3 >= 0; l3--) {
                drawLineRotated(drawcontext, d + (double) (lines[l3].height - lines[l3].maxWidth) * sinAngle, (double) j + (double) lines[l3].maxWidth * cosAngle, l3, ai, i2);
                if (l3 > 0) {
                    d += (double) lines[l3].height * sinAngle + ((double) lines[l3 - 1].height * cosAngle) / tanAngle;
                    d += k2;
                    if (l2 > 0) {
                        d += 1.0D;
                        l2--;
                    }
                }
            }

        }
    }

    private TextLayout scratchLayout;

    private TextLayout getScratchLayout() {
        if (scratchLayout == null) {
            scratchLayout = new TextLayout();
            scratchLayout.setPainter(this);
        }
        return scratchLayout;
    }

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
     * The low word of the result holds contentOffset and the high word holds contentWidth. Both
     * are set by the last measure. The fast path instead returns only the font height.
     */
    public long layoutFormat(DrawContext drawcontext, TextLayout textlayout, Bounds bounds, int i) {
        if (fitsOnLine(textlayout)) {
            Font2 font2 = null;
            if (textlayout.getFontSet() != null && textlayout.getFontSet().getCount() > 0) {
                font2 = textlayout.getFont(0);
            }
            if ((i & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textlayout.getText(), 0, textlayout.getText().length);
            } else {
                layoutAligned(drawcontext, font2, bounds, textlayout.getHorizontalAlignment(), textlayout.getVerticalAlignment(), textlayout.getText(), true);
            }
            return packRange(getDescent(drawcontext), 0);
        }
        layout = textlayout;
        // Sets the low 16 flag bits so the next layout or measure cannot reuse a cached result
        // from another layout.
        addFlags(65535);
        if ((i & FLAG_MASK) != 0) {
            // A zero width or height in the bounds turns a fixed-box measure into an unbounded
            // measure along that axis, through the 0x2000 or 0x8000 bit.
            if ((i & 0x200) != 0 && (bounds.getWidth() > 0 || bounds.getHeight() > 0)) {
                if (bounds.getWidth() == 0) {
                    i = i & -513 | 8192;
                }
                if (bounds.getHeight() == 0) {
                    i = i & -513 | 32768;
                }
            }
            if ((i & 0x1000) != 0) {
                bounds.right = bounds.left + getPreferredWidth(drawcontext, 0x3fffffff, bounds.getHeight());
            } else if ((i & 0x4000) != 0) {
                bounds.bottom = bounds.top + getPreferredHeight(drawcontext, bounds.getWidth(), 0x3fffffff);
                if (layout.getRotation() != 0) {
                    placeByWidth(drawcontext, bounds);
                }
            } else if ((i & 0x2000) != 0) {
                long l = measure(drawcontext, 0x3fffffff, bounds.getHeight());
                bounds.right = bounds.left + unpackSecond(l);
                bounds.bottom = bounds.top + unpackFirst(l);
            } else if ((i & 0x8000) != 0) {
                long l1 = measure(drawcontext, bounds.getWidth(), 0x3fffffff);
                bounds.right = bounds.left + unpackSecond(l1);
                bounds.bottom = bounds.top + unpackFirst(l1);
            } else if ((i & 0x200) != 0) {
                long l2 = measure(drawcontext, bounds.getWidth(), bounds.getHeight());
                if ((i & 0x800) != 0) {
                    bounds.right = bounds.left + unpackSecond(l2);
                    bounds.bottom = bounds.top + unpackFirst(l2);
                } else {
                    bounds.bottom = bounds.top + unpackFirst(l2);
                }
            } else if ((i & 0x1000000) != 0) {
                placeByWidth(drawcontext, bounds);
            } else if ((i & 0x2000000) != 0) {
                placeByHeight(drawcontext, bounds);
            } else if ((i & 0x4000000) != 0) {
                long l3 = measureInternal(drawcontext, bounds.getWidth(), bounds.getHeight(), true);
                bounds.right = bounds.left + unpackSecond(l3);
                bounds.bottom = bounds.top + unpackFirst(l3);
            }
        } else {
            boolean flag = false;
            if ((i & 0x400) != 0) {
                long l4 = measure(drawcontext, bounds.getWidth(), bounds.getHeight());
                flag = unpackSecond(l4) > bounds.getWidth() || unpackFirst(l4) > bounds.getHeight();
            }
            if (flag) {
                drawcontext.pushClipBounds(bounds);
            }
            paint(drawcontext, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            if (flag) {
                drawcontext.popClip();
            }
        }
        // The painter does not hold on to the layout after the call.
        layout = null;
        return packRange(contentWidth, contentOffset);
    }

    // Binary search for the smallest width whose height still fits.
    private void placeByHeight(DrawContext drawcontext, Bounds bounds) {
        int i = bounds.getWidth();
        int j = bounds.getHeight();
        long l = measure(drawcontext, i, 0x3fffffff);
        if (unpackFirst(l) < j && unpackSecond(l) <= i) {
            int k = 0;
            int i1 = i - 1;
            int j1 = i;
            do {
                if (k > i1) {
                    break;
                }
                int k1 = (k + i1) / 2;
                long l1 = measure(drawcontext, k1, 0x3fffffff);
                if (unpackSecond(l1) > k1) {
                    break;
                }
                if (unpackFirst(l1) > j) {
                    i1 = k1 - 1;
                } else {
                    if (k1 < j1) {
                        j1 = k1;
                    }
                    k = k1 + 1;
                }
            } while (true);
            l = measure(drawcontext, j1, 0x3fffffff);
            bounds.right = bounds.left + unpackSecond(l);
            bounds.bottom = bounds.top + unpackFirst(l);
        } else {
            bounds.right = bounds.left + unpackSecond(l);
            bounds.bottom = bounds.top + unpackFirst(l);
        }
    }

    // Binary search for the smallest height whose width still fits.
    private void placeByWidth(DrawContext drawcontext, Bounds bounds) {
        int i = bounds.getWidth();
        int j = bounds.getHeight();
        long l = measure(drawcontext, 0x3fffffff, j);
        if (unpackFirst(l) <= j && unpackSecond(l) < i) {
            int k = 0;
            int i1 = j - 1;
            int j1 = j;
            do {
                if (k > i1) {
                    break;
                }
                int k1 = (k + i1) / 2;
                long l1 = measure(drawcontext, 0x3fffffff, k1);
                if (unpackFirst(l1) > k1) {
                    break;
                }
                if (unpackSecond(l1) > i) {
                    i1 = k1 - 1;
                } else {
                    if (k1 < j1) {
                        j1 = k1;
                    }
                    k = k1 + 1;
                }
            } while (true);
            l = measure(drawcontext, 0x3fffffff, j1);
            bounds.right = bounds.left + unpackSecond(l);
            bounds.bottom = bounds.top + unpackFirst(l);
        } else {
            bounds.right = bounds.left + unpackSecond(l);
            bounds.bottom = bounds.top + unpackFirst(l);
        }
    }

    /**
     * Bits are tested in order 1, 4, 2, 8, so the earliest set bit wins. If none is set, the
     * result is 1.
     */
    private int getHAlign(int i) {
        if ((i & 1) != 0) {
            return 1;
        }
        if ((i & 4) != 0) {
            return 3;
        }
        if ((i & 2) != 0) {
            return 2;
        }
        return (i & 8) == 0 ? 1 : 5;
    }

    private int getVAlign(int i) {
        if ((i & 0x10) != 0) {
            return 0;
        }
        if ((i & 0x40) != 0) {
            return 2;
        }
        return (i & 0x20) == 0 ? 0 : 1;
    }

    /**
     * Simple means: not justified, no rotation byte in bits 16 to 23, and wrapping not requested
     * unless 0x80 cancels it.
     */
    private boolean isSimple(int i) {
        return isWrapMode(getHAlign(i)) && ((i >>> 16) & 0xff) == 0 && (((i & 0x100) == 0) || (i & 0x80) != 0);
    }

    private boolean isWrapMode(int i) {
        return i == 1 || i == 3 || i == 2;
    }

    public long layoutText(DrawContext drawcontext, TextBuffer textbuffer, Bounds bounds, int i, FontSet fontset) {
        if (isSimple(i) && isPlainFontSet(fontset) && isSingleLine(textbuffer, 0, textbuffer.length)) {
            Font2 font2 = fontset == null ? null : fontset.getFont(0);
            if ((i & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textbuffer, 0, textbuffer.length);
            } else {
                layoutAligned(drawcontext, font2, bounds, getHAlign(i), getVAlign(i), textbuffer, true);
            }
            return packRange(getDescent(drawcontext), 0);
        }
        TextLayout textlayout = getScratchLayout();
        FontSet fontset1 = null;
        boolean flag = fontset != null;
        if (flag) {
            textlayout.setText(textbuffer);
            fontset1 = textlayout.getBaseFontSet();
            textlayout.setFontSet(fontset);
        } else {
            textlayout.setTextAndFont(textbuffer, getDefaultFont(drawcontext));
        }
        textlayout.setWordWrap((i & 0x100) != 0 && (i & 0x80) == 0);
        textlayout.setCharWrap((i & 0x100) != 0 && (i & 0x80) == 0);
        textlayout.setHorizontalAlignment(getHAlign(i));
        textlayout.setVerticalAlignment(getVAlign(i));
        // The rotation byte stores the angle plus 91, so 0 means unrotated. For example, 136 gives
        // 45 degrees and 1 gives -90.
        int j = i >>> 16 & 0xff;
        textlayout.setRotation(j != 0 ? j - 91 : 0);
        // Clamp to start is turned on only for unrotated text.
        textlayout.setClampToStart(textlayout.getRotation() == 0);
        long l = layoutFormat(drawcontext, textlayout, bounds, i);
        // The caller's font set is swapped back out so the reused scratch layout does not keep it.
        if (flag) {
            textlayout.setFontSet(fontset1);
        }
        return l;
    }

    public long layoutWithFormat(DrawContext drawcontext, TextBuffer textbuffer, Bounds bounds, TextFormat textformat, int i) {
        if (isSimple(i) && isSimpleFormat(textformat) && isSingleLine(textbuffer, 0, textbuffer.length)) {
            Font2 font2 = textformat == null || textformat.getFontSet() == null ? null : textformat.getFont(0);
            if ((i & FLAG_MASK) != 0) {
                layoutFast(drawcontext, font2, bounds, textbuffer, 0, textbuffer.length);
            } else {
                layoutAligned(drawcontext, font2, bounds, getHAlign(i), getVAlign(i), textbuffer, true);
            }
            return packRange(getDescent(drawcontext), 0);
        }
        TextLayout textlayout = getScratchLayout();
        textlayout.setText(textbuffer);
        // The format is applied to the scratch layout's fonts only when it differs, followed by
        // invalidate(255).
        if (!textlayout.sameFormat(textformat)) {
            textlayout.getFormat().copyFrom(textformat);
            textlayout.invalidate(255);
        }
        if (textlayout.getRunCount() == 0) {
            textlayout.setFont(getDefaultFont(drawcontext));
        }
        return layoutFormat(drawcontext, textlayout, bounds, i);
    }

    public void drawText(DrawContext drawcontext, int i, int j, TextBuffer textbuffer, int k, int l, FontSet fontset) {
        if (l <= 0) {
            return;
        }
        if (isSingleLine(textbuffer, k, l)) {
            if (fontset == null) {
                drawTextFast(drawcontext, null, i, j, textbuffer, k, l);
                return;
            }
            if (isPlainFontSet(fontset)) {
                drawTextFast(drawcontext, fontset.getFont(0), i, j, textbuffer, k, l);
                return;
            }
        }
        TextLayout textlayout = getScratchLayout();
        if (k == 0 && l == textbuffer.length) {
            textlayout.setText(textbuffer);
        } else {
            // A sub-range is copied into the scratch layout as its own string, so offsets inside
            // the layout start at 0.
            textlayout.setTextString(textbuffer.toString().substring(k, k + l));
        }
        FontSet fontset1 = null;
        boolean flag = fontset != null;
        if (flag) {
            fontset1 = textlayout.getBaseFontSet();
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
        // Very large bounds with flag 0 make layoutFormat paint without wrapping or clipping.
        scratchBounds.setBounds(i, j, 0x3fffffff, 0x3fffffff);
        layoutFormat(drawcontext, textlayout, scratchBounds, 0);
        if (flag) {
            textlayout.setFontSet(fontset1);
        }
    }

    /**
     * A tab also counts as a break here, so tabbed text goes through the full layout path.
     */
    private boolean isSingleLine(TextBuffer textbuffer, int i, int j) {
        for (int k = i + j; i < k; i++) {
            char c = textbuffer.chars[i];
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

    private boolean fitsOnLine(TextLayout textlayout) {
        return isSimpleFormat(textlayout.getFormat()) && isSingleLine(textlayout.getText(), 0, textlayout.getText().length);
    }

    private void drawTextFast(DrawContext drawcontext, Font2 font2, int i, int j, TextBuffer textbuffer, int k, int l) {
        if (font2 != null) {
            applyFont(drawcontext, font2);
        }
        drawcontext.drawText(textbuffer, k, l, i, j + drawcontext.getAscent());
    }

    private void layoutFast(DrawContext drawcontext, Font2 font2, Bounds bounds, TextBuffer textbuffer, int i, int j) {
        if (font2 != null) {
            applyFont(drawcontext, font2);
        }
        bounds.right = bounds.left + measureText(drawcontext, textbuffer, i, j);
        bounds.bottom = bounds.top + getDescent(drawcontext);
    }

    private Bounds workBounds = new Bounds();
    private Bounds scratchBounds;
    private boolean rightToLeft;
    private int layoutStart;

    private void layoutAligned(DrawContext drawcontext, Font2 font2, Bounds bounds, int i, int j, TextBuffer textbuffer, boolean flag) {
        if (flag) {
            workBounds.copyFrom(bounds);
            layoutFast(drawcontext, font2, workBounds, textbuffer, 0, textbuffer.length);
            // The clip is pushed only when the text overflows the bounds, and it is popped after
            // drawing.
            flag = bounds.getWidth() < workBounds.getWidth() || bounds.getHeight() < workBounds.getHeight();
            if (flag) {
                drawcontext.pushClipBounds(bounds);
            }
        }
        int k = bounds.left;
        int l = bounds.top;
        switch (i) {
            case 3:
                k += bounds.getWidth() - measureText(drawcontext, textbuffer, 0, textbuffer.length);
                break;

            case 2:
                k += (bounds.getWidth() - measureText(drawcontext, textbuffer, 0, textbuffer.length)) / 2;
                break;
        }
        switch (j) {
            case 1:
                // Vertical centring uses the font height, not the ascent.
                l += (bounds.getHeight() - getDescent(drawcontext)) / 2;
                break;

            case 2:
                l += bounds.getHeight() - getDescent(drawcontext);
                break;
        }
        drawTextFast(drawcontext, font2, k, l, textbuffer, 0, textbuffer.length);
        if (flag) {
            drawcontext.popClip();
        }
    }

    public String toString() {
        return super.toString();
    }



    private int scale = 1;

    /** The units of the layout per device unit, such as 20 for twips. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
