package com.f1j.swing.data;

import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryColumn;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.StringList;
import com.calnodor.util.ControlInfo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

/**
 * Page where to choose columns in the Data Query section.
 */
class QueryColumnsPage
        extends BaseParamControl {

    private ColumnList columnList;
    JButton refreshButton;
    SortedListPane scrollPane;
    /**
     * Checked names as of the last load or apply; applySettings rebuilds the query only when the
     * checked set differs from this.
     */
    private String[] previousNames = null;


    QueryColumnsPage(ControlContext context) {
        super(context, 780, 781, 782);
    }

    public JComponent createCustomControl(ControlInfo controlInfo) {
        switch (controlInfo.id) {

            // Control id 465 is built as a ColumnList; any other id is left to the default
            // creation by returning null.
            case 465: {
                columnList = new ColumnList(this, this);
                return columnList;
            }

            default:
                return null;
        }
    }

    protected void initControls() {
        super.initControls();
        refreshButton = getButton(645);
        scrollPane = getListPane(678);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Load will populate the column list with all column names
     * from the current query-context.
     */
    protected void positionCursor(WizardState controlState) throws Throwable {
        super.positionCursor(controlState);

        if (needsReload()) {
            QueryContext qc = getQueryContext();

            // Prepare the context before the list is filled
            qc.initialize();
            columnList.populate(qc);

            // Collects the field names of the columns already in the query so they show as
            // checked.
            StringList selectedNames = new StringList(null, false, false, true);
            for (int i = 0; i < qc.getColumnCount(); i++) {
                selectedNames.add(qc.getColumn(i).getFieldName());
            }
            // Unchecking first makes the list show exactly the query's columns and nothing left
            // from a previous load.
            columnList.uncheckAll();
            previousNames = selectedNames.toArray2();
            if (selectedNames.size() > 0) {
                columnList.setCheckedNames(selectedNames.toArray2());
            }

            columnList.setSelectedColumn(null);
        }

        // Runs on every load, not only on reload, so Next and Finish follow the current checks.
        updateNavigation();
    }

    private void updateNavigation() {
        String[] names = columnList.getCheckedNames();
        // Next and Finish are enabled only while at least one column is checked.
        boolean someSelected = names != null && names.length > 0;
        setNextEnabled(someSelected);
        setFinishEnabled(someSelected);
    }


    /**
     * Null-tolerant equality: two nulls are equal, one null is not.
     */
    private boolean equalStrings(String s1, String s2) {
        if (s1 == s2)
            return true;
        if (s1 == null || s2 == null)
            return false;
        return s1.equals(s2);
    }


    /**
     * Compares element by element in order, so the same names in another order count as a change.
     */
    private boolean equalNameArrays(String[] a1, String[] a2) {
        if (a1 == a2)
            return true;
        if (a1 == null || a2 == null)
            return false;
        if (a1.length != a2.length)
            return false;
        for (int i = 0; i < a1.length; i++) {
            if (!equalStrings(a1[i], a2[i]))
                return false;
        }
        return true;
    }

    /**
     * Apply will rebuild the query from the checked columns, if they
     * changed, and then check whether the query is valid.
     * If the query is invalid, it won't apply.
     * @return boolean - true if success apply the new query
     */
    protected boolean canAdvance() throws Throwable {
        QueryContext qc = getQueryContext();

        // Did user make any changes to the columns (remove-,add-,replace-?)
        String[] names = columnList.getCheckedNames();
        // Unchanged checks skip the rebuild, so columns and filters built earlier are kept.
        if (!equalNameArrays(names, previousNames)) {
            previousNames = names;

            // Make a copy of the given query, to preserve any filters
            QueryContext oldQc = (QueryContext) qc.clone((CopyInfo) null);

            getWizard().resetPanels(5, 6);
            qc.clearColumns();
            qc.clearTables();

            // Add the selected columns to the context
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    qc.addColumn(
                            new QueryColumn(qc, 0,
                                    qc.findColumn(names[i]).getAbsoluteName(),
                                    null, 0, true, 0, false
                            ),
                            -1
                    );

                    // Also add the given tables,
                    // position them in top-left corner
                    JdbcQueryTable qt = qc.findTable(
                            JdbcMetadata.getSchemaPart(names[i])
                    );

                    // A table not found by the schema part is still passed to addTable; only the
                    // location set is skipped.
                    if (qt != null)
                        qt.setLocation(0, 0, 0, 0);

                    qc.addTable(qt);
                }

                // Let the context resolve the new columns and tables
                qc.resolve();

                // We have possibly removed some columns.
                // If the column has a filter we must remove the filter also
                for (int i = qc.getFilterCount() - 1; i >= 0; i--) {
                    String fieldname = qc.getFilter(i).getColumn();
                    if (fieldname == null) continue;
                    if ((qc.findColumn(fieldname) == null) || (qc.findQueryColumn(fieldname) == null))
                        qc.removeFilter(i);
                }

                // Carry over the filters of columns that were
                // already part of the previous query
                for (int i = 0; i < qc.getColumnCount(); i++) {
                    QueryColumn qcol = qc.getColumn(i);
                    QueryColumn oldQcol = oldQc.findQueryColumn(qcol.getLabel());
                    if (oldQcol != null) {
                        qcol.shareFilters(oldQcol);
                    }
                }

                // Now apply the query
                ((DatabaseQuery) getWizard().getCurrentQuery()).setQuery(qc.getQueryText(), false);
                // The new query text is set and committed before the error check below, so an
                // invalid rebuild is already committed when the page refuses to apply.
                getWizard().refreshQuery();
            }
        }

        // Check, if the query is considered valid
        if (qc.hasErrors()) {
            // The verify did fail, so the query can not be applied.
            Toolkit.getDefaultToolkit().beep();
            MessageBox.showMessageDialog(
                this,
                getString(743),
                getString(742),
                0
            );
            columnList.requestFocus();
            return false;
        }

        // All previous ok -> let BaseParams handle the rest
        return super.canAdvance();
    }

    /**
     * Captures the refresh button and fills the fields of the
     * selected column into the scrollpane.
     */
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == refreshButton) {
            // Navigation is updated for every action, since a checkbox click also arrives here.
            columnList.refresh();
        }

        // Update the navigation buttons, then let super handle the event
        updateNavigation();
        super.actionPerformed(evt);
    }

    /**
     * Called when user clicks a value in the list.
     * It'll call setSelectedColumn in the ColumnList-control.
     */
    public void valueChanged(ListSelectionEvent event) {
        if (event.getSource() == columnList) {

            String[] values = columnList.getSelectedNames(event);

            // Inform the ColumnList what is the selected column
            // Only if there is one selected column it is shown in the list.
            columnList.setSelectedColumn((values == null || values.length != 1
                    || values[0].indexOf('!') < 0) ? null : values[0]
            );
            getWizardDialog().updateDefaultButton();
        }

        // Always let super handle the rest
        super.valueChanged(event);
    }

}
