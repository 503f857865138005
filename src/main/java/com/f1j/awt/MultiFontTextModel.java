/*
 * Keeps a text field's text in step with a FontSet of font runs, so each character can carry its
 * own font. Text set through setTxt, insert and remove, or typed into the field, is mirrored into
 * the runs. applyText stores the text, textChanged shifts the runs and gives inserted characters
 * the input font, and runsText holds the text the runs last described, which lets textValueChanged
 * work out what typing changed. The field's own AWT font and colour follow a font applied to the
 * whole text, converted by toAwtFont using the current scale and screen resolution.
 */
package com.f1j.awt;

import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.ui.TextEngine;
import com.calnodor.util.Locale;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.TextEvent;

public class MultiFontTextModel extends TextArea implements TextEngine {
    public static final long serialVersionUID = 1L;
    private transient Adapter adapter;
    /**
     * Scaled preferred size, cleared when the scale changes so that getPreferredSize computes it
     * again.
     */
    private transient Dimension cachedSize;
    private transient Font2 currentFont = null;
    private transient FontSet runs = new FontSet();
    /**
     * Starts at -79, so the constructor's setHorzAlign(1) reports a change.
     */
    private transient int horzAlign = -79;
    private transient int scale = 100;
    private transient int topMargin = -79;
    private transient Bounds borderMargin = new Bounds(0, 0, 0, 0);
    private transient Font2 inputFont;
    /**
     * Holds -1 until getScreenResolution asks the toolkit once and caches the answer.
     */
    private transient int screenResolution;
    /** The text that the runs describe. */
    private transient String runsText = "";

    public MultiFontTextModel(com.f1j.mvc.Adapter adapter, int backgroundColor) {
        this.inputFont = FontSet.defaultFont;
        this.screenResolution = -1;
        this.adapter = (Adapter) adapter;
        this.adapter.initColors();
        // At 96 dpi, toAwtFont turns size 200 into 200*96/1440 + 0.5, which is 13 points.
        short size = 200;
        Font2 defaultFont = new Font2(Locale.getDocFontSansSerif(adapter.getUILocale()), size, false, false);
        defaultFont.colorIndex = 0;
        Font awtFont = this.toAwtFont(defaultFont);
        this.setFont(awtFont);
        this.applyFont(defaultFont);
        this.setHorzAlign(1);
        this.setForeground(this.adapter.getColor(0));
        this.setBackground(this.adapter.getColor(backgroundColor));
    }

    private boolean applyText(String text) {
        boolean changed;
        if (text == null) {
            text = "";
        }

        // Only a text that differs is written to the field, but runsText is updated in both cases,
        // so the runs are treated as describing the new text.
        if (!this.getTxt().equals(text)) {
            this.setText(text);
            changed = true;
        } else {
            changed = false;
        }

        this.runsText = text;
        return changed;
    }

    public String getTxt() {
        String text = this.getText();
        if (text == null) {
            text = "";
        }

        return text;
    }

    public boolean setTxt(String text, Font2 font) {
        boolean textChanged = this.applyText(text);
        boolean fontChanged = this.applyFont(font);
        // Both helpers run before their flags are combined, so the font is applied even when the
        // text has already changed.
        return fontChanged || textChanged;
    }

    public FontSet getRuns() {
        return this.runs;
    }

    private boolean applyFont(Font2 font) {
        if (font != null) {
            this.inputFont = font;
            this.setFont(this.toAwtFont(font));
            this.setForeground(this.adapter.getColor(font.colorIndex));
        }

        // A null font leaves the field's font and colour alone but is still passed to setFontAll,
        // whose answer is the result.
        return this.runs.setFontAll(font);
    }

    public boolean setFnt(Font2 font, int start, int count) {
        // The field's own font changes only when the range starts at 0 and covers the whole text,
        // such as start 0 and count 5 on 5 characters; any smaller range changes only the runs.
        if (font != null && start == 0 && this.getTxt().length() <= count) {
            this.inputFont = font;
            this.setFont(this.toAwtFont(font));
            this.setForeground(this.adapter.getColor(font.colorIndex));
        }

        return this.runs.setFontRange(font, start, count, this.getTxt().length());
    }

    public int getHorzAlign() {
        return this.horzAlign;
    }

    public boolean setHorzAlign(int horzAlign) {
        boolean changed;
        if (horzAlign != this.horzAlign) {
            this.horzAlign = horzAlign;
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    public DrawContext getDC() {
        DrawContext context = this.adapter.getDC(this, this.getGraphics(), true);
        // The context is zoomed by the same percentage used for sizes, where 100 leaves sizes
        // unscaled.
        context.setZoomLevel(this.scale);
        return context;
    }

    public void setScale(int scale) {
        if (scale != this.scale) {
            this.scale = scale;
            this.cachedSize = null;
        }

    }

    public boolean setTopMargin(int topMargin) {
        boolean changed;
        if (this.topMargin != topMargin) {
            this.topMargin = topMargin;
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    public Bounds getBorderMargin() {
        return this.borderMargin;
    }

    public Font2 getInputFont() {
        return this.inputFont;
    }

    public void setInputFont(Font2 inputFont) {
        this.inputFont = inputFont;
    }

    /**
     * Walks the selection from selectionStart up to selectionEnd, one character at a time. Each
     * step copies that character's run font into a new font and changes only the name, so the
     * other attributes keep their per-character values. Selection 2..4 touches positions 2 and 3.
     */
    public void setFontName(String name) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.setName(name);
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * Uses the same per-character walk as setFontName but replaces only the size; the int is
     * narrowed to short, so values above 32767 wrap.
     */
    public void setFontSize(int size) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.setSize((short) size);
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * Each selected character gets its own copy of its run font with only bold changed.
     */
    public void setFontBold(boolean bold) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.bold = bold;
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * Each selected character gets its own copy of its run font with only italic changed.
     */
    public void setFontItalic(boolean italic) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.italic = italic;
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * Each selected character gets its own copy of its run font with only underline changed.
     */
    public void setFontUnderline(boolean underline) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.underline = underline;
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * Each selected character gets its own copy of its run font with only the colour index
     * changed.
     */
    public void setFontColor(int color) {
        int length = this.getTxt().length();

        for (int position = this.getSelectionStart(); position < this.getSelectionEnd(); ++position) {
            Font2 font = new Font2();
            font.copyFrom(this.runs.getRunFont(this.runs.runIndexAt(position)));
            font.colorIndex = color;
            this.runs.setFontRange(font, position, 1, length);
        }

    }

    /**
     * A position of 0 or less prepends and a position at or past the end appends, so insert(9,
     * "x") on "abc" gives "abcx". textChanged still receives the position as given and fills the
     * inserted span with the input font.
     */
    public void insert(int position, String text) {
        String current = this.getText();
        if (position <= 0) {
            current = text + current;
        } else if (position >= current.length()) {
            current = current + text;
        } else {
            current = current.substring(0, position) + text + current.substring(position);
        }

        this.applyText(current);
        this.textChanged(position, 0, text.length());
    }

    /**
     * A change made in the field itself, such as typing, is found from the start and end that the
     * text shares with the text of the runs.
     */
    public void textValueChanged(TextEvent event) {
        String text = this.getTxt();
        int start = 0;
        int end = text.length();
        int oldEnd = this.runsText.length();
        // With old "abcd" and new "abXcd", the prefix scan stops at start 2 and the suffix scan
        // stops at end 3 and oldEnd 2. The result is textChanged(2, 0, 1): one character inserted
        // and none removed.
        while (start < end && start < oldEnd && text.charAt(start) == this.runsText.charAt(start)) {
            ++start;
        }

        while (end > start && oldEnd > start && text.charAt(end - 1) == this.runsText.charAt(oldEnd - 1)) {
            --end;
            --oldEnd;
        }

        this.textChanged(start, oldEnd - start, end - start);
        // After the runs are updated, the base class notifies its text listeners.
        super.textValueChanged(event);
    }

    /**
     * The text changed at start: the removed characters leave the runs, and the inserted ones take
     * the input font.
     */
    public void textChanged(int start, int removed, int inserted) {
        // Removal comes first, so the insert position refers to the text without the removed
        // characters. runsText then takes the current text, so the next comparison starts from
        // here.
        this.runs.removeChars(start, removed);
        this.runs.insertChars(start, inserted);
        this.runs.setFontRange(this.inputFont, start, inserted, this.getTxt().length());
        this.runsText = this.getTxt();
    }

    /**
     * Positions are not clamped here: position + count must not exceed the length, or substring
     * throws.
     */
    public void remove(int position, int count) {
        if (count > 0) {
            String current = this.getTxt();
            if (position <= 0) {
                current = current.substring(position + count);
            } else {
                current = current.substring(0, position) + current.substring(position + count);
            }

            this.applyText(current);
            this.runs.removeChars(position, count);
        }

    }

    public Dimension getPreferredSize() {
        if (this.cachedSize == null) {
            // The base size is copied and then scaled with rounding, so 120x20 at scale 150
            // becomes 180x30.
            this.cachedSize = new Dimension(super.getPreferredSize());
            this.cachedSize.setSize((int) ((double) this.cachedSize.width * (double) this.scale / 100.0D + 0.5D), (int) ((double) this.cachedSize.height * (double) this.scale / 100.0D + 0.5D));
        }

        return this.cachedSize;
    }

    private int getScreenResolution() {
        if (this.screenResolution == -1) {
            this.screenResolution = this.getToolkit().getScreenResolution();
        }

        return this.screenResolution;
    }

    public Font toAwtFont(Font2 font) {
        if (font == null) {
            font = FontSet.defaultFont;
        }

        int style = 0;
        // Bold and italic map to the AWT style bits Font.BOLD (1) and Font.ITALIC (2), and both
        // together give 3.
        if (font.isBold()) {
            style |= 1;
        }

        if (font.isItalic()) {
            style |= 2;
        }

        int pointSize;
        if (this.scale == 100) {
            // At scale 100 the point size is size*dpi/1440; otherwise the scale percentage is
            // folded in through 144000, which is 1440*100. Size 200 at 96 dpi and scale 150 gives
            // 200*96*150/144000 + 0.5, which is 20.
            pointSize = (int) ((double) font.getSize() * (double) this.getScreenResolution() / 1440.0D + 0.5D);
        } else {
            pointSize = (int) ((double) font.getSize() * (double) this.getScreenResolution() * (double) this.scale / 144000.0D + 0.5D);
        }

        return new Font(font.getName(), style, pointSize);
    }
}
