/*
 * Represents a sheet line whose orientation, 0 to 3, records which corner of its box it starts
 * from. setPos derives the orientation from the order of the coordinates, and getPos swaps them
 * back so callers see the same order. hit, draw and drawOutline each call computeFlip first, which
 * turns a width and height that may be negative during a drag into the shape and clip bounds.
 * finishDrag then keeps the flipped orientation computeFlip left in flipMode. Brush, pen and
 * orientation travel through copy, the binary record and the property stream.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PenStyle;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class GRLine extends GRObject
{  
	/**
	 * Set as the clip state when drawing; in hit, a non-solid brush passes true to isNearBox.
	 */
	ClipHelper     brush;

	PenStyle   pen;
	Bounds    shapeBounds = new Bounds();  // line position computed by computeFlip
	Bounds    drawBounds = new Bounds();   // clip bounds used when drawing

	short orientation;              // 0..3, the corner the line starts from
	short flipMode;									// orientation adjusted for negative extents
	/**
	 * Mirror tables: MIRROR_H swaps 0 and 1 and swaps 2 and 3, while MIRROR_V swaps 0 and 3 and
	 * swaps 1 and 2.
	 */
	static final short[]	MIRROR_H =	{	1,	0,	3,	2};
	static final short[]	MIRROR_V =	{	3,	2,	1,	0};

	/**
	 * Created on first use and reused by every getHitRect call, so the returned object is
	 * overwritten on the next call.
	 */
	private Bounds hitBounds = null;
	
	public GRObjectPos getPos()
	{
		lock();
		try
		{
			GRObjectPos pos = super.getPos();
			// Undoes what setPos recorded: orientation 1 keeps the base order, 0 swaps X, 2 swaps
			// Y, and 3 swaps both.
			switch (orientation)
			{
				case 0:
					pos.swapX();
					break;
				case 2:
					pos.swapY();
					break;
				case 3:
					pos.swapY();
					pos.swapX();
					break;
			}
			return pos;
		}
		finally
		{
			unlock();
		}
	}

	public short getType()
	{
		return 4;
	}	

	// this method also sets orientation
	public void setPos(double left, double top, double right, double bottom)
								throws F1Exception
	{
		lock();
		try
		{
			super.setPos(left, top, right, bottom);

			// Example: left 5, right 2, top 1, bottom 3 gives 0; with top 4 instead it gives 3.
			orientation = 1;
			if (left > right) 
			{  
				orientation = 0;
				if (top > bottom) 
				{  
					orientation = 3;
				}
			}
			else if (top > bottom) 
			{  
				orientation = 2;
			}
			
		}
		finally
		{
			unlock();
		}				
	}

/** @ADDONS
* GRLine( sheet ):
*
* CONSTRUCTOR: Create a line object.
*/
	public GRLine( SheetImpl p)
	{
		super( p);
		brush = new ClipHelper();
		pen = new PenStyle();
    	orientation = 1;
	}

	@Override
	GRObject copyObject(SheetImpl newSheet, CopyInfo ci)
											throws F1Exception
	{
		GRObject result = new GRLine( newSheet );
		result.copy( this, ci);
		return result;
	}

	@Override
	void copy(GRObject src, CopyInfo ci)
						throws F1Exception
	{
		super.copy( src, ci);

		// The source must be a GRLine or this cast throws.
		GRLine sLine = (GRLine)src;  
		brush.copyFrom( sLine.brush);
		pen.copyFrom( sLine.pen);
		orientation = sLine.orientation;
    }

	@Override
	void finishDrag(Controller controller, int x, int y) 
	{		
		moveDrag(controller, x, y);
		if (hovering)
		{
			redrawDrag(controller);

			hovering = false;
			Bounds eb = new Bounds();

			if (applyResize(controller, isHandleVisible(controller), eb, x, y)) 
			{
				updateBounds(controller, eb);
				// flipMode holds whatever the most recent computeFlip derived, so a flipped drag
				// becomes the new orientation.
				orientation = flipMode;
			}
		}
	}

	@Override
    boolean hit( Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) 
    {
		handleType = 8;
		boolean result = checkHandles && hitHandle(controller, width, height, x, y, interaction);
		if (!result && GRObject.isInsideRect(x, y, width, height, 3))
		{
			// The point must first be inside the box with a tolerance of 3; it is then tested
			// relative to shapeBounds' corner.
			computeFlip(width, height);
			result = isNearBox(x - shapeBounds.left, y - shapeBounds.top, shapeBounds.getWidth(), shapeBounds.getHeight(), !brush.isSolid());
		}
		return result;
    }

	void draw( com.f1j.spreadsheet.DrawContext drawContext, ControlNode node, int width, int height, Bounds bounds) 
	{
		drawContext.graphics.setClipState( brush);
		drawContext.graphics.setPenStyle( pen);
		
		computeFlip(width, height);		

		// The clip is pushed before the shape is drawn and popped after it, so only the part
		// inside drawBounds is painted.
		drawContext.graphics.pushClipBounds(drawBounds);		
		drawContext.graphics.ellipse(shapeBounds.left, shapeBounds.top, shapeBounds.getWidth(), shapeBounds.getHeight(), 0, 0);
		drawContext.graphics.popClip();
    }

	public ClipHelper getBrush()
	{
		return brush;
	}

	public PenStyle getPen()
	{
		return pen;
	}

	void drawOutline(Controller controller, DrawContext drawContext, int width, int height)	
	{
		computeFlip( width, height);		

		drawContext.clipToBounds( drawBounds);
		drawContext.drawFrame(shapeBounds.left, shapeBounds.top, shapeBounds.getWidth(), shapeBounds.getHeight());
	}

	// Computes the line and clip bounds for the given extent, mirroring the orientation for negative extents
	void computeFlip( int x, int y)
	{
		flipMode = orientation;

		// Uses inclusive coordinates, so the right edge is x - 1.
		Bounds tmpBounds = new Bounds(0,0,x - 1,y - 1);

		if (x < 0) 
		{
			tmpBounds.left = x + 1;
			tmpBounds.right = 0;
			x = -x;
			flipMode = MIRROR_H[flipMode];
		}

		if (y < 0) 
		{
			tmpBounds.top = y + 1;
			tmpBounds.bottom = 0;
			y = -y;
			flipMode = MIRROR_V[flipMode];
		}

		// Example: x 10, y 5, orientation 1 gives drawBounds 0,0,10,5 and then left and top -1000,
		// and shapeBounds 0,0,19,9. With x -10 instead, tmpBounds runs -9..0, flipMode becomes
		// MIRROR_H[1] = 0, and shapeBounds becomes -18,0,1,9.
		drawBounds.set( tmpBounds.left, tmpBounds.top, tmpBounds.right + 1, tmpBounds.bottom + 1);

		switch (flipMode)
		{
			case 0:		
					shapeBounds.set( tmpBounds.left - x + 1, tmpBounds.top, tmpBounds.right + 1, tmpBounds.bottom + y);	
					// The 1000 margin pushes the clip well away from the sides nearest the start
					// corner, so only the far edges clip the shape.
					drawBounds.right += 1000;
					drawBounds.top -= 1000;
						break;

			case 1:	
					shapeBounds.set( tmpBounds.left, tmpBounds.top, tmpBounds.right + x, tmpBounds.bottom + y);	
					drawBounds.left -= 1000;
					drawBounds.top -= 1000;
						break;

			case 2:		
					shapeBounds.set( tmpBounds.left, tmpBounds.top - y + 1, tmpBounds.right + x, tmpBounds.bottom + 1);	
					drawBounds.left -= 1000;
					drawBounds.bottom += 1000;
						break;

			case 3:	
					shapeBounds.set( tmpBounds.left - x + 1, tmpBounds.top - y + 1, tmpBounds.right + 1, tmpBounds.bottom + 1);	
					drawBounds.right += 1000;
					drawBounds.bottom += 1000;
						break;
		}
	}
	
/** @ADDONS
* read(stream):
*
* ACCESS: INTERNAL
*
* This reads the data for a GRLine record.
*/
	int read( BinaryReader refReader)
		throws Exception
	{
		int bytesRead = super.read( refReader);

		readBrushFormat( refReader, brush);
		readPenFormat( refReader, pen);
        
		// Otherwise the orientation is read as one unsigned byte, the following byte is skipped,
		// and a data block follows, matching what writeHeader writes.
		if (isVersion11( (BinaryStream)refReader) && refReader.busy) 
		{  
			orientation = refReader.readShort();
		}
		else
		{
			orientation = (short)refReader.readUByte();
			
			refReader.skipBytes( 1 );
			readDataBlock( refReader);
		}

		return bytesRead;
	}	 

/** @ADDONS
* writeData(writer):
*
* ACCESS: INTERNAL
*
* This writes the data for a GRLine record.
*/
	@Override
	protected boolean writeHeader(DataWriter refWriter) throws Exception
	{
		if (!super.writeHeader( refWriter))
			return false;

		writeBrushFormat( refWriter, brush);
		writePenFormat( refWriter, pen);

		// The orientation is written twice; the reader keeps the first byte and skips the second.
		refWriter.writeByte( (byte)orientation);
		refWriter.writeByte( (byte)orientation);

		writeDataBlock( refWriter);

		return true;
	}

	void measurePen(DrawContext drawContext, Bounds rect) 
	{
	   int     pensize = getPen().getWidth();
	   
	   // Half the pen width in pixels, rounded: 3 pixels gives 3 / 2 + .5 = 2.0, so the margin is
	   // 2.
	   int horizontal = (int)( (double)drawContext.toPixelsX( pensize) / 2 + .5);
	   int vertical = (int)( (double)drawContext.toPixelsY( pensize) / 2 + .5);
	   
	   rect.left = horizontal;
	   rect.top = vertical;
	   
	   rect.right = horizontal;
	   rect.bottom = vertical;
	}
	
	Bounds getHitRect( DrawContext drawContext, int width, int height )
	{		
		if (hitBounds == null)
			hitBounds = new Bounds();
		
		measurePen( drawContext, hitBounds);	
		
		// null when every margin rounds to 0, for example at a pixel width of 0.
		return (hitBounds.left == 0 && hitBounds.top == 0 && hitBounds.right == 0 && hitBounds.bottom == 0) 
			? null
			: hitBounds;	
	}	
	

/** @ADDONS
* saveProps(properties stream):
*
* ACCESS: INTERNAL
*
* This saves the data for a GRLine in a property stream.
*/
	@Override
	protected void saveFormat( PropertyStream refPs)
	{
		super.saveFormat( refPs);

		refPs.saveBrush( brush);
		refPs.savePen( pen);		
	}

/** @ADDONS
* loadProps(properties stream):
*
* ACCESS: INTERNAL
*
* This loads the data for a GRLine from a property stream.
*/
	@Override
	protected void loadFormat( PropertyStream refPs)
	{
		if (!canLoadFormat( refPs))
			return;
		lock();
		try
		{
			// update is called both before and after loading the format; any Throwable is
			// swallowed, and finally still releases the lock.
			update( true );

			super.loadFormat( refPs);
			refPs.loadBrush( brush);
			refPs.loadPen( pen);

			update( true);
        }
        catch (Throwable e)
		{
		}
        finally
        {
        	unlock();
		}
	}
}
