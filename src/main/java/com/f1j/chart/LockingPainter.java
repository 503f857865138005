/*
 * Paints a chart model into a drawing context while holding the model's lock, with each release in
 * a finally block so an exception during painting still unlocks. paintChart subtracts the margins
 * and sizes the chart by the model's style: natural size, an aspect-fitted zoom, or the full area.
 * It then centers the chart where asked and hands origin, size and zoom to a new ChartRenderer.
 * snapToGrid does the aspect-ratio fit for style 2.
 */
package com.f1j.chart;

import com.f1j.mvc.Adapter;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.IntPoint;
import com.f1j.paint.ViewPainter;

/**
 * A painter that renders a chart model while holding the model's lock.
 */
public class LockingPainter extends ViewPainter {
    private ChartModel2 owner;

    public LockingPainter(ChartModel2 owner, Adapter adapter, Object imagePainter) {
        super(adapter, owner.getFormatCache(), false, imagePainter);

        this.owner = owner;
    }

    /**
     * Acquires the lock of the owning model.
     */
    public void lock() {
        this.owner.getLock();
    }

    public int prepare(DrawContext dc) {
        this.lock();

        try {
            // There is nothing to prepare beyond taking the lock; the result is always 1.
            return 1;
        } finally {
            this.unlock();
        }
    }

    public void paintChart(DrawContext dc, int index) {
        this.lock();

        try {
            double top = this.getTopMargin();
            double left = this.getLeftMargin();
            double bottom = this.getBottomMargin();
            double right = this.getRightMargin();
            // Drawable area after the margins; nothing is drawn when it has no width or height.
            double width = this.getWidth() - left - right;
            double height = this.getHeight() - top - bottom;
            if (width > 0.0D && height > 0.0D) {
                double w = width;
                double h = height;
                double x = left;
                double y = top;
                int zoom = 100;

                boolean centerHorizontally = false;
                boolean centerVertically = false;

                ChartStyle opts = this.owner.getFormatCache();

                switch(opts.style) {
                // Natural size of the model, capped to the area and centered as the style options
                // say.
                case 0:
                default:
                    BoundsRect bounds = this.owner.getBounds();
                    w = Math.min(width, this.fromPixels(bounds.width));
                    h = Math.min(height, this.fromPixels(bounds.height));
                    centerHorizontally = opts.horizontallyCentered;
                    centerVertically = opts.verticallyCentered;
                    break;
                // Scales to the largest size with the model's aspect ratio that fits, centers it,
                // and passes the zoom to the renderer.
                case 2:
                    IntPoint point = new IntPoint();
                    point.set(this.toPixels(width), this.toPixels(height));
                    zoom = this.snapToGrid(point);
                    w = this.fromPixels(point.x);
                    h = this.fromPixels(point.y);
                    centerHorizontally = true;
                    centerVertically = true;
                    break;
                // Stretches to the whole area at 100%.
                case 3:
                    w = width;
                    h = height;
                }

                // Half of the unused width or height offsets the origin.
                if (centerHorizontally) {
                    x += (width - w) / 2.0D;
                }

                if (centerVertically) {
                    y += (height - h) / 2.0D;
                }

                ChartRenderer renderer = new ChartRenderer(this.owner);

                // Origin and size are converted to device units for the context.
                dc.setOrigin(this.toDeviceX(dc, x), this.toDeviceY(dc, y));
                renderer.setSize(this.toDeviceX(dc, w), this.toDeviceY(dc, h));
                renderer.setScalePercent(zoom);

                renderer.paint2(dc);
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * Releases the lock of the owning model.
     */
    public void unlock() {
        this.owner.releaseLock();
    }

    /**
     * Fits the given size to the aspect ratio of the model and returns the zoom
     * in percent.
     */
    private int snapToGrid(IntPoint point) {

        // Check if the size of model fits horizontally or vertically.
        BoundsRect bounds = this.owner.getBounds();
        int width = bounds.width;
        int height = bounds.height;
        int desiredX = point.x;
        int desiredY = point.y;
        // defaultX is the width that matches desiredY at the model's aspect ratio, and defaultY is
        // the height that matches desiredX; a rounded result one pixel over is pulled back.
        int defaultX = (int)((double)width / height * desiredY + 0.5D);
        if (defaultX - 1 == desiredX) {
            --defaultX;
        }

        int defaultY = (int)(desiredX / ((double)width / height) + 0.5D);
        if (defaultY - 1 == desiredY) {
            --defaultY;
        }

        int extraX = desiredX - defaultX;
        int extraY = desiredY - defaultY;
        double zoom;
        // Uses the full desired height when the matching width fits and leaves no more spare than
        // the other way round. Example: model 200x100 and desired 300x120 give defaultX 240,
        // defaultY 150, extraX 60 and extraY -30, so zoom is 1.2, the size is 240x120, and the
        // method returns 120.
        if (extraX >= 0 && (extraY < 0 || extraX <= extraY)) {
            zoom = (double)defaultX / width;
            defaultY = (int)(zoom * height + 0.5D);
            if (defaultY > desiredY) {
                defaultY = desiredY;
                zoom = (double)defaultY / height;
            }
        } else {
            zoom = (double)defaultY / height;
            defaultX = (int)(zoom * width + 0.5D);
            if (defaultX > desiredX) {
                defaultX = desiredX;
                zoom = (double)defaultX / width;
            }
        }

        point.x = defaultX;
        point.y = defaultY;
        return (int)(zoom * 100.0D + 0.5D);
    }
}
