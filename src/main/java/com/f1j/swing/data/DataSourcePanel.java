/*
 * Wizard panel that edits a JDBC data source through a JdbcFields helper. The helper builds the
 * custom controls, fills them from the source when the panel is shown and writes them back when
 * leaving. When writing back returns true, the model's query is cleared and a range of panels is
 * reset. Moving forward or back refreshes a neighbouring panel, and each action event reaches the
 * helper before the base handler.
 */
package com.f1j.swing.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.JDBC;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.ControlInfo;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

class DataSourcePanel extends BaseParamControl
{
	private JdbcFields     queryHelper = new JdbcFields( this );

	DataSourcePanel( ControlContext cx )
	{
		super( cx, 815, 816, 817 );
	}

	protected void initControls()
	{
		super.initControls();
		queryHelper.initControls();
		getComponent(700).setVisible(false);

	}

	public JComponent createCustomControl( ControlInfo ci )
	{
		JComponent cmp = queryHelper.createControl( ci );
		// Controls the helper does not build, for which it returns null, fall back to the base
		// class.
		return cmp != null ? cmp : super.createCustomControl( ci );
	}

	protected void positionCursor( WizardState wstate )
		throws Throwable
	{
		super.positionCursor( wstate );
		// The model's data source must be a JDBC instance here, or the cast throws
		// ClassCastException.
		queryHelper.loadFrom( (JDBC)getModel().getDataSource() );
	}

	protected boolean canAdvance()
		throws Throwable
	{
		boolean bReload = queryHelper.saveTo( (JDBC)getModel().getDataSource() );
		if( bReload ) {
			getModel().setQuery( (DataQuery)null, false );
			getModel().resetPanels( 4, 6 );
		}
		return true;
	}

	public boolean moveNext()
		throws Throwable
	{
		if( super.moveNext() ) {
			refreshPanelThree();
			return true;
		}
		else
			return false;
	}

	public boolean movePrevious()
		throws Throwable
	{
		if( super.movePrevious() ) {
			refreshPanelOne();
			return true;
		}
		else
			return false;
	}

	public void actionPerformed( ActionEvent evt )
	{
		queryHelper.handleSourceChange( evt );
		super.actionPerformed( evt );
	}
}
