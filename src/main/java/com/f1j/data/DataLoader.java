package com.f1j.data;

import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;

/**
 * Loads a query's data into a range the way a report shows it: grouped by some of its fields and
 * with the value formats chosen for its fields.
 */
public interface DataLoader {

    /** How the data is loaded: one of the choices is selected. */
    interface Options {
        Object[] getChoices();

        Object getSelection();

        /**
         * choice is expected to be one of getChoices.
         */
        void select(Object choice);
    }

    /** The value format of each field. */
    interface Formatter {
        /**
         * Call init before getValueFormat; valueFormats lists the chosen format per field.
         */
        void init(QueryMetaData metaData, String[] valueFormats);

        /**
         * field is a field index of the metadata given to init.
         */
        String getValueFormat(int field);

        /**
         * reset clears what init set.
         */
        void reset();
    }

    /**
     * The options choose how the data is loaded; the formatter chooses the field formats.
     */
    Options getOptions();

    Formatter getFormatter();

    /** Sets the range and the names of the fields to group by, outermost first. */
    void prepare(DataRange range, String[] groupFieldNames) throws F1Exception;

    /** Loads the data as prepared. */
    void execute() throws Exception;

    /** Loads the data again as last done. */
    void reload() throws Exception;
}
