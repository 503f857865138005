package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.Report;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.wizard.WizardOptions;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.util.Vector;

/**
 * A wizard report on a report range: its fields, the ones it groups by, and its texts. Refreshing
 * loads the query into the range grouped that way; a summarized report hides the detail band.
 */
public class ReportImpl implements Report {

    /**
     * A query field with its column. The display name starts as the field name.
     */
    private static final class Field implements GroupField {
        private final String name;
        private int columnIndex;
        private String displayName;

        Field(String name, int columnIndex) {
            this.name = name;
            this.columnIndex = columnIndex;
            this.displayName = name;
        }

        public String getName() {
            return name;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public void setColumnIndex(int index) {
            columnIndex = index;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String name) {
            displayName = name;
        }
    }

    private final ReportRangeLoader loader;
    private final WizardOptions wizardOptions = new WizardOptions();
    private final Vector fields = new Vector();
    private String[] groupingNames = new String[0];
    private boolean summarized;
    private DataRange range;

    /**
     * These options write straight into this report's fields, which refresh then reads.
     */
    private final Options options = new Options() {
        public void initialize(QueryMetaData metaData, String[] valueFormats) {
            // Fields are rebuilt from the new metadata each time. Null metadata leaves no fields,
            // while the grouping names stay.
            fields.removeAllElements();
            for (int i = 0; metaData != null && i < metaData.getFieldCount(); i++)
                fields.addElement(new Field(metaData.getFieldName(i), i));
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = ((Field) fields.elementAt(i)).getName();
            // The wizard's format options get the names in column order.
            wizardOptions.getFormatOptions().setFieldNames(names);
            loader.getFormatter().init(metaData, valueFormats);
        }

        public String[] getGroupingNames() {
            return groupingNames;
        }

        public void setGroupingNames(String[] names) {
            // Null means no grouping and is kept as an empty array, so getGroupingNames never
            // returns null.
            groupingNames = names == null ? new String[0] : names;
        }

        public GroupField getGroupField(String name) {
            for (int i = 0; i < fields.size(); i++) {
                Field f = (Field) fields.elementAt(i);
                // The first field with exactly this name. Null when none matches, as after
                // metadata without that field.
                if (f.getName().equals(name))
                    return f;
            }
            return null;
        }

        public boolean isSummarized() {
            return summarized;
        }

        public void setSummarized(boolean value) {
            summarized = value;
        }
    };

    public ReportImpl(Group group, ReportRange range) {
        this.loader = new ReportRangeLoader(group, range);
        // Starts as the report range; setDataRange can replace it.
        this.range = range;
    }

    public Options getOptions() {
        return options;
    }

    public WizardOptions getWizardOptions() {
        return wizardOptions;
    }

    public void configure(DataRange range, String[] groupingFieldNames) throws F1Exception {
        setDataRange(range);
        options.setGroupingNames(groupingFieldNames);
    }

    public void setDataRange(DataRange range) {
        this.range = range;
    }

    public void refresh() throws Exception {
        // The loader prepares with the current grouping names, then runs the query.
        loader.prepare(range, groupingNames);
        loader.execute();
        // Only a report range has bands to show or hide. Any other data range skips this step.
        if (range instanceof ReportRange) {
            ReportIterator bands = ((ReportRange) range).getIterator();
            if (bands != null) {
                // The last band is the detail band. A summarized report hides it; otherwise it
                // gets at least one row.
                int last = bands.getBandNames().length - 1;
                if (last >= 0)
                    bands.setBandIncluded(last, !summarized);
            }
        }
    }
}
