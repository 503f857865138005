package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.QueryContext;
import com.f1j.swing.tools.CheckBoxGroup;
import com.f1j.swing.tools.ComponentBase;
import com.calnodor.util.StringList;

/**
 * Controller for the CheckBoxGroup in the DataQuery-view.
 * The CheckBoxGroup contains ALL columns in the data source,
 *  and the user can check which columns to include.
 *
 * When a single column is selected, its fields are displayed
 *  in the scrollpane.
 */
public class ColumnList
        extends CheckBoxGroup {

    private BaseParamControl page;
    private String selectedColumn;

    /**
     * Names of columns whose fields were fetched with refresh; cleared on populate.
     */
    private StringList columnNames;
    private final QueryColumnsPage owner;

    public ColumnList(QueryColumnsPage owner, BaseParamControl page) {
        // The list is built with '!' and '.' as separators, the same '!' that valueChanged looks
        // for.
        super(((ComponentBase) page).context, 786, 786, '!', '.');
        this.owner = owner;
        selectedColumn = null;
        columnNames = new StringList(null, true, false, false);
        this.page = page;
    }


    /**
     * User just clicked the 'refresh'-button.
     * Refresh the field list for the selected column.
     */
    public void refresh() {
        if (selectedColumn != null) {
            columnNames.add(selectedColumn);

            JdbcQueryColumn qcol;
            owner.scrollPane.clearItems();
            qcol = page.getQueryContext().findColumn(selectedColumn);

            // Fields are fetched only when none are known, with 100 passed to the column's
            // refresh.
            if (qcol.getFieldCount() < 1) {
                qcol.refresh(100);
            }

            owner.scrollPane.setEnabled(true);
            int len = qcol.getFieldCount();
            // Refresh stays enabled only if the column still has no fields after the fetch.
            owner.refreshButton.setEnabled(len < 1);
            for (int i = 0; i < len; i++)
                owner.scrollPane.addItem(qcol.getField(i));

        }
    }

    /**
     * Loads all item-names of the given context into the list
     * and forgets the refreshed columns.
     */
    public void populate(QueryContext qc) {
        setSource(qc);
        treeModel.reload();
        columnNames.clear();
    }

    /**
     * Called when a query-col is active.
     * It'll update the refresh-button and fill out the columnlist.
     * If the selected column is already refreshed,
     *  it'll fill the columnlist again.
     * Else it'll clear the columnlist, and disable it.
     * @param columnName String The name of the column we want its fields,
     *   null means: clear the list, and disable it.
     */
    public void setSelectedColumn(String columnName) {
        if ((columnName == null) || columnName.length() < 1) {
            owner.scrollPane.clearItems();
            owner.scrollPane.setEnabled(false);
            owner.refreshButton.setEnabled(false);

        } else if ((selectedColumn == null) || !selectedColumn.equals(
                columnName)) {

            // Only a refreshed column shows its fields at once; any other column shows an empty,
            // disabled list and an enabled refresh button.
            if (columnNames.indexOf(columnName) >= 0) {

                owner.scrollPane.setEnabled(true);
                owner.scrollPane.clearItems();

                JdbcQueryColumn qcol =
                        page.getQueryContext().findColumn(columnName);

                int len = qcol.getFieldCount();
                owner.refreshButton.setEnabled(len < 1);

                for (int i = 0; i < len; i++)
                    owner.scrollPane.addItem(qcol.getField(i));
            } else {

                owner.scrollPane.clearItems();
                owner.scrollPane.setEnabled(false);
                owner.refreshButton.setEnabled(true);

            }
        }

        selectedColumn = columnName;
    }
}
