package com.f1j.paint;

import com.calnodor.util.Obj;

/**
 * A line's style, color and weight (in twips); an automatic pen takes its color from the view.
 */
public class Pen extends Obj {
    /**
     * The default style is 1; 255 marks an invisible pen (see setVisible).
     */
    private int style = 1;
    private int color;
    private int weight;
    private boolean auto = true;

    /**
     * Copies every field, the auto flags included; a field added later must be copied here too.
     */
    public void copyFrom(Pen pen) {
        style = pen.style;
        color = pen.color;
        weight = pen.weight;
        auto = pen.auto;
        autoColor = pen.autoColor;
        autoWeight = pen.autoWeight;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getColor() {
        return color;
    }

    public int getColorIndex() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorIndex(int color) {
        this.color = color;
    }

    public int getWeight() {
        return weight;
    }

    public int getWidth() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    private boolean autoColor;
    private boolean autoWeight;

    public void setAutoColor(boolean auto) {
        autoColor = auto;
    }

    public boolean isAutoColor() {
        return autoColor;
    }

    public void setAutoWeight(boolean auto) {
        autoWeight = auto;
    }

    public boolean isAutoWeight() {
        return autoWeight;
    }

    /** An invisible pen has style 255. */
    public void setVisible(boolean visible) {
        // Showing the pen again restores style 1, not the style it had before it was hidden.
        style = visible ? (style == 255 ? 1 : style) : 255;
    }
}
