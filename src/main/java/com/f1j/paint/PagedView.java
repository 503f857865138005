/*
 * Holds what a page job works with: the Book2 settings source, the adapter, a group, and the page
 * count and stride worked out during layout. Subclasses supply execute, computeCount and
 * handleError. layoutWithDefaults fills unset settings, checks that the margins fit, then sets
 * count and stride, and reports each problem through handleError.
 */
package com.f1j.paint;

import com.f1j.mvc.Adapter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

public abstract class PagedView
        extends Obj {
    protected DrawContext element;
    protected Book2 job;
    protected Adapter adapter;
    protected Group group;
    protected int count;
    protected int start;
    protected int stride;
    protected int offsetX;
    protected int offsetY;

    public PagedView(Book2 job, Adapter adapter, Group group) {
        // -1 marks each layout value as not yet worked out, and layoutWithDefaults sets count and
        // stride.
        this.start = -1;
        this.count = -1;
        this.stride = -1;
        this.offsetX = -1;
        this.offsetY = -1;
        this.job = job;
        this.adapter = adapter;
        this.group = group;
    }

    public abstract void execute(boolean quiet, boolean ignorePageBreaks) throws F1Exception;

    protected abstract void handleError(int error) throws F1Exception;

    protected abstract int computeCount() throws F1Exception;

    // Fills every unset (negative) job setting with the given default, then validates the layout.
    protected void layoutWithDefaults(double defaultTop, double defaultLeft, double defaultPaperH,
            double defaultBottom, double defaultRight, double defaultPaperW,
            int defaultStartPage, int defaultEndPage,
            int defaultPageCount, int defaultOption) throws F1Exception {
        // Read before any setter runs, so the end of the method can tell whether this layout
        // turned preview on.
        boolean wasPreviewing = this.job.isPreviewing();
        if (this.job.getMarginTop() < 0.0) {
            this.job.setTopMargin(defaultTop);
        }
        if (this.job.getMarginLeft() < 0.0) {
            this.job.setLeftMargin(defaultLeft);
        }
        if (this.job.getPageHeight() < 0.0) {
            this.job.setPaperHeight(defaultPaperH);
        }
        if (this.job.getMarginBottom() < 0.0) {
            this.job.setBottomMargin(defaultBottom);
        }
        if (this.job.getMarginRight() < 0.0) {
            this.job.setRightMargin(defaultRight);
        }
        if (this.job.getPageWidth() < 0.0) {
            this.job.setPaperWidth(defaultPaperW);
        }
        if (this.job.getStartPage() < 0) {
            this.job.setStartPage(defaultStartPage);
        }
        if (this.job.getEndPage() < 0) {
            this.job.setEndPage(defaultEndPage);
        }
        if (this.job.getPageCount() < 0) {
            this.job.setOption(defaultPageCount);
        }
        if (this.job.getOption() < 0) {
            this.job.setFlag(defaultOption);
        }
        // Each pair of margins must leave room on the page, so getPageHeight plus getMarginRight
        // must stay below getMarginTop, and getMarginBottom plus getPageWidth below getMarginLeft,
        // with equality also failing; e.g. 72 plus 72 against 612 passes.
        if (this.job.getPageHeight() + this.job.getMarginRight() >= this.job.getMarginTop() ||
                this.job.getMarginBottom() + this.job.getPageWidth() >= this.job.getMarginLeft()) {
            // If handleError returns instead of throwing, the remaining steps still run.
            this.handleError(22);
        }
        try {
            this.count = this.computeCount();
        } catch (F1Exception e) {
            // The exception's error code is passed on, so computeCount's failures go through the
            // same handler.
            this.handleError(e.getError());
        }
        if (this.count <= 0) {
            this.handleError(21);
        }
        // The page count becomes the stride, raised to 1 when it is zero or negative.
        this.stride = this.job.getPageCount();
        if (this.stride <= 0) {
            this.stride = 1;
        }
        // Preview that was off on entry is switched back off, which also sets state.printing in
        // AbstractPaintJob.
        if (!wasPreviewing && this.job.isPreviewing()) {
            this.job.setPreviewing(false);
        }
    }
}
