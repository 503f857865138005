package com.f1j.ss.report;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.F1Exception;

/**
 * A report parameter kept in the book. Resolving it computes its value once, which queries then
 * use until the computed value is cleared.
 */
public class BookParameter extends ReportCell {

    /**
     * Null when nothing is computed; queries then evaluate the text on each call.
     */
    private ParameterValue computed;

    BookParameter(BookImpl book, String name, short type, String value, boolean hidden,
            boolean enabled, boolean strippedInXLS) {
        super(book, name, type, value, hidden, enabled, strippedInXLS);
    }

    BookParameter(BookImpl book, String name, boolean hidden, boolean enabled) {
        this(book, name, (short) 1, "", hidden, enabled, false);
    }

    BookParameter(BookImpl book, ReportParameter other) throws F1Exception {
        this(book, other.getName(), other.getType(), other.getValue(), other.isHidden(),
                other.isEnabled(), other.isStrippedInXLS());
    }

    /**
     * Computes the parameter's value now, evaluating its text as a query does; a text that is no
     * formula is kept as it stands.
     */
    public void resolve() throws F1Exception {
        try {
            computed = super.getQueryFormulaValue();
        } catch (F1Exception e) {
            // A text that fails to evaluate keeps its current value as the computed one.
            computed = getCurrentValue();
        }
    }

    public void clearComputedValue() {
        computed = null;
    }

    public ParameterValue getQueryFormulaValue() throws F1Exception {
        return computed != null ? computed : super.getQueryFormulaValue();
    }

    public void setValue(String value) throws F1Exception {
        super.setValue(value);
        // Cleared only after super.setValue succeeds, so a failing set keeps the old computed
        // value.
        computed = null;
    }
}
