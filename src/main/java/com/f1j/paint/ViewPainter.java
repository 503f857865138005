package com.f1j.paint;

import com.f1j.mvc.Adapter;

/**
 * Paints a model into the whole area of a view. Sizes and margins are in twips; the subclass
 * locks its model and paints it.
 */
public abstract class ViewPainter {
    protected Adapter adapter;
    protected PaintFormat style;
    protected boolean printing;
    protected Object imagePainter;
    private double topMargin;
    private double leftMargin;
    private double bottomMargin;
    private double rightMargin;
    private int resolution = TextContext.getDefaultScreenResolution();
    private final BoundsRect area = new BoundsRect();

    public ViewPainter(Adapter adapter, PaintFormat style, boolean printing, Object imagePainter) {
        this.adapter = adapter;
        this.style = style;
        this.printing = printing;
        this.imagePainter = imagePainter;
    }

    public abstract void lock();

    public abstract void unlock();

    /** Gets ready to paint; 0 means there is nothing to paint. */
    public abstract int prepare(DrawContext dc);

    public abstract void paintChart(DrawContext dc, int index);

    /** Paints the model into the adapter's area now, or asks for a repaint. */
    public void update(boolean force, boolean now) {
        if (adapter == null)
            return;
        adapter.getBounds(area);
        if (!now) {
            adapter.repaint(area.left, area.top, area.width, area.height);
            return;
        }
        DrawContext dc = adapter.getDC();
        if (dc == null)
            return;
        try {
            if (dc.getResolutionX() > 0)
                resolution = dc.getResolutionX();
            if (prepare(dc) != 0 || force)
                paintChart(dc, 0);
        } finally {
            adapter.release(dc);
        }
    }

    public void setMargins(double top, double left, double bottom, double right) {
        topMargin = top;
        leftMargin = left;
        bottomMargin = bottom;
        rightMargin = right;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public double getWidth() {
        return fromPixels(area.width);
    }

    public double getHeight() {
        return fromPixels(area.height);
    }

    public double fromPixels(int pixels) {
        return pixels * 1440.0 / resolution;
    }

    public int toPixels(double twips) {
        return (int) (twips * resolution / 1440.0 + 0.5);
    }

    public int toDeviceX(DrawContext dc, double twips) {
        return (int) (twips * dc.getResolutionX() / 1440.0 + 0.5);
    }

    public int toDeviceY(DrawContext dc, double twips) {
        return (int) (twips * dc.getResolutionY() / 1440.0 + 0.5);
    }
}
