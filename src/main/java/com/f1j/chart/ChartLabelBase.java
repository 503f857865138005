package com.f1j.chart;

import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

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
        // The same reference as model, kept final.
        this.host = model;
    }

    /** Boxes whose text is linked to the data source look it up again here. */
    void refreshLabel() {
    }

    /** The label as text: in the cell's own number format while linked, else in the box's. */
    public FormatBuffer formatText(FormatBuffer buffer) {
        // Refreshed first, so a linked box formats its current text.
        refreshLabel();
        // A null number format lets the cell's own format apply.
        return this.host.formatValue(this.label, this.valueFormatLinked ? null : this.numberFormat, buffer);
    }

    public FormatBuffer appendTo(FormatBuffer buffer) {
        return formatText(buffer);
    }

    /** A box is enabled while it has text to show. */
    public boolean isEnabled() {
        // Formats into the host's shared buffer on every call; empty text disables the box.
        return formatText(this.host.getFormatBuffer()).getLength() > 0;
    }

    public boolean isShown() {
        // A box with no text stays hidden whatever its layout says.
        return isEnabled() && super.isShown();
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
        // Options 6, binary 0110, give horizontal alignment 2 and vertical alignment 1.
        this.textStyle.setHorizontalAlignment(options & 3);
        this.textStyle.setVerticalAlignment((options >> 2) & 3);
    }

    /** The box: fill and border. */
    void writeLayout(ChartFormat format) {
        // Only the box; the text format goes through writeFormat, kept apart.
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
        // Alignment is taken only when format marks it used.
        if (format.hasUsedAlignment()) {
            format.storeAlignment(this.textStyle);
        }
        readFormats(format);
    }
}
