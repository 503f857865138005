/*
 * Mutable pen description with four fields: a style code kept in alpha (255 hides the pen, 1 is
 * solid), a color index, a width and an automatic flag kept in dashed. update writes all four
 * together and reports whether anything changed, while each single-field setter also clears the
 * automatic flag. The static checks call throwF1BadArgument for bad style or width codes, and
 * normalizeEnd maps unknown end codes to 0.
 */
package com.f1j.paint;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public class PenStyle extends Obj {
    private int color;
    private int alpha;
    private int width;
    private boolean dashed;

    public PenStyle() {
        // setDashed(true) also sets style 1, color 0 and width 0, so a new pen is solid and
        // automatic.
        this.setDashed(true);
    }

    public PenStyle(int alpha, int color, int width, boolean dashed) {
        this.update(alpha, color, width, dashed);
    }

    public static void checkStyle(int style) throws F1Exception {
        // Accepts 0 to 9 and 255; for example, 10 and -1 are rejected.
        if ((style < 0 || style > 9) && style != 255) {
            throwF1BadArgument();
        }

    }

    public static void checkWidth(int width) throws F1Exception {
        // Zero is accepted; only negative widths are rejected.
        if (width < 0) {
            throwF1BadArgument();
        }

    }

    public void copyFrom(PenStyle pen) {
        this.color = pen.color;
        this.alpha = pen.alpha;
        this.width = pen.width;
        this.dashed = pen.dashed;
    }

    public boolean isEqualTo(PenStyle pen) {
        return this.color == pen.color && this.alpha == pen.alpha && this.width == pen.width && this.dashed == pen.dashed;
    }

    public static int normalizeEnd(int e) {
        // Codes outside 0 to 4 become 0, except 255: 7 and -1 give 0, while 255 stays 255.
        if ((e < 0 || e > 4) && e != 255) {
            e = 0;
        }

        return e;
    }

    public int getColor() {
        return this.color;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean isDashed() {
        return this.dashed;
    }

    public boolean isHidden() {
        return this.alpha == 255;
    }

    /** A pen that draws nothing. */
    public boolean isEmpty() {
        return this.isHidden();
    }

    public boolean isSolid() {
        return this.alpha == 1;
    }

    public boolean update(int alpha, int color, int width, boolean dashed) {
        // All four fields are written together only when at least one differs, so the return value
        // tells callers whether the pen actually changed.
        boolean changed = this.alpha != alpha || this.color != color || this.width != width || this.dashed != dashed;
        if (changed) {
            this.alpha = alpha;
            this.color = color;
            this.width = width;
            this.dashed = dashed;
        }

        return changed;
    }

    public void setDashed(boolean dashed) {
        // The flag is stored before update, so setDashed(false) only clears the flag and keeps
        // style, color and width, while true also resets them to 1, 0 and 0.
        this.dashed = dashed;
        if (this.dashed) {
            this.update(1, 0, 0, dashed);
        }

    }

    public void setColor(int index) {
        // Each single-field setter clears the automatic flag, so an explicit color, style or width
        // stops the pen being automatic.
        this.color = index;
        this.dashed = false;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.dashed = false;
    }

    public void setWidth(int width) {
        this.width = width;
        this.dashed = false;
    }

    public String toString() {
        return super.toString();
    }

    /** The colour the pen draws in, as measuring records it. */
    public int getCode() {
        return this.color;
    }

    // The style is kept as alpha (1 solid, 255 none), the weight as width, automatic as dashed.

    public int getStyle() {
        return this.alpha;
    }

    public void setStyle(int style) {
        this.setAlpha(style);
    }

    public int getWeight() {
        return this.width;
    }

    public void setWeight(int weight) {
        this.setWidth(weight);
    }

    public boolean isAuto() {
        return this.dashed;
    }

    public void setAuto(boolean auto) {
        this.setDashed(auto);
    }

    public boolean isInvisible() {
        return this.isHidden();
    }

    public int getColorIndex() {
        return this.color;
    }

    public void set(int style, int color, int weight, boolean auto) {
        this.update(style, color, weight, auto);
    }

    public void copyStyle(PenStyle pen) {
        this.copyFrom(pen);
    }

    public static void validateStyle(int style) throws F1Exception {
        checkStyle(style);
    }

    public static void validateWeight(int weight) throws F1Exception {
        checkWidth(weight);
    }
}
