package com.f1j.data;

import com.f1j.paint.Palette;
import com.f1j.spreadsheet.ConditionalFormat;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.Group;

import org.w3c.dom.Element;

/**
 * Writes cell formats and conditional formats as attributes of XML elements, for the styles
 * of an XSL export.
 */
public class FormatXmlWriter {

    /**
     * Only static helpers, so no instance is ever made.
     */
    private FormatXmlWriter() {
    }

    /**
     * Writes the font, alignment, fill and number format of the format onto the element.
     */
    public static void writeStyle(Group group, FormatImpl format, Element element, Palette colors) {
        // A null format writes nothing, so a condition without a cell format gets only its own
        // attributes.
        if (format == null)
            return;
        String font = format.getFontName();
        if (font != null && font.length() > 0)
            element.setAttribute("font-family", font);
        element.setAttribute("font-size", String.valueOf(format.getFontSizeInPoints()));
        if (format.isFontBold())
            element.setAttribute("font-weight", "bold");
        if (format.isFontItalic())
            element.setAttribute("font-style", "italic");
        // Underline wins over strikeout, because both map to the one text-decoration attribute.
        if (format.isFontUnderline())
            element.setAttribute("text-decoration", "underline");
        else if (format.isFontStrikeout())
            element.setAttribute("text-decoration", "line-through");
        element.setAttribute("color", toHex(format.getFontColor()));
        // A background is written only for a nonzero, non-automatic pattern.
        if (format.getPattern() != 0 && !format.isPatternAuto())
            element.setAttribute("background-color", toHex(format.getPatternFG()));
        element.setAttribute("horizontal-align", String.valueOf(format.getHorizontalAlignment()));
        element.setAttribute("vertical-align", String.valueOf(format.getVerticalAlignment()));
        if (format.isWordWrap())
            element.setAttribute("wrap", "true");
        String valueFormat = format.getValueFormat();
        if (valueFormat != null && valueFormat.length() > 0)
            element.setAttribute("number-format", valueFormat);
    }

    /**
     * Writes the condition's type, operator and formulas, and the format it applies.
     */
    public static void writeCondition(ConditionalFormat condition, Element element) {
        element.setAttribute("type", String.valueOf(condition.getType()));
        element.setAttribute("operator", String.valueOf(condition.getOperator()));
        String f1 = condition.getFormula1(0, 0);
        String f2 = condition.getFormula2(0, 0);
        // A missing formula leaves its attribute off rather than writing an empty value.
        if (f1 != null)
            element.setAttribute("formula1", f1);
        if (f2 != null)
            element.setAttribute("formula2", f2);
        // Group and palette may be null here because writeStyle reads neither.
        writeStyle(null, condition.getCellFormat(), element, null);
    }

    /**
     * Keeps the low 24 bits and pads to six digits, so 0xff gives "#0000ff" and any bits above 24
     * are dropped.
     */
    private static String toHex(int rgb) {
        String s = Integer.toHexString(rgb & 0xffffff);
        while (s.length() < 6)
            s = "0" + s;
        return "#" + s;
    }
}
