package com.f1j.data;

import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

/**
 * The ranges that take one parsed value together: each gets it in its current cell.
 */
public class DataRangeDefCollection {

    private final DataRangeImpl[] ranges;

    public DataRangeDefCollection(DataRangeImpl[] ranges) {
        this.ranges = ranges;
    }

    public int getSize() {
        return ranges.length;
    }

    public DataRangeImpl getRange(int index) {
        return ranges[index];
    }

    public void setTextValue(TextBuffer value) throws F1Exception {
        for (int i = 0; i < ranges.length; i++)
            ranges[i].setCellAsText(value.toString());
    }

    /**
     * Sets a number; the value format type is the one asked for and the text the one the parser
     * recognized, which a General request gives the cell.
     */
    public void setNumberValue(double value, int formatType, String valueFormat) throws F1Exception {
        for (int i = 0; i < ranges.length; i++) {
            ranges[i].setCell(value);
            if (formatType == 0)
                ranges[i].setCellValueFormat(valueFormat);
        }
    }

    public void setBooleanValue(boolean value) throws F1Exception {
        for (int i = 0; i < ranges.length; i++)
            ranges[i].setCell(value);
    }
}
