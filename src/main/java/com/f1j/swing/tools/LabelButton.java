/*
 * Sample canvas whose first row paints a centred resource label and whose other rows each paint a
 * border sample. Every paint runs under the adapter's lock, taken before drawing and released in a
 * finally block. A DrawContext from the adapter is created per cell, and the BorderPainter is
 * created lazily and then reused.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.BorderPainter;
import com.f1j.paint.DrawContext;
import com.f1j.stdgui.Resources;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class LabelButton extends SampleCanvas
{
	private BorderPainter painter;
	private String label;
	private Adapter adapter;

	public LabelButton(Adapter adapter)
	{
		super(1, 8, 50, 14, 4, 4, null, null);
		this.adapter = adapter;
		
		// Label text is looked up once, in the string table of the adapter's group.
		label = Resources.getStrings(adapter.getGroup()).getString(605);
	}
	
	public void paintCell(Graphics g, int row, int x, int y, int w, int h)
	{
		adapter.getLock();

		try
		{
			DrawContext dc = adapter.getDC(this, g, adapter, false);
			
			if (row == 0)
			{
				FontMetrics metrics = g.getFontMetrics();
				// Centres horizontally, and places the baseline so the text sits in the middle of
				// the cell. For example, h 14, height 12 and descent 3 give y + 13 - 3 = y + 10.
				g.drawString(label,
					x + (w - metrics.stringWidth(label)) / 2,
					y + (h + metrics.getHeight()) / 2 - metrics.getDescent());
			}
			else
			{
				if (painter == null) painter = new BorderPainter();
				
				// The row number goes in as the second style argument, so each row after the first
				// shows a different sample.
				painter.setStyle(0, row, 0, 0, 0, 0, 0x4, 0, 0, 0, false, false);
				// Draws from the cell's vertical middle down to its bottom edge.
				painter.draw(dc, x, y + (h / 2), x + w, y + h, false, false);
			}
			
			adapter.release(dc);
		}
		finally
		{
			adapter.releaseLock();
		}
	}
}
