/*
 * Wraps one PaintFormat and moves it to and from ChartFormat records. toFormat builds a record in
 * the subclass's context, and load reads one back and then calls onChanged, the hook a subclass
 * overrides to react to the change.
 */
package com.f1j.chart;

import com.f1j.paint.PaintFormat;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public abstract class ChartFormatBase extends Obj implements ChartValueSet {
    public PaintFormat format = new PaintFormat();

    ChartFormatBase() {
    }

    abstract ChartModelImpl getContext();

    public void copyFrom(ChartFormatBase other) {
        this.format.copyFrom(other.format);
    }

    public Format toFormat() {
        // The record turns its indexes into values only after saveTo has filled it; load undoes
        // this with values2Indexes before reading, and it changes the caller's record in place.
        ChartFormat format = new ChartFormat(this.getContext());
        this.saveTo(format);
        format.indexes2Values();
        return format;
    }

    public PaintFormat getFormat() {
        return this.format;
    }

    public boolean isDefault() {
        return this.format.isNone() && this.format.getColor() == 0 && this.format.getWeight() == 0;
    }

    public boolean isSet() {
        return !this.format.isNone();
    }

    public void load(Format format) throws F1Exception {
        // A Format that is not a ChartFormat fails here with ClassCastException.
        ChartFormat chartFormat = (ChartFormat)format;
        chartFormat.values2Indexes();
        this.applyFrom(chartFormat);
        this.onChanged();
    }

    // Pattern 1 shows the format, 255 hides it.
    public void setVisible(boolean visible) {
        if (this.isSet() != visible) {
            this.format.setPattern(visible ? 1 : 255);
            this.onChanged();
        }

    }

    void resetFormat() {
        this.format.set(255, 0, 0, false);
    }

    void onChanged() {
    }

    void saveTo(ChartFormat format) {
        format.putPaintFormat(this.format);
    }

    void applyFrom(ChartFormat chartFormat) {
        if (chartFormat.hasPaintFormat()) {
            chartFormat.copyPaintFormatTo(this.format);
        }

    }
}
