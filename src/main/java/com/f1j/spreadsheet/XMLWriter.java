package com.f1j.spreadsheet;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.f1j.xml.XmlProcessors;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlNodeList;
import com.f1j.xml.dom.XmlText;
import com.f1j.xml.parsers.DocumentParser;
import com.f1j.xml.xslt.XsltTransform;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * XML Writer
 * 
 * Contents: <code><pre>
 * Public Constants
 *    eMergeRangeNone
 *    eMergeRangeRows
 *
 * Public Methods
 *    getMergeRangeType
 *    isSkipEmptyCells
 *    isWriteFormatAttributes
 *    isWriteKeyAttributes
 *    setMergeRangeType
 *    setSkipEmptyCells
 *    setWriteFormatAttributes
 *    setWriteKeyAttributes
 *    write
 *    write
 * </pre></code>
 *
 */

public class XMLWriter extends Obj
{
	/**
	 * The source book that range names and formulas are resolved against; output formatting reads
	 * from outputBook instead.
	 */
	private BookImpl book;

	// The book used for formatting the output.  This is the same
	// as "book" unless we're merging ranges.
	//
	private BookImpl outputBook;

	private XmlElement bookElement;
	private XmlDocument document;
	private XsltTransform transformer;
	private DocumentParser parserFactory;

	/**
	 * cellBuffer is shared by cell text and color formatting, so each result must be turned into a
	 * String before the next call reuses the buffer.
	 */
	private FormatBuffer cellBuffer,
			colorBuffer;

	// true to omit empty cells
	private boolean skipEmptyCells;

	// true to write row/column/cell formatting attributes
	private boolean writeFormatAttributes;

	// true to write key-list attribute for all cells referenced in defined names
	private boolean writeKeyAttributes;

	// Specifies how ranges are to be merged
	private short mergeRangeType;

	/** Constant: Do not merge ranges. */
	public static final short eMergeRangeNone = 0;

	/** Constant: Merge ranges along rows */
	public static final short eMergeRangeRows = 1;

	// cached defined names
	private Array definedNameFormulas,
			definedNameStrings;

	/**
	 * Create an XMLWriter for the specified book.
	 *
	 * Before writing an XML file, the defaults for a writer may be adjusted
	 * with the following methods:
	 * <code><pre>
	 *     setMergeRangeType
	 *     setSkipEmptyCells
	 *     setWriteFormatAttributes
	 *     setWriteKeyAttributes
	 * </pre></code>
	 *
	 * @param book a {@link Book Book} describing the book to write
	 */

	public XMLWriter( Book book )
	{
		this.book = (BookImpl)book;

		cellBuffer = new FormatBuffer();
		colorBuffer = new FormatBuffer();

		mergeRangeType = eMergeRangeNone;
	}

	/**
	 * Returns the range merge type.
	 * 
	 * @return  
	 *   range merge type (either eMergeRangeNone
     *     or eMergeRangeRows)
	 */
	public short getMergeRangeType()
	{
		return mergeRangeType;
	}

	/**
	 * Returns value indicating whether empty cell are skipped.
	 * 
	 * @return
	 *    true if empty cells are skipped, false otherwise.
	 */
	public boolean isSkipEmptyCells()
	{
		return skipEmptyCells;
	}

	/**
	 * Returns whether format attributes are written.
	 * 
	 * @return
	 *   boolean indicating whether format attributes are written
	 */
	public boolean isWriteFormatAttributes()
	{
		return writeFormatAttributes;
	}

	/**
	 * Returns whether key attributes are written
	 * 
	 * @return
	 *   boolean indicating key attributes are written
	 */
	public boolean isWriteKeyAttributes()
	{
		return writeKeyAttributes;
	}

	/**
	 * Specifies how ranges are to be merged.
	 * 
	 * @param mergeRangeType
	 *   range merge type (either eMergeRangeNone or eMergeRangeRows)
	 *
	 * @throws F1Exception if the merge type is invalid
	 */
	public void setMergeRangeType( short mergeRangeType ) throws F1Exception
	{
		// Only eMergeRangeNone and eMergeRangeRows are accepted, so the default branch in
		// writeFormulas is never reached through this setter.
		if( mergeRangeType < eMergeRangeNone || mergeRangeType
				> eMergeRangeRows )
		{
			throwF1BadArgument();
		}

		this.mergeRangeType = mergeRangeType;
	}

	/**
	 * Specify the cell-skipping setting.
	 * 
	 * @param skipEmptyCells
	 *    true to skip empty cells, false otherwise.
	 */
	public void setSkipEmptyCells( boolean skipEmptyCells )
	{
		this.skipEmptyCells = skipEmptyCells;
	}

	/**
	 * Specify whether format attributes should be written.
	 * 
	 * @param writeFormatAttributes
	 *    true to write format attributes, false otherwise.
	 */
	public void setWriteFormatAttributes( boolean writeFormatAttributes )
	{
		this.writeFormatAttributes = writeFormatAttributes;
	}

	/**
	 * Specify whether key attributes should be written.
	 * 
	 * @param writeKeyAttributes
	 *    true to write key attributes, false otherwise.
	 */
	public void setWriteKeyAttributes( boolean writeKeyAttributes )
	{
		this.writeKeyAttributes = writeKeyAttributes;
	}

	/**
	 * Write a single range to XML using the supplied stream.
	 * 
	 * @param range
	 *    range name or reference.
	 * @param xmlOutputStream  
	 *    output stream where the data will be written.
	 */

	public void write( String range, OutputStream xmlOutputStream )
			throws F1Exception
	{
		writeBook( new String[]
			{
				range
			}, null, xmlOutputStream );
	}

	/**
	 * Write the specified ranges to XML using the supplied stream.
	 * 
	 * @param ranges 
	 *    range names or references.
	 * @param xmlOutputStream  
	 *    output stream where the data will be written.
	 */

	public void write( String[] ranges, OutputStream xmlOutputStream )
			throws F1Exception
	{
		writeBook( ranges, null, xmlOutputStream );
	}

	/**
	 * Write the specified range to XML using the supplied stream and XSL
	 * input stream.
	 * 
	 * @param range      
	 *    range name or reference.
	 * @param xslInputStream 
	 *    XSL input stream, may be null.
	 * @param xmlOutputStream  
	 *    output stream where the data will be written.
	 */

	public void write( String range, InputStream xslInputStream, OutputStream xmlOutputStream )
			throws F1Exception
	{
		writeBook( new String[]
			{
				range
			}, xslInputStream, xmlOutputStream );
	}

	/**
	 * Write the specified ranges to XML using the supplied stream and XSL
	 * input stream.
	 * 
	 * @param ranges 
	 *    range names or references.
	 * @param xslInputStream 
	 *    XSL input stream, may be null.
	 * @param xmlOutputStream  
	 *    output stream where the data will be written.
	 */

	public void write( String[] ranges, InputStream xslInputStream, OutputStream xmlOutputStream )
			throws F1Exception
	{
		writeBook( ranges, xslInputStream, xmlOutputStream );
	}

	/**
	 * Internal method, used to kick off the XML operation.
	 */

	private void writeBook( String[] ranges, InputStream xslInputStream, OutputStream xmlOutputStream )
			throws F1Exception
	{
		// An empty array is rejected before any XML work starts.
		if( ranges.length == 0 )
		{
			throwF1BadArgument();
		}

		// The XSLT transformer and parser are created on first use and reused by later writes on
		// this writer; only the document is new per call.
		if( transformer == null || parserFactory == null )
		{
			XmlProcessors processor = new XmlProcessors();

			transformer = processor.getXslt();
			parserFactory = processor.getParser();
		}
		
        document = parserFactory.createDocument( );
			
		writeFormulas( ranges );

		// A null XSL stream is passed on to the transformer as is.
		transformer.transform( document, xslInputStream, xmlOutputStream );

		// Cleanup globals
		//
		outputBook = null;
		bookElement = null;
		document = null;
	}

	/**
	 * Internal method, used to output a group of formulas to XML.
	 */

	private void writeFormulas( String[] formulas )
			throws F1Exception
	{
		// First determine all of the ranges to write to XML.
		//
		Array expressions = new Array();

		for( int i = 0; i < formulas.length; i++ )
		{
			String formula = formulas[i];
			// A defined name takes priority; any other text is evaluated as a formula relative to
			// the first sheet at row 0, column 0.
			DefinedName name = book.getDefinedNameByText( formula );
			NameExpression expression = new NameExpression();

			if( name != null )
			{
				name.getRanges( book.sheets[0], expression );
			}
			else
			{
				book.getCalcEngine().evaluate( formula, book.sheets[0], 0, 0, false,
						book.getGroup().getBasicLocaleInfo() ).collectRanges( expression );
			}

			// Every entry either adds one expression or throws, so expressions[i] always matches
			// formulas[i] in the loop below.
			if( expression.size() > 0
				&& expression.sheet != null )
			{
				expressions.add( expression );
			}
			else
			{
				throwF1BadFormula();
			}
		}

		// Write all of the formulas to XML
		//
		bookElement = createElement( "book" );
		document.appendChild( bookElement );

		switch( mergeRangeType )
		{
			case eMergeRangeNone:
				outputBook = book;

				for( int i = 0; i < expressions.getSize(); i++ )
				{
					NameExpression expression = (NameExpression)expressions.getObject( i );
					String name = formulas[i];
					int count = expression.size();

					for( int j = 0; j < count; j++ )
					{
						// Do not append index to name unless we really have multiple ranges for
						// this name.
						//
						writeRange( expression.rangeAt( j ), expression.sheet, name, count > 1 ? j : -1 );
					}
				}
				break;

			case eMergeRangeRows:
				// Merging copies all ranges into a fresh single-sheet book that shares the source
				// book's format list, palette and width unit.
				outputBook = new BookImpl( book.getGroup() );

				// The lock is released in the finally block even if a copy throws.
				outputBook.getLock();
				try
				{
					int endCol, endRow;
					int rowOffset, colOffset;
					int rc, i, j, destIndex;
					CellRange destRange, newDestRange;
					SheetImpl destSheet;
					FormatRun destFormatRun;

					outputBook.initBook();
					outputBook.colWidthInTwips = book.colWidthInTwips;
					outputBook.formatList.formats = book.formatList.formats;
					outputBook.setPalette( book.getPalette() );

					destSheet = outputBook.sheets[0];
					destSheet.setName( "MergedSheet" );

					destRange = new CellRange();
					newDestRange = new CellRange();

					rowOffset = 0;
					colOffset = 0;
					for( rc = 0; rc < expressions.getSize(); rc++ )
					{
						NameExpression expression = (NameExpression)expressions.getObject( rc );
						SheetImpl srcSheet = expression.sheet;
						for( j = 0; j < expression.size(); j++ )
						{
							CellRange range = expression.rangeAt( j );
							// colOffset never changes, and each block starts at the row after the
							// previous one. For example, a range with getColCount() of 2 gives
							// endRow = rowOffset + 1, so the next block starts 2 rows further
							// down.
							endCol = colOffset + range.getColumnCount() - 1;
							endRow = rowOffset + range.getColCount() - 1;

							VersionInfo.checkRange( colOffset, rowOffset, endCol, endRow );

							destRange.set( colOffset, rowOffset, endCol, endRow );

							// Copy data
							//
							destSheet.copyRangeTo( range, srcSheet, destRange, (Object) null,
									(short)6, false,
									(short)7 );

							// Copy row formats, keeping the larger size
							//
							for( i = 0; i < range.getColumnCount(); i++ )
							{
								destFormatRun = srcSheet.getRowInfo( range.getRow1() + i );

								destIndex = destRange.getRow1() + i;

								// When blocks share a destination index, the larger run size is
								// kept.
								destSheet.rowRuns.setRunSize( destIndex, destIndex, Math.max( destSheet.getRowInfo( destIndex ).runSize,
										destFormatRun.runSize ), false, false );
							}

							// Copy column formats
							//
							for( i = 0; i < range.getColCount(); i++ )
							{
								destFormatRun = srcSheet.getColInfo( range.getCol1() + i );

								destIndex = destRange.getCol1() + i;
								destSheet.setRowHidden( destIndex, destIndex, destFormatRun.getSize(), false );
							}

							// Grows to the bounding box of every copied block, anchored at 0,0, so
							// one range covers the whole merged result.
							newDestRange.set( 0, 0, Math.max( newDestRange.right, destRange.right ), Math
									.max( newDestRange.bottom, destRange.bottom ) );

							rowOffset = endRow + 1;
						}
					}

					// The whole merged result is written as a single range with no index.
					writeRange( newDestRange, destSheet, "MergedRange", -1 );

				}
				finally
				{
					// outputBook is cleared here because it belongs to this merge pass only.
					outputBook.releaseLock();
					outputBook = null;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Write a block of cells to XML.
	 * 
	 * @param range 
	 *    range of cells to write to XML.
	 * @param sheet 
	 *    sheet containing the specified range.
	 * @param name 
	 *    name or reference specifying the range.
	 * @param index 
	 *    index of this range    
	 */

	private void writeRange( CellRange range, SheetImpl sheet, String name, int index )
			throws F1Exception
	{
		// An unbounded range is first bounded to the sheet.
		//
		if( range.isUnbounded() )
		{
			// This bounds the caller's CellRange object itself, not a copy.
			sheet.boundRange( range );
		}

		// Add all cells to the appropriate XML node
		//
		XmlNode sheetNode = findOrCreateSheet( bookElement, sheet.getName() );
		XmlNode rangeNode = createRangeElement( name, index );

		sheetNode.appendChild( rangeNode );

		// rowSkip counts rows left out since the last written row. It is emitted as the next row's
		// "skip" attribute and then reset.
		int rowSkip = 0;
		// The variable named col walks the range's rows (getRow1..getRow2) and is used wherever a
		// row index is expected; row walks the columns.
		for( int col = range.getRow1(); col <= range.getRow2(); col++ )
		{
			RowData rowData = sheet.getRowData( col );

			// When empty cells are kept, a row with no data still produces a row element with a
			// cell for every column.
			if( skipEmptyCells == false || rowData != null )
			{
				FormatRun colFormat = sheet.getRowInfo( col );
				XmlElement colElement = createRowElement( colFormat, rowSkip );

				int colSkip = 0;
				for( int row = range.getCol1(); row <= range.getCol2(); row++ )
				{
					FormulaCell2 cell = rowData == null ? null : rowData.getCell( row );
					CellFormat2 cellFormat = null;
					CellRange mergeRange = null;

					if( writeFormatAttributes )
					{
						cellFormat = sheet.getCellFormat( cell, col, row, sheet.getFormatIndex( cell, col, row, 0 ) );

						// Skip cell if it is an obscured merged cell
						//
						if( cellFormat.merged )
						{
							// Only the top-left cell of a merged block is written; it carries the
							// merge range, and the other cells in the block are skipped.
							mergeRange = sheet.getMergeRange( col, row );
							boolean skipCol = mergeRange.getRow1() == col;
							boolean skipRow = mergeRange.getCol1() == row;

							if( skipCol == false
								|| skipRow == false )
							{
								// A skipped obscured cell resets colSkip, so the row is then never
								// treated as fully empty.
								colSkip = 0;
								continue;
							}
						}
					}

					// Skip empty cell if the user requested empty cell-skipping
					//
					if( skipEmptyCells
						&& ( cell == null || cell.isEmpty() )
						&& ( cellFormat == null || cellFormat == outputBook
								.getDefaultFormat() ) )
					{
						// A cell counts as empty only if it has no content and its format is
						// absent or the very same object as the default format.
						colSkip++;
					}
					else
					{
						String keys = getCellKeys( sheet, col, row, name );

						// Add the cell to the XML row
						//
						colElement
								.appendChild( createCellElement( sheet, cell, mergeRange, cellFormat, sheet
										.getColInfo( row ), colSkip, keys ) );
						colSkip = 0;
					}
				}

				// Add the row only if it contains one or more cells. Otherwise
				// keep track of how many rows to skip.
				//
				if( colSkip == range.getColCount() )
				{
					rowSkip++;
				}
				else
				{
					rangeNode.appendChild( colElement );
					rowSkip = 0;
				}
			}
			else
			{
				rowSkip++;
			}
		}
	}

	/**
	 * Find the XML node for the named sheet, and if needed create it.
	 */
	private XmlElement findOrCreateSheet( XmlNode bookNode, String sheetName )
	{
		XmlNodeList childNodes = bookNode.getChildren();

		for( int i = 0; i < childNodes.getLength(); i++ )
		{
			XmlNode node = childNodes.item( i );

			// Sheets are matched by name, so several ranges on one sheet share one sheet element,
			// in order of first appearance.
			String sheetAttr = node.getAttribute2( "name" );

			if( sheetAttr != null && sheetAttr.equals( sheetName ) )
			{
				return (XmlElement)node;
			}
		}

		XmlElement e = createElement( "sheet" );

		e.setAttribute2( "name", sheetName );
		bookNode.appendChild( e );

		return e;
	}

	/**
	 * Create the XML node for the named range.
	 */
	private XmlElement createRangeElement( String rangeName, int rangeIndex )
	{
		XmlElement e = createElement( "range" );

		e.setAttribute2( "name", rangeName );
		// -1 marks a name that resolved to a single range, so no index attribute is written.
		if( rangeIndex != -1 )
		{
			e.setIntAttribute( "index", rangeIndex );
		}

		return e;
	}

	/**
	 * Create an empty XML node for a row.
	 */
	private XmlElement createRowElement( FormatRun rowFormat,
			int skipEmptyRows )
	{
		XmlElement e = createElement( "row" );

		// A skip count is written only in empty-cell-skipping mode and only when it is non-zero.
		if( skipEmptyCells && skipEmptyRows != 0 )
		{
			e.setIntAttribute( "skip", skipEmptyRows );
		}

		if( writeFormatAttributes )
		{
			e.setIntAttribute( "height-twips", rowFormat.getSize() );
			boolean hidden = rowFormat.isDefault();
			if( hidden == true )
			{
				e.setBooleanAttribute( "hidden", hidden );
			}
		}

		return e;
	}

	/**
	 * Create the XML node for a cell.
	 */
	private XmlElement createCellElement( SheetImpl sheet, FormulaCell2 cell, CellRange mergeRange,
			CellFormat2 format, FormatRun colFormat, int skipEmptyCols, String keys )
	{
		XmlElement e = createElement( "cell" );

		if( cell != null )
		{
			// The text node is built before any formatColor call below reuses cellBuffer.
			cell.format( cellBuffer, outputBook.getGroup() );
			e.appendChild( createTextNode( cellBuffer.toString() ) );
		}

		if( skipEmptyCells && skipEmptyCols != 0 )
		{
			e.setIntAttribute( "skip", skipEmptyCols );
		}

		if( keys != "" )
		{
			e.setAttribute2( "keys", keys );
		}

		if( format != null )
		{
			Font2 font = format.fill;
			int color, size;

			// Each attribute is left out when it matches the default; for example, size 200 twips
			// (10 points) is not written.
			if( font.bold == true )
			{
				e.setBooleanAttribute( "font-bold", font.bold );
			}

			if( font.italic == true )
			{
				e.setBooleanAttribute( "font-italic", font.italic );
			}

			color = getPaletteColor( font.colorIndex );
			if( color != -16777216 )
			{
				e.setAttribute2( "font-color", formatColor( color ) );
			}

			size = font.getSizeTwips();
			if( size != 200 )
			{
				e.setIntAttribute( "font-size-twips", size );
			}

			String value;

			value = getHorizontalAlignment( cell, format );
			if( value != "left" )
			{
				e.setAttribute2( "alignment-horizontal", value );
			}

			value = getVerticalAlignment( format );
			if( value != "bottom" )
			{
				e.setAttribute2( "alignment-vertical", value );
			}

			if( format.hidden == true )
			{
				e.setBooleanAttribute( "hidden", format.hidden );
			}

			if( format.locked == false )
			{
				e.setBooleanAttribute( "locked", format.locked );
			}

			if( format.wrapped == true )
			{
				e.setBooleanAttribute( "wrap", format.wrapped );
			}

			// Pattern type 0 falls back to the sheet's default pattern color.
			int index = format.alignment == 0 ? sheet.defaultFormats[0].fillColor : (int)format.fillColor;
			color = getPaletteColor( index );
			if( color != -1 )
			{
				e.setAttribute2( "pattern-fg", formatColor( color ) );
			}

			if( mergeRange != null )
			{
				int mergeSize;

				mergeSize = mergeRange.getColCount();
				if( mergeSize > 1 )
				{
					e.setIntAttribute( "merge-horizontal", mergeSize );
				}

				mergeSize = mergeRange.getColumnCount();
				if( mergeSize > 1 )
				{
					e.setIntAttribute( "merge-vertical", mergeSize );
				}
			}

			// The width is always emitted in twips and is converted when the book stores column
			// widths in another unit.
			e.setIntAttribute( "width-twips", outputBook.colWidthInTwips ? colFormat
					.getSize() : book.convertColWidth( colFormat.getSize(), true ) );
		}
		return e;
	}

	/**
	 * Returns a list of all key names referencing the specified cell.  Each
	 * name is separated by a semicolon.
	 */
	private String getCellKeys( Sheet sheet, int col, int row, String exportRangeName )
	{
		String names = "";

		// Keys are never written while merging, because the merged sheet does not hold the source
		// book's names.
		if( writeKeyAttributes == false || isMergingRanges() == true )
		{
			return names;
		}

		// The name cache is built once from the first outputBook seen and is kept across later
		// writes.
		if( definedNameFormulas == null )
		{
			definedNameFormulas = new Array();
			definedNameStrings = new Array();

			int nameCount = outputBook.getDefinedNameCount();
			for( int i = 0; i < nameCount; i++ )
			{
				DefinedName name;
				NameExpression expression;

				name = outputBook.getDefinedNameAt( i );

				expression = new NameExpression();

				name.getRanges( outputBook.sheets[0], expression );

				if( expression.size() > 0 )
				{
					definedNameFormulas.add( expression );
					definedNameStrings.add( new TextBuffer( name.getNameText() ) );
				}
			}
		}

		int count = definedNameFormulas.getSize();

		for( int i = 0; i < count; i++ )
		{
			String name = ( (TextBuffer)definedNameStrings.getObject( i ) ).toString();

			// Exclude the export range name
			//
			if( name.equals( exportRangeName ) )
			{
				continue;
			}

			NameExpression expression = (NameExpression)definedNameFormulas
					.getObject( i );

			if( expression.sheet == sheet )
			{
				int rangeCount = expression.size();

				for( int j = 0; j < rangeCount; j++ )
				{
					// Each name is added at most once per cell, even if several of its ranges
					// contain the cell. For example, names A and B give "A;B" after the trailing
					// separator is trimmed.
					if( expression.rangeAt( j ).contains( col, row ) == true )
					{
						names = names + name + ";";
						break;
					}

				}
			}
		}

		if( names.endsWith( ";" ) )
		{
			names = names.substring( 0, names.length() - 1 );
		}

		return names;
	}

	/**
	 * Determine the constant for the horizontal alignment.
	 */
	private String getHorizontalAlignment( FormulaCell2 cell, CellFormat2 format )
	{
		String alignment = "left";

		switch( format.fontSize )
		{
			case 0:
			case 4:
			case 5:

				// Under codes 0, 4 and 5, empty and text cells stay left, numbers go right, and
				// other values are centered.
				if( cell == null
					|| cell.hasValue() == false
					|| cell.isText() == true )
				{
					break;
				}

				alignment = cell.isNumber() ? "right"
						: "center";
				break;

			case 2:
			case 6:

				alignment = "center";
				break;

			case 3:

				alignment = "right";
				break;

			// Unknown codes fall back to left.
			default:
				break;
		}

		return alignment;
	}

	/**
	 * Determine the constant for the vertical alignment.
	 */
	private String getVerticalAlignment( CellFormat2 format )
	{
		String alignment = "bottom";

		switch( format.rotation )
		{
			case 0:
				alignment = "top";
				break;

			case 1:
				alignment = "center";
				break;

			// Any code other than 0 or 1 maps to bottom.
			default:
				break;
		}

		return alignment;
	}

	/** Returns the RGB value for the specified palette entry. */
	private int getPaletteColor( int paletteIndex )
	{
		return outputBook.getPalette().getRgb( paletteIndex );
	}

	/** Convert a RGB integer value to a hex string. */
	private String formatColor( int c )
	{
		outputBook.getPalette();

		// Each channel becomes exactly two hex digits, red then green then blue.
		cellBuffer.clear();
		appendHexByte( Palette.getRed( c ) );
		appendHexByte( Palette.getGreen( c ) );
		appendHexByte( Palette.getBlue( c ) );

		return cellBuffer.toString();
	}

	private void appendHexByte( int b )
	{
		int offset = 0;

		// A '0' is written first so single-digit values are padded. For example, 5 gives "05",
		// while 18 gives "012" and the leading zero is dropped to leave "12".
		colorBuffer.assignChar( '0' );
		colorBuffer.appendHex( b );

		// Keep only the last two hex digits
		if( ( (TextBuffer)colorBuffer ).length > 2 )
		{
			offset = 1;
		}
		cellBuffer.appendChars( ( (TextBuffer)colorBuffer ).chars, offset, 2 );
	}

	private XmlElement createElement( String name )
	{
		return document.createElement2( name );
	}

	private XmlText createTextNode( String text )
	{
		return document.createTextNode2( text );
	}

	private boolean isMergingRanges()
	{
		return mergeRangeType != eMergeRangeNone;
	}

}
