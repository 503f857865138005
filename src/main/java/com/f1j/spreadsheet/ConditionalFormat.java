/*
 * Holds one conditional-formatting rule for a sheet: a rule type, a comparison operator, up to two
 * parsed operand formulas, and a partial set of font, border and fill overrides, each value
 * guarded by its own "set" flag. Operands come in as text through setEntry* or setFormula*, which
 * parse it with the book's calc engine, and go back out as text through getFormula*. setCellFormat
 * and getCellFormat translate between these flags and a CellFormat bean. When a cell is drawn,
 * evaluate decides whether the rule holds and applyToStyle overlays the flagged attributes on the
 * cell's style. Parsing, unparsing and the CellFormat conversions run under the book lock.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.BorderPainter;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.StringParser;

public class ConditionalFormat extends Obj
{
    /**
     * Rule kinds: eTypeCell compares the cell's own value with the operands using formatOperator,
     * eTypeFormula applies when the first operand evaluates true, and evaluate never applies
     * eTypeNone.
     */
    public static final short eTypeNone = 0;
    public static final short eTypeCell = 1;
    public static final short eTypeFormula = 2;
    
    /**
     * Comparison operators read only by eTypeCell rules; eOperatorNone, or any value outside this
     * list, makes evaluate return false.
     */
    public static final short eOperatorNone = 0;
    public static final short eOperatorBetween = 1;
    public static final short eOperatorNotBetween = 2;
    public static final short eOperatorEqual = 3;
    public static final short eOperatorNotEqual = 4;
    public static final short eOperatorGreaterThan = 5;
    public static final short eOperatorLessThan = 6;
    public static final short eOperatorGreaterThanOrEqual = 7;
    public static final short eOperatorLessThanOrEqual = 8;
    
    /**
     * The constructor sets these to eTypeCell and eOperatorBetween; the setters store any short
     * without checking it against the constants.
     */
    short formatType;
    short formatOperator;
    
    /**
     * Parsed operand formulas, where null means the operand is not set. Between and not-between
     * read both of them; every other rule reads only m_formula1.
     */
    public CachedRange m_formula1;
    public CachedRange m_formula2;

    /**
     * Font overrides: each xxxSet flag says whether the matching value is applied, and
     * setCellFormat computes hasAttributes as the OR of the four flags.
     */
    boolean hasAttributes;
    boolean fontStyleSet, italic, bold, strikeoutSet, strikeout, underlineSet, colorSet;
    /**
     * setCellFormat only ever stores 0 or 1 here, and readers treat any nonzero value as
     * underlined.
     */
    short underline;
    int fontColorIndex;
    
    /**
     * Border overrides: borders holds a style and color for every side, and the per-side flags
     * choose which sides getCellFormat and applyToStyle copy out. hasBorders is true when any side
     * flag is true.
     */
    boolean hasBorders;
    boolean topBorderSet, leftBorderSet, bottomBorderSet, rightBorderSet;
    BorderPainter borders = new BorderPainter(); 
    
    /**
     * Fill overrides, using the same one-flag-per-value scheme; applyToStyle also requires pattern
     * to be nonzero before any fill value takes effect.
     */
    boolean hasPattern;
    boolean patternSet, patternFGSet, patternBGSet;
    byte pattern, patternFGIndex, patternBGIndex;
    
    /**
     * Not serialized: the owning sheet, and two scratch cells that evaluate fetches from the calc
     * engine on first use and refills on every later call.
     */
    transient SheetImpl sheet;
    transient Cell evalValue1, evalValue2;
 
    /**
     * The Sheet passed in must be a SheetImpl, or the cast throws ClassCastException.
     */
    public ConditionalFormat(Sheet sheet)
    {
        this((SheetImpl)sheet);
    }

    ConditionalFormat(SheetImpl sheet) 
    {
        this.sheet = sheet;
        formatType = eTypeCell;
        formatOperator = eOperatorBetween;
    }

    /** Get the associated sheet for this ConditionalFormat. */
    public Sheet getSheet()
    {
        return sheet;
    }
    
    /**
        Create a CellFormat JavaBean representing this ConditionalFormat.
    */
    public CellFormat getCellFormat()
    {
        // Builds a new bean on each call while the book lock is held.
        CellFormat cf = null;
        sheet.book.getLock();
        try
        {
            Palette p = sheet.book.getPalette();
            cf = new CellFormat(sheet.book);
            try
            {
                // Allows undefined attributes, then marks as defined the font and pattern IDs that
                // setCellFormat reads: 2 bold, 3 italic, 5 strikeout, 4 underline, 6 font color,
                // 13 pattern, and 14 and 15 for the pattern foreground and background.
                cf.setUndefinedAllowed(true);
                cf.setDefined((short)2, true);
                cf.setDefined((short)3, true);
                cf.setDefined((short)5, true);
                cf.setDefined((short)4, true);
                cf.setDefined((short)6, true);
                cf.setDefined((short)13, true);
                cf.setDefined((short)14, true);
                cf.setDefined((short)15, true);
                
            // finish copying attributes

                if (fontStyleSet)
                {
                    cf.setFontItalic(italic);
                    cf.setFontBold(bold);
                }
                if (strikeoutSet)
                {
                    cf.setFontStrikeout(strikeout);
                }
                if (underlineSet)
                {
                    cf.setFontUnderline(underline != 0);
                }
                if (colorSet)
                {
                    cf.setFontColorIndex(fontColorIndex);
                }
                
                if (topBorderSet)
                {
                    cf.setTopBorder((short)borders.topStyle);
                    // Each border color index is stored on the bean and is also resolved through
                    // the book palette into a color value.
                    cf.setTopBorderColor(p.getColor(cf.topBorderColorIndex = borders.topColor));
                }
                if (leftBorderSet)
                {
                    cf.setLeftBorder((short)borders.leftStyle);
                    cf.setLeftBorderColor(p.getColor(cf.leftBorderColorIndex = borders.leftColor));
                }
                if (bottomBorderSet)
                {
                    cf.setBottomBorder((short)borders.bottomStyle);
                    cf.setBottomBorderColor(p.getColor(cf.bottomBorderColorIndex = borders.bottomColor));
                }
                if (rightBorderSet)
                {
                    cf.setRightBorder((short)borders.rightStyle);
                    cf.setRightBorderColor(p.getColor(cf.rightBorderColorIndex = borders.rightColor));
                }
                
                if (patternSet)
                {
                    cf.setPattern((short)pattern);
                }
                if (patternFGSet)
                {
                    cf.setPatternFGIndex(patternFGIndex);
                }
                if (patternBGSet)
                {
                    cf.setPatternBGIndex(patternBGIndex);
                }
                // Converts the stored palette indexes to values. This is the inverse of the
                // values2Indexes step that setCellFormat runs first.
                cf.indexes2Values();
            }
            catch (Throwable e)
            {
                // a failure stops copying; the partly filled format is still returned
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return cf;
    }
    
    /**
        Gets Formula1 as a canonical formula string, in the group locale
        (input formats can vary).
    */
    public String getFormula1(int row, int col)
    {
        // Returns null when no first operand is set. Otherwise it unparses the operand at (row,
        // col) using the group's canonical locale info, selected by the flag passed to
        // getBasicLocaleInfo.
        String formula = null;
        sheet.book.getLock();
        try
        {
            if (m_formula1 != null)
            {
                formula = sheet.book.getCalcEngine().unparse(m_formula1, sheet.book, null, row, col,
                    sheet.book.getGroup().getBasicLocaleInfo(536870912)).toString();
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }

    /**
        Gets Formula1 as a formula string, in the local locale.
    */
    public String getFormula1Local(int row, int col)
    {
        // Same as getFormula1, except that it uses the group's default locale info, which matches
        // the way setFormula1Local reads text.
        String formula = null;
        sheet.book.getLock();
        try
        {
            if (m_formula1 != null)
            {
                formula = sheet.book.getCalcEngine().unparse(m_formula1, sheet.book, null, row, col, sheet.book.getGroup().getBasicLocaleInfo()).toString();
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }
    
    /**
        Gets Formula2 as a canonical formula string, in the group locale
        (input formats can vary).
    */
    public String getFormula2(int row, int col)
    {
        // Mirror of getFormula1 for the second operand, which only between and not-between rules
        // read.
        String formula = null;
        sheet.book.getLock();
        try
        {
            if (m_formula2 != null)
            {
                formula = sheet.book.getCalcEngine().unparse(m_formula2, sheet.book, null, row, col,
                    sheet.book.getGroup().getBasicLocaleInfo(536870912)).toString();
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }

    /**
        Gets Formula2 as a formula string, in the local locale.
    */
    public String getFormula2Local(int row, int col)
    {
        // Default-locale counterpart of getFormula2, matching setFormula2Local.
        String formula = null;
        sheet.book.getLock();
        try
        {
            if (m_formula2 != null)
            {
                formula = sheet.book.getCalcEngine().unparse(m_formula2, sheet.book, null, row, col, sheet.book.getGroup().getBasicLocaleInfo()).toString();
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }
    
    /**
        Gets the type of conditional format rule - one of eType* values.
    */
    public short getType()
    {
        return formatType;
    }

    /**
        Gets the operator of conditional format rule, for eTypeCell types -
        one of eOperator* values.
    */
    public short getOperator()
    {
        return formatOperator;
    }

    /**
        Sets the style attributes for this rule.
    */
    public void setCellFormat(CellFormat cf) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Converts the bean's values to palette indexes first, so that the index getters below
            // return current values.
            cf.values2Indexes();

            // Clears the three summary flags first. Each block below recomputes its own flag only
            // when the bean reports that group as used, so an unused group leaves its flag false.
            hasPattern = hasBorders = hasAttributes = false;
            if (cf.hasUsedFont())
            {
                // Font style counts as set if either bold (ID 2) or italic (ID 3) is defined. Bold
                // and italic are each stored true only when their own ID is defined and the bean
                // has them on. Example: with only italic defined and on, fontStyleSet is true,
                // italic is true and bold is false.
                fontStyleSet = cf.isDefined((short)2);
                fontStyleSet |= cf.isDefined((short)3);
                if (fontStyleSet)
                {
                    italic = cf.isFontItalic() && cf.isDefined((short)3);
                    bold = cf.isFontBold() && cf.isDefined((short)2);
                }
                strikeoutSet = cf.isDefined((short)5);
                if (strikeoutSet)
                    strikeout = cf.isFontStrikeout();
                underlineSet = cf.isDefined((short)4);
                if (underlineSet)
                    underline = cf.isFontUnderline() ? (short)1 : (short)0;
                colorSet = cf.isDefined((short)6);
                if (colorSet)
                    fontColorIndex = cf.getFontColorIndex();
                hasAttributes = fontStyleSet | strikeoutSet | underlineSet | colorSet;
            }
            if (cf.bordersChanged)
            {
                // A side counts as set when either its style or its color was set on the bean.
                topBorderSet = cf.topBorderSet || cf.topBorderColorSet;
                leftBorderSet = cf.leftBorderSet || cf.leftBorderColorSet;
                bottomBorderSet = cf.bottomBorderSet || cf.bottomBorderColorSet;
                rightBorderSet = cf.rightBorderSet || cf.rightBorderColorSet;
                hasBorders = topBorderSet || leftBorderSet || bottomBorderSet || rightBorderSet;
                // Copies every side, including the diagonal values, into borders; later, only the
                // four side flags decide which sides are used.
                borders.set(cf.leftBorder, cf.topBorder, cf.rightBorder, cf.bottomBorder, cf.diagonalBorder,
                    cf.leftBorderColorIndex, cf.topBorderColorIndex,
                    cf.rightBorderColorIndex, cf.bottomBorderColorIndex, cf.diagonalBorderColorIndex,
                    cf.diagonalUpBorder, cf.diagonalDownBorder);
            }
            // Pattern values are narrowed to byte for storage.
            if (cf.hasUsedPattern())
            {
                patternSet = cf.isDefined((short)13);
                if (patternSet)
                    pattern = (byte)cf.getPattern();
                patternFGSet = cf.isDefined((short)14);
                if (patternFGSet)
                    patternFGIndex = (byte)cf.getPatternFGIndex();
                patternBGSet = cf.isDefined((short)15);
                if (patternBGSet)
                    patternBGIndex = (byte)cf.getPatternBGIndex();
                hasPattern = patternSet || patternFGSet || patternBGSet;
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
     * Turns operand text typed by a user into a formula. Text starting with '=' is parsed as a
     * formula, and a parse error on it is thrown. Text without '=' that reads as a date or time
     * becomes that date's number. Any other text is parsed, and if parsing throws, it is reparsed
     * wrapped in quotes as a string literal. Example: text abc with no '=' that fails to parse
     * becomes the formula "abc". Null data returns null.
     */
    protected CachedRange parseEntry(String data, int row, int col) throws F1Exception
    {
        CachedRange formula = null;
        sheet.book.getLock();
        try
        {
            // Skip null strings
            if (data != null)
            {
                Group group = sheet.book.getGroup();
                BasicLocaleInfo localeInfo = group.getBasicLocaleInfo();
                StringParser np = group.getStringParser(data);
                // Find an equal sign at the beginning of the string (after leading whitespace)
                boolean equalsFound = np.matchChar((short)'=');
                try
                {
                    // If no equal sign, check if we have a date/time value
                    if (!equalsFound && group.tmpDateTime.stringToDateTime(group, np, null))
                    {
                        // Convert the parsed date/time value to a number
                        if (group.tmpDateTime.dateTimeToNumber())
                        {
                            // The date/time value is stored as a numeric literal formula holding
                            // its converted number.
                            formula = sheet.book.getCalcEngine().numberToFormula(group.tmpDateTime.m_nNumber);
                        }
                        else
                        {
                            // Reset the parser so we can process the data normally
                            np.reset();
                        }
                    }
                    // Reached whenever no date/time literal was produced, which includes every
                    // input that began with '='.
                    if (formula == null)
                    {
                        // Parse and prepare the formula using standard rules
                        formula = sheet.book.getCalcEngine().parse(np, sheet.book, null, row, col, 16, localeInfo);
                    }
                }
                catch (F1Exception e)
                {
                    // If here, we have a parse error.  If we've seen the = sign, rethrow the error
                    // Otherwise, strongly assume the data is to be treated as a string
                    if (equalsFound)
                    {
                        throw e;
                    }

                    // Convert the string to a formula:  "the_string"
                    np.setString(new StringBuffer().append('"').append(data).append('"').toString());

                    // Parse and prepare the formula using standard rules
                    formula = sheet.book.getCalcEngine().parse(np, sheet.book, null, row, col, 16, localeInfo);
                }
                finally
                {
                    // Returns the parser to the group whatever the outcome, including the path
                    // that rethrows.
                    group.release(np);
                }
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }
    
    /**
        Sets the operand of this rule from the given string.
    */
    public void setEntry1(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // A null data argument clears the operand, because parseEntry returns null for it. A
            // parse exception skips the assignment and leaves the old operand in place. parseEntry
            // takes the book lock again while it is held here.
            m_formula1 = parseEntry(data, row, col);
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
        Sets the second operand of this rule from the given string.
    */
    public void setEntry2(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Same as setEntry1, but for the second operand used by between and not-between rules.
            m_formula2 = parseEntry(data, row, col);
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
     * Unlike parseEntry, always treats the text as a formula, with no date/time or string
     * fallback, and passes 17 rather than 16 to the engine's parse. Null data yields null.
     */
    protected CachedRange parseFormula(String data, int row, int col, BasicLocaleInfo localeInfo) throws F1Exception
    {
        CachedRange formula = null;
        sheet.book.getLock();
        try
        {
            if (data != null)
            {
                formula = sheet.book.getCalcEngine().parse(data, sheet.book, null, row, col, 17, localeInfo);
            }
        }
        finally
        {
            sheet.book.releaseLock();
        }
        return formula;
    }

    /**
        Sets the operand of this rule from the given formula expressed in the
        canonical group locale.
    */
    public void setFormula1(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Reads the text in the group's canonical locale. A parse failure throws before the
            // assignment, so the previous formula is kept.
            m_formula1 = parseFormula(data, row, col, sheet.book.getGroup().getBasicLocaleInfo(536870912));
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
        Sets the operand of this rule from the given formula expressed in the
        local locale.
    */
    public void setFormula1Local(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Same as setFormula1, but reads the text with the group's default locale info.
            m_formula1 = parseFormula(data, row, col, sheet.book.getGroup().getBasicLocaleInfo());
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
        Sets the operand of this rule from the given formula expressed in the
        canonical group locale.
    */
    public void setFormula2(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Second-operand version of setFormula1, using the canonical locale.
            m_formula2 = parseFormula(data, row, col, sheet.book.getGroup().getBasicLocaleInfo(536870912));
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
        Sets the operand of this rule from the given formula expressed in the
        local locale.
    */
    public void setFormula2Local(String data, int row, int col) throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Second-operand version of setFormula1Local, using the default locale info.
            m_formula2 = parseFormula(data, row, col, sheet.book.getGroup().getBasicLocaleInfo());
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }
    
    /**
        Sets the operator for this rule.
    */
    public void setOperator(short op)
    {
        // No range check is made: a value outside the eOperator constants is stored as given and
        // makes evaluate return false for cell rules.
        formatOperator = op;
    }

    /**
        Sets the type for this rule.
    */
    public void setType(short type)
    {
        // No range check is made; types other than eTypeCell and eTypeFormula never apply in
        // evaluate.
        formatType = type;
    }
    
    /**
        Checks if this ConditionalFormat is empty, i.e. doesn't define an effective rule.
        
        @return <b>true</b> if the format is empty and has no effect, <b>false</b> otherwise.
    */
    public boolean isEmpty()
    {
        // The rule is empty when it has no operands at all, or when no font, border or fill
        // override is active; either condition alone makes it empty. Example: m_formula1 set with
        // only a pattern flagged gives hasPattern true, so the rule is not empty.
        boolean empty  = (m_formula1 == null) && (m_formula2 == null);
        empty |= !(hasAttributes | hasBorders | hasPattern);
        return empty;
    }
    
    public Obj clone(CopyInfo copyInfo)
    {
        CopyContext context = (CopyContext)copyInfo; 
        // In book mode the clone is bound to the context's srcSheet; otherwise it is bound to this
        // rule's own sheet. copy then fills every other field.
        ConditionalFormat clone = new ConditionalFormat(context.isBookMode() ? context.srcSheet : sheet);
        clone.copy(this, copyInfo);
        return clone;
    }

    public void copy(Obj obj, CopyInfo copyInfo)
    {
        ConditionalFormat source = (ConditionalFormat)obj;
        CopyContext context = (CopyContext)copyInfo; 

        // The sheet and the cached evaluation cells of this object are left unchanged; only the
        // rule definition is taken from the source.
        formatType = source.formatType;
        formatOperator = source.formatOperator;
        // Operand formulas are duplicated through CachedRange.copy with the same context, and a
        // null operand stays null.
        m_formula1 = source.m_formula1 != null ? source.m_formula1.copy(context) : null;
        m_formula2 = source.m_formula2 != null ? source.m_formula2.copy(context) : null;
        
        hasAttributes = source.hasAttributes;
        fontStyleSet = source.fontStyleSet;
        italic = source.italic;
        bold = source.bold;
        strikeoutSet = source.strikeoutSet;
        strikeout = source.strikeout;
        underlineSet = source.underlineSet;
        underline = source.underline;
        colorSet = source.colorSet;
        fontColorIndex = source.fontColorIndex;
        
        hasBorders = source.hasBorders;
        topBorderSet = source.topBorderSet;
        leftBorderSet = source.leftBorderSet;
        bottomBorderSet = source.bottomBorderSet;
        rightBorderSet = source.rightBorderSet;
        // BorderPainter.copy loads the source's side values into this rule's own borders instance.
        borders.copy(source.borders); 
        
        hasPattern = source.hasPattern;
        patternSet = source.patternSet;
        patternFGSet = source.patternFGSet;
        patternBGSet = source.patternBGSet;
        pattern = source.pattern;
        patternFGIndex = source.patternFGIndex;
        patternBGIndex = source.patternBGIndex;
    }
    
    public boolean equals(Obj obj)
    {
        if (!(obj instanceof ConditionalFormat))
            return false;
        ConditionalFormat source = (ConditionalFormat)obj;
        
        // Operand formulas are compared with ==, that is, by identity. Every flag and value is
        // compared by value, and borders are compared through sameAs. The sheet and the cached
        // evaluation cells take no part in the comparison.
        return formatType == source.formatType &&
        formatOperator == source.formatOperator &&
        m_formula1 == source.m_formula1 && 
        m_formula2 == source.m_formula2 && 
        
        hasAttributes == source.hasAttributes &&
        fontStyleSet == source.fontStyleSet &&
        italic == source.italic &&
        bold == source.bold &&
        strikeoutSet == source.strikeoutSet &&
        strikeout == source.strikeout &&
        underlineSet == source.underlineSet &&
        underline == source.underline &&
        colorSet == source.colorSet &&
        fontColorIndex == source.fontColorIndex &&
        
        hasBorders == source.hasBorders &&
        topBorderSet == source.topBorderSet &&
        leftBorderSet == source.leftBorderSet &&
        bottomBorderSet == source.bottomBorderSet &&
        rightBorderSet == source.rightBorderSet &&
        borders.sameAs(source.borders) &&
        
        hasPattern == source.hasPattern &&
        patternSet == source.patternSet &&
        patternFGSet == source.patternFGSet &&
        patternBGSet == source.patternBGSet &&
        pattern == source.pattern &&
        patternFGIndex == source.patternFGIndex &&
        patternBGIndex == source.patternBGIndex;
    }

    boolean evaluate(FormulaCell2 cell, int row, int col)
    {
        // Returns false when the book has no calc engine.
        boolean applies = false;
        
        CalcEngine c = sheet.book.getCalcEngine();
        if (c != null)
        {
            // evalValue1 is taken from the engine on the first call and is then reused as a
            // scratch cell, refilled on each call from m_formula1 evaluated at (row, col).
            if (evalValue1 == null)
            {
                evalValue1 = (Cell)c.getValue();
            }
            if (m_formula1 != null)
            {
                ((EvalResult)evalValue1).copyFrom(c.evaluate(m_formula1, sheet, row, col, true));
            }
            switch (formatType)
            {
                case eTypeFormula:
                    // Formula rules ignore the cell and apply when the first operand's result is
                    // true under the group's rules.
                    applies = evalValue1.isTrue(sheet.book.getGroup());
                    break;
                case eTypeCell:
                    // A cell rule with no cell never applies. cmp is the cell's order relative to
                    // the first operand, read by the cases below as negative when the cell is
                    // smaller.
                    if (cell != null)
                    {
                        int cmp = cell.compare(evalValue1);
                        switch (formatOperator)
                        {
                            case eOperatorEqual:
                                if (cmp == 0)
                                    applies = true;
                                break;
                            case eOperatorNotEqual:
                                if (cmp != 0)
                                    applies = true;
                                break;
                            case eOperatorLessThan:
                                if (cmp < 0)
                                    applies = true;
                                break;
                            case eOperatorGreaterThan:
                                if (cmp > 0)
                                    applies = true;
                                break;
                            case eOperatorLessThanOrEqual:
                                if (cmp <= 0)
                                    applies = true;
                                break;
                            case eOperatorGreaterThanOrEqual:
                                if (cmp >= 0)
                                    applies = true;
                                break;
                            case eOperatorBetween:
                            case eOperatorNotBetween:
                                // The second operand uses its own scratch cell, which is fetched
                                // once in the same way as evalValue1.
                                if (evalValue2 == null)
                                {
                                    evalValue2 = (Cell)c.getValue();
                                }
                                if (m_formula2 != null)
                                {
                                    ((EvalResult)evalValue2).copyFrom(c.evaluate(m_formula2, sheet, row, col, true));
                                }
                                int cmp2 = cell.compare(evalValue2);
                                // The two operands may come in either order. Example: with
                                // operands 10 and 5, a cell value of 7 gives cmp < 0 and cmp2 > 0,
                                // which matches the second clause, so 7 is between. A value of 12
                                // gives both results positive and matches neither clause.
                                if ((cmp >= 0 && cmp2 <= 0) || (cmp2 >= 0 && cmp <= 0))
                                    applies = true;
                                // Not-between is the exact negation of the same test, so a value
                                // equal to either bound is never not-between.
                                if (formatOperator == eOperatorNotBetween)
                                    applies = !applies;
                                break;
                        }
                    }
                    break;
            }
        }
        return applies;
    }
    
    void applyToStyle(CellFormat2 style) throws F1Exception
    {
        // Overlays this rule's active overrides onto a cell's style and raises the matching
        // has*Flag for each group it touches.
        if (hasAttributes)
        {
            // Font edits go to the object returned by fill.clone, which the style then holds in
            // place of its former font; only the flagged font fields are overwritten.
            style.fill = (Font2)style.fill.clone(BookImpl.sharedState);
            if (fontStyleSet)
            {
                style.fill.bold = bold;
                style.fill.italic = italic;
            }
            if (strikeoutSet)
            {
                style.fill.strikeout = strikeout;
            }
            if (underlineSet)
            {
                style.fill.underline = underline != 0;
            }
            if (colorSet)
            {
                style.fill.colorIndex = fontColorIndex;
            }
            style.hasNameFlag = true;
        }
        if (hasBorders)
        {
            // Only flagged sides are overwritten; the other sides keep the style's own border
            // values.
            if (topBorderSet)
            {
                style.borders.topStyle = borders.topStyle;
                style.borders.topColor = borders.topColor;
            }
            if (leftBorderSet)
            {
                style.borders.leftStyle = borders.leftStyle;
                style.borders.leftColor = borders.leftColor;
            }
            if (bottomBorderSet)
            {
                style.borders.bottomStyle = borders.bottomStyle;
                style.borders.bottomColor = borders.bottomColor;
            }
            if (rightBorderSet)
            {
                style.borders.rightStyle = borders.rightStyle;
                style.borders.rightColor = borders.rightColor;
            }
            style.hasBorderFlag = true;
        }
        // A zero pattern skips the whole fill block, even when a foreground or background color is
        // flagged.
        if (hasPattern && pattern != 0)
        {
            if (patternSet)
                style.alignment = pattern;
            if (patternFGSet)
                style.fillColor = patternFGIndex;
            if (patternBGSet)
                style.patternColor = patternBGIndex;
            style.hasFillFlag = true;
        }
    }
    
    public String toString() {
        return super.toString();
    }

    /**
     * Marks each present operand formula as used and skips null operands.
     */
    public void setFormulasAsUsed()
    {
        if (m_formula1 != null)
        {
            m_formula1.setUsed();
        }
        if (m_formula2 != null)
        {
            m_formula2.setUsed();
        }
    }
}
