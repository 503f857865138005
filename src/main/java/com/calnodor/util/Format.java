package com.calnodor.util;

/**
 * The attributes of a cell or object format: font, alignment, line, pattern and number format.
 * Each attribute can be undefined (not set by this format) or used.
 */
public interface Format {
    int getFontColorIndex();
    String getFontName();
    int getFontSize();
    double getFontSizeInPoints();
    short getHorizontalAlignment();
    int getLineColor();
    int getLineColorIndex();
    short getLineStyle();
    int getLineWeight();
    short getOrientation();
    short getPattern();
    int getPatternBGIndex();
    int getPatternFG();
    int getPatternFGIndex();
    String getPatternURL();
    short getReadingOrder();
    String getValueFormatLocal();
    Cell getValueFormatSampleValue();
    short getValueFormatType();
    short getVerticalAlignment();
    /**
     * Whether any attribute is marked changed; setAllChanged sets or clears that mark for all of
     * them together.
     */
    boolean isAnythingChanged();
    boolean isFontBold();
    boolean isFontItalic();
    boolean isFontStrikeout();
    boolean isFontUnderline();
    boolean isLineAuto();
    boolean isPatternAuto();
    /**
     * isUndefined, isUsed and setUndefined take an attribute code and declare F1Exception, so
     * every caller has to handle it.
     */
    boolean isUndefined(short attribute) throws F1Exception;
    boolean isUndefinedAlwaysAllowed();
    boolean isUsed(short attribute) throws F1Exception;
    boolean isWordWrap();
    void setAllChanged(boolean changed);
    void setFontBold(boolean value);
    void setFontColor(int value);
    void setFontColorIndex(int value);
    void setFontItalic(boolean value);
    void setFontName(String name);
    /**
     * Only the setters for size, alignment, line style and weight, orientation, reading order and
     * value format declare F1Exception; the others declare none.
     */
    void setFontSizeInPoints(double points) throws F1Exception;
    void setFontUnderline(boolean value);
    void setHorizontalAlignment(short value) throws F1Exception;
    void setLineAuto(boolean value);
    void setLineStyle(short value) throws F1Exception;
    void setLineWeight(int value) throws F1Exception;
    void setOrientation(short value) throws F1Exception;
    void setPattern(short value);
    void setPatternAuto(boolean value);
    void setPatternBGIndex(int value);
    void setPatternFGIndex(int value);
    void setPatternURL(String url);
    void setReadingOrder(short value) throws F1Exception;
    void setUndefined(short attribute, boolean undefined) throws F1Exception;
    void setValueFormatLocal(String format) throws F1Exception;
    void setVerticalAlignment(short value) throws F1Exception;

    void setFontStrikeout(boolean value);

    void setLineColorIndex(int value);

    void setWordWrap(boolean value);
}
