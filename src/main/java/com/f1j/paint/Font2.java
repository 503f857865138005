package com.f1j.paint;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;

/**
 * A font's attributes. Sizes are in twips (200 is 10 points).
 */
public class Font2 extends IndexObj {
    public String name;
    /**
     * Twips, so 200 is 10 points. setSize keeps size, sizeTwips and height equal, so write the
     * size through it.
     */
    public int size = 200;
    public int sizeTwips = 200;
    public int height = 200;
    /**
     * 400 is the normal weight and 700 the bold one; setBold keeps weight in step with bold.
     */
    public int weight = 400;
    public int charSet;
    public int color;
    public int colorIndex;
    /**
     * Starts at -1, which is outside any list index.
     */
    public int index = -1;
    public int key;
    public int indent;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public boolean strike;
    /**
     * setStrikeout sets strike, strikeout and strikeOut together, while compare and FontSet read
     * only strikeout.
     */
    public boolean strikeout;
    public boolean strikeOut;
    public boolean outline;
    public boolean shadow;
    public boolean highlighted;
    public boolean modified;

    public Font2() {
    }

    /** The group's default document font. */
    public Font2(Group group) {
        // A null group takes the sans serif document font of the default locale.
        this.name = Locale.getDocFontSansSerif(group == null ? Locale.getDefault() : group.getUILocale());
    }

    public Font2(String name, int size, boolean bold, boolean italic) {
        set(size, name, bold, italic);
    }

    public Font2(String name, short size, boolean bold, boolean italic) {
        set(size, name, bold, italic);
    }

    public Obj clone(CopyInfo info) {
        // copyFrom does not copy modified, so the clone starts unmodified.
        Font2 f = new Font2();
        f.copyFrom(this);
        return f;
    }

    public void copy(Obj obj, CopyInfo info) {
        copyFrom((Font2) obj);
    }

    /** 0 when the fonts look the same, 1 otherwise; no order. */
    public int compare(Obj obj, CopyInfo info) {
        // Compares colorIndex and charSet but not color. FontSet.same is different: it ignores
        // charSet and checks both colors.
        Font2 f = (Font2) obj;
        boolean same = size == f.size && bold == f.bold && italic == f.italic && underline == f.underline
                && strikeout == f.strikeout && outline == f.outline && shadow == f.shadow
                && colorIndex == f.colorIndex && charSet == f.charSet
                && (name == null ? f.name == null : name.equals(f.name));
        return same ? 0 : 1;
    }

    /**
     * modified is not copied, and weight follows bold through setBold.
     */
    public void copyFrom(Font2 f) {
        name = f.name;
        setSize(f.size);
        charSet = f.charSet;
        color = f.color;
        colorIndex = f.colorIndex;
        index = f.index;
        key = f.key;
        indent = f.indent;
        setBold(f.bold);
        italic = f.italic;
        underline = f.underline;
        setStrikeout(f.strikeout);
        outline = f.outline;
        shadow = f.shadow;
        highlighted = f.highlighted;
    }

    public void set(int size, String name, boolean bold, boolean italic) {
        setSize(size);
        this.name = name;
        setBold(bold);
        this.italic = italic;
        modified = true;
    }

    public void set(int size, boolean bold, boolean italic, boolean underline, boolean strikeout, boolean outline,
            boolean shadow, int color, String name) {
        setSize(size);
        setBold(bold);
        this.italic = italic;
        this.underline = underline;
        setStrikeout(strikeout);
        this.outline = outline;
        this.shadow = shadow;
        this.color = color;
        // color and colorIndex get the same value, and getColor reads colorIndex.
        this.colorIndex = color;
        this.name = name;
        modified = true;
    }

    public void set(short size, boolean bold, boolean italic, boolean underline, boolean strikeout, boolean outline,
            boolean shadow, int color, String name, int charSet) {
        set((int) size, bold, italic, underline, strikeout, outline, shadow, color, name);
        // The nine-argument set leaves charSet alone, so it is set afterwards.
        this.charSet = charSet;
    }

    public void init(int size, boolean bold, boolean italic, boolean underline, boolean strikeout, boolean outline,
            boolean shadow, int color, String name) {
        set(size, bold, italic, underline, strikeout, outline, shadow, color, name);
    }

    public void setAttributes(int size, boolean bold, boolean italic, boolean underline, boolean strikeout,
            boolean outline, boolean shadow, int color, String name) {
        set(size, bold, italic, underline, strikeout, outline, shadow, color, name);
    }

    private void setBold(boolean bold) {
        this.bold = bold;
        weight = bold ? 700 : 400;
    }

    private void setStrikeout(boolean s) {
        strike = strikeout = strikeOut = s;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFaceName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public int getSizeTwips() {
        return size;
    }

    public int getHeight() {
        return size;
    }

    public double getHeightPoints() {
        return size;
    }

    /** The size in points at the given zoom percent. */
    public int getPointSize(int zoom) {
        // Converts twips to points at a zoom percent, rounding halves up. Size 200 at zoom 100
        // gives (20000 + 1000) / 2000 = 10, and size 210 gives 11.
        return (size * zoom + 1000) / 2000;
    }

    public void setSize(int size) {
        this.size = this.sizeTwips = this.height = size;
    }

    public void setSize(short size) {
        setSize((int) size);
    }

    public void setHeight(short height) {
        setSize((int) height);
    }

    /** Bits: 1 italic, 2 bold, 4 underline, 8 strikeout. */
    public void setStyle(int style) {
        // Bits above 8 are ignored; getStyle gives back the same four bits, so 3 is bold italic.
        italic = (style & 1) != 0;
        setBold((style & 2) != 0);
        underline = (style & 4) != 0;
        setStrikeout((style & 8) != 0);
    }

    /** The style bits that setStyle takes. */
    public int getStyle() {
        return (italic ? 1 : 0) | (bold ? 2 : 0) | (underline ? 4 : 0) | (strikeout ? 8 : 0);
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public int getColor() {
        return colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /** The text colour, which marks the font in measured text. */
    public int getMark() {
        return colorIndex;
    }
}
