package com.f1j.chart;

import com.f1j.paint.PaintFormat;
import com.f1j.paint.PenStyle;
import com.calnodor.util.F1Exception;

/**
 * The up or down bars' format seen as a ChartValueSet: the bars are outlined with the pen of
 * the plot's bar options, and formats are read from and written to those options.
 */
class UpDownBarFormat implements ChartValueSet {
    private ChartOptions options;

    UpDownBarFormat(ChartOptions options) {
        this.options = options;
    }

    public PaintFormat getFormat() {
        // The outline pen is read from the options' getFontSpec.
        PenStyle pen = this.options.getFontSpec();
        PaintFormat format = new PaintFormat();
        // A new PaintFormat is built on each call; changing it does not touch the options, and
        // load writes formats back.
        format.set(pen.getStyle(), pen.getColor(), pen.getWeight(), pen.isAuto());
        return format;
    }

    public boolean isSet() {
        // The format counts as set while that pen is not hidden.
        return !this.options.getFontSpec().isHidden();
    }

    public void load(Format format) throws F1Exception {
        this.options.setFormat(format);
    }

    public void setVisible(boolean visible) {
        // Only the pen style changes; colour and weight stay as they are.
        this.options.getFontSpec().setStyle(visible ? 1 : 255);
    }

    public Format toFormat() {
        return this.options.getFormat();
    }
}
