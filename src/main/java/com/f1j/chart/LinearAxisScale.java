/*
 * Holds a value axis range and its major and minor steps, works them out from the data when any
 * part is automatic, and produces the tick values. On a logarithmic scale min, max and both steps
 * are stored as base-10 exponents: adjustValue turns user values into exponents on the way in, and
 * toScale turns them back into powers of ten on the way out. Setters change a field and call
 * invalidate, which clears layoutValid. ensureLayout then reruns layoutAuto or layoutTicks and
 * rebuildTicks, which walks the shared Tick cursor through firstTick and nextTick to fill the
 * major label cells and the minor value list. computeBounds reads data extremes only when
 * rangeComputed is false and an end is automatic.
 */
package com.f1j.chart;

import com.f1j.math.MathUtil;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DoubleList;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;

/**
 * This class represents a value axis scale, linear or logarithmic.
 */
public class LinearAxisScale extends ChartElement2 {
    /**
     * Low end of the axis in stored units, an exponent of ten on a logarithmic scale, as are max
     * and both steps.
     */
    public double min;
    public double max;
    public double majorStep;
    public double minorStep;
    public boolean autoMin;
    public boolean autoMax;
    public boolean autoMajor;
    public boolean autoMinor;
    public boolean logarithmic;
    // Min data.
    private double dataMin;
    /**
     * Largest value read from the chart data by computeBounds; the automatic layouts start from it
     * and dataMin.
     */
    private double dataMax;
    /**
     * Cleared after any change; ensureLayout recomputes the layout and tick cells only while it is
     * false.
     */
    private boolean layoutValid;
    /**
     * Set once computeBounds has read dataMin and dataMax; markDirty clears it to force a fresh
     * read.
     */
    private boolean rangeComputed;
    /**
     * Single cursor reused by every tick walk; it also holds autoCount and fixedCount from the
     * last layout.
     */
    private Tick ticks = new Tick();
    /**
     * Minor tick values, filled only when the minor grid or minor ticks are visible.
     */
    private DoubleList tickValues = new DoubleList();
    /**
     * Candidate mantissas for an automatic major step; layoutTicks multiplies the chosen one by a
     * power of ten.
     */
    private static final double[] NICE_STEPS = {1.0D, 2.0D, 5.0D, 10.0D};
    /**
     * Thresholds on the normalized span in layoutTicks: below the first picks 1, below the second
     * 2, below the third 5, otherwise 10.
     */
    private static final double[] SQRT_BREAKS = {1.414214D, 3.162278D, 7.071068D};

    LinearAxisScale(ChartAxis _axis) {
        super(_axis);
    }

    public Obj clone(CopyInfo i) throws F1Exception {
        ChartCopyInfo info = (ChartCopyInfo)i;
        LinearAxisScale copy = new LinearAxisScale(info.model);
        copy.copy(this, info);
        return copy;
    }

    public void copy(Obj other, CopyInfo info) throws F1Exception {
        this.copyFrom((LinearAxisScale)other);
    }

    /**
     * Copies the settings and the cached data range but clears layoutValid, so the copy lays out
     * its own ticks on first use.
     */
    public void copyFrom(LinearAxisScale that) {
        super.copyBase(that);
        this.majorStep = that.majorStep;
        this.minorStep = that.minorStep;
        this.min = that.min;
        this.max = that.max;
        this.dataMin = that.dataMin;
        this.dataMax = that.dataMax;
        this.autoMin = that.autoMin;
        this.autoMax = that.autoMax;
        this.autoMajor = that.autoMajor;
        this.autoMinor = that.autoMinor;
        this.logarithmic = that.logarithmic;
        this.layoutValid = false;
        this.rangeComputed = that.rangeComputed;
    }

    public boolean isCategory() {
        return false;
    }

    public double getValue() {
        return this.computeValue();
    }

    /**
     * Crossing point of the other axis: the max end (min if reversed), 0 limited to min..max when
     * automatic, or else the stored base value, converted back from an exponent on a log scale.
     * Example: linear range 20..80 with an automatic base gives 20.
     */
    public double computeValue() {
        double n;
        if (super.crossesAtMax) {
            n = this.isReversed() ? this.min : this.max;
        } else if (super.autoBase) {
            n = MathUtil.clamp(this.min, 0.0D, this.max);
        } else {
            n = super.baseValue;
        }

        return this.toScale(n);
    }

    public int getLastIndex() throws F1Exception {
        return this.getMajorLastIndex();
    }

    /**
     * Returns the index of the last major tick.
     */
    public int getMajorLastIndex() {
        // autoCount counts major ticks and is set by the last layoutTicks or layoutAuto; 0..50
        // with step 5 gives 11, so the last index is 10.
        return this.ticks.autoCount - 1;
    }

    public double getMajorStep() throws F1Exception {
        return this.toScale(this.majorStep);
    }

    public double getMax() throws F1Exception {
        return this.toScale(this.max);
    }

    public double getMin() throws F1Exception {
        return this.toScale(this.min);
    }

    /**
     * Returns the index of the last minor tick.
     */
    public int getMinorLastIndex() throws F1Exception {
        // fixedCount counts minor tick slots; on a log scale there are ten per interval, and
        // nextTick skips the ones that repeat a value.
        return this.ticks.fixedCount - 1;
    }

    public double getMinorStep() throws F1Exception {
        return this.toScale(this.minorStep);
    }

    public DoubleList getTicks() {
        return this.tickValues;
    }

    /**
     * Position of base within min..max as 0..1 in stored units, so on a log scale exponents are
     * compared. Examples: linear 0..50 with base 20 gives 0.4; log exponents 0..4 with base 100
     * gives 2/4 = 0.5. A zero or negative span yields 0.
     */
    public double valueToFraction(double base, boolean checkBounds) {
        double diff = this.max - this.min;

        base = this.toLogIfNeeded(base);
        if (checkBounds) {
            base = MathUtil.clamp(this.min, base, this.max);
        }

        return diff <= 0.0D ? 0.0D : (base - this.min) / diff;
    }

    public short getKind() {
        return 1;
    }

    public boolean isNumeric() {
        return true;
    }

    /** Defined once the tick values have been laid out. */
    public boolean isDefined() {
        return this.size > 0;
    }

    /** The extent of the scale: the intervals between its ticks. */
    public int getFormatIndex() {
        return this.size - 1;
    }

    /** Every major tick gets a label. */
    public int getLevel() {
        return 1;
    }

    public short getType() {
        return (short)1;
    }

    public boolean isAllAuto() throws F1Exception {
        return this.autoMin && this.autoMax && this.autoMajor && this.autoMinor;
    }

    public boolean isAutoMajor() throws F1Exception {
        return this.autoMajor;
    }

    public boolean isAutoMax() throws F1Exception {
        return this.autoMax;
    }

    public boolean isAutoMin() throws F1Exception {
        return this.autoMin;
    }

    public boolean isAutoMinor() throws F1Exception {
        return this.autoMinor;
    }

    public boolean isLogarithmic() throws F1Exception {
        return this.logarithmic;
    }

    public boolean isLinearScale() {
        return this.autoMajor && this.logarithmic == false;
    }

    /**
     * Turning all four on recomputes the range; turning them off keeps the current values as the
     * fixed settings.
     */
    public void setAllAuto(boolean value) throws F1Exception {
        if (this.isAllAuto() != value) {
            this.autoMinor = this.autoMajor = this.autoMax = this.autoMin = value;
            if (value) {
                this.refresh();
            }
        }
    }

    public void setAutoMajor(boolean value) throws F1Exception {
        if (this.autoMajor != value) {
            this.autoMajor = value;
            if (value) {
                this.refresh();
            }
        }
    }

    public void setAutoMax(boolean value) throws F1Exception {
        if (this.autoMax != value) {
            this.autoMax = value;
            if (value) {
                this.refresh();
            }
        }
    }

    public void setAutoMin(boolean value) throws F1Exception {
        if (this.autoMin != value) {
            this.autoMin = value;
            if (value) {
                this.refresh();
            }
        }
    }

    public void setAutoMinor(boolean value) throws F1Exception {
        if (this.autoMinor != value) {
            this.autoMinor = value;
            if (value) {
                this.refresh();
            }
        }
    }

    /** The crossing value as the user sees it; a log scale keeps its exponent. */
    public double getIntersection() {
        return this.toScale(super.baseValue);
    }

    /**
     * A manual value must be positive on a log scale and is stored as its floored exponent; a
     * change to the value or to the auto flag invalidates the layout once.
     */
    public void setBaseValue(double value, boolean isAuto) throws F1Exception {
        boolean changed = false;
        if (!isAuto) {
            value = this.adjustValue(value, false, true);
            if (super.baseValue != value) {
                super.baseValue = value;
                changed = true;
            }
        }

        if (super.autoBase != isAuto) {
            super.autoBase = isAuto;
            changed = true;
        }

        if (changed) {
            this.invalidate(false);
        }
    }

    public void setLogarithmic(boolean value) throws F1Exception {
        if (this.logarithmic != value) {
            this.logarithmic = value;
            this.invalidate(false);
        }
    }

    /**
     * count must pass ChartDefaults.isValidIndex. The step is computed in stored units and, on a
     * log scale, raised back to a power of ten because setMajorStep takes a user value: exponents
     * 0..4 with count 2 give 100, which is stored again as 2. Ignored while all four settings are
     * automatic, and setMajorStep ignores it while autoMajor is on.
     */
    public void setMajorCount(int count) throws F1Exception {
        if (!ChartDefaults.isValidIndex(count)) {
            Obj.throwF1BadArgument();
        }

        if (!this.isAllAuto()) {
            double step = (this.max - this.min) / count;
            this.setMajorStep(this.logarithmic ? Math.pow(10.0D, step) : step);
        }
    }

    /**
     * A step below 10 is rejected on a log scale, and a step of zero or less on a linear one.
     */
    public void setMajorStep(double arg) throws F1Exception {
        if (!this.autoMajor) {
            double value = this.adjustValue(arg, true, true);
            if (this.majorStep != value) {
                this.majorStep = value;
                this.invalidate(false);
            }
        }

    }

    /**
     * Rounds up to a whole exponent on a log scale (500 becomes 3, shown as 1000), whereas
     * updateMin rounds down (50 becomes 1, shown as 10). Returns whether max changed; the caller
     * invalidates.
     */
    public boolean updateMax(double arg) throws F1Exception {
        double value = this.adjustValue(arg, false, false);
        if (this.max != value) {
            this.max = value;
            return true;
        }
        return false;
    }

    public boolean updateMin(double arg) throws F1Exception {
        double value = this.adjustValue(arg, false, true);
        if (this.min != value) {
            this.min = value;
            return true;
        }
        return false;
    }

    /**
     * low must be below high. Only ends that are not automatic are updated, and the layout is
     * invalidated once if either end moved.
     */
    public void setRange(double low, double high) throws F1Exception {
        if (low >= high) {
            Obj.throwF1BadArgument();
        }

        boolean changed = false;
        if (!this.autoMin && this.updateMin(low)) {
            changed = true;
        }

        if (!this.autoMax && this.updateMax(high)) {
            changed = true;
        }

        if (changed) {
            this.invalidate(false);
        }
    }

    /**
     * Same validation as setMajorCount; the span divided by count goes to setMinorStep as it is.
     */
    public void setMinorCount(int count) throws F1Exception {
        if (!ChartDefaults.isValidIndex(count)) {
            Obj.throwF1BadArgument();
        }

        if (!this.isAllAuto()) {
            this.setMinorStep((this.max - this.min) / count);
        }
    }

    public void setMinorStep(double arg) throws F1Exception {
        if (!this.autoMinor) {
            double value = this.adjustValue(arg, true, true);
            if (this.minorStep != value) {
                this.minorStep = value;
                this.invalidate(false);
            }
        }
    }

    /**
     * Fills the label cells with major tick values, reusing existing cells and appending one when
     * the walk outgrows them.
     */
    public void rebuildTicks() {
        int c = 0;

        for(Tick tick = this.firstTick(true); tick != null; tick = this.nextTick()) {
            if (c == this.size) {
                this.add(new Cell());
            }

            this.getCell(c++).setValue(tick.value);
        }

        // Drops cells left over from a layout that had more ticks.
        this.setSize(c, false);
        // Minor values are gathered only when something draws them; otherwise the list is emptied.
        if (!super.series.getMinorGrid().isVisible() && !super.series.getMinorTicks().isVisible()) {
            this.tickValues.clear();
        } else {
            this.tickValues.setCount(0, false);

            for(Tick tick = this.firstTick(false); tick != null; tick = this.nextTick()) {
                this.tickValues.add(tick.value);
            }
        }

    }

    /**
     * 10 is the largest number of major intervals layoutTicks tries; the log layout picks whole
     * decades itself.
     */
    public void ensureLayout() {
        if (!this.layoutValid) {
            if (this.logarithmic) {
                this.layoutAuto();
            } else {
                this.layoutTicks(10);
            }

            this.rebuildTicks();
            this.layoutValid = true;
        }

    }

    /**
     * An unlinked chart uses its own number format. Otherwise the first point of the first series
     * supplies it, range1 for the X axis and range0 for the others. Returns null when there is no
     * series or no point.
     */
    FormatSpec getLabelFormat(int index) {
        FormatSpec frmSpec = null;
        ChartData model = this.getData();
        if (this.getChart().isUnlinked()) {
            frmSpec = this.getChart().getNumberFormat();
        } else if (model.getSeriesCount() > 0) {
            ChartSeries2 series = model.getSeries(0);
            if (series.getSize3() > 0) {
                SeriesData pt = series.getSeriesData(0);
                frmSpec = this.isXAxis() ? pt.getRange1() : pt.getRange0();
            }
        }

        return frmSpec;
    }

    /**
     * Defaults are linear 0..1, major 1, minor 0.2 and all automatic, with the data range marked
     * as not yet read.
     */
    void resetDefaults() {
        super.resetDefaults();
        this.min = this.dataMin = 0.0D;
        this.max = this.dataMax = 1.0D;
        this.minorStep = 0.2D;
        this.majorStep = 1.0D;
        this.layoutValid = this.rangeComputed = false;
        this.autoMax = this.autoMin = this.autoMajor = this.autoMinor = true;
        this.logarithmic = false;
    }

    void invalidate(boolean postChange) {
        this.layoutValid = false;
        super.invalidate(postChange);
    }

    /** Takes the range from the data once it is loaded. */
    void initialize() {
        this.markDirty();
    }

    /**
     * computeBounds rereads the data only while rangeComputed is false, so after a read this call
     * just invalidates the layout.
     */
    void refresh() {
        this.computeBounds();
        this.invalidate(false);
    }

    boolean hasAutoScale() {
        return this.autoMin || this.autoMax || this.autoMajor || this.autoMinor;
    }

    void markDirty() {
        this.rangeComputed = false;
        this.computeBounds();
    }

    /**
     * The X axis takes extremes over the series; other axes take them for the axis index of their
     * type. It lays out at once so the ticks reflect the new range.
     */
    private void computeBounds() {
        if (!this.rangeComputed && (this.autoMin || this.autoMax)) {
            ChartData model = this.getData();
            if (this.isXAxis()) {
                this.dataMin = model.getSeriesExtreme(true);
                this.dataMax = model.getSeriesExtreme(false);
            } else {
                int id = super.series.getIndexOfType();
                this.dataMin = model.getAxisExtreme(id, true);
                this.dataMax = model.getAxisExtreme(id, false);
            }

            this.rangeComputed = true;
            this.layoutValid = false;
            this.ensureLayout();
        }

    }

    /**
     * autoOnly true walks the major ticks (autoCount entries) and false the minor ones
     * (fixedCount). Returns null when there are none; the first value skips the duplicate check.
     */
    private Tick firstTick(boolean autoOnly) {
        this.ticks.reset(autoOnly);
        if (this.ticks.getCount() > 0) {
            this.ticks = this.getTickValue();
            return this.ticks;
        } else {
            return null;
        }
    }

    /**
     * Recurses past any tick equal to the previous one, so a repeated value appears once; returns
     * null after the last index.
     */
    private Tick nextTick() {
        ++this.ticks.index;
        if (this.ticks.index < this.ticks.getCount()) {
            this.ticks = this.getTickValue();
            return this.ticks.isUnchanged() ? this.nextTick() : this.ticks;
        } else {
            return null;
        }
    }

    /**
     * For log minor ticks the index splits into a decade, index/10, and a position i within it. At
     * i 0 the anchor becomes ten to the power of min plus decade times minorStep, and the value is
     * (i+1)^minorStep times the anchor. With min 0, max 2 and minorStep 1 this gives 1..10, then
     * 10 again (skipped), then 20..100. Other ticks lie at min plus index steps, converted by
     * toScale.
     */
    private Tick getTickValue() {
        double value;
        if (this.logarithmic && this.ticks.fixed == false) {
            int rule = (int)((this.ticks.index / 10) * this.minorStep);
            int i = this.ticks.index % 10;
            if (i == 0) {
                this.ticks.anchor = this.toScale(this.min + rule);
            }

            value = Math.pow(i + 1, this.minorStep);
            value *= this.ticks.anchor;
            this.ticks.advance(value);
        } else {
            value = this.ticks.fixed ? this.majorStep : this.minorStep;
            this.ticks.advance(this.toScale(this.min + value * this.ticks.index));
        }

        return this.ticks;
    }

    /**
     * Computes a linear range and steps when any setting is automatic, then derives the tick
     * counts from whatever min, max and steps result. count is the largest number of major
     * intervals allowed.
     */
    public void layoutTicks(int count) {
        if (this.hasAutoScale()) {
            double min = this.min;
            double max = this.max;
            double major = this.majorStep;
            double minor = this.minorStep;
            double low = this.dataMin;
            double high = this.dataMax;
            boolean isAutoStep = this.isAutoStep();
            boolean isLinked = !this.getChart().isUnlinked();
            // adjHigh is true only on a linked chart that is not reversed; computeStep also adds a
            // step of headroom when it is set.
            boolean adjHigh = isLinked && !this.isReversed();
            boolean adjustedLow = false;
            boolean adjustedHigh = false;
            // Pad a data range that lies close together on one side of zero.
            if ((adjHigh || isLinked) && isAutoStep && low != high) {
                if (low > 0.0D && high > 0.0D) {
                    // Both ends are positive and high is within 20% of low, so the range is padded
                    // without reaching zero. Example: low 100, high 110, linked and not reversed,
                    // gives high 110.5 and low 93.33.
                    if (low * 1.2D >= high) {
                        double range = high - low;
                        if (adjHigh) {
                            high += range * 0.049999999999997D;
                            adjustedHigh = true;
                        }

                        if (isLinked) {
                            low -= range * 0.666666666666667D;
                            adjustedLow = true;
                        }
                    }
                } else if (low < 0.0D && high < 0.0D && MathUtil.abs(high) * 1.2D >= MathUtil.abs(low)) {
                    double range = high - low;
                    if (adjHigh) {
                        low -= range * 0.049999999999997D;
                        adjustedLow = true;
                    }

                    if (isLinked) {
                        high += range * 0.666666666666667D;
                        adjustedHigh = true;
                    }
                }
            }

            // An unpadded positive low drops to 0 so the axis includes zero; a low of zero or
            // below grows by 5% when adjHigh is set. Example 3..47: low becomes 0 and high becomes
            // 47*1.05 = 49.35.
            if (!adjustedLow) {
                if (low > 0.0D) {
                    low = 0.0D;
                } else if (adjHigh) {
                    low *= 1.049999999999997D;
                }
            }

            if (!adjustedHigh) {
                if (high < 0.0D) {
                    high = 0.0D;
                } else if (adjHigh) {
                    high *= 1.049999999999997D;
                }
            }

            // safe condition: cover when original's min==max==0
            if (low == high) {
                high += 1.0D;
            }

            int numSteps;
            // Tries count intervals first. When the result needs more than count, it tries fewer
            // intervals and so a larger step.
            for(numSteps = count; numSteps > 0; --numSteps) {
                if (this.autoMajor) {
                    // span is the rough step. The int cast of log10 truncates toward zero, so a
                    // span below 1 takes one more off, which keeps normalized in 1..10. Example:
                    // span 49.35/10 = 4.935 gives base 1, index 2 and major 5.
                    double span = MathUtil.abs((this.autoMax ? high : this.max) - (this.autoMin ? low : this.min)) / numSteps;
                    int exp = (int)MathUtil.log10(span);
                    if (span < 1.0D) {
                        --exp;
                    }

                    double base = MathUtil.pow10(exp);
                    double normalized = span / base;

                    int index;
                    for(index = 0; index < 3 && normalized >= SQRT_BREAKS[index]; ++index) {
                    }

                    major = NICE_STEPS[index] * base;
                    // A fixed minor step is the lower limit for the automatic major step.
                    if (!this.autoMinor) {
                        major = Math.max(major, minor);
                    }
                }

                if (this.autoMin) {
                    // computeStep rounds low away from zero to a multiple of major. A fixed max
                    // instead sets min a whole number of steps below it. Example: max 47 and major
                    // 5 give ceil(47/5)*5 = 50, so min is -3.
                    min = this.computeStep(low, major, adjHigh);
                    if (!this.autoMax) {
                        min = max - this.roundToStep(max, min, major);
                    }
                }

                if (this.autoMax) {
                    // With adjHigh set, computeStep adds a full step past an exact multiple: 49.35
                    // gives 50, and 50 gives 55.
                    max = this.computeStep(high, major, adjHigh);
                    if (!this.autoMin) {
                        max = min + this.roundToStep(max, min, major);
                    }
                }

                // Keeps at least one step between the ends.
                if (min >= max) {
                    min = max - major;
                }

                // Example: 0..50 with step 5 has 10 intervals, which is within 10, so the loop
                // ends.
                if (!this.autoMajor || (max - min) / major <= count) {
                    break;
                }
            }

            // With a single interval, the major step covers the whole range.
            if (numSteps <= 1) {
                major = max - min;
            }

            double minorValue;
            if (this.autoMinor) {
                minorValue = major / 5.0D;
            } else {
                minorValue = Math.min(major, minor);
            }

            // clampStep caps both steps at 500 intervals: 0..1000 with minor 1 gives a step of 2.
            double step = this.clampStep(major, min, max);
            double minorStep = this.clampStep(minorValue, min, max);
            this.min = min;
            this.max = max;
            this.majorStep = step;
            this.minorStep = minorStep;
        }

        // The 2.0E-5 slack absorbs rounding such as 9.99999 intervals becoming 10. Example: 0..50
        // with major 5 gives 11 major ticks, and minor 1 gives 51.
        this.ticks.autoCount = (int)((this.max - this.min) / this.majorStep + 2.0E-5D) + 1;
        this.ticks.fixedCount = (int)((this.max - this.min) / this.minorStep + 2.0E-5D) + 1;
    }

    /**
     * Returns ceil(|value - min| / step) * step, the distance rounded up to whole steps.
     */
    private double roundToStep(double value, double min, double step) {
        value -= min;
        value = MathUtil.abs(value);
        value /= step;
        value = (int)MathUtil.ceil(value);
        value *= step;
        return value;
    }

    /**
     * Zero maps to zero. Otherwise the magnitude goes to the next multiple of step. It stays put
     * when it already is one (within 2.0E-5 of a step) unless isMax is true, and the sign is then
     * restored.
     */
    private double computeStep(double value, double step, boolean isMax) {
        double n = 0.0D;
        if (value != 0.0D) {
            double steps = MathUtil.abs(value) / step;
            int i = (int)(steps + 1.0D);
            if (!isMax && steps + 1.0D - i < 2.0E-5D) {
                --i;
            }

            n = step * i;
            if (value < 0.0D) {
                n = -n;
            }
        }

        return n;
    }

    /**
     * Limits a step so the span from the second argument to the third has at most 500 intervals.
     */
    private double clampStep(double actualStep, double actualMajorStep, double actualMax) {
        double diff = actualMax - actualMajorStep;
        if (diff / actualStep > 500.0D) {
            actualStep = diff / 500.0D;
        }

        return actualStep;
    }

    private boolean isAutoStep() {
        return this.autoMin && this.autoMax;
    }

    /**
     * Log layout in exponents. Data ends are converted with toLogIfNeeded, put in order, widened
     * to include exponent 0 (value 1) and rounded to whole exponents, with an automatic major step
     * of one decade. Example: data 3..4500 gives exponents 0.48..3.65, which become 0..4, shown as
     * 1..10000, with 5 major ticks and 40 minor slots.
     */
    private void layoutAuto() {
        if (this.hasAutoScale()) {
            double minor = this.min;
            double max = this.max;
            double major = this.majorStep;
            double minor_ = this.minorStep;
            double minVal = this.toLogIfNeeded(this.dataMin);
            double maxVal = this.toLogIfNeeded(this.dataMax);
            if (minVal > maxVal) {
                double temp = maxVal;
                maxVal = minVal;
                minVal = temp;
            }

            if (minVal > 0.0D) {
                minVal = 0.0D;
            }

            if (maxVal < 0.0D) {
                maxVal = 0.0D;
            }

            if (minVal == maxVal) {
                ++maxVal;
            }

            if (this.autoMajor) {
                major = 1.0D;
            }

            if (this.autoMin) {
                minor = MathUtil.floor(minVal);
                if (!this.autoMax) {
                    minor = max - major * MathUtil.ceil((max - minor) / major);
                }
            }

            if (this.autoMax) {
                max = MathUtil.ceil(maxVal);
                if (!this.autoMin) {
                    max = minor + major * MathUtil.ceil((max - minor) / major);
                }
            }

            // With both ends automatic, the top is aligned to a whole number of major steps above
            // the bottom.
            if (this.isAutoStep()) {
                max = minor + major * MathUtil.ceil((max - minor) / major);
            }

            if (this.autoMinor) {
                minor_ = major;
            }

            this.min = minor;
            this.max = max;
            this.majorStep = major;
            this.minorStep = minor_;
        }

        this.ticks.autoCount = (int)((this.max - this.min) / this.majorStep + 2.0E-5D) + 1;
        // Ten minor slots per minor interval, matching the decade walk in getTickValue.
        this.ticks.fixedCount = (int)((this.max - this.min) / this.minorStep) * 10;
    }

    /**
     * Converts a value to its base-10 logarithm on a logarithmic scale.
     */
    private double toLogIfNeeded(double n) {
        // Non-positive values have no logarithm and map to exponent 0.
        if (this.logarithmic) {
            if (n > 0.0D) {
                n = MathUtil.log10(n);
            } else {
                n = 0.0D;
            }
        }

        return n;
    }

    /**
     * On a log scale a step must be at least 10 and any other value above 0; the exponent is
     * floored when down is true and ceiled otherwise. On a linear scale only a step is checked,
     * for being above 0, and the value passes through unchanged.
     */
    private double adjustValue(double v, boolean isStep, boolean down) throws F1Exception {
        if (this.logarithmic) {
            if (isStep) {
                if (v < 10.0D) {
                    Obj.throwF1BadArgument();
                }
            } else if (v <= 0.0D) {
                Obj.throwF1BadArgument();
            }

            v = this.toLogIfNeeded(v);
            v = down ? MathUtil.floor(v) : MathUtil.ceil(v);
        } else {
            if (isStep && v <= 0.0D) {
                Obj.throwF1BadArgument();
            }

            v = this.toLogIfNeeded(v);
        }

        return v;
    }

    /**
     * The exponent is truncated to an int before raising, so a fractional exponent is dropped.
     */
    private double toScale(double n) {
        return this.logarithmic ? MathUtil.pow10((int)n) : n;
    }
   /**
    * The unit, maximum, minimum and automatic accessors from here on are alternate names that
    * delegate to the step, range and auto methods above, with the same checks.
    */
   public double getMajorUnit() throws F1Exception {
      return this.getMajorStep();
   }

   public void setMajorUnit(double value) throws F1Exception {
      this.setMajorStep(value);
   }

   public double getMinorUnit() throws F1Exception {
      return this.getMinorStep();
   }

   public void setMinorUnit(double value) throws F1Exception {
      this.setMinorStep(value);
   }

   public double getMaximum() throws F1Exception {
      return this.getMax();
   }

   public double getMinimum() throws F1Exception {
      return this.getMin();
   }

   public boolean isAutoMaximum() throws F1Exception {
      return this.isAutoMax();
   }

   public void setAutoMaximum(boolean value) throws F1Exception {
      this.setAutoMax(value);
   }

   public boolean isAutoMinimum() throws F1Exception {
      return this.isAutoMin();
   }

   public void setAutoMinimum(boolean value) throws F1Exception {
      this.setAutoMin(value);
   }

   public boolean isAutoMajorUnit() throws F1Exception {
      return this.isAutoMajor();
   }

   public void setAutoMajorUnit(boolean value) throws F1Exception {
      this.setAutoMajor(value);
   }

   public boolean isAutoMinorUnit() throws F1Exception {
      return this.isAutoMinor();
   }

   public void setAutoMinorUnit(boolean value) throws F1Exception {
      this.setAutoMinor(value);
   }

   public boolean isAutomatic() throws F1Exception {
      return this.isAllAuto();
   }

   public void setAutomatic(boolean value) throws F1Exception {
      this.setAllAuto(value);
   }
}
