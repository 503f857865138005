/*
 * Scroll pane around a word-wrapping EditTextArea subclass that draws vertical guide lines at
 * character columns given to setDataPositions. Most public methods forward to the inner area, so
 * callers can treat the pane as the text component. An optional ColumnRuler is kept and shown as
 * the pane's column header.
 */
package com.f1j.swing.tools;

import com.f1j.swing.data.EditTextArea;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentListener;

/**
 * Scrollable, word-wrapping text area with an optional column ruler.
 */
public class TextControl extends JScrollPane
{
	private EditTextArea textArea;
	private ColumnRuler columnRuler = null;
	
	public void addDocumentListener2(java.util.EventListener l)
	{
		// The listener is cast to DocumentListener, so any other listener type throws
		// ClassCastException.
		textArea.getDocument().addDocumentListener((DocumentListener)l);
	}
	
	public void addKeyListener(java.awt.event.KeyListener l)
	{
		textArea.addKeyListener(l);
	}
	
	public int getCharWidth()
	{
		// Recomputed from the current font on every call, using the width of "a" as one column.
		textArea.charWidth = textArea.getFontMetrics(textArea.getFont()).stringWidth("a");
		return textArea.charWidth;
	}
	
	public String getText()
	{
		return textArea.getText();
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}

	public EditTextArea getEditTextArea()
	{
		return textArea;
	}

	public void removeDocumentListener2(java.util.EventListener l)
	{
		textArea.getDocument().removeDocumentListener((DocumentListener)l);
	}
	
	public void removeKeyListener(java.awt.event.KeyListener l)
	{
		textArea.removeKeyListener(l);
	}
	
	public void requestFocus()
	{
		super.requestFocus();
		// Focus goes on to the inner area so that keystrokes reach the text.
		textArea.requestFocus();
	}
	
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		textArea.setEnabled(enabled);
	}
	
	public void setText(String text)
	{
		textArea.setText(text);
	}
	
	public TextControl(int rows, int columns)
	{
		super();
		
		textArea = new EditTextArea(rows, columns)
		{
			private int[] rulerPositions = null;
			public int charWidth = 0;

			{
				setLineWrap(true);
				setWrapStyleWord(true);
			}

			public void paint(Graphics g)
			{
				super.paint(g);
				FontMetrics fm = this.getFontMetrics(this.getFont());
				// The guide x position is the column times the width of "a"; for example, column
				// 10 with a 7-pixel "a" gives x = 70. Lines always run from y 0 to 2000.
				charWidth = fm.stringWidth("a");
				int i;
				if(rulerPositions == null)
				{
					return;
				}
				// draw a vertical guide line at each ruler column
				for(i = 0; i < rulerPositions.length; i++)
					g.drawLine(rulerPositions[i] * charWidth, 0, rulerPositions[i] * charWidth, 2000);
			}

			public void setDataPositions(int rulerPositions2[])
			{
				// A null array removes all guide lines; repaint shows the change at once.
				rulerPositions = rulerPositions2;
				invalidate();
				repaint();
			}
		};
		
		textArea.setLineWrap(true);
		setViewportView(textArea);
	}
	

	public void setColumnRuler(ColumnRuler ruler)
	{
		// As the column header, the ruler scrolls sideways with the text but stays at the top.
		setColumnHeaderView(ruler);
		this.columnRuler = ruler;
	}
	
	
	public void setRuler(ColumnRuler ruler)
	{
		setColumnRuler(ruler);
	}

	/** The text area, which draws the ruler's markers as guide lines. */
	public EditTextArea getTextView()
	{
		return textArea;
	}

	public ColumnRuler getColumnRuler()
	{
		// Null until setColumnRuler or setRuler is called.
		return this.columnRuler;
	}
	
	
	/**
	 * Selects all text.
	 */
	public void selectAll()
	{
		textArea.selectAll();
	}
}
