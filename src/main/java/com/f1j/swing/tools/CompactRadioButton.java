/*
 * Radio button that, without an icon, takes its size from its label rather than from the look and
 * feel. Minimum and preferred sizes are the same base box, widened to fit the text. The maximum
 * size stretches only horizontally. The first size query sets up the base size and a zero margin.
 */
package com.f1j.swing.tools;

import com.f1j.swing.ComponentSizer;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JRadioButton;

public class CompactRadioButton extends JRadioButton
{
	Dimension baseSize;

	public CompactRadioButton(String title)
	{
		super(title);
	}

	void initDefaults()
	{
		if (baseSize == null)
		{
			baseSize = new Dimension(10, 10);
			ComponentSizer.componentScaleDimension(this, baseSize);
			setMargin(new Insets(0, 0, 0, 0));
		}
	}

	public Dimension getMinimumSize()
	{
		initDefaults();
		// A hidden button reports zero size, and so does getPreferredSize, which delegates here.
		if (!isVisible()) return new Dimension(0, 0);
		
		if (baseSize == null || getIcon() != null)
		{
			return super.getMinimumSize();
		}
		else
		{
			Dimension size = new Dimension(baseSize);
			FontMetrics metrics = getFontMetrics(getFont());
			// Allows 5/4 of the base height plus the label width; for example, a height of 10 and
			// a 40-pixel label give 12 + 40 = 52.
			int width = size.height * 5 / 4 + metrics.stringWidth(getText());
			if (width > size.width) size.width = width;
			return size;
		}
	}
	
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}
	
	public Dimension getMaximumSize()
	{
		return new Dimension(super.getMaximumSize().width, getMinimumSize().height);
	}	
}
