package com.f1j.ss.report;

import com.f1j.data.DataLoader;
import com.f1j.data.DataRange;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.util.Vector;

/**
 * Loads a query into a report range, grouped by the chosen fields. The choices are "data",
 * which keeps the range's own cell formats, and "report", which formats the cells from the
 * report's stylesheet.
 */
public class ReportRangeLoader implements DataLoader {

    /**
     * Index 0, "data", is the default. execute tests for "report" by identity, so selection must
     * only ever hold an element of this array.
     */
    private static final Object[] CHOICES = { "data", "report" };

    private final Group group;
    private DataRange range;
    private String[] groupFieldNames = new String[0];
    private Object selection = CHOICES[0];
    private String[] valueFormats;

    private final Options options = new Options() {
        public Object[] getChoices() {
            // A copy, so no caller can change the shared array the identity test depends on.
            return CHOICES.clone();
        }

        public Object getSelection() {
            return selection;
        }

        // An unknown choice leaves the selection as it was; the array's own element is stored, not
        // the argument.
        public void select(Object choice) {
            for (int i = 0; i < CHOICES.length; i++) {
                if (CHOICES[i].equals(choice))
                    selection = CHOICES[i];
            }
        }
    };

    private final Formatter formatter = new Formatter() {
        public void init(QueryMetaData metaData, String[] formats) {
            // One slot per query field: with 3 fields and formats {a, b} the result is {a, b,
            // null}; extra formats are dropped, and null metadata gives no slots.
            int n = metaData == null ? 0 : metaData.getFieldCount();
            valueFormats = new String[n];
            for (int i = 0; i < n; i++)
                valueFormats[i] = formats != null && i < formats.length ? formats[i] : null;
        }

        public String getValueFormat(int field) {
            // Out-of-range fields, and any field before init or after reset, have no format.
            return valueFormats == null || field < 0 || field >= valueFormats.length ? null : valueFormats[field];
        }

        public void reset() {
            valueFormats = null;
        }
    };

    public ReportRangeLoader(Group group, ReportRange range) {
        this.group = group;
        this.range = range;
    }

    public Group getGroup() {
        return group;
    }

    public Options getOptions() {
        return options;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void prepare(DataRange range, String[] groupFieldNames) throws F1Exception {
        if (range == null)
            throw new F1Exception((short) 31);
        this.range = range;
        // A null list means no grouping fields.
        this.groupFieldNames = groupFieldNames == null ? new String[0] : groupFieldNames;
    }

    /**
     * Groups the query by the prepared fields, sets how the range is formatted and refreshes the
     * query into it.
     */
    public void execute() throws Exception {
        DataQuery query = range.getQuery();
        if (query == null)
            throw new F1Exception((short) 31);
        QueryMetaData meta = query.getMetaData(true);
        Vector columns = new Vector();
        for (int i = 0; i < groupFieldNames.length; i++) {
            // Names match field names exactly, including case; a name with no field adds nothing.
            // Columns are 1-based: field 0 is column 1.
            for (int f = 0; meta != null && f < meta.getFieldCount(); f++) {
                if (groupFieldNames[i].equals(meta.getFieldName(f)))
                    columns.addElement(new Integer(f + 1));
            }
        }
        int[] grouping = new int[columns.size()];
        for (int i = 0; i < grouping.length; i++)
            grouping[i] = ((Integer) columns.elementAt(i)).intValue();
        // An empty grouping is set only to clear grouping the query already has; a query with none
        // and no matches is left alone.
        if (grouping.length > 0 || query.getGroupingColumns() != null)
            query.setGroupingColumns(grouping);
        // Only "report" turns formatting on; "data" does not turn it off here.
        if (range instanceof ReportRange && selection == CHOICES[1])
            ((ReportRange) range).setFormatted(true);
        query.getDataSource().getDataQueryCollection().refresh(query);
    }

    public void reload() throws Exception {
        execute();
    }
}
