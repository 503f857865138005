package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a ColumnRuler: ticks at every column, longer ones with the number at every tenth,
 * and a marker at each value. A click on a column adds a marker there, or removes the one that is
 * there; dragging a marker moves it. The markers are also drawn as lines into the text below.
 */
public class BasicRulerUI extends ComponentUI {

	private static final int HEIGHT = 18;

	private ColumnRuler ruler;
	private TextControl scrollText;
	/**
	 * The index in the ruler's values of the marker under the press, or -1 when the press was off
	 * every marker.
	 */
	private int dragged = -1;
	private boolean moved;
	private MouseAdapter mouser = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			dragged = indexOf(columnAt(e.getX()));
			moved = false;
		}

		public void mouseReleased(MouseEvent e) {
			int col = columnAt(e.getX());
			// A plain click toggles the column under the release. A press on a marker followed by
			// a drag that changed its column only moves the marker.
			if (dragged < 0 || !moved) {
				toggle(col);
			}
			dragged = -1;
		}
	};
	private MouseMotionAdapter dragger = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {
			if (dragged >= 0) {
				int col = columnAt(e.getX());
				// Once set, moved stays true until the next press, even if the drag comes back to
				// the starting column.
				if (col != ruler.getValues()[dragged]) {
					moved = true;
				}
				move(dragged, col);
			}
		}
	};

	public static ComponentUI createUI(JComponent c) {
		return new BasicRulerUI();
	}

	public void installUI(JComponent c) {
		ruler = (ColumnRuler) c;
		ruler.addMouseListener(mouser);
		ruler.addMouseMotionListener(dragger);
	}

	public void uninstallUI(JComponent c) {
		ruler.removeMouseListener(mouser);
		ruler.removeMouseMotionListener(dragger);
		ruler = null;
	}

	/** The text whose columns the ruler marks; it shows the markers as guide lines. */
	public void setScrollText(TextControl scrollText) {
		this.scrollText = scrollText;
		showInText();
	}

	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(0, HEIGHT);
	}

	private int columnAt(int x) {
		// Rounds to the nearest tick. With tick width 7, x from 0 to 3 gives column 0 and x from 4
		// to 10 gives column 1; negative x gives 0.
		return Math.max(0, (x + ruler.getTickWidth() / 2) / ruler.getTickWidth());
	}

	private int indexOf(int col) {
		int[] values = ruler.getValues();
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] == col) {
				return i;
			}
		}
		return -1;
	}

	/** Adds a marker at the column, or removes the one there; column 0 takes none. */
	private void toggle(int col) {
		if (col <= 0) {
			return;
		}
		// The set keeps the markers ascending and without duplicates, as ColumnRuler.getValues
		// promises.
		java.util.TreeSet columns = new java.util.TreeSet();
		int[] values = ruler.getValues();
		for (int i = 0; values != null && i < values.length; i++) {
			columns.add(new Integer(values[i]));
		}
		Integer key = new Integer(col);
		if (!columns.remove(key)) {
			columns.add(key);
		}
		int[] result = new int[columns.size()];
		int i = 0;
		for (java.util.Iterator it = columns.iterator(); it.hasNext(); ) {
			result[i++] = ((Integer) it.next()).intValue();
		}
		// No markers are stored as null, never as an empty array.
		setValues(result.length == 0 ? null : result);
	}

	/** Moves a marker to another column, between its neighbours. */
	private void move(int index, int col) {
		// The clone keeps the old array intact. Passing the same array back would make
		// firePropertyChange see equal values and send no event.
		int[] values = ruler.getValues().clone();
		// A marker stays between its neighbours and never reaches column 0. For values {5, 10,
		// 20}, dragging index 1 to 25 stops at 19.
		int low = index > 0 ? values[index - 1] + 1 : 1;
		int high = index < values.length - 1 ? values[index + 1] - 1 : Integer.MAX_VALUE;
		col = Math.max(low, Math.min(high, col));
		if (col != values[index]) {
			values[index] = col;
			setValues(values);
		}
	}

	private void setValues(int[] values) {
		ruler.setValues(values);
		showInText();
	}

	private void showInText() {
		if (scrollText != null && ruler != null) {
			// Keeps the guide lines in the text in step with the markers.
			scrollText.getTextView().setDataPositions(ruler.getValues());
		}
	}

	public void paint(Graphics g, JComponent c) {
		int w = ruler.getTickWidth();
		int h = c.getHeight();
		g.setColor(c.getBackground());
		g.fillRect(0, 0, c.getWidth(), h);
		g.setColor(c.getForeground());
		FontMetrics fm = g.getFontMetrics();
		for (int col = 0, x = 0; x < c.getWidth(); col++, x += w) {
			// Ticks are h/2 at every tenth column, h/3 at every fifth and h/5 otherwise; with h 18
			// that is 9, 6 and 3 pixels.
			int tick = col % 10 == 0 ? h / 2 : (col % 5 == 0 ? h / 3 : h / 5);
			g.drawLine(x, h - tick, x, h - 1);
			// Every tenth column is numbered, except column 0.
			if (col % 10 == 0 && col > 0) {
				String s = String.valueOf(col);
				g.drawString(s, x - fm.stringWidth(s) / 2, fm.getAscent());
			}
		}
		int[] values = ruler.getValues();
		for (int i = 0; values != null && i < values.length; i++) {
			int x = values[i] * w;
			// A downward triangle 8 pixels wide whose tip touches the bottom edge at the marker's
			// column.
			g.fillPolygon(new int[] {x - 4, x + 4, x}, new int[] {h - 6, h - 6, h - 1}, 3);
		}
	}
}
