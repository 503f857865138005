/*
 * Adapts a ChartState to the Book2 settings interface and builds the PagedView that prints or
 * previews the job. Every getter and setter that touches the state runs between beginJob and
 * endJob, and the try/finally makes endJob run even when the state call throws. Values cross the
 * interface in points and are stored in the state either divided by 72 or as twentieths rounded to
 * an int. execute hands control to the PagedView, which reads and fills these settings through
 * Book2 while it lays out pages.
 */
package com.f1j.paint;

import com.f1j.mvc.Adapter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public abstract class AbstractPaintJob
        extends Obj
        implements Book2 {
    private boolean previewing;
    /**
     * Created once in the constructor and passed this object as its Book2.
     */
    private PagedView job;
    private int endPage;
    private int startPage;
    /**
     * All reads and writes of it happen between beginJob and endJob.
     */
    protected ChartState state;

    /**
     * preview selects the adapter's preview job; otherwise a print job is made for doc.
     */
    public AbstractPaintJob(Adapter adapter, ChartState chartState, boolean preview, Object doc) {
        if (preview) {
            this.job = adapter.createPreviewJob(this);
        } else {
            this.job = adapter.createPrintJob(this, doc);
        }
        // 0xFFFFFFFF is the int -1, and PagedView.layoutWithDefaults treats any negative page as
        // unset and replaces it with its default.
        this.endPage = 0xFFFFFFFF;
        this.startPage = 0xFFFFFFFF;
        this.state = chartState;
    }

    public abstract void beginJob();

    public abstract void endJob();

    public void execute(boolean quiet, boolean ignorePageBreaks) throws F1Exception {
        // With no job there is nothing to run, so a general F1 exception is thrown.
        if (this.job == null) {
            Obj.throwF1General();
        }
        this.job.execute(quiet, ignorePageBreaks);
    }

    /**
     * Reads the value setPaperWidth stored as points divided by 72 and multiplies it back, e.g.
     * 612 is stored as 8.5 and returned as 612.
     */
    public double getPageWidth() {
        this.beginJob();
        try {
            return this.toPoints(this.state.getBottomMargin());
        } finally {
            this.endJob();
        }
    }

    /**
     * Returns the state's left margin times 72, the value setPaperHeight stored as points divided
     * by 72.
     */
    public double getPageHeight() {
        this.beginJob();
        try {
            return this.toPoints(this.state.getLeftMargin());
        } finally {
            this.endJob();
        }
    }

    public int getPageCount() {
        this.beginJob();
        try {
            return this.state.getPageCount();
        } finally {
            this.endJob();
        }
    }

    /**
     * Reports the state flag as 1 or 0 and never returns a negative value.
     */
    public int getOption() {
        this.beginJob();
        try {
            return this.state.getFlag() ? 1 : 0;
        } finally {
            this.endJob();
        }
    }

    public double getMarginLeft() {
        this.beginJob();
        try {
            // a landscape page is as high as the paper is wide, and as wide as it is high
            return this.toTwips(this.state.getFlag() ? this.state.getPaperWidth() : this.state.getPaperHeight());
        } finally {
            this.endJob();
        }
    }

    /**
     * Reads the opposite stored dimension from getMarginLeft for the same flag, and divides the
     * twentieths by 20.
     */
    public double getMarginTop() {
        this.beginJob();
        try {
            return this.toTwips(this.state.getFlag() ? this.state.getPaperHeight() : this.state.getPaperWidth());
        } finally {
            this.endJob();
        }
    }

    public double getMarginRight() {
        this.beginJob();
        try {
            return this.toPoints(this.state.getRightMargin());
        } finally {
            this.endJob();
        }
    }

    public double getMarginBottom() {
        this.beginJob();
        try {
            // Reads back the first value setBottomMargin passed to setMargins, scaled by 72.
            return this.toPoints(this.state.getTopMargin());
        } finally {
            this.endJob();
        }
    }

    public boolean isPreviewing() {
        return this.previewing;
    }

    public void onProgress(int pageNum) {
    }

    public void setPaperWidth(double pts) {
        this.beginJob();
        try {
            this.state.setBottomMargin(this.toInches(pts));
        } finally {
            this.endJob();
        }
    }

    public void setPreviewing(boolean on) {
        this.beginJob();
        try {
            // Both fields change together, so turning preview on clears state.printing and turning
            // it off sets it.
            this.previewing = on;
            this.state.printing = !on;
        } finally {
            this.endJob();
        }
    }

    public void setPaperHeight(double pts) {
        this.beginJob();
        try {
            // setMargins takes two values, so the current top margin is read and passed back
            // unchanged while only the second value is replaced.
            this.state.setMargins(this.state.getTopMargin(), this.toInches(pts));
        } finally {
            this.endJob();
        }
    }

    public void setOption(int option) {
        this.beginJob();
        try {
            // The option is stored as the page count, which getPageCount returns and PagedView
            // uses as its stride.
            this.state.setPageCount(option);
        } finally {
            this.endJob();
        }
    }

    public void setFlag(int flag) {
        this.beginJob();
        try {
            // Any value other than 1 clears the flag, e.g. 0, 2 or -1.
            this.state.setFlag(flag == 1);
        } finally {
            this.endJob();
        }
    }

    /**
     * The paper height, given in points and kept in twips. For example, 1.5 is stored as 30, and
     * getMarginLeft divides by 20 to return 1.5.
     */
    public void setLeftMargin(double twips) {
        this.beginJob();
        try {
            this.state.setPaperHeight(this.roundTwips(twips));
        } finally {
            this.endJob();
        }
    }

    public void setTopMargin(double twips) {
        this.beginJob();
        try {
            // The paper width, kept in twips like the height.
            this.state.setPaperWidth(this.roundTwips(twips));
        } finally {
            this.endJob();
        }
    }

    public void setRightMargin(double pts) {
        this.beginJob();
        try {
            this.state.setRightMargin(this.toInches(pts));
        } finally {
            this.endJob();
        }
    }

    public void setBottomMargin(double pts) {
        this.beginJob();
        try {
            // Keeps the current left margin as the second argument and replaces only the first
            // value.
            this.state.setMargins(this.toInches(pts), this.state.getLeftMargin());
        } finally {
            this.endJob();
        }
    }

    /**
     * The page range lives in this object rather than in the state, so these accessors skip
     * beginJob and endJob.
     */
    public int getEndPage() {
        return this.endPage;
    }

    public int getStartPage() {
        return this.startPage;
    }

    public void setEndPage(int p) {
        this.endPage = p;
    }

    public void setStartPage(int p) {
        this.startPage = p;
    }

    public boolean isPrinterSelected() {
        this.beginJob();
        try {
            // The state keeps the inverse flag.
            return !this.state.noPrinterSettings;
        } finally {
            this.endJob();
        }
    }

    public void setPrinterSelected(boolean selected) {
        this.beginJob();
        try {
            this.state.noPrinterSettings = !selected;
        } finally {
            this.endJob();
        }
    }

    /**
     * Multiplies by 72, and toInches divides by 72, so a round trip returns the input up to
     * floating-point error.
     */
    public double toPoints(double inches) {
        return inches * 72.0;
    }

    public double toInches(double points) {
        return points / 72.0;
    }

    public double toTwips(double points) {
        return points / 20.0;
    }

    /**
     * Adding 0.5 before the cast rounds non-negative input to the nearest twentieth, e.g. 1.52
     * gives 30.4 plus 0.5, truncated to 30.
     */
    public int roundTwips(double twips) {
        return (int) (twips * 20.0 + 0.5);
    }

    // Scales a value given in points by the resolution, rounded to the nearest integer.
    public int toPixels(int twips, double dpi) {
        // e.g. 36 at 96 dpi gives 36 times 96 divided by 72, which is 48, plus 0.5, cast to 48.
        return (int) (twips * dpi / 72.0 + 0.5);
    }

    /**
     * Scales the context's horizontal resolution by ppi through toPixels, and the height variant
     * does the same with the vertical resolution.
     */
    public int elementWidthPixels(DrawContext ctx, double ppi) {
        return this.toPixels(ctx.getResolutionX(), ppi);
    }

    public int elementHeightPixels(DrawContext ctx, double ppi) {
        return this.toPixels(ctx.getResolutionY(), ppi);
    }

    public int elementWidthTwips(DrawContext ctx, double ppi) {
        // Multiplies the resolution by ppi directly, without toPixels' division by 72, and rounds
        // the same way, e.g. 96 and 1.5 give 144.
        return (int) (ctx.getResolutionX() * ppi + 0.5);
    }

    public int elementHeightTwips(DrawContext ctx, double ppi) {
        return (int) (ctx.getResolutionY() * ppi + 0.5);
    }

    public abstract void layoutElement(DrawContext ctx, int page);

    public abstract int getElementSize(DrawContext ctx);
}
