/*
 * Keeps a report parameter that stands for a cell, with its value text, type code, and hidden and
 * stripped flags in its own fields. normalizeFormula passes formula-typed text through the book's
 * calc engine, parsing and unparsing it under the book lock. Most accessors read or write these
 * fields directly. getFormulaValue and getQueryFormulaValue both hand the stored value to
 * evaluate2, and getPreviewCellValue hands it to toCellValue.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.F1Exception;

public class ReportCell extends ReportParameterBase {
	// Formulas are parsed and unparsed again so that the text comes back in normalized form.
	public static String normalizeFormula(BookModel book, short type,
			String formula) throws F1Exception {
		// Only type codes 6 and 16390 go through the calc engine; text of any other type is
		// returned unchanged.
		if (type == 6 || type == 16390) {
			BookImpl bi = (BookImpl) book.getBook();
			SheetImpl s = (SheetImpl) bi.getSheet(book.getSheet());
			// The lock is held across parse and unparse and is released in finally, even when
			// either call throws.
			bi.getLock();
			try {
				// Parsing and unparsing use the model's active row and column on its current
				// sheet, with the group's basic locale info.
				CachedRange ref = bi.getCalcEngine().parse(formula,
						bi, s, book.getActiveRow(), book.getActiveCol(), 9,
						bi.getGroup().getBasicLocaleInfo());
				formula = bi.getCalcEngine().unparse(ref, bi,
						s, book.getActiveRow(), book.getActiveCol(),
						bi.getGroup().getBasicLocaleInfo()).toString();
			} finally {
				bi.releaseLock();
			}
		}
		return formula;
	}

    private String value;
    private short type;
    /**
     * Kept here and also passed to the base constructor. setStripped updates both copies, while
     * update and setStrippedInXLS change only this one.
     */
    private boolean strippedInXLS;
    private boolean hidden;

    ReportCell(BookImpl book, String cell, short type, String value,
            boolean hidden, boolean enabled, boolean strippedInXLS) {
        super(book, cell, strippedInXLS);
        // enabled lives in the base class; isEnabled reads it from there.
        super.enabled = enabled;
        this.type = type;
        this.value = value;
        this.strippedInXLS = strippedInXLS;
        this.hidden = hidden;
    }

    /**
     * update leaves hidden unchanged.
     */
    public void update(String value, short type,
            boolean enabled, boolean strippedInXLS) throws F1Exception {
        this.value = value;
        this.type = type;
        super.enabled = enabled;
        this.strippedInXLS = strippedInXLS;
    }

    public short getType() {
        return this.type; 
    }
    
    public void reset() {}
    
    public String getValue() throws F1Exception {
        return this.value;
    }

    public String getPreviewValue() throws F1Exception {
        return this.value;
    }

    public boolean isEnabled() {
        return super.enabled;
    }
    
    public void setType(short type) throws F1Exception {
        this.type = type;
    }

    public void setValue(String value) throws F1Exception {
        this.value = value;
    }
    
    public ParameterValue getFormulaValue() throws F1Exception {
        return evaluate2(this.value);
    }

    public ParameterValue getQueryFormulaValue() throws F1Exception {
        return evaluate2(this.value);
    }
    
    public boolean isHidden() throws F1Exception {
        return this.hidden;
    }

    public void setHidden(boolean value) throws F1Exception {
        this.hidden = value;
    }

    public boolean isStrippedInXLS() throws F1Exception {
        return this.strippedInXLS;
    }

    public void setStrippedInXLS(boolean value) throws F1Exception {
        this.strippedInXLS = value;
    }

    public void setStripped(boolean stripped) throws F1Exception {
        this.strippedInXLS = stripped;
        super.stripped = stripped;
    }

    public void applyStripped(boolean stripped) throws F1Exception {
        setStripped(stripped);
    }

    public boolean isReadOnly() throws F1Exception {
        return false;
    }

    /**
     * Replaces value and type, and sets both stripped flags through setStripped.
     */
    public void setParameter(String value, short type, boolean stripped, boolean isDateType)
            throws F1Exception {
        this.value = value;
        this.type = type;
        setStripped(stripped);
    }

    public ParameterValue getPreviewCellValue() throws F1Exception {
        return toCellValue(this.value);
    }

    /** A cell parameter holds nothing outside itself, so removing it releases nothing. */
    public void delete() {
    }

}
