/*
 * Draws a rectangle object across its full width and height, using the brush and pen held by
 * GRRectangleBase. It hit-tests near the box edge and draws its drag outline from bounds
 * normalized for negative sizes. It adds a data block after the base record when reading and
 * writing.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.DrawContext;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;

public class GRRectangle extends GRRectangleBase 
{
	@Override
	public short getType()
	{
		return 3;
	}

	public GRRectangle( SheetImpl p)
	{
		super( p);
	}

	@Override
	GRObject copyObject(SheetImpl newSheet, CopyInfo ci)
						  		throws F1Exception
	{
		GRObject result = new GRRectangle( newSheet );
		result.copy( this, ci);
		return result;
	}

	void draw( com.f1j.spreadsheet.DrawContext drawContext, ControlNode node, int width, int height, Bounds bounds) 
	{
		drawContext.graphics.setClipState( super.brush);
		drawContext.graphics.setPenStyle( pen );
		// Covers the whole area from 0,0 with no extra clipping, unlike the line object.
		drawContext.graphics.ellipse( 0, 0, width, height, 0, 0);
	}

	boolean hit( Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction)
    {
		handleType = 8;
		boolean result = checkHandles && hitHandle(controller, width, height, x, y, interaction);
		// Used only when no handle was hit and the point is inside the box with a tolerance of 3.
		if (!result && GRObject.isInsideRect(x, y, width, height, 3))
			result = isNearBox(x, y, width, height, !super.brush.isSolid());
		return result;
    }

	@Override
	void drawOutline( Controller controller, DrawContext drawContext, int width, int height)
	{
		int left = 0;
		int top = 0;
		
		// Negative sizes move the corner: width -8 gives a frame from left -8 with width 8.
		if (width < 0)
		{
			left = width;
			width =  -width;
		}

		if (height < 0)
		{
			top = height;
			height = -height;
		}

		drawContext.drawFrame(left, top, width, height);
	}

	/**
	 * Reused by each getBoundsAt call and filled again by measurePen each time.
	 */
	private Bounds cachedBounds = null;

	void measurePen(DrawContext drawContext, Bounds rect) 
	{
	   int     pensize = getPen().getWidth();
	   
	   int horizontal = (int)( (double)drawContext.toPixelsX( pensize) / 2 + .5);
	   int vertical = (int)( (double)drawContext.toPixelsY( pensize) / 2 + .5);
	   
	   rect.left = horizontal;
	   rect.top = vertical;
	   
	   rect.right = horizontal;
	   rect.bottom = vertical;
	}

	@Override
	Bounds getBoundsAt( DrawContext drawContext, int width, int height)
	{		
		if (cachedBounds == null)
			cachedBounds = new Bounds();
		
		measurePen( drawContext, cachedBounds);	
		
		// Returns null when no pen margin remains on any side.
		return (cachedBounds.left == 0 && cachedBounds.top == 0 && cachedBounds.right == 0 && cachedBounds.bottom == 0) 
			?null
			: cachedBounds;	
	}	

	@Override
  	protected void saveFormat( PropertyStream refPs)
	{
		super.saveFormat( refPs);
  	}

	@Override
  	protected void loadFormat( PropertyStream refPs)
  	{
		if (!canLoadFormat( refPs))
			return;
		lock();
		try
		{
			update( true );
			super.loadFormat( refPs);

			update( true );
        }
        catch (Throwable e)
		{
		}
        finally
        {
        	unlock();
		}
	}

/** @ADDONS
* read(stream):
*
* ACCESS: INTERNAL
*
* This reads the data for a GRRectangle record.
*/
	@Override
  	int read( BinaryReader refReader)
		throws Exception
	{
		int bytesRead = super.read( refReader);

		// The data block comes after the base record, in the same order writeHeader writes it.
		readDataBlock( refReader);

		return bytesRead;
  	}

/** @ADDONS
* writeData(writer):
*
* ACCESS: INTERNAL
*
* This writes the data for a GRRectangle record.
*/
  	@Override
	protected boolean writeHeader(DataWriter refWriter) throws Exception
	{
		if (!super.writeHeader( refWriter))
			return false;

		writeDataBlock( refWriter);

		return true;
  	}
}
