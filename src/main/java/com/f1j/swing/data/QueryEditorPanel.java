/*
 * Edits a JDBC query visually: a vertical split holds a TableDesktop of table frames above a
 * DiagramPanel, with a toolbar on top. The QueryContext attached to the query is the shared model;
 * frames are placed from its stored table locations, and relationship lines are rebuilt from its
 * relationships by refreshRelationships. Toolbar codes are enabled by updateTool and run by
 * performAction. applyChanges writes selections, frame lines and frame bounds back into the model,
 * and hasChanged compares the model's tables against snapshots taken when the panel was built.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryRelationship;
import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.ActionHandler;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.ToolBarBuilder;
import com.f1j.swing.tools.ToolSpec;
import com.f1j.swing.tools.UpdatableToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.beans.PropertyVetoException;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class QueryEditorPanel
	extends JPanel
	implements ActionHandler
{
// GENERAL PRIVATE VARS.
//
	private DiagramPanel diagram;
	/**
	 * Mirrors the diagram's collapsed state; read from the model at construction and re-read from
	 * the filter table after each toggle.
	 */
	private boolean diagramCollapsed = false;
	/**
	 * Set by updateTool for code 0xC6 to the diagram's popup column, and used by performAction
	 * when that same code runs.
	 */
	private int selectedColumn;
	private QueryContext queryModel;
	private JdbcQuery query;
	/**
	 * One-shot flag: while it is set and no table is shown, showPendingTables opens the add-table
	 * dialog once.
	 */
	private boolean pendingLayout = false;
	/**
	 * One TableSnapshot per model table, filled by captureSnapshots in the constructor and
	 * compared by hasChanged.
	 */
	private Vector snapshots = new Vector( );


// WINDOW PRIVATE VARS.
//
	private Resources resources;
	private UpdatableToolBar toolbar;
	private JSplitPane splitPane;
	private TableDesktop desktop;
	private String title = "";
	private JBook book;


	/**
	 * Activating any table frame clears the desktop's selected relationship line and repaints the
	 * panel.
	 */
	private InternalFrameAdapter frameListener =
		new InternalFrameAdapter()
		{
			public void internalFrameActivated(InternalFrameEvent ev)
			{
				getDesktop(QueryEditorPanel.this).setSelectedLink((RelationLink) null);
				repaint();
			}

		};

	void refreshToolbar()
	{
    toolbar.refresh();
	}

	void resetDivider()
	{
    // Puts the divider 200 pixels from the top, giving the table desktop that height.
    splitPane.setDividerLocation(200);
	}

	void showPendingTables()
	{
		if (pendingLayout)
		{
			// Search for any previously placed tables.
			//
			for (int i = 0; i < queryModel.getTableCount() && pendingLayout; i++)
			{
				if ( queryModel.getTable(i).isShown() )
				{
					 pendingLayout = false;
				}
			}

			if (pendingLayout)
			{
   				showAddTableDialog(  );
				pendingLayout = false;
			}
		}
	}

	void setPendingLayout(boolean visible)
	{
		pendingLayout = visible;
	}


	/**
	 * Static accessor so the anonymous frame listener and other classes in the package can reach
	 * the desktop.
	 */
	static TableDesktop getDesktop(QueryEditorPanel panel)
	{
		return panel.desktop;
	}


	public QueryEditorPanel(JBook book, JdbcQuery query)
	{
		this.book = book;
		this.query = query;

		queryModel = query.getQueryContext(  );

		if (queryModel == null)
		{
			// A query without a context gets a new one, attached back to the query so later
			// editors of it share the same model.
			queryModel = new QueryContext( query );

			query.setQueryContext( queryModel );
		}

		// Get window resources.
		//
		resources = Resources.forGroup(book.getBook(  ).getGroup(  ));

		// Create a 2-pane splitter.
		//
		splitPane = new JSplitPane( );

		// Top, Bottom.
		//
		desktop = new TableDesktop(this);

		// With VERTICAL_SPLIT the left component is drawn on top and the right component below it.
		splitPane.setLeftComponent(desktop);

		diagram = new DiagramPanel(queryModel, this);

		splitPane.setRightComponent(diagram);

		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setContinuousLayout(true);

		// Create a toolbar.
		//
		toolbar = new ToolBarBuilder( this.book
									 .getBook(  )
									 .getGroup(  ) )
									 .createToolBar

			( this, 0xE2 );

		diagramCollapsed = queryModel.isDiagramCollapsed();

    // Layout the window components.
		//
		setLayout(new BorderLayout( ));

		add(toolbar, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);

		// Show all previously placed tables.
		//
		for (int i = 0; i < queryModel.getTableCount(); i++)
		{
			// Tables already marked shown are re-created as frames, and finding any clears
			// pendingLayout so showPendingTables will not prompt.
			if (queryModel.getTable(i).isShown( ))
			{
				showTable(queryModel.getTable(i));

				pendingLayout = false;
			}
		}

		// Snapshot the current table layout.
		//
		captureSnapshots( queryModel );

		// Show all previously defined relationships.
		//
		refreshRelationships(  );

		toolbar.refresh();
	}

  public Color getToolBarColor( )
  {
		return new Color(SystemColor.controlHighlight.getRGB( ));
  }

  public int getToolStyle( int i )
  {
    return 0;
  }

  public KeyBinding getKeyBinding( )
  {
    return null;
  }

	public JBook getBook(  )
  {
    return book;
  }

	JBook getBookView(  )
  {
    return book;
  }

	public QueryContext getQueryModel(  )
  {
    return queryModel;
  }

	public QueryFilterTable getDiagramSelection(  )
	{
		return diagram.getFilterTable(  );
	}

	public void selectColumn( JdbcQueryColumn column )
	{
		QueryFilterTable dataTable = getDiagramSelection(  );

		dataTable.pasteNames( column.getAbsoluteName(  ) );
	}

	public void showTable( JdbcQueryTable table  )
	{
		// Display the table at its last known location.
		//
		placeTable( table, false, false );
	}


	public void placeTable( JdbcQueryTable table, boolean relationships, boolean alias )
	{
		// Only an already-shown table is cloned, and only when alias is set: retain returns a new
		// instance number that is appended to the name, e.g. "ORDERS" with instance 2 becomes
		// "ORDERS_2", so a second frame can show the same table.
		if (table.isShown(  ) && alias)
		{
			// Assign a new instance id to the shown table.
			//
			int instance = table.retain(  );

			// Clone the table so we can place multiple instances.
			//
			table =
				queryModel.cloneTable( table,
							  table.getInstanceName(  )+"_"+instance );
		}

		// Place the table frame at its last known location.
		//
		queryModel
			.findTable( table.getInstanceName(  ) )
			.setLocation( createTableFrame( table ) );

		// Update the relationships if requested.
		//
    	if (relationships && queryModel.linkTable( table ))
		{
			// Re-scan the relationship list.
			//
			refreshRelationships(  );

			// Attempt to repaint all relationship lines.
			//
			desktop.repaint(  );
		}
	}

	public void toolEntered( int i )
	{
	}

  	public Rectangle createTableFrame( JdbcQueryTable table )
  	{
  		// Each frame starts at the desktop's next frame location and gets the shared activation
  		// listener; a vetoed selection is ignored and the frame simply stays unselected.
  		TableFrame frame = new TableFrame( desktop, table, desktop.nextFrameLocation(  ) );

	    frame.setVisible( true );

	    frame.addInternalFrameListener( frameListener );
	    desktop.addFrame( frame );

   		try     { frame.setSelected( true ); }
   		catch ( PropertyVetoException e ) {}

    	return frame.getBounds( );
  	}

	public void repaintTable(JdbcQueryTable table)
	{
    	Component c = desktop.findFrame(table);

		if (c != null)
			c.repaint(  );
	}

	public boolean performAction( int code, int index, Component owner )
	{
    	try
		{
			// Any Throwable thrown by a command is caught and ignored, and true is returned for
			// every code, including codes not listed here.
			switch ( code )
			{
				case 0xC2	:  showAddTableDialog(  );
							   break;

				case 0xC3	:  showJoinDialog(  );
							   break;

				case 0xC4	:  if ( diagramCollapsed )
								   diagram.expand(  );
						   	   else
							   	   diagram.collapse(  );

							   // The flag is read back from the filter table rather than inverted,
							   // so it follows the diagram's real state.
							   diagramCollapsed = diagram.getFilterTable().isCollapsed();
							   break;

				case 0xC5	:  showOptionsDialog(  );
							   break;

				// selectedColumn holds the popup column recorded by the last updateTool call for
				// this code; -1 skips removal.
				case 0xC6	:  if ( selectedColumn > -1 )
							   	  diagram.getFilterTable().removeColumn( selectedColumn );

							   break;

				case 0xC8	:  showRelationshipDialog( desktop.getSelectedLink().relationship );
							   break;

             	// After removal the lines are rebuilt, the desktop selection cleared and the
             	// desktop repainted, so the deleted line disappears.
             	case 0xC9	:  queryModel.removeRelationship( desktop.getSelectedLink().relationship );
				   			   refreshRelationships(  );
							   desktop.clearSelection(  );
							   desktop.repaint(  );
							   break;

				case 0xCA	:  removeTableFrame( (TableFrame)desktop.getSelectedFrame() );
							   break;
			}
		}
		catch( Throwable ex )
		{
		}

		return true;
	}

  /** Menu commands run as the toolbar's actions. */
	public boolean handleCommand( int code, int index, Component owner )
	{
		return performAction( code, index, owner );
	}

	public void prepareCommand( int groupId )
	{
	}

	public void releaseCommand( int groupId )
	{
	}

	public int getMaxItems( int groupId )
	{
		return 0;
	}

  private SelectionState selState;

	public void toolExited( int i )
  {
  }

	SelectionState getSelection(  )
	{
		return selState;
	}

	void setSelection( SelectionState state )
	{
		selState = state;
	}

  public void showRelationshipDialog(JdbcQueryRelationship relationship)
  {
  	try
		{
			final RelationshipDialog dialog =
			new RelationshipDialog( book,
									this,
									relationship );

			dialog.show( );

  		// Runs after show returns, so the lines reflect any relationship edits made in the dialog;
  		// exceptions from building or showing the dialog are discarded.
  		refreshRelationships(  );
  	    desktop.repaint(  );
		}
		catch( Exception ex ) { }
  }

	public void showJoinDialog( )
	{
	    try
		{
		final JoinDialog dialog =
			new JoinDialog( book, this );

		dialog.show( );

  		refreshRelationships(  );
  	    desktop.repaint(  );
		}
		catch( Exception ex ) { }
	}

	public void showOptionsDialog( )
	{
	    try
		{
		final OptionsDialog dialog =
			new OptionsDialog( book, this );

		dialog.show( );
		}
		catch( Exception ex ) { }
	}

	public void showAddTableDialog( )
	{
	 	try
		{
		final AddTableDialog dialog =
			new AddTableDialog( book, this );

		dialog.show( );
		}
		catch( Exception ex ) { }
	}

  public boolean updateTool( ToolSpec spec, Component item )
  {
    try
		{
			// Tools 0xC2 to 0xC4 are always enabled, and 0xC4 is checked while collapsed; 0xC5
			// needs more than one diagram column; 0xC6 needs the popup column to equal the active
			// column and records it; 0xC8, 0xC9 and 0xCA need a selected link or frame and no
			// popup column (-1).
			switch ( spec.kind )
			{
				case 0xC2	:
                                spec.selectable = true;
                                spec.defaultSelected = true;
							   break;

				case 0xC3	:
							   spec.selectable = true;
							   spec.defaultSelected = true;
							   break;

				case 0xC4	:
							   spec.selectable = true;
							   spec.defaultSelected = true;
							   spec.checked = diagramCollapsed;
							   break;

				case 0xC5	:
							   spec.selectable = getDiagramSelection(  ).getColumnCount() > 1;
							   spec.defaultSelected = true;
							   break;

				case 0xC6	:
							    spec.selectable = ((getDiagramSelection(  ).getPopupColumn(  ) == getDiagramSelection(  ).getActiveColumn()));
							    spec.defaultSelected = ((getDiagramSelection(  ).getPopupColumn(  ) == getDiagramSelection(  ).getActiveColumn()));
								selectedColumn = getDiagramSelection(  ).getPopupColumn(  );
								break;

				case 0xC8	:
							   spec.selectable = ((desktop.getSelectedLink() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   spec.defaultSelected = ((desktop.getSelectedLink() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   break;

             	case 0xC9	:
							   spec.selectable = ((desktop.getSelectedLink() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   spec.defaultSelected = ((desktop.getSelectedLink() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   break;

				case 0xCA	:
							   spec.selectable = ((desktop.getSelectedFrame() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   spec.defaultSelected = ((desktop.getSelectedFrame() != null)&&(getDiagramSelection(  ).getPopupColumn(  ) == -1));
							   break;
			}
		}
		catch( Throwable ex )
		{
		}

		return true;
	}

	boolean containsColumn(JdbcQueryColumn column)
	{
		return diagram
			   .getFilterTable(  )
			   .containsColumn( column );
	}

  	protected TableFrame findTableFrame(JdbcQueryTable table)
  	{
		JInternalFrame[] frames = desktop.getTableFrames(  );

	    if (frames!= null)
    	{
    		for (int i = 0; i < frames.length; i++)
			{
				TableFrame frame = (TableFrame)frames[i];

				// Frames are matched by instance name, so clones of one table are told apart; null
				// is returned when no frame matches.
				if (table.getInstanceName(  ).equals(frame.getTable(  ).getInstanceName(  )))
				{
					return frame;
				}
			}
	  	}

		return null;
  	}

    //
	//	PACKAGE FRIENDLY API.
	//
  	void removeTableFrame(TableFrame frame)
  	{
		// Stop listening for the closed event.
		//
		frame.removeInternalFrameListener(frameListener);

		// Remove any references to the table.
		//
		removeTable(frame.getTable( ));

		// Remove the frame from the desktop.
		//
		desktop.removeFrame(frame);

		// Re-scan the relationship list.
		//
		refreshRelationships();

		// Attempt to repaint all relationship lines.
		//
		desktop.repaint(  );
  	}

  	void removeTable(JdbcQueryTable table)
  	{
		  // All four location values are set to -1 before the table is dropped from the diagram
		  // grid.
		  table.setLocation(-1, -1, -1, -1);

		  // Drop the table from the selection grid.
		  //
		  diagram.removeTable( table );

		  // Release retrieval tables and their replicas.
		  //
		  if (table.getType(  ) == 2)
		  {
				// Only tables whose getType returns 2 are released and have their replicas removed
				// from the model.
				table.release(  );

				queryModel.removeReplicas( table );
	  	   }
  	}


	Resources getResources(  )
	{
		return resources;
	}

	String getResourceString(int id)
	{
		return resources.getString( id );
	}


	void showError(Throwable t)
	{
		String msg = t.getLocalizedMessage(  );

		// Check for a messageless exception instance.
		//
		if ((msg == null)||(msg.equals( "" )))
		{
			// A null or empty message is replaced by the throwable's toString in parentheses, e.g.
			// "( java.lang.NullPointerException )".
			msg = "( "+t+" )";
		}

		// Show the exception message.
		//
		int ilock = book.unwindLock(  );

		// The lock state returned by unwindLock is restored in finally, so it comes back even if
		// the message dialog throws.
		try
		{
			MessageBox.showMessageDialog
			(
				this,
				msg,
				book.getApplicationName(  ),
				0
			);
		}
		finally
		{
			book.rewindLock( ilock );
		}
	}

	//
	//	API USED FOR REFRESH DRAWING.
	//
	void refreshRelationships(  )
	{
		// Create new relationship lines.
		//
		int count = queryModel.getRelationshipCount(  );

		// Every frame's links are cleared first, so each call rebuilds the lines from the model
		// instead of adding to old ones.
		JInternalFrame[] frames = desktop.getTableFrames(  );

		// Clear any existing relationships from each table.
		//
	  	if (frames!= null)
    	{
    		for (int i = 0; i < frames.length; i++)
      			((TableFrame)frames[i]).clearLinks(  );
  		}

		for (int i = 0; i < count; i++)
    	{
			JdbcQueryRelationship relationship = queryModel.getRelationship(i);

			JdbcQueryColumn left =
				queryModel.findColumn
				(
				  relationship.getLeftColumn(  )
				);

			JdbcQueryColumn right =
				queryModel.findColumn
				(
				  relationship.getRightColumn(  )
				);

			// A line is made only when both columns resolve, both tables are shown and both frames
			// exist; the link is added to the left frame only and refers to the right frame and
			// its column item.
			if ((left  != null)&&
			    (right != null))
			{
				JdbcQueryTable leftTable =
					queryModel.findTable( left.getTable(  ).getInstanceName(  ) );

				JdbcQueryTable rightTable =
					queryModel.findTable( right.getTable(  ).getInstanceName(  ) );

				if (leftTable.isShown(  ) &&
				 	rightTable.isShown(  ))
				{
					TableFrame partnerL =
						findTableFrame( leftTable );

					TableFrame partnerR =
						findTableFrame( rightTable );

					if ((partnerL != null)&&
						(partnerR != null))
					{
						RelationLink link =
							new RelationLink( partnerL.getColumnItem( left  ),
											  partnerR,
											  partnerR.getColumnItem( right ),
											  relationship,
											  relationship.getType( ) );

						partnerL.addLink( link );
					}
				}
			}
		}
  	}

	/**
	 * Steps run in order: the filter is applied when requested, the model's relations are cleared
	 * before transferRelationships adds the frame lines back, frame bounds are stored on their
	 * tables, the model is marked applied, and the diagram's validation becomes the result.
	 */
	boolean applyChanges( boolean p_querySelection )
		throws Throwable
	{
		// Apply any current tablefilter sort changes.
		//
		if (p_querySelection)
			diagram.applyFilter(  );

		// Clear out any previous relations.
		//
		queryModel.clearRelations( );

		// Transfer selected and sort orders to the query.
		//
		transferSelections( );

		// Transfer designer relationships to the query.
		//
		transferRelationships( );

		// Fetch all table frame locations.
		//
		JInternalFrame[] frames = desktop.getTableFrames();

		if (frames!= null)
    	{
    		for (int i = 0; i < frames.length; i++)
			{
				TableFrame frame = (TableFrame)frames[i];

				// Fetch current frame dimensions.
				//
				frame.getTable().setLocation( frame.getBounds( ) );
			}
		}

		queryModel.setApplied( true );

		// Validate the resulting query model.
		//
		return diagram.validateQuery( );
	}


	/**
	 * Keeps the selected fields and sorts that still refer to columns of the query's tables.
	 */
	private void transferSelections( )
	{
		queryModel.normalize( );
	}

	/**
	 * Writes the relationship lines of the table frames to the query, then draws the lines again
	 * from the query's relationships.
	 */
	private void transferRelationships( )
	{
		JInternalFrame[] frames = desktop.getTableFrames( );

		if (frames != null)
		{
			for (int i = 0; i < frames.length; i++)
			{
				TableFrame frame = (TableFrame)frames[i];

				for (int j = 0; j < frame.getItemCount( ); j++)
				{
					// Each frame item's relationship is re-added with its type, both column names
					// and operator only when both names still resolve in the model.
					JdbcQueryRelationship rel = frame.getItem( j ).relationship;

					// A line whose columns no longer resolve is dropped.
					if (queryModel.findNamedColumn( rel.getLeftColumn( ) ) != null &&
						queryModel.findNamedColumn( rel.getRightColumn( ) ) != null)
						queryModel.addRelationship( rel.getType( ), rel.getLeftColumn( ),
													rel.getRightColumn( ), rel.getOperator( ) );
				}
			}
		}

		// Lines are then rebuilt from the model, so any line skipped above disappears from the
		// desktop.
		refreshRelationships( );
	}

	private void captureSnapshots(final QueryContext p_model)
	{
		if (p_model != null)
		{
			for (int i = 0, size = p_model.getTableCount( );
				 i < size;
				 i++)
			{
				snapshots.addElement
				(
					new TableSnapshot
					(
						this,
						p_model.getTable( i )
					)
				);
			}
		}
	}

	boolean hasChanged(final QueryContext p_model)
	{
		if (p_model == null)
		{
			// With no model, a change is reported exactly when snapshots exist.
			return !snapshots
					.isEmpty(  );
		}

		TableSnapshot current = null;
		JdbcQueryTable table  = null;
		boolean found		  = false;

		int tableCount = p_model.getTableCount( );

		// A different table count is reported as a change without comparing bounds.
		if (tableCount != snapshots.size( ))
			return true;

		for (int i = 0;
			 i < tableCount;
			 i++)
		{
			table = p_model.getTable( i );
			found = false;

			for (int k = 0; k < tableCount; k++)
			{
				current =
					(TableSnapshot)
					 snapshots
					 .elementAt( k );

				// A table is unchanged when some snapshot matches its instance name and all four
				// bounds; a frame dragged from left 10 to left 40 matches none, so true is
				// returned.
				if (current.matches
					(
						table.getInstanceName( ),
						table.getLeft( ),
						table.getTop( ),
						table.getWidth( ),
						table.getHeight( )
					))
				{
					found = true;
					break;
				}
			}

			if (!found)
				return true;
		}

		return false;
	}

}
