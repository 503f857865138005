/*
 * Base page for the data wizard. Each page reaches the wizard's shared DataBindingModel through
 * its ControlContext host. It gets helpers for reading field and combo text, opening and checking
 * the current query, testing the data source, enabling buttons and jumping to a page.
 * positionCursor counts each showing of the page, and isFirstOpen is true for the first showing
 * and again after the model calls resetCount when an earlier choice changes, which is how
 * subclasses know to reload their fields. Button changes go to both the model and the sheet view,
 * and Next takes Finish along with it.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryContext;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.WizardPage;
import com.f1j.swing.tools.WizardState;

import java.awt.Cursor;
import java.awt.Insets;
import java.io.InputStream;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class BaseParamControl extends WizardPage {
    private ControlContext host;
    private int buttonHeight = 15;
    /**
     * Showings since the last resetCount; positionCursor raises it and isFirstOpen reads it.
     */
    private int refreshCount = 0;

    public BaseParamControl( ControlContext host, int f, int t, int b ) {
        super( host, f, f, t, b );
        this.host = host;
	}

    protected DataBindingModel getModel() {
        return (DataBindingModel) host.getBindingModel();
    }

    /** The wizard's shared state, under the names the pages use. */
    protected DataBindingModel getWizard() {
        return getModel();
    }

    protected DataBindingModel getQueryControl() {
        return getModel();
    }

    protected ControlContext getWizardDialog() {
        return host;
    }

    protected QueryContext getQueryContext() {
        return getQueryState();
    }

    protected static String getFieldText( JTextField edit ) {
        return getTextOrNull( edit );
    }

    /** A new list selection changes the page. */
    public void valueChanged( javax.swing.event.ListSelectionEvent e ) {
        fireChanged();
    }

    /** Pages load their fields only when first shown. */
    protected boolean needsReload() {
        return isFirstOpen();
    }

    /**
     * Blank text becomes null, so "" and "  " both give null, " abc " gives "abc", and null stays
     * null.
     */
    protected static String trimToNull( String text ) {
        if ( text != null ) {
            text = text.trim();
            if ( text.length() < 1 ) {
                text = null;
            }
        }
        return text;
    }
    
    public Insets getInsets() {
        return new Insets( 5, 5, 5, 5 );
    }
    
    /**
     * A disabled field reads as empty, giving null whatever text it holds.
     */
    protected static String getTextOrNull( JTextField edit ) {
        return edit.isEnabled() ? trimToNull( edit.getText() ) : null;
    }

    private static String toText( Object item ) {
        if ( item == null ) {
            return null;
        } else if ( item instanceof String ) {
            return (String) item;
        } else {
            return item.toString();
        }
    }

    /**
     * Returns null for a disabled combo. An editable combo's typed text wins; when that is empty
     * the selected item is used and copied into the editor so both agree, and an
     * IllegalStateException from that copy is ignored. A non-editable combo gives its selected
     * item. Either way the result is trimmed, with blank turned to null.
     */
    protected static String getComboText( JComboBox combo ) {
        String text = null;
        if ( combo.isEnabled() ) {
            if ( combo.isEditable() ) {
                text = toText( combo.getEditor().getItem() );
                if ( ( text == null ) || ( text.length() < 1 ) ) {
                    text = toText( combo.getSelectedItem() );
                    if ( ( text != null ) && ( text.length() > 0 ) ) {
                        try {
                            combo.getEditor().setItem( text );
                        } catch ( IllegalStateException e ) {
                            // don't do anything
                        }
                    }
                }
            } else {
                text = toText( combo.getSelectedItem() );
            }
            text = trimToNull( text );
        }
        return text;
    }

    /** Opens the current query: reads its metadata, building its SQL first when needed. */
    protected void openQuery() throws Exception {
        getModel().getMetaData2();
    }

    /** Opens a changed query again. */
    protected void reopenQuery() throws Exception {
        // Dropping the cached metadata first makes openQuery read it from the query again instead
        // of returning the old copy.
        getModel().refreshQuery();
        openQuery();
    }

    /** The query pages read the current query again when next shown. */
    protected void reloadQuery() {
        getModel().refreshQuery();
        getModel().resetPanels( 4, 6 );
    }

    protected boolean verifyQuery() throws Exception {
        return ( (JdbcQuery)getModel().getQuery() ).verifySQL();
    }

    private boolean checkFileSource() throws Exception {
        // The file name is resolved against the book's location and opened only to prove it can be
        // read; a null stream means not found, and an opened stream is closed at once. Exceptions
        // while opening go to the caller.
        InputStream input = VersionInfo
                .openStream( VersionInfo.resolveLocation(
                        (BookImpl) getModel().getJBook().getBook(),
                        ( (File) getModel().getSource() ).getFileName() ) );
        if ( input == null ) {
            return false;
        } else {
            input.close();
            return true;
        }
    }

    private boolean checkJdbcConnection() throws Exception {
        return ( (JDBC) getModel().getSource() ).getConnection() != null;
    }

    // Source type 2 is a file source, 0 a JDBC source
    protected boolean testSource() throws Exception {
        if ( getModel().getSource().getType() == 2 ) {
            return checkFileSource();
        } else if ( getModel().getSource().getType() == 0 ) {
            return checkJdbcConnection();
        } else {
            return false;
        }
    }
    
    protected QueryContext getQueryState() {
        DataQuery query = getModel().getQuery();
        // The cast to JdbcQuery is made only for query type 0; no query or any other type gives
        // null, and getQueryContext and hasRows both rely on this.
        if ( ( query == null ) || ( query.getType() != 0 ) ) {
            return null;
        } else {
            return ( (JdbcQuery) query ).getContext();
        }
    }

    protected void setNextEnabled( boolean enable ) {
        // Next and Finish are set together in both the model and the sheet view, so disabling Next
        // also disables Finish.
        getModel().setNextEnabled( enable );
        getSheetView().setNextEnabled( enable );
        setFinishEnabled( enable );
    }

    protected void setFinishEnabled( boolean enable ) {
        getModel().setFinishEnabled( enable );
        getSheetView().setFinishEnabled( enable );
    }

    protected TypeComboEditor createChoice( String[] items, boolean editable ) {
        TypeComboEditor combo = new TypeComboEditor( items, editable );
        // The page itself is the listener: every combo reports actions, and an editable one also
        // reports focus and text changes of its editor field, so typing is noticed as well as
        // picking.
        combo.addActionListener( this );
        if ( editable ) {
            JTextField edit = (JTextField) Dialog.getEditorComponent( combo );
            if ( edit != null ) {
                edit.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
                edit.addFocusListener( this );
                edit.getDocument().addDocumentListener( this );
            }
        }
        // Each new combo overwrites this, so getButtonHeight gives the height of the most recent
        // createChoice combo.
        buttonHeight = combo.getPreferredSize().height;
        return combo;
    }
    
    protected int getButtonHeight() {
        return buttonHeight;
    }

    protected static boolean isWindowsLookAndFeel() {
        String laf = UIManager.getLookAndFeel().getName();
        return laf != null && laf.equalsIgnoreCase( "windows" );
    }

    protected int getAdjustedHeight() {
        // A 22-pixel combo gives 24 under the Windows look and feel and 22 under any other.
        return buttonHeight + ( isWindowsLookAndFeel() ? 2 : 0 );
    }

    protected void positionCursor( WizardState state ) throws Throwable {
        // Counted before the superclass runs, so during the first showing the count is 1 and
        // isFirstOpen is true, and on the second it is 2 and false.
        refreshCount++;
        super.positionCursor( state );
        // Set button states
        setFinishEnabled( hasRows() );
    }

    protected boolean isFirstOpen() {
        // Also true at 0, before any showing or right after resetCount.
        return refreshCount <= 1;
    }

    void resetCount() {
        this.refreshCount = 0;
    }
    
    /**
     * Every refreshPanel method enables all four wizard buttons and sets the model's page index to
     * the number in its name.
     */
    protected void refreshPanelOne() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 1 );
    }
    
    protected void refreshPanelThree() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 3 );
    }
    
    protected void refreshPanelSeven() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 7 );
    }
    
    protected void refreshPanelNine() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 9 );
    }
    
    protected void refreshPanelFour() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 4 );
    }

    protected void refreshPanelEleven() {
        getModel().setButtonStates( true, true, true, true  );
        getModel().setPageIndex( 11 );
    }
    
    /**
     * Any exception while reading the report, which getReport may build on demand, counts as no
     * grouping names.
     */
    protected boolean hasFieldNames() {
        try {
            if ( getModel() != null && 
                 getModel().getReport() != null &&
                 getModel().getReport().getOptions() != null ) {
                String[] names = getModel().getReport().getOptions().getGroupingNames();
                return names != null && names.length > 0;
            }
        } catch ( Exception e ) {
            //ignore
        }
        return false;
    }
    
    protected boolean hasRows() {
        // positionCursor enables Finish only when this holds: a JDBC query context with at least
        // one criterion.
        return getQueryState() != null && getQueryState().getCriteriaCount() > 0;
    }
    
}
