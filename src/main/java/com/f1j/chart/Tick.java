/*
 * Cursor state for one walk over axis ticks. reset chooses the pass, with fixed true counting
 * autoCount major ticks and false counting fixedCount minor slots, and advance keeps the previous
 * value so isUnchanged can spot repeats.
 */
package com.f1j.chart;

import com.calnodor.util.Obj;

class Tick extends Obj {
    boolean fixed;
    double value;
    double previous;
    double anchor;
    int index;
    int autoCount;
    int fixedCount;

    int getCount() {
        return this.fixed ? this.autoCount : this.fixedCount;
    }

    void reset(boolean autoOnly) {
        this.fixed = autoOnly;
        this.value = this.previous = this.anchor = 0.0D;
        this.index = 0;
    }

    boolean isUnchanged() {
        return this.previous == this.value;
    }

    void advance(double v) {
        this.previous = this.value;
        this.value = v;
    }
}
