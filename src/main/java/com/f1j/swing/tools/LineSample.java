/*
 * Paints each chooser cell of the line-style sample as a horizontal line through the cell's
 * middle, 5 pixels in from each side, using a pen chosen from the cell index and the stored style.
 * Drawing holds the adapter's lock and releases it even when drawing throws.
 */
package com.f1j.swing.tools;

public class LineSample extends com.f1j.swing.tools.SampleCanvas {

    private int style = 4;
    private com.f1j.awt.Adapter adapter;


    public LineSample(com.f1j.awt.Adapter adapter) {
        super(1, 7, 50, 16, 4, 4, null, null);
        this.adapter = adapter;
    }


    public void paintSample(java.awt.Graphics g, int index, int x, int y, int width, int height) {
        adapter.getLock();
        try {
            getSize();
            com.f1j.paint.DrawContext dc = adapter.getDC(this, g, adapter, false);
            // The index is offset by 3, the same offset LinePanel adds to the selected index when
            // it builds a pen style.
            dc.selectPen(index + 3, 20, style);
            dc.moveTo(x + 5, y + height / 2);
            dc.lineTo(x + width - 5, y + height / 2);
            adapter.release(dc);
        } finally {
            // In finally so a failed draw still frees the adapter lock.
            adapter.releaseLock();
        }
    }


    public void setStyle(int style) {
        this.style = style;
        repaint();
    }

}
