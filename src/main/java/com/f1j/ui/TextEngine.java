/*
 * Declares the text peer behind MultiFontTextAreaControl: text set with a font, font runs given by
 * start and length, alignment, top and border margins, a draw context for measuring, and the input
 * font with separate attribute setters. The control hands each draw context back to its adapter
 * after use.
 */
package com.f1j.ui;

import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;

public interface TextEngine extends TextAreaControl {
    boolean setTxt(String text, Font2 font);

    boolean setFnt(Font2 font, int start, int length);

    boolean setHorzAlign(int align);

    String getTxt();

    FontSet getRuns();

    int getHorzAlign();

    DrawContext getDC();

    void setScale(int scale);

    boolean setTopMargin(int margin);

    Bounds getBorderMargin();

    Font2 getInputFont();

    void setInputFont(Font2 font);

    void setFontName(String name);

    void setFontSize(int size);

    void setFontBold(boolean bold);

    void setFontItalic(boolean italic);

    void setFontUnderline(boolean underline);

    void setFontColor(int colorIndex);
}
