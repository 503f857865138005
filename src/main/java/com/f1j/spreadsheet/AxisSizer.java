package com.f1j.spreadsheet;

import com.f1j.paint.TextContext;
import com.calnodor.util.Obj;

public class AxisSizer extends Obj {
    private Sheet sheet;
    private SheetViewInfo settings;
    private SheetOptionsView metrics;
    private int twipScale;
    int heightScale;
    int widthScale;
    private boolean rowMode;

    /**
     * Converts between units of widthScale per 256 and twipScale per 1440, rounding half up for
     * positive values. With widthScale 7 and twipScale 96, toWidthUnits maps 256 to 105.
     */
    public int convertUnits(int value, boolean toWidthUnits) {
        return toWidthUnits ? (int) ((double) widthScale / 256.0 / ((double) twipScale / 1440.0) * (double) value + 0.5) : (int) ((double) twipScale / 1440.0 / ((double) widthScale / 256.0) * (double) value + 0.5);
    }

    /**
     * Zero unless the mode's flag is set: isShowTitles in row mode, isFullScreen otherwise. Twip
     * values use the scale per 1440, so 1440 at 96 gives 96. Other values use widthScale per 256.
     */
    int getHeaderSize() {
        int size = 0;
        if (rowMode ? metrics.isShowTitles() : metrics.isFullScreen()) {
            if (rowMode) {
                size = (sheet.getHeaderHeight() * heightScale + 720) / 1440;
            } else if (sheet.getBook().isColWidthInTwips()) {
                size = (sheet.getHeaderWidth() * twipScale + 720) / 1440;
            } else {
                size = (sheet.getHeaderWidth() * widthScale + 128) / 256;
            }
        }

        return size;
    }

    FormatRun getAxis(int index) {
        return rowMode ? sheet.getRowInfo(index) : sheet.getColInfo(index);
    }

    /**
     * Row mode reads row info with heightScale. Otherwise column info is scaled by twips or by
     * 1/256 character units. With widthScale 7, 2560 gives 70. The result is doubled when
     * showHidden is set.
     */
    int getSizeInPixels(int index) {
        if (rowMode) {
            return (sheet.getRowInfo(index).getSize() * heightScale + 720) / 1440;
        } else {
            int size = 0;
            FormatRun run = sheet.getColInfo(index);
            if (sheet.getBook().isColWidthInTwips()) {
                size = (run.getSize() * twipScale + 720) / 1440;
            } else {
                size = (run.getSize() * widthScale + 128) / 256;
            }

            if (settings.showHidden) {
                size *= 2;
            }

            return size;
        }
    }

    /**
     * One past the run's end, or one before its start.
     */
    int getEdge(int index, boolean after) {
        FormatRun run = rowMode ? sheet.getRowInfo(index) : sheet.getColInfo(index);
        return after ? run.end + 1 : run.start - 1;
    }

    // The axis layout (AxisLayout.getSizes) reads its entries through these.
    int getSize(int index) {
        return getSizeInPixels(index);
    }

    FormatRun getRun(int index) {
        return getAxis(index);
    }

    int nextIndex(int index, boolean forward) {
        return getEdge(index, forward);
    }

    void setup(Sheet sheet, SheetViewInfo sheetViewInfo, SheetOptionsView sheetOptionsView, int twipScale, int heightScale, int widthScale, boolean rowMode) {
        this.sheet = sheet;
        this.settings = sheetViewInfo;
        this.metrics = sheetOptionsView;
        this.twipScale = twipScale;
        this.heightScale = heightScale;
        this.widthScale = widthScale;
        this.rowMode = rowMode;
    }

    /**
     * setup must run before any other method.
     */
    AxisSizer() {
    }

    /**
     * Only the non-row mode measures a character width. Row mode leaves widthScale at 0.
     */
    AxisSizer(Sheet sheet, SheetViewInfo settings, SheetOptionsView metrics, boolean rowMode, TextContext textCtx) {
        Book book = sheet.getBook();
        int charWidth = 0;
        if (!rowMode) {
            // width of the digit '0' in the default font at the current zoom
            textCtx.init(book.getDefaultFont(), book.getGroup(), settings.zoom);
            charWidth = textCtx.width('0');
            textCtx.release();
        }

        // twips at the same zoom, as the painter's sizes take them, so a width keeps its pixels
        setup(sheet, settings, metrics, (Obj.SCREEN_XPI * settings.zoom + 50) / 100, Obj.SCREEN_YPI, charWidth, rowMode);
    }
}
