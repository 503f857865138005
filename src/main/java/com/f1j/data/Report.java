package com.f1j.data;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.wizard.WizardOptions;
import com.calnodor.util.F1Exception;

/**
 * A report made by the wizard from a query: its grouping, its texts and the range it fills.
 */
public interface Report {

    /** A field the report can group by. */
    interface GroupField {
        String getName();

        int getColumnIndex();

        void setColumnIndex(int index);

        String getDisplayName();

        void setDisplayName(String name);
    }

    /** The report's fields, the ones it groups by and whether it shows only summaries. */
    interface Options {
        /**
         * Sets up the fields from the query's metadata, with the value formats passed alongside.
         */
        void initialize(QueryMetaData metaData, String[] valueFormats);

        String[] getGroupingNames();

        void setGroupingNames(String[] names);

        GroupField getGroupField(String name);

        boolean isSummarized();

        void setSummarized(boolean summarized);
    }

    /**
     * These options hold grouping and summary settings, while getWizardOptions holds the settings
     * of the wizard that made the report.
     */
    Options getOptions();

    WizardOptions getWizardOptions();

    /** Sets the range and the fields to group by. */
    void configure(DataRange range, String[] groupingFieldNames) throws F1Exception;

    void setDataRange(DataRange range);

    /** Fills the range with the report. */
    void refresh() throws Exception;
}
