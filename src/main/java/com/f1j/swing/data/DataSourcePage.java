/*
 * Wizard page where the user either names a new data source and picks a driver for it, or picks an
 * existing source from the book's collection. On its first showing it fills the driver list,
 * reselects the last driver used, lists the existing sources and proposes a new name that no
 * source has yet. canAdvance applies the choice to the model by reusing, renaming or replacing the
 * source. moveNext may then set a different page according to that choice.
 */
package com.f1j.swing.data;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.ConfirmDialog;
import com.f1j.swing.tools.LabelControl;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.JNIMethods;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class DataSourcePage extends BaseParamControl {
    private JRadioButton newSourceButton;
    private LabelControl nameLabel;
    private JTextField nameField;
    private LabelControl nameLabelTwo;
    private JComboBox driverBox;
    private JRadioButton existingButton;
    private JComboBox sourceBox;
    /**
     * Set by fillDriverBox; when false, the first driver entry is left out of driverBox and every
     * combo index sits one below its driver index.
     */
    private boolean odbcSupported = false;
    
    DataSourcePage( ControlContext host ) {
        super( host, 767, 768, 769 );
    }

    protected void initControls() {
        super.initControls();

        newSourceButton = getRadioButton( 660 );
        nameLabel = getLabel( 661 );
        nameField = getTextField( 662 );
        nameLabelTwo = getLabel( 663 );
        driverBox = getComboBox( 664 );
        existingButton = getRadioButton( 665 );
        sourceBox = getComboBox( 666 );
    }

    private void fillDriverBox() {
        String[] drivers = toStringArray( getResourceString( 766 ) );
        odbcSupported = JNIMethods.getDataSourceNames() != null;
        int first = odbcSupported ? 0 : 1;
        driverBox.removeAllItems();
        for ( int i = first; i < drivers.length; i++ ) {
            driverBox.addItem( drivers[i] );
        }
    }
    
    protected void positionCursor( WizardState state ) throws Throwable {
        super.positionCursor( state );

        if ( isFirstOpen() ) {
            fillDriverBox();
            // A remembered type that is not in the list leaves no selection, so the first entry is
            // chosen instead.
            driverBox.setSelectedItem( DataManagerDlg.getSettings().getRecentType() );
            if ( driverBox.getSelectedIndex() < 0 ) {
                driverBox.setSelectedIndex( 0 );
            }

            // Get collection of source
            DataSourceCollection collection = getModel().getSourceCollection();
            // Get source
            Source source = getModel().getSource();

            // Prepare source box
            sourceBox.removeAllItems();
            String[] names = collection.getNames();
            if ( names != null && names.length > 0 ) {
                for ( int i = 0; i < names.length; i++ ) {
                    // The current source is left out of the existing list only when the model owns
                    // it, since it then appears as the new source instead.
                    if ( ( source == null ) || !getModel().isSourceOwned()
                            || ( !names[i].equals( source.getName() ) ) ) {
                        sourceBox.addItem( names[i] );
                    }
                }
                if ( sourceBox.getItemCount() > 0 ) {
                    sourceBox.setEnabled( true );
                    sourceBox.setSelectedIndex( 0 );
                } else {
                    sourceBox.setEnabled( false );
                }
            } else {
                // Disable choice of existing
                existingButton.setEnabled( false );
            }

            // Prepare new source name
            if ( source != null && getModel().isSourceOwned() ) {
                nameField.setText( source.getName() );
                newSourceButton.setSelected( true );
            } else {
                // Tries the template followed by 1, 2, 3 and so on until the collection has no
                // source of that name; with the first two taken the field gets the template
                // followed by 3.
                String template = getResourceString( 770 );
                int i = 1;
                String name;
                do {
                    // Get string from template
                    name = new StringBuffer().append( template )
                            .append( String.valueOf( i++ ) ).toString();
                } while ( collection.find( name ) != null );
                nameField.setText( name );
                if ( source == null ) {
                    newSourceButton.setSelected( true );
                } else {
                    existingButton.setSelected( true );
                    sourceBox.setSelectedItem( source.getName() );
                }
            }

            // Determine enabled state
            setFieldsEnabled( newSourceButton.isSelected() );
        }
    }

    /**
     * The two options exclude each other: name and driver controls follow the new option and the
     * source list takes the opposite state.
     */
    private void setFieldsEnabled( boolean enabled ) {
        nameLabel.setEnabled( enabled );
        nameField.setEnabled( enabled );
        nameLabelTwo.setEnabled( enabled );
        driverBox.setEnabled( enabled );
        sourceBox.setEnabled( !enabled );
    }

    public void actionPerformed( ActionEvent event ) {
        Object source = event.getSource();
        if ( source == newSourceButton ) {
            setFieldsEnabled( newSourceButton.isSelected() );
        } else if ( source == existingButton ) {
            setFieldsEnabled( !existingButton.isSelected() );
        }
    }
    
    private int getDriverIndex() {
        int index = driverBox.getSelectedIndex();
        // Without ODBC the list starts at the second driver entry, so combo index 0 maps to driver
        // index 1.
        return odbcSupported ? index : index + 1;   
    }
    
    // Source type 0 is JDBC, 2 is a file
    private int getSourceType() {
        // Driver indexes 0 and 1 give a JDBC source, any later index a file source.
        switch ( getDriverIndex() ) {
        case 0:
        case 1:
            return 0;
        default:
            return 2;
        }
    }

    /**
     * Whether the chosen driver matches the model's current source: index 0 needs a JDBC source
     * marked ODBC, index 1 a JDBC source not so marked, later ones a file source. The source must
     * not be null.
     */
    private boolean isOdbcSelected() {
        switch ( getDriverIndex() ) {
        case 0: //jdbc-odbc
            return getModel().getSource().getType() == 0 && getModel().isOdbc();
        case 1: //jdbc 
            return getModel().getSource().getType() == 0 && ! getModel().isOdbc();
        default:
            return getModel().getSource().getType() == 2;
        }
    }

    protected boolean canAdvance() throws Throwable {
        // show odbc driver warning if selected and warning enabled
        if ( getDriverIndex() == 0 && DataManagerDlg.getSettings().isShowOdbcWarning() ) {
            int option = ConfirmDialog.confirm( this, getModel().getJBook().getAdapter(), 927, 3 );
            if ( option == 0 ) {
                return false;
            } else if ( option == 2 ) {
                DataManagerDlg.getSettings().setShowOdbcWarning( false );
            }
        }

        // save choice of jdbc driver
        DataManagerDlg.getSettings().setRecentType( (String)driverBox.getSelectedItem() );
        // Get collection of source
        DataSourceCollection collection = getModel().getSourceCollection();
        // An existing source is set as unowned and then tested; a failed test keeps the user here,
        // and an exception is wrapped in a ComponentException on the source list.
        if ( existingButton.isEnabled() && existingButton.isSelected() ) {
            getModel().setSource( collection.find( (String) sourceBox.getSelectedItem() ), false );
            // can we use that source?
            try {
                if ( !testSource() ) {
                    return false;
                }
            } catch ( Throwable exception ) {
                throw new ComponentException( sourceBox, exception );
            }
        } else {
            try {
                // Ditch old one
                if ( getModel().isSourceOwned() ) {
                    
                    
                    // An owned source of the kind the driver needs is kept and renamed, and the
                    // page advances at once; otherwise setting null lets the model delete it from
                    // the collection before a replacement is made.
                    if ( getModel().getSource() != null && isOdbcSelected() ) {
                        // name change has happened
                        getModel().getSource().setName( getTextOrNull( nameField ) );
                        return true;
                    } else {
                        getModel().setSource( (Source) null, false );
                    }
                }
                // The new source takes the typed name and the type for the driver and is owned by
                // the model; driver index 0 also gets the JDBC-ODBC bridge driver class and the
                // ODBC flag. Failures are wrapped in a ComponentException on the name field.
                getModel().setSource( collection.factory( getTextOrNull( nameField ),
                        getSourceType() ), true );
                if ( getDriverIndex() == 0 ) {
                    ( (JDBC)getModel().getSource() ).setDriverName( "sun.jdbc.odbc.JdbcOdbcDriver" );
                    getModel().setOdbc( true );
                } else {
                    getModel().setOdbc( false );
                }
            } catch ( Throwable exception ) {
                throw new ComponentException( nameField, exception );
            }
        }
        return true;
    }

    public boolean moveNext() throws Throwable {
        if ( super.moveNext() ) {
            // Select correct panel for next
            if ( existingButton.isEnabled() && existingButton.isSelected() ) {
                // After the base move succeeds, an existing source sets page index 3 and a new
                // ODBC source sets 11; any other new source leaves the page index as it is.
                refreshPanelThree();
            } else if ( getModel().isOdbc() ) {
                refreshPanelEleven();
            }
        } else {
            return false;
        }
        return true;
    }
}
