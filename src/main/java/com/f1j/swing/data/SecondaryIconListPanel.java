/*
 * Wizard panel that lists the item provider's secondary names and shows the selected item's icon,
 * mirroring the primary icon panel but reading and writing the secondary selection. On first open
 * it fills the list once and selects the stored choice or else the first name. Every time it is
 * positioned it disables Next and enables Finish. Advancing stores the selection back in the
 * provider.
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

class SecondaryIconListPanel extends BaseParamControl
{
	private SortedListPane  list;
	private JLabel          iconLabel;
	private String          defaultName = null;

	SecondaryIconListPanel( ControlContext cx )
	{
		super( cx, 812, 813, 814 );
	}

	protected void initControls()
	{
		super.initControls();
		list = getListPane( 698 );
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
			// The null check keeps the list from being filled twice, because defaultName is set
			// only inside this block.
			if( defaultName == null ) {
				String[] names = provider.getSecondaryNames();
				// An empty names array throws here; otherwise the first name is the fallback when
				// no selection is stored.
				defaultName = names[0];
				for( int i = 0, nSize = names.length; i < nSize; i++ ) {
					list.addItem(names[i]);
				}
			}
			String sName = provider.getSecondarySelection();
			if( sName == null ) {
				sName = defaultName;
			}
			list.selectItem( sName );
			iconLabel.setIcon( provider.getSecondaryItem(sName).getIcon() );
		}

		// These buttons are set on every positioning, not just on first open.
		setNextEnabled(false);
		setFinishEnabled( true );
	}

	protected boolean canAdvance()
		throws Throwable
	{
		PanelItemProvider panelProvider = getModel().getWizardData().getItemProvider();
		panelProvider.setSecondarySelection(list.getSelectedItem());
		return true;
	}

	public void valueChanged( ListSelectionEvent e )
	{
		if( e.getSource() != list && e.getSource() != list.getList() ) {
			super.valueChanged( e );
		}
		else {
			String sName = list.getSelectedItem();
			if( sName == null ) {
				sName = defaultName;
			}
			// Any exception from the lookup is caught, leaving the previous icon in place.
			try {
				if( sName != null ) {
					iconLabel.setIcon( getModel().getWizardData().getItemProvider().getSecondaryItem(sName).getIcon() );
				}
			}
			catch( Exception ex ) {
			}
		}
	}
}
