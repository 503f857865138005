package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A grid of samples to pick one from (colors, patterns, line styles). Subclasses paint each
 * sample (paintSample, paintSwatch or paintCell). A text cell may stand before the grid (dataIcon)
 * and one after it (queryIcon), each a full row; indices count them with the samples. A click
 * selects a sample and sends an action event to the listeners.
 */
public class SampleCanvas extends PopupPanel {

	public static final long serialVersionUID = 1L;

	private int columns;
	private int rows;
	private int count;
	private int sampleWidth;
	private int sampleHeight;
	private int padX;
	private int padY;

	/** Text of the cell before the samples, or null. */
	protected String dataIcon;
	/** Text of the cell after the samples, or null. */
	protected String queryIcon;

	/**
	 * -1 until a cell is picked or set. The index counts the text cells too.
	 */
	private int selection = -1;
	private Object owner;
	private transient Vector listeners = new Vector();
	private transient Vector commands = new Vector();

	public SampleCanvas(int columns, int rows, int size, int pad) {
		// All columns*rows cells hold samples. size serves as both width and height, and pad as
		// both paddings.
		this(columns, rows, columns * rows, size, size, pad, pad, null, null);
	}

	public SampleCanvas(int columns, int rows, int width, int height, int padX, int padY, String dataText, String queryText) {
		this(columns, rows, columns * rows, width, height, padX, padY, dataText, queryText);
	}

	public SampleCanvas(int columns, int rows, int width, int height, int padX, int padY, Resources resources, int dataId, int queryId) {
		// An id of -1 means no text cell; resources is read only for the other ids.
		this(columns, rows, columns * rows, width, height, padX, padY,
				dataId == -1 ? null : resources.getString(dataId),
				queryId == -1 ? null : resources.getString(queryId));
	}

	/**
	 * @param count how many of the grid's cells hold samples
	 */
	public SampleCanvas(int columns, int rows, int count, int width, int height, int padX, int padY, String dataText, String queryText) {
		this.columns = columns;
		this.rows = rows;
		this.count = count;
		this.sampleWidth = width;
		this.sampleHeight = height;
		this.padX = padX;
		this.padY = padY;
		this.dataIcon = dataText;
		this.queryIcon = queryText;
		// Opaque, because paintComponent fills the whole area, so Swing need not paint what lies
		// behind it.
		setOpaque(true);
		addMouseListener(new MouseAdapter() {
			// Picks on release. A release in the padding or outside every cell does nothing.
			public void mouseReleased(MouseEvent e) {
				if (isEnabled()) {
					int i = getIndexAt(e.getX(), e.getY());
					if (i >= 0) {
						setSelection(i);
						fireAction();
					}
				}
			}
		});
	}

	//------------------------------------------------------------------ geometry

	private int firstSample() {
		// With a data cell, index 0 is that cell and samples start at 1.
		return dataIcon != null ? 1 : 0;
	}

	/** The number of cells, the text cells included. */
	public int getSwatchCount() {
		// For example, count 16 with both text cells gives 18 cells: 0 is the data cell, 1 to 16
		// the samples, 17 the query cell.
		return count + firstSample() + (queryIcon != null ? 1 : 0);
	}

	public int getSampleWidth() {
		return sampleWidth;
	}

	private int rowHeight() {
		return sampleHeight + padY;
	}

	private int gridWidth() {
		// Padding before each column and once more after the last. For example, 8 columns 12 wide
		// with pad 2 give 8*14+2 = 114.
		return columns * (sampleWidth + padX) + padX;
	}

	public Dimension getPreferredSize() {
		int textRows = firstSample() + (queryIcon != null ? 1 : 0);
		// Each text cell takes a full row. For example, 4 rows plus one text cell, height 12, pad
		// 2 give 5*14+2 = 72.
		return new Dimension(gridWidth(), (rows + textRows) * rowHeight() + padY);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/** The bounds of a cell: x, y, width, height. */
	private int[] cellBounds(int index) {
		int top = padY;
		if (dataIcon != null) {
			if (index == 0) {
				// A text cell spans the grid inside the outer padding.
				return new int[] {padX, top, gridWidth() - 2 * padX, sampleHeight};
			}
			top += rowHeight();
		}
		int sample = index - firstSample();
		if (sample >= count) {
			// Any index past the samples is the query cell. It sits below all rows, even when
			// count leaves the last row partly empty.
			return new int[] {padX, top + rows * rowHeight(), gridWidth() - 2 * padX, sampleHeight};
		}
		// Row-major: with 8 columns, sample 10 is in column 2, row 1.
		return new int[] {padX + (sample % columns) * (sampleWidth + padX), top + (sample / columns) * rowHeight(), sampleWidth, sampleHeight};
	}

	/** The index of the cell at a point, or -1. */
	protected int getIndexAt(int x, int y) {
		for (int i = 0, n = getSwatchCount(); i < n; i++) {
			int[] b = cellBounds(i);
			// Points in the padding between cells hit no cell.
			if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
				return i;
			}
		}
		return -1;
	}

	//------------------------------------------------------------------ selection

	public int getSelection() {
		return selection;
	}

	public int getSelectedIndex() {
		return selection;
	}

	public void setSelectedIndex(int index) {
		setSelection(index);
	}

	public void setSelection(int index) {
		// No range check and no event; only a click fires actions.
		selection = index;
		repaint();
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	/** Adds a listener that receives the given command when a sample is picked. */
	public void addActionListener(Object source, ActionListener listener, String command) {
		// source is not stored. listeners and commands run parallel, one command per listener.
		listeners.addElement(listener);
		commands.addElement(command);
	}

	/** Sends the command to the listener when a sample is picked. */
	public void setActionListener(ActionListener listener, String command) {
		// Adds rather than replaces, so each call adds a further listener.
		addActionListener(this, listener, command);
	}

	public void removeActionListener(ActionListener listener) {
		// Removes only the listener's first entry, together with its command.
		int i = listeners.indexOf(listener);
		if (i >= 0) {
			listeners.removeElementAt(i);
			commands.removeElementAt(i);
		}
	}

	protected void fireAction() {
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.elementAt(i)).actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) commands.elementAt(i)));
		}
	}

	//------------------------------------------------------------------ painting

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0, n = getSwatchCount(); i < n; i++) {
			int[] b = cellBounds(i);
			int sample = i - firstSample();
			if (sample < 0 || sample >= count) {
				// A negative sample index is the data cell; one past the samples is the query
				// cell.
				String text = sample < 0 ? dataIcon : queryIcon;
				g.setColor(getForeground());
				// -1 keeps the outline inside the cell.
				g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
				FontMetrics fm = g.getFontMetrics();
				// Centers the text by its width, and sets the baseline so that ascent and descent
				// sit around the cell's middle.
				g.drawString(text, b[0] + (b[2] - fm.stringWidth(text)) / 2, b[1] + (b[3] + fm.getAscent() - fm.getDescent()) / 2);
			} else {
				paintSample(g, sample, b[0], b[1], b[2], b[3]);
			}
			if (i == selection) {
				g.setColor(isEnabled() ? Color.black : Color.gray);
				// A frame 2 px outside each side of the cell. It stays in the padding only when
				// the padding is at least 2.
				g.drawRect(b[0] - 2, b[1] - 2, b[2] + 3, b[3] + 3);
			}
		}
	}

	/** Paints the selected sample into the given rectangle; nothing when none is selected. */
	public void paintSelection(Graphics g, int x, int y, int width, int height) {
		// A selected text cell, or no selection, paints nothing.
		int sample = selection - firstSample();
		if (sample >= 0 && sample < count) {
			paintSample(g, sample, x, y, width, height);
		}
	}

	/** Paints one sample; the default hands it to paintSwatch. */
	public void paintSample(Graphics g, int index, int x, int y, int width, int height) {
		// paintSample, paintSwatch and paintCell form one chain; a subclass overrides whichever
		// level it needs.
		paintSwatch(g, index, x, y, width, height);
	}

	/** Paints one sample; the default hands it to paintCell. */
	public void paintSwatch(Graphics g, int index, int x, int y, int width, int height) {
		paintCell(g, index, x, y, width, height);
	}

	/** Paints one sample; nothing by default. */
	public void paintCell(Graphics g, int index, int x, int y, int width, int height) {
	}
}
