package com.f1j.spreadsheet;

import com.f1j.ui.ListWidget;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/*
	Class that provides behavior common to list controls.  It has a list of items which
	may be fixed or source its contents from a range.  Also has a selected index.

	We maintain 2 representations for the list items:
		DelimitedList items - all the items in one string separated by a delimiter
		String sourceText - the text passed to setItems when it references a range

	When a range is specified, items just gets regenerated from the cells of the range.

*/
public abstract class ListItemObject extends ControlBase
{
	/**
	 * Pushes the selection into the linked cell before selectedIndex is updated, so comparing
	 * against selectedIndex tells whether the selection actually moved.
	 */
	protected void writeValue(int value, boolean bindPooled) throws F1Exception
	{
		// The dirty flag is read and cleared before the switch, so a pending forced write happens
		// once even when the index is unchanged.
		boolean dirty = requirePen();
		setDirty(false);
		
		switch (cellType)
		{
			case 1: /* numeric */
				// Numeric link: writes when the index changed or a forced write is pending; -1 is
				// written as is.
				if (dirty || value != selectedIndex)
					sheet.setNumber(cellRow, 
									 cellCol, value);
				break;
			case 2: /* string */
				// String link: also rewrites on a bind, because the item text at the same index
				// may have changed after the list was rebuilt.
				if (!dirty && !bindPooled && value == selectedIndex)
					break;

				// An out-of-range index, including -1 for no selection, writes an empty string
				// rather than failing in getItem.
				sheet.setText(cellRow, 
								 cellCol, (value < 0 || value >= countItems() ? "" : getItem(value)  ));
				break;
		}
	}

	void setSelectedIndex(short value, boolean bindPooled)
	  	throws F1Exception
	{
		// The cell write must come before the change test below; writeValue compares value against
		// the old selectedIndex.
		writeValue(value, bindPooled);

		// A bind with live widgets marks them for a full repopulate on the next refresh.
		if (viewList != null)
			pendingRefresh |= bindPooled;

		boolean changed = (value != selectedIndex);
		if (changed) {
			selectedIndex = value;
			// Listeners are told only on a real change; a bind with the same index just repaints.
			sheet.book.notifyObjectValueChanged(this);
			queueUpdate();
		} else if (bindPooled)
			queueUpdate();
	}

	@Override
	public void addItem(String item) throws F1Exception
	{
		lock();
		try {
			
			items.appendItem(item);
			// Going back through setItems clears any range source, so an edited list becomes a
			// fixed list and the selection is re-clamped.
			setItems(items.getText()); // re-apply the updated list
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public void deleteItem(int index) throws F1Exception
	{
		lock();
		try {
			items.removeItemAt(index);
			setItems(items.getText()); // re-apply the updated list
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public String getItem(int index)
					  throws F1Exception
	{
		lock();
		try {
			return items.itemAt(index);
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public int getItemCount()
	{
		lock();
		try {
			return countItems();
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public String getItems()
	{
		lock();
		try {
			// When the list comes from a range, the original reference text is returned, not the
			// generated items.
			return sourceText == null ? items.getText() : sourceText;
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public int getValue() throws F1Exception
	{
		lock();
		try {
			// A linked control recalculates first so that onPostRead can pull a selection
			// changed through the linked cell.
			if (cellType != 0 /* none */)
				sheet.book.recalc();
			return selectedIndex;
		}
		finally
		{
			unlock();
		}
	}

	/**
	*     Insert an item in the list
	**/
	public void insertItem(int index, String item)
	  	throws F1Exception
	{
		lock();
		try {
			
			items.insertItemAt(index, item);
			setItems(items.getText()); // re-apply the updated list
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public void setItem(int index, String item)
					throws F1Exception
	{
		lock();
		try {
			
			items.replaceItem(index, item);
			setItems(items.getText()); // re-apply the updated list
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public void setItems(String str)
					throws F1Exception
	{
		lock();
		try {
			// Range state is reset before parsing so a fixed list never keeps a stale source;
			// cachedRange must be null here or parseRange would reuse the old reference and ignore
			// str.
			sourceText = null;
			sourceHasHeader = false;
			cachedRange = null;
			
			// does str reference a range?
			sourceRange = parseRange(str);

			if (sourceRange == null)
				items.setText(str);
			else	// we have a range
			{
				sourceText = str;
				sourceHasHeader = hasHeader(str);
				items.setText(buildItemsText());
			}

			// After any new list the selection is clamped: -1 becomes 0 on a non-empty list, and
			// an index past the end becomes the last item.
			setSelectedIndex( clampIndex(selectedIndex), true);
		}
		finally
		{
			unlock();
		}
	}

		@Override
	public void setValue(int index)
					throws F1Exception
	{
		lock();
		try {
			
			// -1 is accepted to mean no selection, but clampIndex then turns it into 0 whenever
			// the list has items.
			if (index < -1 || index >= countItems())
			{
				Obj.throwF1BadArgument();
			}
			short si = clampIndex( index );
			setSelectedIndex(si, false);
		}
		finally
		{
			unlock();
		}
	}

	public ListItemObject( SheetImpl p)
	{
		super( p);
		// Items are separated by ';', which fillControl also splits on directly.
		items = new DelimitedList(';');
		selectedIndex = -1;	// none selected
	}

  // select the current item in the widget
	void selectIn(ListWidget inst)
	{
		if (selectedIndex < 0) {
			return;
		}
		inst.select(selectedIndex);
	}

	void populateControl(ListWidget inst)
	{
		inst.removeAllItems();
		fillControl( inst );
	}

	void fillControl(ListWidget  inst)
	{
		
		int count = 0;
		// Reads the raw characters instead of calling itemAt; a null array adds nothing. A
		// trailing ';' adds no empty item, matching itemCount.
		char[] s = items.chars;
		if (s != null) 
		{
			int start = 0;
			while (start < s.length) {
				int end = start;
				while (end < s.length && s[end] != ';') {
					++end;
				}			
				inst.addItem(new String(s, start, end - start));
				start = end + 1;
				++count;
			}				
		}

		selectIn(inst);
	}

	@Override
	void copy(GRObject src, CopyInfo ci)
							throws F1Exception
	{
		super.copy( src, ci);
		ListItemObject source = (ListItemObject)src;
		// The list is deep-copied so edits on the copy do not change the source object's items.
		items = source.items == null ? null : new DelimitedList(source.items);
		selectedIndex = source.selectedIndex;
		pendingRefresh = source.pendingRefresh;
		cachedRange = source.cachedRange;
		sourceRange = source.sourceRange;
		sourceHasHeader = source.sourceHasHeader;
		sourceText = source.sourceText;

		update();
	}

	void onAttach(ControlNode node)
				throws F1Exception
	{
		// The selection is taken from the widget only if the in-place edit ended successfully; an
		// empty list always stores -1.
		boolean success = ((Controller)node.view.view.getController()).endEdit(true, false);

		if (success)
			setValue(countItems() <= 0 ? -1 : ((ListWidget) node.component).getSelectedIndex());
		
	}

  // Regenerates the items from the source range and reads the selection from the linked cell
	void onPostRead()
						throws F1Exception
	{
		// Re-entry guard: setValue below writes to the linked cell, which may trigger another
		// refresh from the range.
		if (refreshing)
			return;
		refreshing = true;

		try {
			super.onPostRead();

			syncItemsFromRange();

			if (cellType != 0 /*none*/) {

				Cell cell = sheet.getCell(cellRow, cellCol);
				if (cell != null && cell.hasValue()) {
					// A string link selects the first item whose text equals the cell text; with
					// no match the selection stays as it was.
					if (cellType == 2 /* string */ ) {
						String selectedValue = sheet.getText(cellRow, cellCol);
					
						int itemCount = getItemCount();
					
						for (int i = 0; i < itemCount; ++i) {
							if (selectedValue.equals( items.itemAt(i)  )) {
								setValue(i);
								break;
							}
						}						
					} else {
						// A number out of range makes setValue throw, and that exception is
						// swallowed, so the selection stays unchanged.
						try {
							setValue(
									(int) sheet
											.getNumber(cellRow, cellCol, false));
						} catch (F1Exception ex) {
							// a linked value outside the list is ignored
						}
					}
				}
			}
		}
		finally
		{
			refreshing = false;
		}
	}

	int countItems()
	{
		return items.itemCount();
	}

	/**
	 * Example with 3 items: 5 becomes 2, -4 becomes 0, and 1 stays 1. With an empty list every
	 * value becomes -1.
	 */
	short clampIndex(int val)
	{
		int count = countItems();
		if (val >= count) {
			val = count - 1;
		} else if (val < 0) {
			val = count > 0 ? 0 : -1;
		}
		return (short) val;
	}

	protected void refreshObject()
	{
		lock();

		selectedIndex = clampIndex( selectedIndex );

		try
		{
			for (ControlNode node = viewList; node != null; node = node.next)
			{
				if (pendingRefresh) {
					// The index is saved and restored around populateControl, since repopulating
					// the widget may change selectedIndex.
					short sindex = selectedIndex; // populating may change the selected index
					populateControl((ListWidget) node.component);
					selectedIndex = sindex; 
				}

				selectIn( (ListWidget) node.component);
			}
		} finally {
			pendingRefresh = false;
			unlock();
		}
	}

	protected int readRecord(BinaryReader refReader, boolean bindPooled) throws Exception
	{
		if (!isVersion13( (BinaryStream)refReader))
			return 0;

		// Reads the base record; the value it returns is skipped after the link fields and is also
		// the method's return value.
		int reclen = super.read(refReader);

		// Read the text length
		int text_len = refReader.readUShort();

		int mod = refReader.readUShort();

		// Read the linked cell
		cellRow = refReader.readUShort();
		cellCol = refReader.readUShort();
		
		refReader.skipBytes(reclen);

		// now read the item text
		items.chars = new char[text_len];
		if (text_len != 0)
			refReader.readStringOfLength(text_len).getChars(0, text_len,  items.chars, 0);

		// The mod word packs the link type in the top 2 bits and selectedIndex+1 in the low 14
		// bits. Example: 0x4003 gives link type 1 and index 2.
		cellType =  (short)((mod & 0xc000) >> 14);
		selectedIndex = (short)((mod & 0x3fff) - 1);

		// Items are already read at this point, so clamping checks the index against the loaded
		// list.
		if (bindPooled)
			selectedIndex = clampIndex((int)selectedIndex);

		return reclen;
	}

	@Override
	int read(BinaryReader refReader) throws Exception
	{
		int bytesRead = readRecord(refReader, true);
		readRangeInfo(refReader);
		return bytesRead;
	}

	protected boolean writeRecord(DataWriter refWriter, int sel)
			throws Exception
		{
			if (!isVersion13( (BinaryStream)refWriter))
				return false;

			if (!super.writeHeader(refWriter))
				return false;

			short len = items.chars == null ? 0 : (short)refWriter.prepareString(items.getText());
			refWriter.writeShort(len);

			// Mirrors readRecord: a selection of -1 is stored as 0 in the low 14 bits.
			short mod = (short)((cellType << 14) | (sel + 1));
			refWriter.writeShort(mod);

			refWriter.writeShort((short)cellRow);
			refWriter.writeShort((short)cellCol);

			// The string set up by prepareString is written only when it is non-empty.
			if (len > 0)
				refWriter.writePreparedString();

			return true;
		}

	@Override
	protected boolean writeHeader(DataWriter refWriter) throws Exception
	{
		if (!writeRecord(refWriter, selectedIndex))
			return false;

		writeRangeInfo(refWriter);

		return true;
	}

	protected void writeRangeInfo(DataWriter refWriter)
				  throws Exception
	{
		writeCellData( refWriter, false);
	
		if (!isVersion13((BinaryStream)refWriter))
			return;

		// A textLen of 0 means there is no range source, and the header flag and range fields are
		// then left out.
		int textLen = 0;
		if (sourceText != null)
		{
			textLen = refWriter.prepareString(sourceText);
		}
		refWriter.writeShort ((short)textLen);
		if (textLen > 0)
		{
			refWriter.writePreparedString();
			refWriter.writeShort (sourceHasHeader ? (short)1 : (short)0);
			refWriter.writeShort((short)(sourceRange.getSheet1().getSheetNumber()));
			refWriter.writeShort((short)(sourceRange.getSheet2().getSheetNumber()));
			refWriter.writeShort((short)(sourceRange.getRow1()));
			refWriter.writeShort((short)(sourceRange.getRow2()));
			refWriter.writeShort((short)(sourceRange.getCol1()));
			refWriter.writeShort((short)(sourceRange.getCol2()));
	  	}
	}

	private SheetImpl getSheetAt(int i)
	{
		return (SheetImpl)sheet.book.getSheet(i);
	}

	protected void readRangeInfo(BinaryReader refReader)
		  throws Exception
	{
		readCellData(refReader, false);

		if (!isVersion13((BinaryStream)refReader))
			return;
		
		// Range data exists only in format version 2 and later; older streams stop after the
		// formula.
		if (refReader.fileFormat < 2)
			return;
		
		// read sourceText
		int textLen = refReader.readUShort();
		if (textLen > 0 ) 
		{
			sourceText = refReader.readStringOfLength(textLen);
			sourceHasHeader = (refReader.readUShort() != 0);

			int sheet1 = refReader.readUShort();
			int sheet2 = refReader.readUShort();
			int row1 = refReader.readUShort();
			int row2 = refReader.readUShort();
			int col1 = refReader.readUShort();
			int col2 = refReader.readUShort();

			// Sheet numbers are turned back into sheets through the book, so they must refer to
			// sheets that already exist when this is read.
			sourceRange = new RangeRef(row1, col1, row2, col2, 
						getSheetAt(sheet1),  getSheetAt(sheet2)
						); 

		}		
	}

	public boolean isValueBound()
	{
		return false;
	}

	@Override
	protected void saveFormat(PropertyStream refPs)
	{
		super.saveFormat(refPs);

		refPs.loadItems(items);
		refPs.setIndex(selectedIndex);
	}

	@Override
	protected void loadFormat(PropertyStream refPs)
	{
		if (!canLoadFormat( refPs))
			return;


		super.loadFormat( refPs);

		refPs.saveItems(items);

		// The selection is read only when property 0x3fd is present, and is clamped against the
		// list read just before it.
		if (hasFormatField(refPs, (short)0x3fd))
			selectedIndex = clampIndex((short) refPs.getIndex());		
	}

  // Private

  // if non-null, a cell-ref within which the items are maintained
	private RangeRef sourceRange = null;
	private CachedRange cachedRange = null;
	
	// if true, the range is parsed again whenever the items are rebuilt
	private boolean sourceHasHeader = false;

	// the text passed to setItems when it references a range
	private String sourceText = null;
	
	// items in the dropdown list
	DelimitedList items;
	private boolean pendingRefresh = false;

	// selected index
	short selectedIndex;

	private boolean refreshing = false;

	/*
		If the string references a cell parse it and return the range.
		If not a ref, return null.  A cached reference is used when present.
	*/
	/**
		Whether the source text refers to the range through a defined name, whose cells may move;
		the range is then looked up again whenever the items are refreshed.
	*/
	private boolean hasHeader(String text)
	{
		return isFormula(text) && sheet.book.findName(stripFormula(text)) != null;
	}

	private RangeRef parseRange(String text) 
	{
		RangeRef ref = null;
		// Once a reference is cached, text is ignored and the cached reference is resolved again;
		// a failure there returns null without trying the text.
		if (cachedRange != null)
		{
			try
			{
				ref = evaluateRange(cachedRange);
			}
			catch (Exception e)
			{
				// invalid cached range
				ref = null;
			}
			return ref;
		}
		if (isFormula(text) == false) {
			return null;
		}

		try
		{
			cachedRange = parseFormula(stripFormula(text));
			ref = evaluateRange(cachedRange);
		}
		catch (Exception e)
		{
			// bad range.
			return null;
		}
		return ref;
	}

	// null safe wrapper for getFormattedText
	private String formatCell(BookModel book, int s, int r, int c)
	{
		String value;
		try
		{
			value = book.getFormattedText(s, r, c);
		} 
		catch (Exception e)
		{
			value = "";
		}
		if (value == null)
			value = "";
		return value;
	}

	/*
		Builds the 'items' text from each cell in the range.

		Returns true/false if the text changed.
	*/
	private boolean syncItemsFromRange()
	{
		boolean sourceTextChanged = false;

		if (sourceText == null)
			return sourceTextChanged;
		if (sourceHasHeader)
		{
			RangeRef ref = parseRange(sourceText);
			if (ref != null)
				sourceRange = ref; // in case ref changed
		}

		String sourceText = buildItemsText();
		// When the rebuilt text matches the current items, nothing is written and the selection is
		// not rebound.
		if (sourceText.equals(items.getText()))
			return sourceTextChanged;

		items.setText(sourceText);
		try
		{
			// Errors from writing the link during a range refresh are ignored so that the item
			// update still stands.
			setSelectedIndex( clampIndex(selectedIndex), true);
		} 
		catch (Exception e)
		{
			// ignore
		}

		return true;
	}

	// build list from all cells from the range. Use formatted values for each cell
	private String buildItemsText()
	{
		if (sourceRange == null)
			return null;
		StringBuffer sb = new StringBuffer();

		boolean first = true;

		BookModel book = getBookModel();
		int s1 = sourceRange.getSheet1().getSheetNumber();
		int s2 = sourceRange.getSheet2().getSheetNumber();
		int r1 = sourceRange.getRow1(); 
		int r2 = sourceRange.getRow2();
		int c1 = sourceRange.getCol1();
		int c2 = sourceRange.getCol2();
		// Cells are taken sheet by sheet, then row by row, then column by column. Example: A1:B2
		// gives A1;B1;A2;B2.
		for (int s = s1; s <= s2; ++s) 
		{
			for (int r = r1; r <= r2; ++r)
			{
				for (int c = c1; c <= c2; ++c)
				{				
					if (first)
						first = false;
					else
						sb.append(";");
					// An unreadable or null cell becomes an empty item, which keeps item positions
					// lined up with cell positions.
					String text = formatCell(book, s, r, c);
					
					sb.append(text);
				}
			}
		}

		return sb.toString();
	}
}
