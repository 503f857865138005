package com.f1j.chart;

import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;

/**
 * A text box of the chart (title, legend, plot label): the text settings of an axis data object
 * plus a label, with the box format written and read apart from the text format.
 */
public abstract class ChartLabelBase extends ChartAxisData implements ChartTextObject {
    /** The model this box belongs to; the same as model. */
    final ChartModelImpl host;
    Cell label;

    ChartLabelBase(ChartModelImpl model) {
        super(model);
        this.host = model;
    }

    public Format createFormat() {
        return getFormat();
    }

    public void loadFormat(Format format) throws F1Exception {
        setFormat(format);
    }

    /**
     * Sets the default state: visible or not, with the default font or the box's own.
     */
    void setupPaint(boolean visible, boolean useDefaultFont) {
        initState(visible, useDefaultFont);
    }

    /**
     * Low two bits give the horizontal alignment, the next two the vertical one.
     */
    void setTextOptions(int options) {
        this.textStyle.setHorizontalAlignment(options & 3);
        this.textStyle.setVerticalAlignment((options >> 2) & 3);
    }

    /** The box: fill and border. */
    void writeLayout(ChartFormat format) {
        writeTo(format);
    }

    /** The text: font, alignment and number format. */
    void writeFormat(ChartFormat format) {
        writeFontTo(format);
        format.loadAlignment(this.textStyle);
        writeFormats(format);
    }

    void readLayout(ChartFormat format) {
        readFrom(format);
    }

    void readFormat(ChartFormat format) {
        accept(format);
        if (format.hasUsedAlignment()) {
            format.storeAlignment(this.textStyle);
        }
        readFormats(format);
    }
}
