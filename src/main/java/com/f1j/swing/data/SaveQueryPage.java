/*
 * Wizard page that picks the name the current query is saved under: either a new name typed into a
 * text field or an existing query chosen from a combo box. positionCursor fills in a default name
 * and the list of existing names whenever a reload is needed. The two radio buttons switch which
 * controls are enabled through setNewNameMode. canAdvance applies the choice by switching to,
 * renaming or creating the wizard's current query. moveNext reloads a chosen existing query, and
 * canFinish opens or reopens the query.
 */
package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.WizardState;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class SaveQueryPage
        extends BaseParamControl {
    private JTextField nameField;
    private LabelControl nameLabel;
    private JRadioButton newNameRadio;
    private JRadioButton existingNameRadio;
    private JComboBox existingNamesCombo;

    //
    //****************************************************************
    //  LIFECYCLE
    //****************************************************************
    //

    SaveQueryPage(ControlContext context) {
        super(context, 776, 777, 778);
    }

    //
    //****************************************************************
    //  COMPONENT CREATION
    //****************************************************************
    //

    protected void initControls() {
        super.initControls();
        nameLabel = getLabelControl(661);
        nameField = getTextField(662);
        newNameRadio = getRadioButton(660);
        existingNameRadio = getRadioButton(665);
        existingNamesCombo = getComboBox(666);
    }

    /**
     * Enables the name label and text field when newMode is true and the combo otherwise; it does
     * not change which radio button is selected.
     */
    private void setNewNameMode(boolean newMode) {
        nameLabel.setEnabled(newMode);
        nameField.setEnabled(newMode);
        existingNamesCombo.setEnabled(!newMode);
    }

    //
    //****************************************************************
    //  CREATION
    //****************************************************************
    //

    /**
     * Set the dialogs components to the state given by
     * the settings data
     */
    protected void positionCursor(WizardState controlState) throws Throwable {
        String newName;
        super.positionCursor(controlState);

        // When needsReload is false the controls keep their current contents.
        if (!needsReload())
            return;

        final DataQueryCollection col = getWizard().getQueryCollection();
        final DataQuery dq = getWizard().getCurrentQuery();

        //
        // Generate the new name, which becomes the default
        //
        if (dq != null && getWizard().isNewQuery())
            newName = dq.getName();
        else {
            // Appends a counter to the base string 588, starting at 1, and counts up until
            // col.find returns null; if names ending in 1 and 2 already exist, the default name
            // ends in 3.
            int i = 1;
            do {
                newName = new StringBuffer().append(getString(588)).append(
                        String.valueOf(i++)).toString();
            } while (col.find(newName) != null);
        }
        nameField.setText(newName);

        //
        // Create the list of names of existing queries in the collection.
        // Disable the existing query option if none exists, enable otherwise.
        //
        existingNamesCombo.removeAllItems();

        // The existing-name option is disabled when the collection has no names, or when its only
        // name equals the default new name, since then there is nothing else to pick.
        final String[] names = col.getNames();
        if (names == null || names.length < 1
                || (names.length == 1 && newName.equals(names[0]))) {
            setNewNameMode(true);
            existingNameRadio.setEnabled(false);
            newNameRadio.setSelected(true);
        } else {
            existingNameRadio.setEnabled(true);
            for (int i = 0; i < names.length; i++) {
                // The default new name is left out of the combo so it cannot also be offered as an
                // existing query.
                if (!newName.equals(names[i]))
                    existingNamesCombo.addItem(names[i]);
            }

            // When an existing query is being edited, its name is preselected and existing-name
            // mode is used; otherwise the first listed name is preselected but new-name mode stays
            // active.
            if (dq != null && !getWizard().isNewQuery()) {
                setNewNameMode(false);
                existingNamesCombo.setSelectedItem(dq.getName());
                existingNameRadio.setSelected(true);
            } else {
                setNewNameMode(true);
                existingNamesCombo.setSelectedIndex(0);
                newNameRadio.setSelected(true);
            }
        }
    }

    //
    //****************************************************************
    //  EVENTS
    //****************************************************************
    //

    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        // Each radio button's selected state sets the mode; events from any other source are
        // ignored here.
        if (src == newNameRadio)
            setNewNameMode(newNameRadio.isSelected());
        else if (src == existingNameRadio)
            setNewNameMode(!existingNameRadio.isSelected());
    }

    /**
     * OnOk will set the new name of the query
     * @return boolean - true if it has successfully handled the event
     */
    public boolean moveNext() throws Throwable {
        // The base moveNext must succeed first; if it returns false, no reload happens.
        if (!super.moveNext())
            return false;

        //
        // If user selected an existing name, then we must re-load it
        //
        if (existingNameRadio.isEnabled() && existingNameRadio.isSelected())
            reloadQuery();

        return true;
    }

    protected boolean canAdvance() throws Throwable {
        final DataQueryCollection col = getWizard().getQueryCollection();
        final DataQuery dq = getWizard().getCurrentQuery();

        // Existing-name mode applies only when that radio button is both enabled and selected;
        // otherwise the typed name is used.
        if (existingNameRadio.isEnabled() && existingNameRadio.isSelected()) {
            DataQuery exDq =
                    col.find((String) existingNamesCombo.getSelectedItem());

            // The current query is replaced and verified only when the chosen query is a different
            // object from the current one.
            if (exDq != dq) {
                getWizard().setCurrentQuery(exDq, false);
                try {
                    if (!verifyQuery())
                        return false;
                } catch (Throwable e) {
                    // Failures are wrapped with the combo box so the error is tied to that
                    // control.
                    throw new ComponentException(existingNamesCombo, e);
                }
            }
        } else {
            try {
                // A query the wizard marks as new is simply renamed; otherwise col.factory creates
                // a query under the typed name, which then becomes the current query with the new
                // flag set.
                if (dq != null && getWizard().isNewQuery())
                    dq.setName(BaseParamControl.getFieldText(nameField));
                else {
                    final DataQuery newDq =
                            col.factory(BaseParamControl.getFieldText(nameField));

                    //
                    // set the intermediate XML save-options
                    //
                    newDq.setDataHandlerType(0);
                    // Fixed intermediate XML options are set on the created query before it
                    // becomes current.
                    newDq.setIntermediateXmlOption("SchemaVersion", "930");
                    newDq.setIntermediateXmlOption("EncodeFloatingPoint", "true");
                    newDq.setIntermediateXmlOption("IncludeValueAttribute", "false");

                    getWizard().setCurrentQuery(newDq, true);
                }
            } catch (Throwable e) {
                throw new ComponentException(nameField, e);
            }
        }
        return true;
    }

    /**
     * OnFinish will open the query, or reopen it if it was modified.
     * @return boolean - true if it has successfully handled the event
     */
    public boolean canFinish() throws Throwable {
        if (!super.canFinish())
            return false;

        // A query that is not open gets opened; an open one is reopened only if it was modified,
        // and is otherwise left as is.
        if (!getWizard().isQueryOpen())
            openQuery();
        else {
            if (getWizard().isQueryModified())
                reopenQuery();
        }
        return true;
    }

}
