/*
 * Holds a label's text in one reused Cell. setupPaint creates bold text through the host's factory
 * from the label's own font, copyFrom takes another label's text, and isEnabled reports whether
 * that text formats to anything.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.calnodor.util.Cell;
import com.calnodor.util.FormatBuffer;

public class ChartTextLabel extends ChartLabelBase {
    private Cell text;

    ChartTextLabel(ChartModelImpl chartImpl) {
        super(chartImpl);
    }

    public void copyFrom(ChartTextLabel other) {
        super.copyFrom(other);
        // A null source text makes cacheText return null, and that null is assigned here, so the
        // copy clears this label's text.
        this.text = this.cacheText(other.text);
    }

    public boolean isEnabled() {
        return this.text != null ? this.formatText(this.host.getFormatBuffer()).getLength() > 0 : false;
    }

    public FormatBuffer formatText(FormatBuffer formatBuffer) {
        return this.host.formatValue(this.text, null, formatBuffer);
    }

    public void setupPaint(boolean inheritable, boolean swappedPalette) {
        super.setupPaint(inheritable, swappedPalette);
        Font2 paint = new Font2();
        paint.copyFrom(this.getTextObj());
        paint.bold = true;
        // The return value is dropped because the created text is already copied into this label's
        // stored Cell.
        this.cacheText(this.host.getTextFactory().createText(paint));
        this.setTextOptions(12);
    }

    // Copies the given text into the reused instance; null input leaves the stored text untouched.
    private Cell cacheText(Cell newText) {
        if (newText != null) {
            if (this.text == null) {
                this.text = new Cell();
            }

            this.text.copyFrom(newText);
            return this.text;
        } else {
            return null;
        }
    }
}
