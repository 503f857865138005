/*
 * Wizard panel for entering a named cell range through a DataRangeEditor helper. On first open the
 * helper loads the model's current range, book, range collection and query. Radio-button events
 * are consumed by the helper before the base handler sees them. Advancing commits the helper's
 * range to the model, and moving forward or back may refresh other panels depending on field names
 * or source state.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.swing.tools.WizardState;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;

/**
 * <p>Query wizard panel to enter, check and validate a named cell selection.
 */
class TextEntryPanel extends BaseParamControl
{
	private DataRangeEditor textHelper = new DataRangeEditor( this );

	TextEntryPanel( ControlContext cx )
	{
		super( cx, 796, 797, 798 );
	}

	protected void initControls()
	{
		super.initControls();
		textHelper.initControls();
	}

	/**
	 * Exposes the helper's range text field to callers in this package.
	 */
	JTextField checkFileSource()
	{
		return textHelper.getRangeField();
	}

	protected void positionCursor( WizardState wstate ) throws Throwable
	{
		super.positionCursor( wstate );
		if( isFirstOpen() ) {
			textHelper.loadRange(
				getModel().getRange(),
				getModel().getBookContext(),
				getModel().getRangeCollection(),
				getModel().getQuery(),
				false
			);
		}
	}

	public void actionPerformed( ActionEvent e )
	{
		// When the helper reports it handled the event, the base class is skipped.
		if( textHelper.handleRadioEvent( e ) ) {
			return;
		}

		super.actionPerformed( e );
	}

	protected boolean canAdvance() throws Throwable
	{
		// Any existing range is cleared from both the model and the helper before the new one is
		// committed.
		if( getModel().getRange() != null ) {
			getModel().setRange( (DataRange)null, false );
			textHelper.setDataRange((DataRange)null);
		}

		getModel().setRange( textHelper.commitRange(), true );
		// Runs after the model holds the new range.
		textHelper.goToRangeCell();

		return true;
	}

	public boolean moveNext() throws Throwable
	{
		if( super.moveNext() ) {
			// Only when the model has no field names is the next panel refreshed.
			if( !hasFieldNames() ) {
				refreshPanelNine();
			}
			return true;
		}
		else
			return false;
	}

	public boolean movePrevious() throws Throwable
	{
		if( super.movePrevious() ) {
			if( !getModel().isSourceSet() ) {
				refreshPanelThree();
			}
			return true;
		}
		else
			return false;
	}
}
