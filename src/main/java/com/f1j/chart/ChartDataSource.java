/*
 * Declares what a chart asks of its data: cells per axis and group, category cells, per-series
 * values, labels and levels, and the style, format and palette to draw with. It also declares
 * calls that add, remove, edit and commit items. Only getDataType has a body, and it answers
 * getSize2, so an implementation that overrides getSize2 also changes the data type unless it
 * overrides getDataType too.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;

public interface ChartDataSource {
    Cell getCellValue(short axis, int group);

    int getCount();

    /** The kind of data laid out, given by how many series it holds (3 to 5 for stock data). */
    default int getDataType() {
        return getSize2();
    }

    Cell getCategoryCell(int pointIndex);

    Cell getRange(int seriesIndex, int pointIndex, int aspect);

    int getLevel(int seriesIndex);

    Font2 getStyle();

    FormatSpec getFormatter();

    Font2 applyStyle(Font2 style) throws F1Exception;

    Group getGroup2();

    Palette getPalette2();

    int getSize2();

    Cell getValue2(int seriesIndex);

    Cell getLabel(int seriesIndex);

    Cell getHeader();

    FormatSpec applyFormatter(FormatSpec format) throws F1Exception;

    String[] getLocalizedLabels(int labelType, BasicLocaleInfo localeInfo);

    boolean isReady();

    boolean isLocked();

    boolean isEditable();

    /**
     * mergeStyle and mergeFormatter return a value and declare no F1Exception, unlike applyStyle
     * and applyFormatter, so callers need no handler for them.
     */
    Font2 mergeStyle(Font2 style);

    FormatSpec mergeFormatter(FormatSpec format);

    void reset();

    boolean isEmpty();

    void putValue(String text, String format) throws F1Exception;

    void removeAt(int position) throws F1Exception;

    void setFlag(boolean local);

    int countItems(boolean local);

    String getText2(int position, boolean local) throws F1Exception;

    String getDisplayText(int position, boolean local) throws F1Exception;

    boolean hasChanges();

    void commit() throws F1Exception;

    void addItem(ChartModel2 chart, int position, boolean local) throws F1Exception;

    void setAutoUpdate(boolean enabled) throws F1Exception;
}
