/*
 * Wizard panel that lists the item provider's primary names in a sorted single-selection list,
 * with a label that shows the icon of the selected item. On first open it fills the list once,
 * selects the provider's stored choice or else the first name, and shows that icon. Each selection
 * change updates the icon. Advancing writes the list selection back to the provider.
 */
package com.f1j.swing.data;

import com.f1j.data.wizard.PanelItemProvider;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.WizardState;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;

class IconListPanel extends BaseParamControl
{
	private SortedListPane  list;
	private JLabel          iconLabel;
	private String          defaultName = null;

	IconListPanel( ControlContext cx )
	{
		super( cx, 808, 809, 810 );
	}

	protected void initControls()
	{
		super.initControls();
		// The icon label is looked up by the same id, 694, that the secondary icon panel uses.
		list = getListPane( 696 );
		list.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		list.getList().setFixedCellWidth(-1); // The list field scrolls
		iconLabel = (JLabel)controls.getComponent( 694 );
		iconLabel.setHorizontalAlignment( SwingConstants.LEFT );
		iconLabel.setVerticalAlignment( SwingConstants.TOP );
	}

	protected void positionCursor( WizardState wstate )
		throws Throwable
	{
		super.positionCursor( wstate );
		if( isFirstOpen() ) {
			PanelItemProvider provider =
				getModel().getWizardData().getItemProvider();
			// defaultName is set only here, so the list is filled just once even if the panel
			// opens for the first time again.
			if( defaultName == null ) {
				String[] names = provider.getPrimaryNames();
				// Requires at least one primary name; an empty array throws here, and the first
				// name becomes the fallback selection.
				defaultName = names[0];
				for( int i = 0, nSize = names.length; i < nSize; i++ ) {
					list.addItem(names[i]);
				}
			}
			String sName = provider.getPrimarySelection();
			if( sName == null ) {
				sName = defaultName;
			}
			list.selectItem( sName );
			iconLabel.setIcon( provider.getPrimaryItem(sName).getIcon() );
		}
	}

	public void valueChanged( ListSelectionEvent e )
	{
		// Events from any other list go to the base class; only this list's own events drive the
		// icon.
		if( e.getSource() != list && e.getSource() != list.getList() ) {
			super.valueChanged( e );
		}
		else {
			String sName = list.getSelectedItem();
			if( sName == null ) {
				sName = defaultName;
			}
			// Any exception from the item or icon lookup is caught, so the label keeps its
			// previous icon.
			try {
				if( sName != null ) {
					iconLabel.setIcon( getModel().getWizardData().getItemProvider().getPrimaryItem(sName).getIcon() );
				}
			}
			catch( Exception ex ) {
			}
		}
	}

	protected boolean canAdvance()
		throws Throwable
	{
		PanelItemProvider panelProvider = getModel().getWizardData().getItemProvider();
		// The stored selection is null when nothing in the list is selected.
		panelProvider.setPrimarySelection(list.getSelectedItem());
		return true;
	}

	public boolean movePrevious()
		throws Throwable
	{
		if( super.movePrevious() ) {
			if( !hasFieldNames() ) {
				refreshPanelSeven();
			}
			return true;
		}
		else
			return false;
	}
}
