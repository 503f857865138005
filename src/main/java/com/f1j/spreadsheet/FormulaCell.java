package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;
import com.calnodor.util.ParseConstants;

/**
 * Holds a parsed formula together with its text.
 */
public class FormulaCell extends IndexObj
    implements FormulaHolder, ParseConstants
{

    public FormulaCell()
    {
    }

    /**
     * The result is 0 only when both formula and text are equal or both null, and 1 otherwise. It
     * gives no ordering.
     */
    public int compare(Obj obj)
    {
        FormulaCell formulacell = (FormulaCell)obj;
        int i = 0;
        if(formula != null && formulacell.formula != null)
        {
            if(!formula.equals(formulacell.formula))
                i = 1;
        } else
        if(formula != null || formulacell.formula != null)
            i = 1;
        if(text != null && formulacell.text != null)
        {
            if(!text.equals(formulacell.text))
                i = 1;
        } else
        if(text != null || formulacell.text != null)
            i = 1;
        return i;
    }

    public Obj clone(CopyInfo copyinfo)
        throws F1Exception
    {
        FormulaCell formulacell = new FormulaCell();
        formulacell.copy(this, copyinfo);
        return formulacell;
    }

    /**
     * The formula is duplicated through the copy context, while the text string is shared.
     */
    public void copy(Obj obj, CopyInfo copyinfo)
        throws F1Exception
    {
        FormulaCell formulacell = (FormulaCell)obj;
        CopyContext copycontext = (CopyContext)copyinfo;
        formula = formulacell.formula == null ? null : formulacell.formula.duplicate((CopyContext)copyinfo);
        text = formulacell.text;
    }

    /**
     * Not tied to any sheet, so this always returns null.
     */
    public SheetImpl getSheet()
    {
        return null;
    }

    /**
     * Replaces the formula and returns the old one to the caller.
     */
    public CachedRange setFormula(CachedRange cachedrange1)
    {
        CachedRange cachedrange = formula;
        formula = cachedrange1;
        return cachedrange;
    }

    /**
     * A null string gives a null formula without calling the calc engine.
     */
    static CachedRange parseFormula(BookImpl bookimpl, String s, int i, int j, BasicLocaleInfo basiclocaleinfo)
        throws F1Exception
    {
        return s != null ? bookimpl.getCalcEngine().parse(s, bookimpl, null, i, j, 1, basiclocaleinfo) : null;
    }

    String getFormulaText(BookImpl bookimpl, int i, int j, BasicLocaleInfo basiclocaleinfo)
    {
        return unparseFormula(bookimpl, formula, i, j, basiclocaleinfo);
    }

    /**
     * A null formula gives null text.
     */
    static String unparseFormula(BookImpl bookimpl, CachedRange cachedrange, int i, int j, BasicLocaleInfo basiclocaleinfo)
    {
        return cachedrange != null ? bookimpl.getCalcEngine().unparse(cachedrange, bookimpl, null, i, j, basiclocaleinfo).toString() : null;
    }

    public CachedRange getFormula()
    {
        return formula;
    }

    public CachedRange formula;
    String text;
}
