package com.calnodor.util;

import java.awt.Insets;

/**
 * The layout of a dialog read from its resources: a title, a header with the dialog's settings and
 * then one record a control. Each value is one character of the layout text:
 * <ul>
 * <li>header: flags (1 compact, 2 pixel units, 4 trim right margin, 8 trim bottom margin, 16 keep
 * right margin, 32 keep bottom margin), padX, padY, a parameter count and the parameters;
 * <li>control: type, id, parent id (0xFFFF for none), gridX, gridY, gridWidth, gridHeight,
 * weightX, weightY, style, mnemonic, the margins (top, left, bottom, right; 0xFFFF for the
 * default), a text length and the text, a parameter count and the parameters.
 * </ul>
 * The second line, if any, holds control texts that override the ones in the layout, one a line.
 */
public class ControlInfo {
    private static final int NONE = 0xFFFF;

    public RscBase resources;
    public RscBase iconResource;
    public RscBase iconBase;
    public String title;
    public boolean compact;
    public boolean pixelUnits;
    public boolean trimRightMargin;
    public boolean trimBottomMargin;
    public boolean keepRightMargin;
    public boolean keepBottomMargin;
    public int padX;
    public int padY;

    public short controlType;
    public int id;
    public int controlId;
    public int parentId;
    public int gridX;
    public int gridY;
    public int gridWidth;
    public int gridHeight;
    public int weightX;
    public int weightY;
    public int style;
    public char mnemonic;
    public String text;
    public Insets margins = new Insets(0, 0, 0, 0);

    private final String layout;
    private final String[] texts;
    private int pos;
    private int index;
    private int[] params = new int[0];
    private int[] marginValues = { NONE, NONE, NONE, NONE };

    public ControlInfo(RscBase resources, String title, String layout, String texts) {
        this.resources = this.iconResource = this.iconBase = resources;
        this.title = title;
        this.layout = layout == null ? "" : layout;
        // The -1 keeps trailing empty lines, so the lines stay aligned with the controls. An empty
        // line keeps the layout's text.
        this.texts = texts == null ? new String[0] : texts.split("\n", -1);
        reset();
    }

    private int read() {
        // Reading past the end gives 0, so a cut-off layout reads as zeros instead of throwing.
        return pos < layout.length() ? layout.charAt(pos++) : 0;
    }

    private int[] readParams() {
        int n = read();
        // The count is capped at the characters left, so an oversized count yields fewer
        // parameters.
        int[] p = new int[Math.max(0, Math.min(n, layout.length() - pos))];
        for (int i = 0; i < p.length; i++)
            p[i] = read();
        return p;
    }

    /** Goes back before the first control and reads the header; false when there is none. */
    public boolean reset() {
        pos = 0;
        // -1 makes the first next() use index 0, the first override line.
        index = -1;
        if (layout.length() == 0) {
            params = new int[0];
            return false;
        }
        int flags = read();
        compact = (flags & 1) != 0;
        pixelUnits = (flags & 2) != 0;
        trimRightMargin = (flags & 4) != 0;
        trimBottomMargin = (flags & 8) != 0;
        keepRightMargin = (flags & 16) != 0;
        keepBottomMargin = (flags & 32) != 0;
        padX = read();
        padY = read();
        params = readParams();
        return true;
    }

    /** Reads the next control; false after the last one. */
    public boolean next() {
        if (pos >= layout.length())
            return false;
        index++;
        controlType = (short) read();
        id = controlId = read();
        parentId = read();
        // With no parent, parentId is -1, not 0xFFFF.
        if (parentId == NONE)
            parentId = -1;
        gridX = read();
        gridY = read();
        gridWidth = read();
        gridHeight = read();
        weightX = read();
        weightY = read();
        style = read();
        mnemonic = (char) read();
        for (int i = 0; i < 4; i++)
            marginValues[i] = read();
        // The text length is capped at the characters left, so a cut-off layout yields a shorter
        // text.
        int n = Math.min(read(), layout.length() - pos);
        text = layout.substring(pos, pos + Math.max(n, 0));
        pos += Math.max(n, 0);
        if (index < texts.length && texts[index].length() > 0)
            text = texts[index];
        params = readParams();
        return true;
    }

    /** The margins of the current control, padX and padY where it has none of its own. */
    public Insets getMargins(int padX, int padY) {
        // The same Insets object is filled and returned every time, so the next call overwrites
        // what a caller holds.
        margins.top = marginValues[0] == NONE ? padY : marginValues[0];
        margins.left = marginValues[1] == NONE ? padX : marginValues[1];
        margins.bottom = marginValues[2] == NONE ? padY : marginValues[2];
        margins.right = marginValues[3] == NONE ? padX : marginValues[3];
        return margins;
    }

    public int getParamCount() {
        return params.length;
    }

    public boolean hasParam(int i) {
        return i >= 0 && i < params.length;
    }

    public int getParam(int i) {
        return params[i];
    }

    public int getParamOrDefault(int i, int dflt) {
        return hasParam(i) ? params[i] : dflt;
    }
}
