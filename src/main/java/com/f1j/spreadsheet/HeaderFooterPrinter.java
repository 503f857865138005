/*
 * Prints a sheet's print areas as pages with headers and footers. print takes the view lock,
 * triggers recalculation and calls prepareLayout, which collects print areas and title ranges and
 * attaches a renderer. getElementSize reports the page count, and layoutElement renders one page
 * by its number. computePages splits each print area into runs of columns and rows that fit the
 * printable box, optionally shrinking the zoom to meet fit-to-page counts, and stores them in
 * blockGrid. locatePage maps a page number back to one pair of runs.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.AbstractPaintJob;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

// print job for a sheet: splits the print ranges into pages
// and draws the page headers and footers

public class HeaderFooterPrinter extends AbstractPaintJob {
	private transient com.f1j.spreadsheet.DrawContext renderer;
	private transient BookImpl book;
	private transient SheetImpl sheet;
	/**
	 * Print areas; each range becomes one blockGrid entry.
	 */
	private transient NameExpression pageCells;
	/**
	 * Print title ranges, applied as frozen rows or columns on every page.
	 */
	private transient NameExpression rowCells;
	/**
	 * Page count from the last computePages call; it is 0 after a failure or an empty print area.
	 * Printed for &N.
	 */
	private transient int totalCount;
	/**
	 * Printable box in page pixels after the margins, clamped inside gridRect.
	 */
	private transient Bounds clipRect = new Bounds();
	private transient Bounds gridRect = new Bounds();
	private transient int offsetX;
	private transient int offsetY;
	private transient int areaWidth;
	private transient int areaHeight;
	/**
	 * One entry per print area, holding its column runs, its row runs and their product as the
	 * page count.
	 */
	private transient BlockSizes blockGrid[];
	/**
	 * Per-section fonts and text for left, center and right (indices 0, 1 and 2). They are
	 * allocated once and refilled on each drawHeaderFooter call.
	 */
	private transient Font2 fonts[];
	private transient TextBuffer textBuffers[];
	View view;

	public HeaderFooterPrinter(View _view, boolean _isPreview, Object _dialog){
		super( _view.getAdapter(), ((SheetImpl)_view.getSheet()).pageSetup, _isPreview, _dialog);
		this.view = _view;
		book = (BookImpl)_view.getBook();
		sheet = (SheetImpl)_view.getSheet();
	}
	/**
	 * The lock is held across activation, recalculation, layout and the job itself, and it is
	 * released even if any step throws.
	 */
	public void print(boolean displayPrintDialog) throws F1Exception {
		acquireLock();		
		try{
			activateChildren();
			setBookUpdating();
			prepareLayout();
			super.execute(displayPrintDialog, true);
		}finally{
			releaseLock();
		}
	}
	public void prepareLayout() throws F1Exception{
		// get print ranges
		sheet.getPrintAreas(pageCells=new NameExpression());
		// Printing without any print area fails with F1 error 21.
		if (pageCells.size()==0)
			Obj.throwF1Exception((short) 21);
		sheet.getPrintTitles(rowCells=new NameExpression());
		// The renderer is created once and reattached to the sheet on every call.
		if (renderer==null)
			renderer=new com.f1j.spreadsheet.DrawContext();
		renderer.attach(sheet,view.getBookViewInfo(), view.getSheetViewInfo(), null, view.getAdapter(), true, true);
		renderer.frozenRowsFlag = sheet.pageSetup.isNoColor();
		if (sheet.pageSetup.fitToPage)
			renderer.invalidateLayout();
	}
	public void acquireLock(){
		view.getLock();
	}
	public int getElementSize( DrawContext g ){
		acquireLock();
		try{
			// Zoom resets to the configured scale before every count, so fit-to-page shrinking
			// starts again from that scale each time. Any failure yields zero pages instead of
			// throwing.
			this.renderer.zoomPercent = this.sheet.pageSetup.scale;
			computePages( g );
		}catch(Throwable E){
			totalCount =0; // something went wrong. return zero
		}finally{
			releaseLock();
		}
		return totalCount; 
	}
	public void layoutElement( DrawContext g, int elementNumber ){
		acquireLock();
		try{
			initLayout(  g );
			locatePage( elementNumber );
			int pos;
			// The header position comes from the header margin and is clamped to the page top. The
			// footer position below is likewise clamped to areaHeight.
			pos = elementHeightTwips( g, this.sheet.pageSetup.getHeaderMargin())-this.offsetX;
			if (pos<0)
				pos=0;
			drawHeaderFooter( g, this.gridRect,true, pos, this.sheet.pageSetup.header, elementNumber, totalCount );
			pos = this.areaHeight - elementHeightTwips( g, this.sheet.pageSetup.getFooterMargin() )+offsetY;
			if (pos>this.areaHeight)
				pos=this.areaHeight;
			drawHeaderFooter( g, this.gridRect, false, pos, this.sheet.pageSetup.footer, elementNumber, totalCount );
			this.renderer.invalidateFlagged( 7 );
			Bounds sr = new Bounds(0, 0, this.renderer.colLayout.lastPixel + 1, this.renderer.rowLayout.lastPixel + 1);
			int cx = this.clipRect.left;
			int cy = this.clipRect.top;
			// Centering shifts by half the unused space. A clip width of 1000 with a painted width
			// of 800 moves the sheet right by 100.
			if( this.sheet.pageSetup.centerHorizontally )
				cx += (this.renderer.clipRect.right - sr.right) / 2;
			if( this.sheet.pageSetup.centerVertically )
				cy += (this.renderer.clipRect.bottom - sr.bottom) / 2;
			g.translate( cx, cy );
			this.renderer.paintSheet( this.renderer.clipRect.left, this.renderer.clipRect.top, this.renderer.clipRect.width(),this.renderer.clipRect.height() );
			if( this.sheet.pageSetup.headerFooterEnabled || this.sheet.pageSetup.printHeadings || this.sheet.pageSetup.printGridLines ){
				// frame around the printed area
				int lineW=this.renderer.horizontalMargin;
				int lineH=this.renderer.verticalMargin;
				cx=this.renderer.cellSpacingX;
				cy=this.renderer.cellSpacingY;
				g.fillRect( sr.left - lineW / 2, sr.top - lineH / 2, sr.right - sr.left + (lineW-cx),lineH);
				g.fillRect( sr.left - lineW / 2, sr.bottom - cy, sr.right - sr.left + (lineW-cx),lineH);
				g.fillRect( sr.left - lineW / 2, sr.top - lineH / 2, lineW,sr.bottom - sr.top + (lineH-cy));
				g.fillRect( sr.right - cx, sr.top - lineH / 2, lineW,sr.bottom - sr.top + (lineH-cy));
			}
			this.renderer.releaseGraphics();	
		}finally{
			releaseLock();
		}
	}
	public void releaseLock(){
		view.releaseLock();
	}
	public void beginJob(){
		acquireLock();
	}
	public void endJob(){
		releaseLock();
	}
	/**
	 * Splits _offset.._end into page runs. Hidden indexes are skipped; otherwise the layout is
	 * scrolled to the next visible index and laid out, and the span it fits is recorded. With
	 * visible indexes 0 to 99 and 40 per page, the runs are 0-39, 40-79 and 80-99.
	 */
	private void forEachRow( AxisLayout _layout, RangeList _visitor, int _offset, int _end ) throws F1Exception{
		_layout.setExtent( _end );
		for( int i = _offset ; i <= _end ; ){
			if( !_layout.isVisible( i ) ){ // jumps over hidden rows & columns
				i++;
				continue;
			}
			_layout.scrollTo( i );
			_layout.layout();

			_visitor.add( _layout.currentIndex, _layout.lastIndex );
			i = _layout.lastIndex + 1;
		}
	}
	private void computePages( DrawContext g ) throws F1Exception{
		initLayout(  g );
		// An empty or inverted printable box means nothing fits, so the count is zero.
		if( this.clipRect.left >= this.clipRect.right || this.clipRect.top >= this.clipRect.bottom ){
			this.totalCount = 0;
			return;// print area is empty, early quit
		}
		this.renderer.clipRect.right = this.renderer.colLayout.viewportEnd = this.clipRect.right - this.clipRect.left;
		this.renderer.clipRect.bottom = this.renderer.rowLayout.viewportEnd = this.clipRect.bottom - this.clipRect.top;

compute_again:
		while (true) {
			int pages=0;

			int maxh = 0, maxw = 0;
			// A fresh grid on each pass discards the runs measured at the previous zoom.
			this.blockGrid = new BlockSizes[ pageCells.size() ]; // centralize the info to compute total number of pages
			// freeze rows & columns
			for( int i = 0; i<this.rowCells.size(); i++ ){
				CellRange row = rowCells.rangeAt(i);
				if( row.isFullRows() )
					this.renderer.rowLayout.setFrozen( row.getLeft(), row.getColumnCount() );
				else
					if( row.isFullColumns() )
						this.renderer.colLayout.setFrozen( row.getTop(), row.getRowCount() );
			}

			for (int i = 0; i < this.pageCells.size(); i++) {
				BlockSizes dim = this.blockGrid[i];
				if (dim == null)
					dim = this.blockGrid[i] = new BlockSizes();
				// scan each element
				CellRange ers = pageCells.rangeAt(i);
				forEachRow( this.renderer.colLayout, dim.columnRanges, ers.getTop(), ers.getBottom() );
				forEachRow( this.renderer.rowLayout, dim.rowRanges, ers.getLeft(), ers.getRight() );

				if( dim.rowRanges.getSize() > maxh )
					maxh = dim.rowRanges.getSize();
				if( dim.columnRanges.getSize() > maxw )
					maxw = dim.columnRanges.getSize();

				// For example, a block with 3 column runs and 2 row runs gives 6 pages.
				dim.pageCount = dim.columnRanges.getSize() * dim.rowRanges.getSize();
				pages += dim.pageCount;
			}
			// shrink the scale until the pages fit the requested page counts
			if( renderer.zoomPercent > 10 ){
				if( this.sheet.pageSetup.fitToPage && (maxh > this.sheet.pageSetup.getScaleFitVPages() || maxw > this.sheet.pageSetup.getScaleFitHPages()) ){
					this.renderer.zoomPercent--;
					this.renderer.updateScale();
					continue compute_again;
				}
			}
			this.totalCount = pages;
			break;
		}
	}
	private void locatePage( int _idx ){
		// locate output grid from blocks
		int x,y;
		int i;
		// Walks the blocks, subtracting each page count. With counts 4 and 6, page 5 lands in
		// block 1 as local page 1. Requires _idx to be below totalCount.
		for( i=0; _idx >= this.blockGrid[i].pageCount; i++ )
			_idx-= this.blockGrid[i].pageCount;

		BlockSizes dim=this.blockGrid[i];
		// Left-to-right fills column runs first: with 2 column runs, local page 1 is x 1, y 0. The
		// other order goes down the row runs first.
		if( this.sheet.pageSetup.leftToRight ){
			x = _idx % dim.columnRanges.getSize();
			y = _idx / dim.columnRanges.getSize();
		}else{
			x = _idx / dim.rowRanges.getSize();
			y = _idx % dim.rowRanges.getSize();
		}
		SizeRange range = dim.columnRanges.get( x );
		this.renderer.colLayout.scrollTo( range.start );
		this.renderer.colLayout.setExtent( range.end );
		range = dim.rowRanges.get( y );
		this.renderer.rowLayout.scrollTo( range.start );
		this.renderer.rowLayout.setExtent( range.end );
		return;
	}
	private void activateChildren(){
		view.getAdapter().childIsActive();
	}
	private void setBookUpdating(){
		book.checkRecalc2(true);
	}
	/**
	 * Text inset for the header and footer boxes; initLayout sets it before drawing.
	 */
	private int margin;
	private void drawHeaderFooter( DrawContext g, Bounds gridRect, boolean isHeader, int height, String format, int pageNo, int elementCount ){
		// layout header or footer buffers; a sheet without one (blank resource texts) prints none
		if (format == null)
			return;
		// With automatic numbering, page index 0 prints as 1. Otherwise the start number is added,
		// so a start of 5 prints 5 for index 0.
		int page = pageNo+(this.sheet.pageSetup.isAutoPageNumbering()?1:this.sheet.pageSetup.getStartPageNumber());
		NumberParser parser = book.getGroup().getStringParser(format);
		char c;
		int L,C;
		// C selects the active section buffer. Text that appears before any &L, &C or &R goes to
		// the center section (1).
		C=1;
		L=0;
		if( this.fonts == null ){
			this.textBuffers = new TextBuffer[3];
			this.fonts = new Font2[3];
		}
		// Buffers and fonts are reset from the book's default font on every call, so no text
		// carries over between pages.
		for( int i=0; i<3; i++ ){
			this.textBuffers[i] = new TextBuffer();
			this.fonts[i] = new Font2(); this.fonts[i].copyFrom(book.getDefaultFont());
		}

		// isText stays true until a field such as &P or &A is inserted. After that, font codes are
		// ignored until a section code sets it true again.
		for( boolean isText = true; (c = parser.nextChar(  ) )!='\0'; ){
			switch (c) {
				case '&':{
					c = Character.toUpperCase( parser.nextChar(  ) );
					switch (c) {
						case '\0':{
							// A trailing & is dropped, because the pushed-back terminator ends the
							// loop on the next read.
							parser.pushBack();
							continue;
						}case '&':{
							isText = false;	// just an &
							this.textBuffers[C].append('&');
							continue;
						}case 'P':{		// page number
							char t = parser.peekChar(  );
							int num = page;
							// A relative page number adds its offset: on page 3, &P+2 prints 5.
							if( (t=='-' || t=='+')	// relative page number
									&& parser.parseNumber(  ) ){
								num += parser.number;
							}
							this.textBuffers[C].append( num );
							isText = false;
							continue;
						}case 'N':{		// get total count
							this.textBuffers[C].append( elementCount );
							continue;
						}case 'A':{		// sheet name
							this.textBuffers[C].append( sheet.getName() );
							isText=false;
							continue;
						}case 'F':{ 		// file name
							String tt = book.getName();
							if( tt != null )
								this.textBuffers[C].append( tt );
							isText = false;
							continue;
						}case 'D':
						case 'T':{
							// date - 'd', or time - 't'
							FormatSpec fs;
							DateTime DT= new DateTime();

							if( c == 'D' ){ // date
								DT.getDate( book.getGroup() );
								DT.dateToNumber();
								fs = book.getValueFormat( 14 );

							}else{ // time
								DT.getTime( book.getGroup() );
								DT.timeToNumber( true );

								fs = book.getValueFormat(
										sheet.getBook().getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex( false )
								);

							}
							Cell vc=new Cell();
							vc.setNumber( DT.m_nNumber );
							FormatBuffer fb = new FormatBuffer();
							fs.formatValue(book.getGroup(), vc, fb);
							this.textBuffers[C].append( fb );
							isText = false;
							continue;
						}case 'B':{
							if (isText)
								this.fonts[C].bold =true;
							continue;
						}case 'I':{
							if (isText)
								this.fonts[C].italic=true;
							continue;
						}case 'S':{
							if (isText)
								this.fonts[C].strikeout=true;
							continue;
						}case 'U':{
							if (isText)
								this.fonts[C].underline=true;
							continue;
						}case 'E':
						 case 'O':
						 case 'H':
						 case 'X':
						 case 'Y': // super & sub script, and outline not supported
							continue;
						case 'L':{
							C=L;isText=true;continue;
						}case 'C':{
							C=1;isText=true;continue;
						}case 'R':{
							C=2;isText=true;continue;
						}case '"':{ // font name
							int name= parser.pos;
							// The font name is taken from the opening quote up to the next quote;
							// a name without a closing quote is ignored.
							while( ( c = parser.nextChar(  ) )!='\0' )
								if( c=='"' ){
									if (isText)
										this.fonts[C].setName(
												parser.substring( name,parser.pos-name )
										);
									break;
								}
							continue;
						}
						default: {
							// check for font size - & + number notation
							parser.pushBack();
							// A bare number after & sets the font size, stored as that number
							// times 20, so &12 gives 240.
							if( parser.parseNumber(  ) ){
								if( isText )
									this.fonts[C].size =  (int) (parser.number * 20);
							}
							continue;
						} // end default
					} // end switch base
				}
				default: // end switch default
					// Ordinary characters are appended to the active section.
					this.textBuffers[C].append( c );
			} // end of switch Char
		} // end of for loop
		// printout buffers !!!
		for( int i=0; i<3; i++ )
			if( this.textBuffers[i].length() != 0 ){
				// draw the string
				g.setFont( this.fonts[i] );
				// Each section is drawn into the page box inset by margin. For a header the top
				// edge moves to the header position; for a footer the bottom edge moves to the
				// footer position.
				Bounds clip= new Bounds(gridRect.left+margin, gridRect.top+margin,gridRect.right - margin, gridRect.bottom-margin ); // inset box
				// alignment and placement flags for the text
				int fmt = 0;
				switch( i ){
					case 0:
						fmt = 1;
						break;
					case 1:
						fmt = 2;
						break;
					case 2:
						fmt = 4;
						break;
				}
				if (isHeader) { 	// header
					clip.top=height;	// top side
					fmt |= 0x10;
				} else {		// footer
					clip.bottom=height;	// bottom
					fmt |= 0x40;
				}
				this.renderer.painter.drawText( this.textBuffers[i], clip, fmt | 0x100 );
			}
		// Returns the parser to the group it was obtained from.
		book.getGroup().release(parser);
	}

	/*For positioning the header/footers*/
	private void initLayout( DrawContext g ){
		// getting header footer drawing box...

		margin = elementWidthTwips( g,0.75 );	// inset of the header and footer text box
		// Sets the page box, the printable clipRect, margin and the renderer viewport sizes.
		// computePages and layoutElement call this first, so that later steps read values for the
		// current graphics.
		this.areaWidth = elementWidthPixels( g,getMarginTop() );
		this.areaHeight = elementHeightPixels( g,getMarginLeft() );

		this.offsetX = 0;
		this.offsetY = 0;
		this.gridRect.set( 0, 0, this.areaWidth, this.areaHeight );

		// check if margins are set
		this.clipRect.left = elementWidthPixels( g,getPageHeight() ) - this.offsetX;
		this.clipRect.top = elementHeightPixels( g,getMarginBottom() ) - this.offsetY;
		this.clipRect.right = this.areaWidth - elementWidthPixels( g,getMarginRight() ) + this.offsetX;
		this.clipRect.bottom = this.areaHeight - elementHeightPixels( g,getPageWidth()) + this.offsetY;

		if( this.clipRect.left < 0 )
			this.clipRect.left = 0; // margins reside outside

		if( this.clipRect.top < 0 )
			this.clipRect.top = 0;

		if( this.clipRect.right > this.areaWidth )
			this.clipRect.right = this.areaWidth; // limit to the view port

		if( this.clipRect.bottom > this.areaHeight )
			this.clipRect.bottom = this.areaHeight;
		this.renderer.setGraphics( g );
		// The viewports match the clip size, so each page lays out only what fits inside the
		// printable box.
		this.renderer.clipRect.right = this.renderer.colLayout.viewportEnd = this.clipRect.right - this.clipRect.left;

		this.renderer.clipRect.bottom = this.renderer.rowLayout.viewportEnd = this.clipRect.bottom - this.clipRect.top;
	}

}
