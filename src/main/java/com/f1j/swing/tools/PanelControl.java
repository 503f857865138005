/*
 * Titled panel that either delegates its frame and title to a Swing TitledBorder or paints both
 * itself. The constructor's noTitle flag decides which, and every later method checks whether
 * titleBorder exists. The hand-painted frame is an etched box: shadow lines with highlight lines
 * one pixel inside, and a gap in the top edge for the title. Minimum and preferred sizes are
 * widened to fit the title and an optional minimum width. As a PanelHolder, the panel can pass
 * itself, or another container set by the caller, as the target.
 */
package com.f1j.swing.tools;

import com.f1j.swing.ComponentSizer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PanelControl extends JPanel implements PanelHolder
{
	private Container container;
	private TitledBorder titleBorder;
	private String title;
	/**
	 * Floor for both minimum and preferred width in adjustSize; 0 means no floor.
	 */
	private int minWidth = 0;
	/**
	 * Scratch rectangle reused by every hand-painted frame.
	 */
	private Rectangle bounds = new Rectangle();
	private Color titleColor, disabledTitleColor, highlightColor, shadowColor;
	
	public void setMinWidth(int minWidth)
	{
		this.minWidth = minWidth;
	}
	
	public Insets getInsets()
	{
		// The bordered form uses fixed unscaled insets. Otherwise insets are scaled, leaving room
		// for the painted title and frame.
		if (titleBorder != null) return new Insets(20, 10, 10, 10);
		else return ComponentSizer.componentScaleInsets(this,
			new Insets(11, 9, 7, 9));
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		if (titleBorder != null)
		{
			// Only the border needs updating; the hand-painted path picks its colour from
			// isEnabled on each paint.
			titleBorder.setTitleColor(enabled ? titleColor : disabledTitleColor);
		}
		
		repaint();
	}

	public void setTitle(String title)
	{
		this.title = title;
		if (titleBorder != null) titleBorder.setTitle(title);
		repaint();
	}
	
	public void setFont(Font font)
	{
		super.setFont(font);
		if (titleBorder != null) titleBorder.setTitleFont(font);
	}
	
	/**
	 * Passing true for noTitle creates the TitledBorder. Passing false leaves titleBorder null,
	 * and paint draws the title and frame itself.
	 */
	public PanelControl(String title, boolean noTitle)
	{
		this.title = title;
		
		titleColor = SystemColor.textText;
		disabledTitleColor = disabledTitleColor = SystemColor.textInactiveText;
		highlightColor = SystemColor.controlLtHighlight;
		shadowColor = SystemColor.controlShadow;
		
		if (noTitle)
		{
			titleBorder = new TitledBorder(title);
			titleBorder.setTitleFont(getFont());
			// Takes the border's own default colour, so re-enabling restores exactly that colour.
			titleColor = titleBorder.getTitleColor();
			disabledTitleColor = disabledTitleColor = SystemColor.textInactiveText;
			setBorder(titleBorder);
		}
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		if (titleBorder == null)
		{
			getBounds(bounds);
			bounds.y = bounds.x = 0;
			bounds.width = getWidth();
			bounds.height = getHeight();
			
			FontMetrics metrics = g.getFontMetrics();
			
			// Moves the frame's top edge down by a scaled 4 pixels so it runs through the title
			// text rather than above it.
			int labelHeight = ComponentSizer.componentScaleHeight(this, 4);
			bounds.y += labelHeight;
			bounds.height -= labelHeight;

			int labelX = ComponentSizer.componentScaleWidth(this, 9);
			int labelWidth = metrics.stringWidth(title);
			int labelEndX = labelX + metrics.stringWidth(title);
			g.setColor(isEnabled() ? titleColor : disabledTitleColor);
			// A baseline at the maximum ascent puts the top of the title at y = 0.
			g.drawString(title, labelX, metrics.getMaxAscent());
			
			g.setColor(shadowColor);
			// The top edge is drawn in two pieces, before and after the title, leaving a gap. For
			// example, labelX 9 and a 40-pixel title end the first piece at 8 and start the second
			// at 50.
			g.drawLine(bounds.x, bounds.y, labelX - 1, bounds.y);
			
			g.drawLine(labelEndX + 1, bounds.y, labelEndX + bounds.width -
				labelWidth - 1, bounds.y);
				
			g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);

			// Bottom and right shadow lines sit 2 pixels inside the edge, and the highlights 1
			// pixel inside, giving the etched look.
			g.drawLine(bounds.x + 2, bounds.y + bounds.height - 2,
				bounds.x + bounds.width - 2, bounds.y + bounds.height - 2);
			g.drawLine(bounds.x + bounds.width - 2, bounds.y + 2,
				bounds.x + bounds.width - 2, bounds.y + bounds.height - 2);
		
			g.setColor(highlightColor);
			
			g.drawLine(bounds.x + 1, bounds.y + 1, labelX - 1, bounds.y + 1);

			g.drawLine(labelEndX + 1, bounds.y + 1, labelEndX + bounds.width - labelWidth -
				2, bounds.y + 1);
				
			g.drawLine(bounds.x + 1, bounds.y + 1, bounds.x + 1, bounds.y +
				bounds.height - 2);
			
			g.drawLine(bounds.x + 1, bounds.y + bounds.height - 1, bounds.x +
				bounds.width - 1, bounds.y + bounds.height - 1);
			g.drawLine(bounds.x + bounds.width - 1, bounds.y + 1, bounds.x +
				bounds.width - 1, bounds.y + bounds.height - 1);
		}
	}
	
	private Dimension adjustSize(Dimension size)
	{
		// A hidden panel claims no space.
		if (!isVisible()) return new Dimension(0, 0);
		
		FontMetrics metrics = getFontMetrics(getFont());
		// Title width plus a scaled 9-pixel margin on each side; for example, a 60-pixel title
		// gives 60 + 18 = 78 at unit scale.
		int width = metrics.stringWidth(title) +
			ComponentSizer.componentScaleWidth(this, 9) * 2;
			
		if (width > size.width) size.width = width;
		if (minWidth > size.width) size.width = minWidth;
		
		if (size.height < metrics.getHeight())
		{
			size.height = metrics.getHeight();
		}
		
		return size;
	}
	
	public Dimension getMinimumSize()
	{
		return adjustSize(super.getMinimumSize());
	}
	
	public Dimension getPreferredSize()
	{
		return adjustSize(super.getPreferredSize());
	}

	/**
	 * After setTarget(null), getTarget goes back to returning the panel itself.
	 */
	public Container getTarget()
	{
		return container == null ? this : container;
	}
	
	public void setTarget(Container cont)
	{
		this.container = cont;
	}	
}
