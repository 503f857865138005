package com.f1j.infobus;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.swing.JBookApplet;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.TextBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.InfoBusMembershipException;
import javax.infobus.RowsetAccess;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.RowsetValidationException;
import javax.infobus.ScrollableRowsetAccess;

/** 
 An InfoBusBook lets a JBook exchange data with other InfoBus members.
 <P>As a <B>consumer</B>, it binds array or rowset data items to the
 sheet. An item name is mapped to a sheet range or name, or, if that
 fails, to the formula bound to the item name with
 'setInputDataItem(name, formula)' or the 'inputDataItemName' and
 'inputDataFormula' applet parameters.
 <P>As a <B>producer</B>, it offers cell arrays for the items bound with
 'setOutputDataItem(name, formula)' or the 'outputDataItemName' and
 'outputDataFormula' applet parameters.
 @see InfoBus
 @see InfoBusMember
 @see CellArray
 @see RowItems
 */

public class InfoBusBook extends JBookApplet
	implements	InfoBusMember,
				InfoBusDataProducer,
				InfoBusDataConsumer,
				DataItemChangeListener {


	/** Never commit database changes. */
	public static final int kCommitNever = 0;
	/** Commit after changes. */
	public static final int kCommitAfterChanges = 1;

	/** Storage for InfoBus support. */
	private InfoBusMemberSupport	infoBusSupport;
	/** Data item being bound or released, the one of dataItemName. */
	private Object					currentDataItem;
	/** Requested InfoBus name. */
	private String					infoBusName;
	/** Current data item name. */
	private String					dataItemName;
	/** Every data item bound by this InfoBus member, by name. */
	private Hashtable				boundItems		= new Hashtable();
	/** The RowItems of every bound rowset, by name. */
	private Hashtable				boundRowItems	= new Hashtable();

	/** Producing. */
	private boolean producing = false;
	/** Consuming. */
	private boolean consuming = false;

	/** Number of rows by which the name tables grow. */
	private int					chunkSize		= 5;
	/** Output items: name in column 0, formula in column 1. */
	private CellGrid			outputTable		= new CellGrid();
	/** Input items: name in column 0, formula in column 1. */
	private CellGrid			inputTable		= new CellGrid();
	/** Resolves names, references and formulas to ranges. */
	private FormulaRangeParser	nameResolver	= new FormulaRangeParser();
	private BookImpl book;
	/** RowItems of the current data item, when it is a rowset. */
	private RowItems rowItems;
	/** Commit mode for handling rowsets after updates. */
	private int commitMode = kCommitNever;
	/** Retained local FormatBuffer. */
	private	FormatBuffer		formatBuffer = new FormatBuffer();


	/** Default constructor.
	 Creates the InfoBus member support and gets the JBook's Book.
	 */
	public InfoBusBook() {
		super();
		infoBusSupport = new InfoBusMemberSupport(this);
		infoBusSupport.addInfoBusPropertyListener(this);
		book  = (BookImpl) getJBook().getBook();
	}



	/**
	 * Get the InfoBus name from the applet parameters.
	 */
	public void init() {
		super.init();

		// If the name has been set by a call to
		//   setInfoBusName(name)
		// use the provided name.
		if	(infoBusName == null)
			infoBusName = getParameter("infoBusName");
	}

	/**
	 Allow other Java developers access to the established Book
	 instance. Access to the JBook's Book instance
	 permits configuration of the sheet to present the data
	 according to the users specifications.
	 */
	public Book		getBook() {return book;}

	/**
	 Set the InfoBus name.
	 Revokes any produced items, releases the bound data items and joins
	 the InfoBus with the name provided. Previously registered bindings
	 are then restored.
	 @param name Name of the InfoBus to join.
	 */
	public void		setInfoBusName(String name) {
		try {
			// With a bus already joined, produced items are revoked and the bound item released
			// before the rejoin, so nothing stays registered against the old bus; bindings are
			// then rebuilt from the tables.
			if	(getInfoBus() != null) {
				if (producing) {
					for	(int i = 0; i < outputTable.getRows(); i++) {
						getInfoBus().fireItemRevoked(outputTable.getCell(i, 0).toString(), this );
					}
				}

				// Stop receiving events for the bound data items.
				releaseDataItems();

				infoBusName = name;
				infoBusSupport.joinInfoBus(name);

				// consuming and producing keep their values across the rejoin, so only roles
				// already active are registered again on the new bus.
				if (consuming) {
					getInfoBus().addDataConsumer(this);
					bindDataItems(true);
				}

				if (producing) {
					getInfoBus().addDataProducer(this);
					bindDataItems(false);
				}
			} else {
				// No InfoBus active, simply join the new one.
				infoBusName = name;
				infoBusSupport.joinInfoBus(name);
			}

		} catch(PropertyVetoException ePve) {
				ePve.printStackTrace();
		} catch(InfoBusMembershipException eIbm) {
			eIbm.printStackTrace();
		} catch(RowsetValidationException eRve) {
			eRve.printStackTrace();
		} catch(SQLException eSql) {
			eSql.printStackTrace();
		} catch(F1Exception eF1) {
			eF1.printStackTrace();
		} catch (javax.infobus.ColumnNotFoundException eCol) {
			System.out.println("Column specified not found + eCol");
		} catch (javax.infobus.DuplicateColumnException eDup) {
			System.out.println("Duplicate column names specified + eDup");
		}

	}

	/**
	 Set the data item specifier and the formula or reference the
	 user wishes to pass this value to, converting its value as needed.
	 	@param name The Array/Rowset name to find.
	 	@param formula The spreadsheet formula to bind.
	 */
	public void setInputDataItem(String name, String formula)
		throws F1Exception, RowsetValidationException, SQLException,
		javax.infobus.DuplicateColumnException,
		javax.infobus.ColumnNotFoundException {

		int i;
		int rows = inputTable.getRows();

		if	(rows == 0) {
			inputTable.resize(chunkSize, 2);
			rows = chunkSize;
		}

		// Find the first empty row in the last chunk of the table.
		for	(i = rows - chunkSize; i < rows; i++)
			if	(inputTable.cells[i][0].isEmpty())
				break;

		if	(i >= rows)
			inputTable.resize(rows + chunkSize, 2);


		Cell cell = new Cell();
		cell.setString(name);
		inputTable.cells[i][0].assign(cell);
        // The same Cell is reused, so it is blanked before the formula is set.
        cell.setBlank();
		cell.setString(formula);
		inputTable.cells[i][1].assign(cell);

		// Binding happens at once; the name is also kept in the table so later rebinds find it.
		bindDataItem(name);

	}

	/** Set the data item specifier and the formula or reference
	 from which this InfoBusBook produces the item.

	 The data item is named <strong>name</strong>; its value is taken
	 from the cells referenced by <strong>formula</strong>.

	 @param name Name of the data item, /e.g/ "JBook Data Source"
	 @param formula A reference, name or formula, e.g. "Sales!B15" or
	 "Sales!B3:F18".
	 */
	public void 		setOutputDataItem(String name, String formula) {
		int	i;
		int rows = outputTable.getRows();

		if	(rows == 0) {
			outputTable.resize(chunkSize, 2);
			rows = chunkSize;
		}

		// Find the first empty row in the last chunk of the table.
		for	(i = rows - chunkSize; i < rows; i++)
			if	(outputTable.cells[i][0].isEmpty())
				break;

		if	(i >= rows)
			outputTable.resize(rows + chunkSize, 2);

		Cell cell = new Cell();
		cell.setString(name);
		outputTable.cells[i][0].assign(cell);
        cell.setBlank();
		cell.setString(formula);
		outputTable.cells[i][1].assign(cell);
        // The item is announced immediately and requests for it resolve through outputTable.
        publishItem(name);
	}

	/**
	 Control when database changes are committed.
	 @param mode Either kCommitNever or kCommitAfterChanges.
	 */
	public void setCommitMode(int mode) {
		// No range check is done; the value is passed as is to the RowItems created after this
		// call.
		commitMode = mode;
	}

	/**
	   On starting this applet, join the InfoBus and bind the data items
	   given by the applet parameters, then those bound before with
	   setInputDataItem or setOutputDataItem.
	 */
	public void start() {

		super.start();

		try {

			// The tables are rebuilt from the current parameter settings; the items bound in code
			// are kept to be bound again after them.
			CellGrid heldInput = new CellGrid(), heldOutput = new CellGrid();
			heldInput.copyFrom(inputTable);
			heldOutput.copyFrom(outputTable);
			outputTable.clear();
			inputTable.clear();

			// A name given by setInfoBusName or the applet parameter takes precedence over the
			// applet's default bus.
			if	(infoBusName == null)
				// No user-supplied name to join
				// ... join the default InfoBus for this applet.

				infoBusSupport.joinInfoBus(this);
			else
				// Join the override name.
				infoBusSupport.joinInfoBus(infoBusName);


			// Get mapping parameters for input.
			inputTable = readDataItemSpecs(true);

			// consuming is set by readDataItemSpecs, so this check must follow that call.
			if (consuming) {
				getInfoBus().addDataConsumer(this);
				bindDataItems(true);
			}

			// Get mapping parameters for output.
			outputTable = readDataItemSpecs(false);

			if	(producing) {
				getInfoBus().addDataProducer(this);
				bindDataItems(false);
			}

			// Items bound in code, which the parameters do not name, are bound and published again.
			for (int i = 0; i < heldInput.getRows() && !heldInput.getCell(i, 0).isEmpty(); i++)
				if (findFormulaFor(heldInput.getCell(i, 0).toString(), inputTable) == null)
					setInputDataItem(heldInput.getCell(i, 0).toString(), heldInput.getCell(i, 1).toString());
			for (int i = 0; i < heldOutput.getRows() && !heldOutput.getCell(i, 0).isEmpty(); i++)
				if (findFormulaFor(heldOutput.getCell(i, 0).toString(), outputTable) == null)
					setOutputDataItem(heldOutput.getCell(i, 0).toString(), heldOutput.getCell(i, 1).toString());

			// Check for commit mode.
			String param = getParameter("CommitDatabaseChanges");

			// The commit mode is read after binding, so a RowItems created by the binds above
			// keeps the earlier mode.
			if (param != null)
				commitMode = new Integer(param).intValue();

		} catch(PropertyVetoException ePve) {
			System.out.println(ePve.getLocalizedMessage());
		} catch(InfoBusMembershipException eIbm) {
		} catch(RowsetValidationException eRve) {
				eRve.printStackTrace();
		} catch(SQLException eSql) {
			eSql.printStackTrace();
		} catch(F1Exception eF1) {
			eF1.printStackTrace();
		} catch (javax.infobus.ColumnNotFoundException eCol) {
			System.out.println("Column specified not found ");
		} catch (javax.infobus.DuplicateColumnException eDup) {
			System.out.println("Duplicate column names specified ");
		}

	}

	/**
	 Publish this InfoBusBook as a data item producer.
	 @param name Name of the item made available.
	 */
	private void publishItem(String name) {
		// The flag makes sure the producer is registered only once, however many items are
		// published.
		if	(!producing) {
			getInfoBus().addDataProducer(this);
			producing = true;
		}

		getInfoBus().fireItemAvailable(name, null, this);
	}

	/**
	 Bind an InfoBus external resource so it becomes part of the managed
	 data hierarchy of this JBook or its Book.
	 @param name Name to find or request.
	 @exception RowsetValidationException Required data properties were
	 	omitted when setting up the Rowset.
	 @exception SQLException Failure during accessing the Rowset.
	 @exception F1Exception Failure during table calculation production.
	 @exception javax.infobus.ColumnNotFoundException Column name specified not in
	 set.
	 @exception javax.infobus.DuplicateColumnException Duplicate names specified in
	 columns.
	 */
	private void bindDataItem(String name) throws
									RowsetValidationException,
									SQLException,
									F1Exception,
									javax.infobus.DuplicateColumnException,
									javax.infobus.ColumnNotFoundException {
		// The flag makes sure the consumer is registered only once, however many items are bound.
		if (!consuming) {
			getInfoBus().addDataConsumer(this);
			consuming = true;
		}

		// An item bound before under this name is released before currentDataItem is
		// overwritten, or its listener would stay attached; items of other names stay bound.
		selectDataItem(name);
		releaseDataItem();

		currentDataItem = getInfoBus().findDataItem(name, null, this);
		dataItemName = name;

		// A null result means no producer has the item yet; dataItemAvailable binds it later
		// because the name is in the input table.
		if	(currentDataItem != null) {
			boundItems.put(name, currentDataItem);
			// Rowsets are checked first; anything else goes to bindArray, which writes only
			// ArrayAccess items.
			if	(currentDataItem instanceof RowsetAccess)
				bindRowset();
			else
				bindArray();
		}
	}

	/** On leaving this applet, revoke produced items and leave the
	 InfoBus.
	 */
	public void stop() {

		try {

			if (producing) {

				// Items are revoked while still registered as producer, so consumers hear of it
				// before this member leaves.
				for (int i = 0; i < outputTable.getRows(); i++) {
					getInfoBus().fireItemRevoked(outputTable.getCell(i, 0).toString(), this );
				}
			}

			releaseDataItems();

			if (producing) {
				getInfoBus().removeDataProducer(this);
			}

			if(consuming) {
				getInfoBus().removeDataConsumer(this);
			}


			// The listener is removed before leaving, so the bus change caused by leaving does not
			// reach propertyChange.
			infoBusSupport.removeInfoBusPropertyListener(this);
			infoBusSupport.leaveInfoBus();

		} catch(Throwable eRa) {

		} finally { 	// to inhibit throws.
			// super.stop always runs; any Throwable above is swallowed.
			super.stop();
		}
	}

	/**
	   @see InfoBusMember#getInfoBus
	 */
 	public InfoBus getInfoBus() {
		return infoBusSupport.getInfoBus();
	}
	/**
	   @see InfoBusMember#setInfoBus
	 */
	public void setInfoBus(InfoBus bus) throws PropertyVetoException {
		infoBusSupport.setInfoBus(bus);
	}
	/**
	   @see InfoBusMember#addInfoBusVetoableListener
	 */
	public void addInfoBusVetoableListener(VetoableChangeListener listener){
		infoBusSupport.addInfoBusVetoableListener(listener);
	}
	/**
	   @see InfoBusMember#removeInfoBusVetoableListener
	 */
	public void removeInfoBusVetoableListener(VetoableChangeListener listener){
		infoBusSupport.removeInfoBusVetoableListener(listener);
	}
	/**
	   @see InfoBusMember#addInfoBusPropertyListener
	 */
	public void addInfoBusPropertyListener(PropertyChangeListener listener){
		infoBusSupport.addInfoBusPropertyListener(listener);
	}
    /**
       @see InfoBusMember#removeInfoBusPropertyListener
    */
    public void removeInfoBusPropertyListener(PropertyChangeListener listener) {
        infoBusSupport.removeInfoBusPropertyListener(listener);
    }


	/**
	 Event handler for a data item request. Supplies a cell array for
	 a sheet name or reference, or for the formula bound to the
	 requested output item name.
	 */
	public void dataItemRequested(InfoBusItemRequestedEvent evt) {

		String dataItemName = evt.getDataItemName();

		// Access to the JBook's Book.
		book.getLock();

		BasicLocaleInfo bi = book.getGroup().
			getBasicLocaleInfo(536870912);
		// The finally block releases the book lock taken above on every path.
		try {
			// The requested name is first tried as a reference or sheet name on sheet 0; only if
			// that fails is it looked up among the output items.
			NameExpression rd = nameResolver.parseRange(
				(SheetImpl)book.getSheet(0), dataItemName, bi);
			evt.setDataItem(new CellArray(dataItemName, this, 0, rd));
		} catch(F1Exception eF1) {

			// Now assume that dataItemName is the name of a bound
			// output item and fetch the range of its formula.
			try {

				TextBuffer formula = findFormulaFor(dataItemName, outputTable);

				// null means the name is not an output item; an empty formula means it was bound
				// without one. In both cases no data item is set on the event.
				if (formula != null && formula.length() > 0){

					NameExpression rd = nameResolver.parseRange(
						(SheetImpl)book.getSheet(0),
						formula.toString(), bi);

					// This item is named by the formula text, not by the requested name.
					evt.setDataItem(new CellArray(formula.toString(), this, 0, rd));
				}

			} catch(F1Exception eF1a) {
				System.out.println("Not a valid name/formula combination ");
			}
		} finally {	// to inhibit throws.
			book.releaseLock();
		}
	}
	/**
	 Event handler for a newly available data item. When the item is
	 one of the input items of this InfoBusBook, bind it.
  */
	public void dataItemAvailable(InfoBusItemAvailableEvent evt) {
		// Only items named in the input table are taken; announcements for other names are
		// ignored.
		if	(findFormulaFor(evt.getDataItemName(), inputTable) != null) {
			selectDataItem(evt.getDataItemName());
			releaseDataItem();

			currentDataItem = evt.requestDataItem(this, null);
			try {
				if	(currentDataItem != null) {
					boundItems.put(dataItemName, currentDataItem);

					if	(currentDataItem instanceof RowsetAccess)
						bindRowset();
					else
						bindArray();
				}
			} catch(F1Exception eF1) {
			} catch(RowsetValidationException eRve) {
				eRve.printStackTrace();
			} catch(SQLException eSql) {
				eSql.printStackTrace();
			} catch (javax.infobus.ColumnNotFoundException eCol) {
				System.out.println("Column specified not found ");
			} catch (javax.infobus.DuplicateColumnException eDup) {
				System.out.println("Duplicate column names specified ");
			}

		} /* else unknown item, ignore */
	}

	/**
	 Handler for a revoked InfoBus item.
	 @param evt An InfoBus event naming the item which is to be
	 	retired.
	 */
	public void dataItemRevoked(InfoBusItemRevokedEvent evt) {
		selectDataItem(evt.getDataItemName());
		if (
		currentDataItem != null
		&& dataItemName != null
		&& dataItemName.equals(evt.getDataItemName())
		&& evt.getSource() == ((DataItem)currentDataItem).getSource()
		) {
			releaseDataItem();
		}
	}

	/**
	 Handler for InfoBus properties.
	 */
	public void propertyChange(PropertyChangeEvent evt) {

		// We are only interested in 'InfoBus' property changes ...

		if (!evt.getPropertyName().equals("InfoBus"))
			return;

		Object oldInfoBus = evt.getOldValue();
		Object newInfoBus = evt.getNewValue();

		// If the InfoBus has not changed,
		//   ... we are not interested.

		if (oldInfoBus == newInfoBus)
			return;

		//  If the InfoBus has changed, remove us from the old InfoBus
		//    and add us to the new one.

		if (oldInfoBus != null && oldInfoBus instanceof InfoBus) {
			// Registrations move from the old bus to the new one, but only for the roles this
			// member has taken on.
			if (producing)
				((InfoBus)oldInfoBus).removeDataProducer(this);
			if (consuming)
				((InfoBus)oldInfoBus).removeDataConsumer(this);
		}
		if (newInfoBus != null && newInfoBus instanceof InfoBus) {
			if (producing)
				((InfoBus)newInfoBus).addDataProducer(this);
			if (consuming)
				((InfoBus)newInfoBus).addDataConsumer(this);
		}
	}


	/**
	 Rebind the current data item when its value changes.
	 @param evt Event signaling data change.
	 */
	public void dataItemValueChanged(DataItemValueChangedEvent evt) {
		try {
			// A value change rebinds the changed item from scratch: bindDataItem releases it and
			// looks it up again by name. A change of a part of an item rebinds the current one.
			String name = dataItemName;
			for (Enumeration e = boundItems.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				if (boundItems.get(key) == evt.getSource())
					name = key;
			}
			bindDataItem(name);
		} catch(F1Exception eF1) {
		} catch(RowsetValidationException eRve) {
		} catch(SQLException eSql) {
		} catch (javax.infobus.ColumnNotFoundException eCol) {
			System.out.println("Column specified not found ");
		} catch (javax.infobus.DuplicateColumnException eDup) {
			System.out.println("Duplicate column names specified ");
		}
	}

    /**
     Event handler for a data item added; ignored.
     */
    public void dataItemAdded(DataItemAddedEvent evt) {
    }

    /**
	 Event handler for a data item deleted; ignored.
     */
    public void dataItemDeleted(DataItemDeletedEvent evt) {
    }


    /**
	 Event handler for a data item revoked; ignored.
     */
    public void dataItemRevoked(DataItemRevokedEvent evt) {
    }

    /**
     Event handler for cursor movement; ignored.
     */
    public void rowsetCursorMoved(RowsetCursorMovedEvent evt) {
    }

	/**
	 Release a bound data item.
	 */
	private void releaseDataItem() {

		if	(currentDataItem!= null) {

			// The listener is removed before release so no event arrives for an item already given
			// up.
			if	(currentDataItem instanceof DataItemChangeManager)
				((DataItemChangeManager)currentDataItem).removeDataItemChangeListener(this);

			if	(currentDataItem instanceof DataItem)
				((DataItem)currentDataItem).release();

            if	(currentDataItem instanceof RowsetAccess && rowItems != null) {
				rowItems.detachListener();
				rowItems = null;
            }

				// Clearing the field makes a second call a no-op.
				currentDataItem = null;
				boundItems.remove(dataItemName);
				boundRowItems.remove(dataItemName);
		}

	}

	/**
	 Release every bound data item.
	 */
	private void releaseDataItems() {
		Enumeration names = ((Hashtable)boundItems.clone()).keys();
		while (names.hasMoreElements()) {
			selectDataItem((String)names.nextElement());
			releaseDataItem();
		}
	}

	/**
	 Make the item bound under a name, and its RowItems, the current ones.
	 */
	private void selectDataItem(String name) {
		dataItemName = name;
		currentDataItem = boundItems.get(name);
		rowItems = (RowItems)boundRowItems.get(name);
	}
	/**
	 Display the bound rowset item in the range given by the data item
	 name or by its bound formula.
	 <P>Hook into the JBook's 'Book'.
	 @exception SQLException Failure during access to the item.
	 @exception RowsetValidationException 'setDataItem' failed
	 @exception F1Exception Failure in cell assembly and calculation.
	 @exception javax.infobus.ColumnNotFoundException Column name specified not in
	 set.
	 @exception javax.infobus.DuplicateColumnException Duplicate names
	 */
	private void bindRowset()
			throws RowsetValidationException,
			SQLException, F1Exception,
			javax.infobus.DuplicateColumnException,
			javax.infobus.ColumnNotFoundException {
		NameExpression rd = new NameExpression();

		book.getLock();

		BasicLocaleInfo bi = book.getGroup().
			getBasicLocaleInfo(536870912);
		try {

			String cellFormula;

			// The item name is tried as a reference first; an unresolvable name falls back to the
			// input formula, and if that also fails nothing is bound.
			try {
				// This determines whether a name matches a cell/area name.
				rd = nameResolver.parseRange((SheetImpl)book.getSheet(0),
					dataItemName, bi);
				cellFormula = dataItemName;

			} catch(F1Exception eF1) {
				// Now assume that dataItemName is the name of a bound
				// input item and use the range of its formula.
				try {

                    TextBuffer formula = findFormulaFor(dataItemName, inputTable);

					if (formula.length() > 0)
						rd = nameResolver.parseRange(
							(SheetImpl)book.getSheet(0),
							formula.toString(), bi);

                    cellFormula = formula.toString();

				} catch(F1Exception eF1a) {
					return;
				}
			}
			ScrollableRowsetAccess rowset =
				(ScrollableRowsetAccess) currentDataItem;

			// A RowItems is created and the data displayed whenever none is held; releaseDataItem
			// drops the previous one.
			if(rowItems == null) {
				rowItems = new RowItems(rowset, dataItemName,
				cellFormula, commitMode, this, getInfoBus());
				boundRowItems.put(dataItemName, rowItems);
				rowItems.displayData(rd, cellFormula);
			}

			// The listener is added on every bind; releaseDataItem removes it again.
			if (currentDataItem instanceof DataItemChangeManager) {
				((DataItemChangeManager)currentDataItem).addDataItemChangeListener(this);
				rowItems.attachListener();
			}

		} finally {	// to inhibit throws.
			book.releaseLock();
		}
	}

	/**
	 Write the bound array item to the current spreadsheet.
	 Hook into the JBook's 'Book'.
	 */
    private void bindArray()
    {
        book.getLock();
        try
        {
            if	(currentDataItem != null)
			{
				writeArrayToSheet();
               if(currentDataItem instanceof DataItemChangeManager)
                  ((DataItemChangeManager)currentDataItem).addDataItemChangeListener(this);
            }
         }
         finally
         { // to inhibit throws.
            book.releaseLock();
         }
	}

	/**
	 Hook into the JBook's <CODE>Book</CODE> to write selected values to
	 the spreadsheet.
	 */
    private void writeArrayToSheet() {

		// Items that are not arrays write nothing.
		if	(!(currentDataItem instanceof ArrayAccess))
			return;

		ArrayAccess array = (ArrayAccess)currentDataItem;
		// The first two dimensions give the row and column counts.
		int[] dims = array.getDimensions();
		int	rows = dims[0];
		int	cols = dims[1];

		NameExpression rd = new NameExpression();

		BasicLocaleInfo bi = book.getGroup().
			getBasicLocaleInfo(536870912);

		try {
			rd = nameResolver.parseRange((SheetImpl)book.getSheet(0),
				dataItemName, bi);
		} catch(F1Exception eF1) {
			// OK, maybe it is not a reference or name, but a formula.
			try {
				TextBuffer formula = findFormulaFor(dataItemName, inputTable);

				if (formula.length() > 0)
					rd = nameResolver.parseRange((SheetImpl)book.getSheet(0),
						formula.toString(), bi);

			} catch(F1Exception eF1a) {
				return;
			}
		}

		try {

			SheetImpl sheet = rd.sheet;
			// Only the top-left corner of the first range is used; the array's size sets the
			// extent. A 3 by 2 array bound to B2 fills B2:C4.
			int startRow = rd.rangeAt(0).getTop();
			int startCol = rd.rangeAt(0).getLeft();

			int currentRow = startRow, currentCol = startCol;

			for	(int i = 0; i < rows; i++) {

				for	(int j = 0; j < cols; j++) {

					Object result = array.getItemByCoordinates(new int[] {i, j});

					// Elements that are not ImmediateAccess leave their cell unchanged, but the
					// column still advances.
					if	(result instanceof ImmediateAccess)
						writeValue(result, sheet, currentRow,  currentCol);

					currentCol++;
				}

				currentCol = startCol;
				currentRow++;
			}
		} catch(F1Exception eF1) {
		}
	}
	/**
	 Write the value of an 'ImmediateAccess' item to a cell of the
	 current spreadsheet.
	 */
	private void writeValue(Object item, SheetImpl sheet,
		int row, int col) throws F1Exception {

		Object element = ((ImmediateAccess)item).getValueAsObject();

		if	(element instanceof Cell) {
			Cell cell = (Cell)element;

			short cellType = cell.getType();

			// Type 3 is a logical value, type 1 a number.
			if	(cellType == 3)
				sheet.setLogical(row, col, cell.getLogical());

			else if	(cellType == 1)
				sheet.setNumber(row, col, cell.getNumber());
			else {
				// Other cell types are written as their formatted text, which the sheet parses as
				// an entry.
				FormatBuffer buf = getScratchBuffer();
				cell.formatTo((TextBuffer) buf, book.getGroup());
				sheet.setEntry(row, col, buf.toString());
			}

		} else if	(element instanceof Boolean)
			sheet.setLogical(row, col, ((Boolean)element).booleanValue());

		else if	(element instanceof Double)
			sheet.setNumber(row, col, ((Double)element).doubleValue());

		else {
			// Any other value is written as its string form and parsed by the sheet like typed
			// input.
			TextBuffer formula = getScratchBuffer();
			formula.assignString(((ImmediateAccess)item).getValueAsString());
			sheet.setEntry(row, col, formula.toString());
		}
	}

	/**
	 Get an InfoBusBook configuration.
	 @param input True for input type data.
	 @return name pair table tailored to a user's requirements.
	 */
	synchronized private CellGrid readDataItemSpecs(boolean input) {

		boolean		found = true;
		int			column = 0; // Named cell or un-named formula.
		int			row = 1;
		int			size = 0;
		TextBuffer	formula;
		Cell		cell;
		CellGrid	table;

		book.getLock();
		try {

			table = new CellGrid();

			table.resize(chunkSize, 2);
			size = chunkSize;

			// Build cell contents and fill the name table according to the
			// parameters read.

			cell = new Cell();
			row = 1;

			// Parameters are numbered from 1 and read until the first missing number; entry n goes
			// into row n-1. With names 1 and 2 present and 3 missing, rows 0 and 1 are filled and
			// row ends at 3.
			while (found) {
				String param = input
		            ? getParameter("inputDataItemName" + Integer.toString(row))
					: getParameter("outputDataItemName" + Integer.toString(row));

				if (param == null) {
					found = false;
				} else {

					// Is it a formula or name?
					if	(isValidFormula((SheetImpl)book.getSheet(0), param)) {
						// Pure formula.

						cell.clear();
						cell.setString(param);
						table.cells[row - 1][column].assign(cell);

						// ... and a blank formula column.
						cell.setBlank();
						table.cells[row-1][column+1].assign(cell);

					} else {  // Not a formula, but a named thing.

						cell.clear();
						cell.setString(param);
						table.cells[row-1][column].assign(cell);

						// See if we have a formula with it.
						String formulaParam;

						if	(input)
							formulaParam = getParameter(
								"inputDataFormula" + Integer.toString(row));

						else // (output)
							formulaParam = getParameter(
								"outputDataFormula" + Integer.toString(row));

						if	(formulaParam != null) {
							cell.clear();
							cell.setString(formulaParam);
							table.cells[row-1][column+1].assign(cell);
						} else {
							// Either defaulting ...
							cell.setBlank();
							table.cells[row-1][column+1].assign(cell);
						}
					}

					// Increase length of table if necessary.
					if	(row >= size) {
						table.resize(row + chunkSize, 2);
						size = row + chunkSize;
					}
					row++;
				}
			}
            // Formula parameters follow the named entries; each valid formula not already in
            // column 1 becomes both name and formula. The loop stops at the first missing, empty
            // or invalid one.
            int i = 1;
			boolean find = true;
			formula = getScratchBuffer();
			while	(find) {
				boolean doAdd = true;

				formula.clear();

				String param = (input
                    ? getParameter("inputDataFormula" + Integer.toString(i++))
					: getParameter("outputDataFormula" + Integer.toString(i++)));

				formula.assignString(param);

				if (formula.length() > 0
					&& isValidFormula((SheetImpl)book.getSheet(0), formula.toString())) {
					// Named or un-named ...

					// Don't add formula again if it's already in the table.
					for	(int index = 0; index < row; index++) {
						if	(formula.contentEqualsString(table.getCell(index, 1).getText(
							book.getGroup())))
						{
							doAdd = false;
							break;
						}
					}

					// Add formula, and copy name value to name
					// column if required
					if	(doAdd) {
						cell.clear();
						cell.setText(formula);
						table.cells[row-1][column].assign(cell);
						table.cells[row-1][column+1].assign(cell);

						// Increase length of table if necessary.
						if	(row >= size) {
							table.resize(row + chunkSize, 2);
							size = row + chunkSize;
						}
						row++;
					}
				} else
					find = false;
			}

			// A role is taken on only when the first row has a name.
			if (!table.cells[0][0].isEmpty()) {	// Production defined?

				if(input)
					consuming = true;
				else
					producing = true;
			}
			return table;
		} finally {	// to inhibit throws.
			book.releaseLock();
		}
	}


	/**
	 Bind the input items or publish the output items listed in the
	 name tables.
	 @param input True to bind input items, false to publish output items.
	 */
	private void bindDataItems(boolean input)throws RowsetValidationException,
									SQLException,
									F1Exception,
									javax.infobus.DuplicateColumnException,
									javax.infobus.ColumnNotFoundException {
		Cell cell = new Cell();
		TextBuffer itemName =  getScratchBuffer();
		CellGrid items = new CellGrid();

		// CONSUMERS bind to InfoBus data item.
		if(input)
            items.copyFrom(inputTable);
		else // PRODUCERS .
            items.copyFrom(outputTable);

		// Binding stops at the first empty name cell, so rows after a gap are never bound.
		for(int i = 0; i < items.getRows(); i++) {
			cell.clear();
			itemName.clear();
			cell = items.getCell(i, 0);
			if(cell.isEmpty())
				break;
			else {
				cell.formatTo(itemName, book.getGroup());
				if(input)
					bindDataItem(itemName.toString());
				else {
					publishItem(itemName.toString());
				}
			}
		}
		return;
	}



	/**
	 Find cell formula bound to 'name'.
	 @param name Item to be matched with an entry in table.
	 @param table Name table to search.
	 @return The formula bound to the item, or null if there is none.
	 */
	synchronized private TextBuffer findFormulaFor(String name, CellGrid table) {
		TextBuffer formula = getScratchBuffer();

		boolean	found	= false;
		int row = 0;

		// The first matching row wins, so a duplicate name later in the table is never used.
		while (row < table.getRows()) {
			formula.clear();
			table.getCell(row, 0).formatTo(formula, book.getGroup());
			if (formula.contentEqualsString(name)) {
				found = true;
				break;
			}
			row++;
		}

		if	(found) {
			formula.clear();
			table.getCell(row, 1).formatTo(formula, book.getGroup());
			// The shared scratch buffer is returned; its content is only valid until the next
			// getScratchBuffer call.
			return formula;
		}

		return null;
	}

    /**
     Check if a string is a legal formula.

     @param sheet Sheet object used for evaluation.
     @param formula String whose validity is checked.
     @return True if the formula evaluates without error.
     */
	private boolean isValidFormula(SheetImpl sheet, String formula) {

		// Use evaluate to check syntax.
		try {
			// Evaluation runs at row 0, column 0 of the sheet; any F1Exception counts as "not a
			// formula", so such text is treated as an item name.
			book.getCalcEngine().evaluate(formula, sheet, 0, 0, true,
					book.getGroup().getBasicLocaleInfo(536870912));
		} catch(F1Exception e){
			return false;
		}

		return true;
	}

	/**
	 Get a scratch buffer.
	 Returns the cleared shared 'FormatBuffer', reused to avoid
	 allocations.
	 */
	final FormatBuffer getScratchBuffer() {
		// Every caller gets this same buffer, so a returned buffer must be used before the next
		// call.
		formatBuffer.clear();
		return formatBuffer;
	}
}
