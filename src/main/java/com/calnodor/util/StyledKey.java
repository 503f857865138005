/*
 * Pairs TextBuffer text with a FontSet, so keys with the same characters but different font sets
 * stay distinct in hashed lookups. equals accepts any TextBuffer and compares both its owner and
 * its content.
 */
package com.calnodor.util;

import com.f1j.paint.FontSet;

public class StyledKey extends TextBuffer {

    public FontSet palette;

    public StyledKey() {
    }

    public StyledKey(int i) {
        super(i);
    }

    public StyledKey(TextBuffer textbuffer, FontSet daypalette) {
        super(textbuffer);
        palette = daypalette;
    }

    public boolean contentEquals(TextBuffer textbuffer) {
        return super.contentEquals(textbuffer);
    }

    public boolean equals(Object obj) {
        if(obj instanceof TextBuffer) {
            TextBuffer textbuffer = (TextBuffer)obj;
            // For another StyledKey, getOwner returns its palette, so the font sets on both sides
            // are compared.
            FontSet owner = textbuffer.getOwner();
            // a missing owner only matches an unset or index-0 font set
            boolean ownerMatches = owner == null ? palette == null || palette.getIndex() == 0 : palette != null && palette.matches(owner);
            if(ownerMatches)
                return super.contentEquals(textbuffer);
        }
        return false;
    }

    public boolean contentEqualsString(String s) {
        return super.contentEqualsString(s);
    }

    public FontSet getOwner() {
        return palette;
    }

    public int hashCode() {
        // A palette index of 0 adds nothing, the same as a null palette, so the null-owner matches
        // that equals allows also get equal palette parts.
        return super.hashCode() ^ (palette != null ? palette.getIndex() << 24 : 0);
    }

    public void setOwner(FontSet daypalette) {
        palette = daypalette;
    }

    public FontSet getFontSet() {
        return palette;
    }

    public void delete(int start, int count) {
        deleteRange(start, count);
    }

    public void insert(char ch, int position) {
        insertChar(ch, position);
    }
}
