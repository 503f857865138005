package com.f1j.stdgui.tools;

import com.f1j.stdgui.Resources;
import com.calnodor.util.CellReference;
import com.calnodor.util.CharWeight;
import com.calnodor.util.Group;
import com.calnodor.util.RscBase;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextScanner;
import com.calnodor.util.WeightTable;

/**
 * This is a utility for parsing and converting of units of measure.
 * Unit types: 1 - metric, 2 - inch, 3 - twips.
 */
public class UnitConverter {
    public Group group;

    public WeightTable weightTable;
    private CellReference inchUnitName;
    private CellReference metricUnitName;
    private CharWeight decimalSeparator;
    private short unitType;
    private double parsedValue;

    public double convertedValue;

    public UnitConverter(Group g) {
        group = g;
        weightTable = WeightTable.getInstance(group);

        RscBase rsc = Resources.getResources(group);
        inchUnitName = rsc.getWeightedText(weightTable, 1);
        metricUnitName = rsc.getWeightedText(weightTable, 2);
        // The locale's decimal separator is captured once; later locale changes are not seen by
        // this converter.
        decimalSeparator = group.getBasicLocaleInfo().m_ctDecimalSeparator;
    }

    /**
     * Set default unit of measure.
     * @param type 1 for metric or 2 for inch; other values are ignored
     */
    public void setMetric(short type)
    {
        // The default unit is held in the shared group, so changing it affects every user of that
        // group.
        switch (type) {
            case 1:     // metric
                group.m_bMetric = true;
                break;

            case 2:     // inch
                group.m_bMetric = false;
                break;
        }
    }

    /**
     * Get default unit of measure.
     * @return 1 for metric or 2 for inch
     */
    public short getMetric() {
        return group.m_bMetric ? (short) 1 : (short) 2;
    }

    /**
     * Parses the string and extracts double value and unit of measure, specified in this string.
     * @param text the source string to be parsed.
     * @param defaultType default type which will be assumed if the text does not contain units notation.
     * @return 'true' if success
     */
    private boolean parse(String text, short defaultType) {
        boolean bOK = false;
        TextBuffer buf = new TextBuffer(text);
        TextScanner scanner = new TextScanner(weightTable, buf);
        scanner.skipSpaces();
        if (scanner.parseNumber(decimalSeparator)) {
            parsedValue = scanner.number;
            scanner.skipSpaces();

            // a double quote (34) or the inch unit name means inches
            if (scanner.matchChar((short) 34) || scanner.matchText(inchUnitName)) {
                unitType = 2;
            } else if (scanner.matchText(metricUnitName)) {
                unitType = 1;
            } else {
                // No unit text falls back to the caller's default, so a bare number is accepted.
                unitType = defaultType;
            }

            scanner.skipSpaces();
            // Anything left after the number, unit and spaces makes the parse fail, so "12 cm x"
            // is rejected.
            bOK = scanner.atEnd();
        }

        return bOK;
    }

    /**
     * Parses the string and extracts double value and unit of measure specified in this string and converts result to different unit of measure
     * and save it in this.convertedValue.
     * @param text string to be parsed
     * @param defaultType default type which will be assumed if the text does not contain units notation.
     * @param resultUnitType unit type of the result
     * @return true in case of success
     */
    public boolean parseAndConvert(String text, short defaultType, short resultUnitType) {
        // parsedValue and unitType change even on failure if a number was read, and convertedValue
        // keeps its old value.
        boolean res = parse(text, defaultType);
        if (res) {
            convertedValue = convert(parsedValue, unitType, resultUnitType);
        }
        return res;
    }

    /**
     * Converts the parsed value into the specified unit.
     * @param value the value to be converted.
     * @param type the source unit type.
     * @param resultType the destination unit type.
     * @return the converted value.
     */
    public double convert(double value, short type, short resultType) {
        double res;
        if (type == resultType) {
            res = value;
        } else {
            // Types outside 1 to 3, as source or destination, leave the value unchanged.
            switch (resultType) {
                case 2:     // inch
                    switch (type) {
                        case 1:     // cm
                            res = value / 2.54D;
                            break;
                        case 3:     // twips
                            res = value / 1440D;
                            break;
                        default:
                            res = value;
                    }
                    break;

                case 1:     // cm
                    switch (type) {
                        case 2:
                            res = value * 2.54D;
                            break;
                        case 3:
                            res = value / 1440D * 2.54D;
                            break;
                        default:
                            res = value;
                    }
                    break;

                case 3:     // twips
                    switch (type) {
                        case 2:
                            // Adding 0.5 prepares for rounding to whole twips when truncated; e.g.
                            // 1 inch gives 1440.5.
                            res = value * 1440D + 0.5D;
                            break;
                        case 1:
                            // Example: 2.54 cm gives 1 inch, so 1440.5 twips before truncation.
                            res = value / 2.54D * 1440D + 0.5D;
                            break;
                        default:
                            res = value;
                    }
                    break;

                default:
                    res = value;
            }
        }

        return res;
    }

    /**
     * Converts 'value' to unit specified by 'type' and returns result as string
     * @param value value to be converted
     * @param type  destination unit
     * @param docType unit in which 'value' is given
     * @return converted string plus unit name if necessary
     */
    public String format(double value, short type, short docType) {
        double res = convert(value, docType, type);
        TextBuffer buf = new TextBuffer();
        // The value is written with four as a digit argument, using the locale decimal separator
        // read in the constructor.
        group.append(res, 4, buf, decimalSeparator);
        switch (type) {
            case 1:
                buf.appendChar(' ');
                buf.appendSlice(metricUnitName);
                break;
            case 2:
                buf.appendChar('"');
                break;
            case 3:
                break;  // nothing to append here
        }
        return buf.toString();
    }

    /**
     * Parses 'text' and extracts double value and unit of measure. If the text is given in the
     * assumed unit and that differs from the destination unit, it is converted and formatted again.
     * @param text text to parse
     * @param defType assumed type
     * @param outType destination type
     * @return re-formatted string, or 'text' unchanged
     */
    public String reformat(String text, short defType, short outType) {
        String res = text;
        // Conversion to defType is a no-op; the call only parses. Text is rewritten only when it
        // carried no unit or named the default unit, and that unit differs from outType.
        if (parseAndConvert(text, defType, defType) && unitType == defType && unitType != outType) {
            res = format(parsedValue, outType, defType);
        }
        return res;
    }
}
