package com.f1j.paint;

import com.f1j.mvc.Adapter;
import com.calnodor.util.F1Exception;

/**
 * Prints a model as a paint job: the adapter's print job (a PrinterJob) asks prepare for the page
 * count and paintChart for each page. Sizes and margins are in twips; the subclass locks its model
 * and paints it.
 */
public abstract class ViewPainter extends AbstractPaintJob {
    protected PaintFormat style;
    /**
     * Read once per painter. fromPixels and toPixels use it, while toDeviceX and toDeviceY use the
     * draw context's resolution.
     */
    private int resolution = TextContext.getDefaultScreenResolution();

    /** printing is true for a preview job; imagePainter is the print job handed on (a PrinterJob or null). */
    public ViewPainter(Adapter adapter, PaintFormat style, boolean printing, Object imagePainter) {
        super(adapter, new ChartState(), printing, imagePainter);
        this.style = style;
    }

    public abstract void lock();

    public abstract void unlock();

    /** Gets ready to paint; the number of pages, 0 when there is nothing to paint. */
    public abstract int prepare(DrawContext dc);

    public abstract void paintChart(DrawContext dc, int index);

    public void beginJob() {
        // The model stays locked from beginJob to endJob, across every page painted.
        lock();
    }

    public void endJob() {
        unlock();
    }

    public int getElementSize(DrawContext dc) {
        return prepare(dc);
    }

    public void layoutElement(DrawContext dc, int page) {
        paintChart(dc, page);
    }

    /** Prints the model, with the print dialog first when showDialog is set. */
    public void update(boolean showDialog, boolean now) throws F1Exception {
        execute(showDialog, now);
    }

    public double getTopMargin() {
        // The state keeps the margin in inches; there are 1440 twips to the inch.
        return state.topMargin * 1440;
    }

    public double getLeftMargin() {
        return state.leftMargin * 1440;
    }

    public double getBottomMargin() {
        return state.bottomMargin * 1440;
    }

    public double getRightMargin() {
        return state.rightMargin * 1440;
    }

    /** The page width: the paper's, in points, as twips. */
    public double getWidth() {
        return getMarginTop() * 20;
    }

    public double getHeight() {
        return getMarginLeft() * 20;
    }

    public double fromPixels(int pixels) {
        // Example: 96 pixels at 96 per inch give 1440 twips, one inch.
        return pixels * 1440.0 / resolution;
    }

    public int toPixels(double twips) {
        // The 0.5 rounds a non-negative result to the nearest pixel. Example: 10 twips at 96 per
        // inch is 0.667, which gives 1.
        return (int) (twips * resolution / 1440.0 + 0.5);
    }

    public int toDeviceX(DrawContext dc, double twips) {
        return (int) (twips * dc.getResolutionX() / 1440.0 + 0.5);
    }

    public int toDeviceY(DrawContext dc, double twips) {
        return (int) (twips * dc.getResolutionY() / 1440.0 + 0.5);
    }
}
