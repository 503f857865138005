/*
 * Converts column widths between centimetres, inches, twips and two character-width scales.
 * Character widths always go through twips and the book's twipsToCharWidth or charWidthToTwips,
 * with 1440 twips per inch and 2.54 cm per inch. Unit pairs it does not handle go to
 * UnitConverter. parse and convertText delegate to inherited parsing and reformatting, and parse
 * keeps its result in value.
 */
package com.f1j.stdgui.ss;

import com.f1j.spreadsheet.BookModel;
import com.f1j.stdgui.tools.UnitConverter;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

/**
 * Column width unit converter class
 */
public class ColumnWidthConverter extends UnitConverter {

    /**
     * Set only by the BookModel constructor; every character-width case in convert uses it.
     */
    public BookModel bookModel;

    public ColumnWidthConverter(BookModel bookObj) {
        this(bookObj.getBook().getGroup());
        bookModel = bookObj;
    }

    public ColumnWidthConverter(Group group) {
        super(group);
    }

    public double convert(double value, short fromUnit, short toUnit) {
        try {
            if (fromUnit == toUnit) {
                return value;
            }

            // unit codes: 1 = cm, 2 = inches, 3 = twips; 0 and 4 are character widths, 4 in 1/256 units
            switch (toUnit) {
            case 0:
                switch (fromUnit) {
                case 1:
                    // value / 2.54 * 1440, rounded, turns centimetres into twips, e.g. 2.54 cm
                    // gives 1440 twips. The book returns the width in 1/256 character units, and
                    // dividing by 256 gives whole characters.
                    return bookModel.twipsToCharWidth((int) ((value / 2.54) * 1440.0
                            + .5)) / 256.0;
                case 2:
                    return bookModel.twipsToCharWidth((int) ((value) * 1440.0 + .5)) / 256.0;
                case 3:
                    return bookModel.twipsToCharWidth((int) value) / 256.0;
                case 4:
                    return (value) / 256.0; 
                }
                break;
            case 1:
                switch (fromUnit) {
                case 0:
                    // Code 0 is scaled by 256 and rounded before the book turns it into twips;
                    // twips / 1440 gives inches, times 2.54 gives centimetres.
                    return bookModel.charWidthToTwips((int) (value * 256.0 + .5)) / 1440.0 * 2.54;
                case 4:
                    return bookModel.charWidthToTwips((int) (value + .5)) / 1440.0 * 2.54;
                }
                break;
            case 2:
                switch (fromUnit) {
                case 0:
                    return bookModel.charWidthToTwips((int) (value * 256.0 + .5)) / 1440.0;
                case 4:
                    return bookModel.charWidthToTwips((int) (value + .5)) / 1440.0;
                }
                break;
            case 3:
                switch (fromUnit) {
                case 0:
                    return bookModel.charWidthToTwips((int) (value * 256.0 + .5));
                case 4:
                    return bookModel.charWidthToTwips((int) (value + .5));
                }
                break;
            case 4:
                switch (fromUnit) {
                case 0:
                    // Code 4 is code 0 times 256, e.g. 2.5 characters gives 640.
                    return value * 256.0;
                case 1:
                    return bookModel.twipsToCharWidth((int) ((value / 2.54) * 1440.0 + .5));
                case 2:
                    return bookModel.twipsToCharWidth((int) ((value * 1440.0) + .5));
                case 3:
                    return bookModel.twipsToCharWidth((int) value);
                }
                break;
            }
            // Pairs not handled above, such as centimetres to inches, go to the superclass; an
            // F1Exception from the book yields 0.
            return super.convert(value, fromUnit, toUnit);
        } catch (F1Exception e) {
            return 0;
        }
    }

    /** The last value parse read, in the units asked for. */
    public double value;

    /**
     * Only stored and returned here; convert and parse do not read it.
     */
    private short units;

    public short getUnits() {
        return units;
    }

    public void setUnits(short units) {
        this.units = units;
    }

    /** Reads text (in defaultUnits unless it names its units) into value, in resultUnits. */
    public boolean parse(String text, short defaultUnits, short resultUnits) {
        boolean ok = parseAndConvert(text, defaultUnits, resultUnits);
        // value changes only when parseAndConvert succeeds; on failure it keeps the earlier
        // result.
        if (ok) {
            value = convertedValue;
        }
        return ok;
    }

    public String convertText(String text, short defaultUnits, short outUnits) {
        return reformat(text, defaultUnits, outUnits);
    }
}
