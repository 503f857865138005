/*
 * Shows a dialog with three tabbed table lists from which the user adds tables to the owning
 * QueryEditorPanel's diagram, either with the add button or by double-clicking a list entry. A
 * combo box picks the query context's current table name, and changing it writes that name back
 * and rebuilds all three lists from the model. The updating flag is set while initControls fills
 * the combo, so the combo's own action events during that fill do not trigger a refresh. show
 * refreshes the lists before the dialog appears.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.swing.JBook;
import com.f1j.swing.ss.Dialog;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTabbedPane;

class AddTableDialog
	extends Dialog
	implements MouseListener

{
	private JTabbedPane tabs;

	private JButton addButton;
	private JButton closeButton;
	private JComboBox tableCombo;

	private TableListPanel tablesList;
	private TableListPanel columnsList;
	private TableListPanel joinsList;
	private QueryEditorPanel owner;
	private QueryContext query;

	/**
	 * True only while initControls repopulates the combo box; actionPerformed ignores combo events
	 * while it is set.
	 */
	private boolean updating = false;

	/**
	 * The query context is read from the owner once here and reused by initControls and
	 * actionPerformed, while refreshLists asks the owner for it again on every call.
	 */
	AddTableDialog(JBook p_book, QueryEditorPanel p_owner)
		throws F1Exception
	{
		super( p_owner, p_book, true, 0xEF );

		owner = p_owner;
		query = owner.getQueryModel( );
	}

	protected void initControls(  )
  {
	  super.initControls(  );

	  updating = true;

	  addButton   = getButton( 0x110 );
	  closeButton = getButton( 0x111 );

	  tableCombo = getComboBox( 0x10F );

	  tableCombo.removeAllItems(  );

	  int size = query.getAvailableTableCount( );

	  if (size > 0)
	  {
	    // The default is the current table's instance name, or the stored current table name when
	    // there is no current table object.
	    String def =
		  (query.getCurrentTable(  ) != null)?
			query.getCurrentTable(  ).getInstanceName( ) :
		  (query.getCurrentTableName( ));

	    int select = 0;

	    // The loop does not stop at a match, so the last case-insensitive match wins: with items
	    // "Orders" and "ORDERS" and default "orders", index 1 is selected; with no match, index 0
	    // stays.
	    for (int i = 0; i < size; i++)
	    {
		  tableCombo.addItem
		  (
			query.getAvailableTable( i ).getInstanceName( )
		  );

		  if (
				(def != null)
			&&	(def)
					.equalsIgnoreCase
				(
					query
					.getAvailableTable( i )
					.getInstanceName(  ))
		  	 )
		  {  select = i;
		  }
	    }

	    tableCombo.setEnabled( true );

	    tableCombo.setSelectedIndex
		(
			select
		);

		def = (String)
			tableCombo
			.getSelectedItem( );

		// The chosen item is written back, so the model's current table name names a combo entry
		// even when the default matched nothing.
		query.setCurrentTableName( def );
	  }
	  else
	  {
	    // With no available tables the current name is cleared and the combo is disabled.
	    query.setCurrentTableName( null );
		tableCombo.setEnabled( false );
	  }

	  updating = false;
  }

	public JComponent createCustomControl( ControlInfo c )
	{
		// Only the control with this id is built here, as the tab pane; every other id is built by
		// the superclass.
		if (c.id == 0xEC)
		{
			return tabs = createTabs(  );
		}

		return super
			   .createCustomControl( c );
	}

	private JTabbedPane createTabs(  )
	{
		tabs = new JTabbedPane(  );

		// The three panels are titled from resource strings 240 to 242 and stay empty until
		// refreshLists fills them.
		tablesList = new TableListPanel( this );
		tabs.add
		(
			getString( 240 ),
			tablesList
		);

		columnsList = new TableListPanel( this );
		tabs.add
		(
			getString( 241 ),
			columnsList
		);

		joinsList = new TableListPanel( this );
		tabs.add
		(
			getString( 242 ),
			joinsList
		);

		return tabs;
	}

	public void actionPerformed(ActionEvent event)
	{
		// Assign event source.
		//
		Object source = event.getSource(  );

		if (source == addButton)
		{
			 // Assign source tab's items.
			 //
			 Object[] items =
				((TableListPanel)tabs
					.getSelectedComponent(  )
				).getSelectedItems
				(
				);

			 // Only the tab currently in front is read, and selected entries that are not
			 // JdbcQueryTable instances are skipped.
			 if (items != null)
			 {
				 for (int i = 0;
				 	  i < items.length;
					  i++)
				 {
					if (items[i]
						instanceof JdbcQueryTable)

					 addTableToDiagram
					 (
						(JdbcQueryTable)items[i]
					 );
				 }
			 }

			 return;
		}
		else if (source == closeButton)
		{
			 cancelDialog( );
			 return;
		}


		else if (source == tableCombo && !updating)
		{
			// Reached only after initControls has finished, so a user's choice updates the model
			// and rebuilds the lists.
			query.setCurrentTableName
			(
				(String) tableCombo
					    .getSelectedItem( )
			);

			refreshLists( );
			return;
		}

		super.actionPerformed( event );
	}

	private void refreshLists( )
	{
		// The three lists differ only in the first two flags passed to listTables: (true, false),
		// (false, true) and (true, true).
		tablesList.setItems
		(
			owner
			.getQueryModel(  )
		   	.listTables
			(
				true,
				false,
				false,
				false
			)
		);

		columnsList.setItems
		(
			owner
			.getQueryModel(  )
		  	.listTables
			(
				false,
				true,
				false,
				false
			)
		);

		joinsList.setItems
		(
			owner
			.getQueryModel(  )
		  	.listTables
			(
				true,
				true,
				false,
				false
			)
		);
	}

	public void show(  )
  	{
	  // The lists are filled before super.show so their contents are current when the dialog
	  // appears.
	  refreshLists( );

	  super.show(  );
   }

	private void addTableToDiagram(JdbcQueryTable table)
	{
		// Both flags are true: the owner may link the table into relationships and, when the table
		// is already shown, places a renamed clone instead.
		owner.placeTable( table, true, true );
	}

    public void mouseClicked(MouseEvent e)
    {
        JList list;

        if (e.getSource() instanceof JList)
        {
            list = (JList)e.getSource();

            if (e.getClickCount() == 2)
            {
                int index = list.locationToIndex(e.getPoint());

                // locationToIndex returns -1 when the list model is empty, so a double-click then
                // adds nothing.
                if (index != -1)
                {
                    addTableToDiagram
                    (
                        (JdbcQueryTable)list
                        .getModel()
                        .getElementAt(index)
                    );
                }
            }
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }
}
