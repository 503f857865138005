/*
 * Base for sheet controls linked to a cell. It keeps the link as a row, a column and a type from 0
 * to 2, and optionally cellText, a defined name that gives the link. Each setter checks its range,
 * takes the lock, and sets the dirty flag when the value changes; requirePen reports that flag.
 * The link is carried through copy, property-stream save and load, and version-13 binary streams.
 * When a name is stored, it is parsed into formulaRef, and onPostRead evaluates it again to
 * refresh the row and column.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

abstract class ControlBase extends GRRectangleBase
{
	public int getCellCol() throws F1Exception
	{
		return(cellCol);
	}

	public String getCell() throws F1Exception
	{
		// The stored name wins. Otherwise a reference is built from cellRow and cellCol.
		if(cellText != null)
		{
			return(cellText);
		}
		else
		{
			TextBuffer text = new TextBuffer();
            VersionInfo.appendCellRef(cellRow, cellCol, false, false, text);
			return(text.toString());
		}
	}

	public int getCellRow() throws F1Exception
	{
		return cellRow;
	}

	public short getCellType() throws F1Exception
	{
		return cellType;
	}

	protected boolean requirePen()
	{
		return dirty;
	}

	protected void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public void setCell(short type, int row, int col) throws F1Exception
	{
		// The setters clear cellText, so onPostRead has no name to evaluate here.
		setCellType(type);
		setCellRow(row);
		setCellCol(col);
		onPostRead();
	}

	public void setCellCol(int col) throws F1Exception
	{
		// Columns must be 0 to 32767, otherwise an F1Exception with code 7 is thrown.
		if(col < 0 || col > 32767)
		{
			Obj.throwF1Exception((short)7);
		}
		lock();
        // Setting a position directly drops any name link. The dirty flag, once set, stays set
        // until setDirty(false).
        cellText = null;
		dirty |= cellCol != col;
		cellCol = col;
		unlock();
	}

	public void setCell(String cell) throws F1Exception
	{
		if(cell == null)
		{
			Obj.throwF1BadArgument();
		}
		lock();
		try
		{
			// The text is resolved to a range, and only its first row and column are kept.
			// cellText is set afterward because both setters clear it, and it is kept only for a
			// defined name. The finally block releases the lock even when the argument is
			// rejected.
			String ref = stripFormula(cell);
			RangeRef ranges = getBookModel().formulaToRangeRef(ref);
			if(ranges == null)
			{
				Obj.throwF1BadArgument();
			}
			setCellRow(ranges.getRow1());
			setCellCol(ranges.getCol1());
			cellText = isDefinedName(ref) ? ref : null;
			formulaRef = cellText == null ? null : parseFormula(cellText);
		}
		finally
		{
			unlock();
		}
	}

	public void setCell(short type, String cell) throws F1Exception
	{
		setCellType(type);
		setCell(cell);
		// Runs after setCell(String), so the parsed name is evaluated and the position refreshed.
		onPostRead();
	}

	public void setCellRow(int row) throws F1Exception
	{
		// Rows must be 0 to 0x3fffffff, otherwise code 7 is thrown.
		if(row < 0 || row > 0x3fffffff)
		{
			Obj.throwF1Exception((short)7);
		}
		lock();
        cellText = null;
		dirty |= cellRow != row;
		cellRow = row;
		unlock();
	}

	public void setCellType(short type) throws F1Exception
	{
		// Types outside 0 to 2 are rejected as bad arguments. Unlike the position setters, this
		// leaves cellText alone.
		if(type < 0 || type > 2)
		{
			Obj.throwF1BadArgument();
		}
		lock();
		dirty |= cellType != type;
		cellType = type;
		unlock();
	}

	ControlBase(SheetImpl sheetImpl)
	{
		super(sheetImpl);
		dirty = false;
		cellText = null;
	}

	void copy(GRObject grobject, CopyInfo copyInfo) throws F1Exception
	{
		super.copy(grobject, copyInfo);
		ControlBase controlBase = (ControlBase)grobject;
		cellRow = controlBase.cellRow;
		cellCol = controlBase.cellCol;
		cellType = controlBase.cellType;
		dirty = controlBase.dirty;
		cellText = controlBase.cellText;
	}

	protected void saveFormat(PropertyStream stream)
    {
        super.saveFormat(stream);
        
        // Row, column, type and name are written into the stream's margin and macro slots. Any
        // throwable is ignored, so the base format is still saved.
        try
        {
    		stream.setLeftMargin(cellRow);
    		stream.setRightMargin(cellCol);
    		stream.setTopMargin(cellType);
    		stream.setMacro(cellText);
        }
        catch (Throwable t) {}
    }

	protected void loadFormat(PropertyStream stream)
	{
		if(canLoadFormat(stream))
		{
			super.loadFormat(stream);
			// Each field is read only when its id is present, so a missing field keeps its current
			// value.
			if(hasFormatField(stream, (short)1016))
			{
				cellRow = stream.getLeftMargin();
			}
			if(hasFormatField(stream, (short)1017))
            {
				cellCol = stream.getRightMargin();
			}
			if(hasFormatField(stream, (short)1018))
			{
				cellType = (short)stream.getTopMargin();
			}
			if(hasFormatField(stream, (short)1031))
			{
				cellText = stream.getMacro();
				formulaRef = parseCellText();
			}
		}
	}

	/** The cell text read from a file, parsed; null when there is none or it does not parse. */
	private CachedRange parseCellText()
	{
		try
		{
			return cellText == null ? null : parseFormula(cellText);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * These three checks repeat the setters' ranges without throwing.
	 */
	public static boolean isValidRow(int row)
	{
		return row >= 0 && row <= 0x3fffffff;
	}

	public static boolean isValidCol(int col)
	{
		return col >= 0 && col <= 32767;
	}

	public static boolean isValidCellType(int type)
	{
		return type >= 0 && type <= 2;
	}

	void onPostRead() throws F1Exception
	{
		super.onPostRead();
		// Refreshes the position only when both a name and its parsed reference exist. cellText is
		// saved and restored around the setters, which clear it. Any exception drops the name and
		// keeps the position already set.
		if(cellText != null && formulaRef != null)
		{
			try
			{
				RangeRef ranges = evaluateRange(formulaRef);
				if(ranges != null)
				{
					String text = cellText;
					setCellRow(ranges.getRow1());
					setCellCol(ranges.getCol1());
					cellText = text;
				}
			}
			catch(Exception exception)
			{
				cellText = null;
			}
		}
	}

	/**
	 * Writes only to version-13 streams. withPosition controls whether type and position are written;
	 * with a nonzero type the name length is always written, 0 when there is no name.
	 */
	protected void writeCellData(DataWriter dataWriter, boolean withPosition) throws Exception
	{
		if(isVersion13((BinaryStream)dataWriter))
		{
			if(withPosition)
			{
				dataWriter.writeShort(cellType);
			}
			if(cellType != 0)
			{
				if(withPosition)
				{
					// Row and column are narrowed to 16 bits. readCellData reads them back
					// unsigned.
					dataWriter.writeShort((short)cellRow);
					dataWriter.writeShort((short)cellCol);
				}
				int i = cellText == null ? 0 : dataWriter.encodeString(cellText);
				dataWriter.writeShort((short)i);
				if(i > 0)
				{
					dataWriter.writeStringData();
				}
			}
		}
	}

	protected void readCellData(BinaryReader binaryReader, boolean withPosition) throws Exception
	{
		// Reads nothing unless at least 2 bytes remain. It then reads in the order writeCellData
		// writes: type when withPosition is set, then row, column, name length and name for a
		// nonzero type. The name is parsed at once.
		if(isVersion13((BinaryStream)binaryReader) && binaryReader.remaining() >= 2)
		{
			if(withPosition)
			{
				cellType = binaryReader.readShort();
			}
			if(cellType != 0)
			{
				if(withPosition)
				{
					cellRow = binaryReader.readUShort();
					cellCol = binaryReader.readColIndex();
				}
				int i = binaryReader.readUShort();
				if(i > 0)
				{
					cellText = binaryReader.readStringOfLength(i);
					formulaRef = parseCellText();
				}
			}
		}
	}

	public String toString() {
		return super.toString();
	}

	private boolean dirty;

	/**
	 * A defined name for the link, or null when the link is a plain position.
	 */
	private String cellText;

	/**
	 * The parsed form of cellText that onPostRead evaluates.
	 */
	private CachedRange formulaRef;

	int cellRow;

	int cellCol;

	short cellType;
}
