package com.f1j.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.FillStyle;
import com.f1j.paint.Font2;
import com.f1j.paint.LineStyle;
import com.f1j.paint.Pen;
import com.f1j.paint.PenStyle;
import com.f1j.paint.TextStyle;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;

/**
 * The format of a chart part: its fill (pattern, foreground, background, automatic), its border
 * pen (style, color, weight, automatic), text style, number format and stored layout. Parts are
 * attached to their owner until detached.
 */
public class ChartContainer extends Obj implements ChartContainerProps, ChartOptions {
    public ChartModelImpl model;
    public ClipHelper fill = new ClipHelper();
    public PenStyle fontSpec = new PenStyle();
    /** The line as the file records set it; each change also goes to the pen the part is drawn with. */
    public LineStyle line = new LineStyle() {
        public void set(int pattern, int color, int weight, boolean automatic) {
            super.set(pattern, color, weight, automatic);
            fontSpec.update(pattern, color, weight, automatic);
        }

        public void setAutomatic(boolean automatic) {
            super.setAutomatic(automatic);
            fontSpec.update(getPattern(), getColor(), getWeight(), automatic);
        }
    };
    public FillStyle fillStyle = new FillStyle();
    public TextStyle textStyle = new TextStyle(1, 0, 0, true);
    public Brush brush = new Brush();
    public Pen pen = new Pen();
    public ChartLayout layout = new ChartLayout();
    public Format defaultFormat;
    public boolean shadow;
    public boolean autoFormat = true;
    public FormatSpec numberFormat;
    /** The font of the part's own text, or null for the default font. */
    public Font2 font;
    private boolean attached = true;

    public ChartContainer(ChartModelImpl model) {
        this.model = model;
    }

    public void copyFrom(ChartContainer other) {
        this.fill.copyFrom(other.fill);
        this.line.set(other.line.getPattern(), other.line.getColor(), other.line.getWeight(),
                other.line.isAutomatic());
        this.fontSpec.copyFrom(other.fontSpec);
        this.pen.copyFrom(other.pen);
        // The text style is immutable and shared; the fill style changes in place, so its values are copied.
        this.fillStyle.set(other.fillStyle.getSelector(), other.fillStyle.getTransparency(),
                other.fillStyle.getClipMode(), other.fillStyle.hasOutline());
        this.textStyle = other.textStyle;
        this.layout.copyFrom(other.layout);
        this.defaultFormat = other.defaultFormat;
        this.shadow = other.shadow;
        this.autoFormat = other.autoFormat;
        this.numberFormat = other.numberFormat;
        this.font = other.font;
    }

    /**
     * Same fill, pen and number format; the number format is compared by reference.
     */
    public boolean sameAs(ChartContainer other) {
        return this.fill.isSameAs(other.fill) && this.fontSpec.isEqualTo(other.fontSpec)
                && this.autoFormat == other.autoFormat && this.numberFormat == other.numberFormat;
    }

    /**
     * Back to an automatic solid fill and an automatic solid pen (style 1); a part that is not
     * visible gets neither (fill pattern 0, pen style 255).
     */
    public void reset(boolean visible) {
        this.fill.update(visible ? 1 : 0, 0, 0, true);
        this.fontSpec.update(visible ? 1 : 255, 0, 0, true);
        this.line.set(visible ? 1 : 255, 0, 0, true);
        this.layout.reset(false);
        this.layout.setVisible(visible);
    }

    public void resetProperties(boolean visible, boolean autoFormat) {
        reset(visible);
        this.autoFormat = autoFormat;
        this.numberFormat = null;
    }

    /**
     * True when this format equals a freshly reset one.
     */
    public boolean isDefault(boolean visible) {
        ChartContainer defaults = new ChartContainer(this.model);
        defaults.reset(visible);
        return sameAs(defaults);
    }

    boolean isDefaultFor(PointList list) {
        return isDefault(true);
    }

    public PenStyle getPen() {
        return this.fontSpec;
    }

    public ClipHelper getDataSource() {
        return this.fill;
    }

    public LineStyle getBorder() {
        return this.line;
    }

    public boolean hasShadow() {
        return this.shadow;
    }

    public void setResizable(boolean resizable) {
        this.layout.setAllowResize(resizable);
    }

    public void setMovable(boolean movable) {
        this.layout.setAllowMove(movable);
    }

    public boolean isShown() {
        return this.layout.isVisible();
    }

    public ChartLayout getLayout() {
        return this.layout;
    }

    public PenStyle getFontSpec() {
        return this.fontSpec;
    }

    /**
     * The number format follows the data source while it is automatic.
     */
    public boolean isFormatLinked() {
        return this.autoFormat;
    }

    public Format getFormat() {
        ChartFormat format = new ChartFormat(this.model);
        writeTo(format);
        return format;
    }

    public void setFormat(Format format) throws F1Exception {
        readFrom((ChartFormat) format);
        onChanged();
    }

    /**
     * Called after the format was changed through setFormat.
     */
    void onChanged() {
    }

    /**
     * Writes the fill, the pen and the number format into format.
     */
    void writeTo(ChartFormat format) {
        format.setPatternIndexes((short) this.fill.getType(), this.fill.getRow(), this.fill.getCol());
        format.setPatternAuto(this.fill.isDirty());
        try {
            format.setLineStyle((short) this.fontSpec.getAlpha());
            format.setLineWeight(this.fontSpec.getWidth());
        } catch (F1Exception e) {
            // A pen read from a valid format always writes back.
        }
        format.setLineColorIndex(this.fontSpec.getColor());
        format.setLineAuto(this.fontSpec.isDashed());
        if (!this.autoFormat) {
            format.setValueFormatObject(this.numberFormat);
        }
    }

    /**
     * Takes from format whatever it defines: pattern, line and number format.
     */
    void readFrom(ChartFormat format) {
        if (format.hasUsedPattern()) {
            this.fill.update(format.getPattern(), format.getPatternFGIndex(), format.getPatternBGIndex(),
                    format.isPatternAuto());
        }
        if (format.hasUsedLine()) {
            this.line.set(format.getLineStyle(), format.getLineColorIndex(), format.getLineWeight(),
                    format.isLineAuto());
        }
        if (format.hasUsedValueFormat()) {
            this.numberFormat = format.getValueFormatObject();
            this.autoFormat = false;
        }
    }

    ChartData getChartData() {
        return this.model.series;
    }

    boolean isAttached() {
        return this.attached;
    }

    void attach() {
        this.attached = true;
    }

    void detach() {
        this.attached = false;
    }
}
