package com.f1j.ss.report;

import com.calnodor.util.F1Exception;

/**
 * A named parameter of a book's reports and queries, with a type code and a value as text.
 */
public interface ReportParameter {
    String getName();

    /**
     * Type and value access may fail with F1Exception; getName, isStripped, isEnabled and
     * isInternal never declare it.
     */
    short getType() throws F1Exception;

    void setType(short type) throws F1Exception;

    String getValue() throws F1Exception;

    /**
     * The value is always given as text, whatever the type; getCurrentValue gives it converted.
     */
    void setValue(String value) throws F1Exception;

    String getPreviewValue() throws F1Exception;

    ParameterValue getQueryFormulaValue() throws F1Exception;

    /** The value as used now, converted to the parameter's type. */
    ParameterValue getCurrentValue() throws F1Exception;

    boolean isStripped();

    boolean isStrippedInXLS() throws F1Exception;

    void setStripped(boolean stripped) throws F1Exception;

    void updateStripped(boolean stripped) throws F1Exception;

    boolean isReadOnly() throws F1Exception;

    boolean isHidden() throws F1Exception;

    boolean isEnabled();

    /** True for the report server's system parameters. */
    boolean isInternal();

    void setOutput(boolean output) throws F1Exception;

    /** Sets value, type, enabled state and XLS stripping together. */
    void update(String value, short type, boolean enabled, boolean strippedInXLS) throws F1Exception;

    void delete();

    /** Releases the parameter when it leaves its collection. */
    void dispose();
}
