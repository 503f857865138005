/*
 * Wizard page for the settings of a JDBC source, whose controls a JdbcFieldsHelper makes, fills,
 * handles and saves. The fields load from the model's source on the first showing. When the
 * helper's save returns true on advancing, the current query is dropped and pages 4 to 6 reset so
 * they reload. The page always lets the user move on.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.JDBC;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.ControlInfo;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

class JdbcSourcePage extends BaseParamControl {
    
    private JdbcFieldsHelper helper;

    JdbcSourcePage( ControlContext host ) {
        super( host, 771, 772, 773 );
        helper = new JdbcFieldsHelper( this );
    }

    protected void initControls() {
        super.initControls();
        helper.init();
    }

    public JComponent createCustomControl( ControlInfo info ) {
        JComponent retValue = helper.createControl( info );
        // Controls the helper does not make come from the base page.
        if ( retValue == null ) {
            retValue = super.createCustomControl( info );
        }
        return retValue;
    }

    protected void positionCursor( WizardState state ) throws Throwable {
        super.positionCursor( state );
        if ( isFirstOpen() ) {
            helper.load( (JDBC) getModel().getSource() );
        }
    }

    protected boolean canAdvance() throws Throwable {
        if ( helper.save( (JDBC) getModel().getSource() ) ) {
            // Delete the associated query
            getModel().setQuery( (DataQuery) null, false );
            // Reset following panels
            getModel().resetPanels( 4, 6 ); 
        }
        return true;
    }

    public void actionPerformed( ActionEvent event ) {
        helper.handleAction( event );
        super.actionPerformed( event );
    }

}
