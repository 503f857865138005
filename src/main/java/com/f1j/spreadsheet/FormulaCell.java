/*
 * Pairs a parsed formula, held as a CachedRange, with a text string. Parsing and unparsing go
 * through the book's calc engine at a given row and column, and each returns null for null input.
 * compare reports only equality rather than an ordering. copy duplicates the formula through a
 * CopyContext and shares the text.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;
import com.calnodor.util.ParseConstants;

public class FormulaCell extends IndexObj
    implements FormulaHolder, ParseConstants
{

    public FormulaCell()
    {
    }

    /**
     * Returns 0 when formula and text each match, and 1 otherwise. Two nulls count as a match.
     */
    public int compare(Obj other)
    {
        FormulaCell otherCell = (FormulaCell)other;
        int result = 0;
        if(formula != null && otherCell.formula != null)
        {
            if(!formula.equals(otherCell.formula))
                result = 1;
        } else
        if(formula != null || otherCell.formula != null)
            result = 1;
        if(text != null && otherCell.text != null)
        {
            if(!text.equals(otherCell.text))
                result = 1;
        } else
        if(text != null || otherCell.text != null)
            result = 1;
        return result;
    }

    public Obj clone(CopyInfo info)
        throws F1Exception
    {
        FormulaCell copy = new FormulaCell();
        copy.copy(this, info);
        return copy;
    }

    /**
     * info must be a CopyContext or the cast throws. The formula is duplicated for the copy, while
     * the text String is shared.
     */
    public void copy(Obj obj, CopyInfo info)
        throws F1Exception
    {
        FormulaCell source = (FormulaCell)obj;
        CopyContext context = (CopyContext)info;
        formula = source.formula == null ? null : source.formula.duplicate((CopyContext)info);
        text = source.text;
    }

    public SheetImpl getSheet()
    {
        return null;
    }

    /**
     * Returns the previous formula, which may be null.
     */
    public CachedRange setFormula(CachedRange newFormula)
    {
        CachedRange oldFormula = formula;
        formula = newFormula;
        return oldFormula;
    }

    /**
     * Null text gives null without calling the engine.
     */
    static CachedRange parseFormula(BookImpl book, String text, int row, int col, BasicLocaleInfo locale)
        throws F1Exception
    {
        return text != null ? book.getCalcEngine().parse(text, book, null, row, col, 1, locale) : null;
    }

    String getFormulaText(BookImpl book, int row, int col, BasicLocaleInfo locale)
    {
        return unparseFormula(book, formula, row, col, locale);
    }

    /**
     * A null formula gives null text.
     */
    static String unparseFormula(BookImpl book, CachedRange formula, int row, int col, BasicLocaleInfo locale)
    {
        return formula != null ? book.getCalcEngine().unparse(formula, book, null, row, col, locale).toString() : null;
    }

    public CachedRange getFormula()
    {
        return formula;
    }

    public CachedRange formula;
    String text;
}
