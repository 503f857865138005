/*
 * Binds an AWT List to a view through an HvyWgtCtrlBase wrapper, which moves the list inside a
 * clipping panel and receives its mouse, item and focus events. Until the first addItem, the list
 * holds one blank item and select calls are ignored, so the blank can never be chosen. The static
 * print method draws a printable picture of a list onto a DrawContext using static scratch objects
 * that are reused by every call.
 */
package com.f1j.awt;

import com.f1j.mvc.View;
import com.f1j.paint.ArrowPoint;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ListBoxControl;
import com.calnodor.util.TextBuffer;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * Provide for interactive user selection from a list of values.
 * Until the first item is added, the list shows a single blank
 * placeholder item that cannot be selected.
 * @see View
 * @see ListBoxControl
 */
public class ListBox extends java.awt.List implements ItemListener, FocusListener, ListBoxControl, ControlHost {
	public static final long serialVersionUID = 1;

    //=== Begin static members ============================

    private static transient Font2 textStyle = null;
    /**
     * Static scratch objects are created on first use inside print and reused by all later calls
     * on all instances.
     */
    private static transient TextBuffer textBuffer = null;
    private static transient Bounds rectBuffer = null;
    private static transient ArrowPoint arrowPoints[] = null;

    /**
     * Draws a frame, then as many rows as fit, starting from the first selected index and
     * highlighting the selected rows. When not every item fits, it also draws a scroll column with
     * up and down arrows and a thumb.
     */
    public static void print(DrawContext g, int ficWidth, int ficHeight, int selectedItems[], String items[]) {
        g.setBrushColor(5);
        g.setBrushStyle(20, 3);
        g.drawRectangle(0, 0, ficWidth, ficHeight);

		// With no items, only the frame is drawn.
		if (items == null || items.length == 0) {
			return;
		}

        if (ListBox.textStyle == null) {
            ListBox.textStyle = new Font2();
        }

        // The attributes are reset on every call because the Font2 object is shared and may have
        // been changed since.
        ListBox.textStyle.setAttributes(200, true, false, false, false, false, false, 3, "SansSerif");

        g.setFont(ListBox.textStyle);

        int lineHeight = g.getLineHeight();

        if (ListBox.textBuffer == null) {
            ListBox.textBuffer = new TextBuffer();
        }

        // Example: ficHeight 100 and lineHeight 20 give 5 rows. With 8 items and selection [6],
        // endItem is 11, so startItem becomes 8-5=3 and rows 3 to 7 are drawn. With 3 items,
        // startItem would be -2 and is raised to 0.
        int startItem = (selectedItems == null || selectedItems.length == 0) ? 0 : selectedItems[0];
        int endItem = startItem + (ficHeight / lineHeight);

        if (endItem > items.length) {
            startItem = items.length - (ficHeight / lineHeight);

            if (startItem < 0) {
                startItem = 0;
            }

            endItem = items.length;
        }

        // Rows start 20 twips in from the left and top edges of the frame.
        int left = g.twipsToPixelsX(20);
        int top = g.twipsToPixelsY(20);
        // Text is placed on its baseline, one ascent below the top of the row.
        int offset = g.getFontAscent();
        int idx = startItem;

        while (idx < endItem) {
            ListBox.textBuffer.assignString(items[idx]);

	        if (containsIndex(selectedItems, idx)) {
                g.setBrushColor(4);
                g.setTextColor(5);
                // The highlight spans the row width less the left inset on both sides.
                g.fillRectangle(left, top, ficWidth - (2 * left), lineHeight);
            } else {
                g.resetBrush();

                g.setTextColor(4);
            }

            g.drawText(ListBox.textBuffer, 0, ListBox.textBuffer.length, left, top + offset);

            top += lineHeight;
            idx += 1;
        }

        // When every item fits, no scroll column is drawn.
        if (startItem == 0 &&
            endItem == items.length) {
                return;
        }

        g.setBrushColor(2);
        g.setBrushStyle(20, 3);
        g.drawRectangle(ficWidth - lineHeight, 0, lineHeight, ficHeight);

		// Draw up-arrow

		int up1Left = ficWidth - lineHeight;
		int up1Top = 0;
		int up1Right = ficWidth;
		int up1Bottom = lineHeight;

		if (ListBox.arrowPoints == null) {
			ListBox.arrowPoints = new ArrowPoint[3];
			ListBox.arrowPoints[0] = new ArrowPoint();
			ListBox.arrowPoints[1] = new ArrowPoint();
			ListBox.arrowPoints[2] = new ArrowPoint();
		}

		// The arrow sits in a square of side lineHeight. For a side of 20, dw=5 and
		// dh=round(6.67)=7, so the base runs at y=13 from x+5 to x+15, and the apex is at y=7
		// midway between.
		int dw = (int) ((up1Bottom - up1Top) / 4.0 + 0.5);
		int dh = (int) ((up1Bottom - up1Top) / 3.0 + 0.5);

		ListBox.arrowPoints[0].x = up1Left + dw;
		ListBox.arrowPoints[0].y = up1Bottom - dh;
		ListBox.arrowPoints[1].x = up1Right - dw;
		ListBox.arrowPoints[1].y = up1Bottom - dh;
		ListBox.arrowPoints[2].x = (ListBox.arrowPoints[0].x + ListBox.arrowPoints[1].x) / 2;
		ListBox.arrowPoints[2].y = up1Top + dh;

		g.setBrushColor(2);
		g.setBrushStyle(20, 3);
		g.drawRectangle(up1Left, up1Top, up1Right - up1Left, up1Bottom - up1Top);
		g.setBrushColor(3);
		g.clearPen();
		g.drawPolygon(ListBox.arrowPoints, 3, true);

		// Draw down-arrow

		int d1Left = ficWidth - lineHeight;
		int d1Top = ficHeight - lineHeight;
		int d1Right = ficWidth;
		int d1Bottom = ficHeight;

		if (ListBox.arrowPoints == null) {
			ListBox.arrowPoints = new ArrowPoint[3];
			ListBox.arrowPoints[0] = new ArrowPoint();
			ListBox.arrowPoints[1] = new ArrowPoint();
			ListBox.arrowPoints[2] = new ArrowPoint();
		}

		// The down arrow uses the same geometry flipped: its base is dh below the top of the
		// bottom square and its apex is dh above the bottom edge.
		dw = (int) ((d1Bottom - d1Top) / 4.0 + 0.5);
		dh = (int) ((d1Bottom - d1Top) / 3.0 + 0.5);

		ListBox.arrowPoints[0].x = d1Left + dw;
		ListBox.arrowPoints[0].y = d1Top + dh;
		ListBox.arrowPoints[1].x = d1Right - dw;
		ListBox.arrowPoints[1].y = d1Top + dh;
		ListBox.arrowPoints[2].x = (ListBox.arrowPoints[0].x + ListBox.arrowPoints[1].x) / 2;
		ListBox.arrowPoints[2].y = d1Bottom - dh;

		g.setBrushColor(2);
		g.setBrushStyle(20, 3);
		g.drawRectangle(d1Left, d1Top, d1Right - d1Left, d1Bottom - d1Top);
		g.setBrushColor(3);
		g.clearPen();
		g.drawPolygon(ListBox.arrowPoints, 3, true);

        // Draw thumb area

        int thumbTop = (ficHeight - (2 * lineHeight)) * startItem / items.length;
        // The thumb maps [startItem, endItem) onto the track between the arrows, multiplying
        // before dividing. With a track of 100-40=60, 8 items and rows 3 to 7, the thumb runs from
        // 22 to 60.
        int thumbBottom = (ficHeight - (2 * lineHeight)) * endItem / items.length;

        g.setBrushColor(71);
        // The thumb is shifted down by lineHeight to clear the up arrow.
        g.drawRectangle(ficWidth - lineHeight, lineHeight + thumbTop, lineHeight, thumbBottom - thumbTop);
    }

    /**
     * Linear scan; a null selection matches nothing.
     */
    private static boolean containsIndex(int[] selectedItems, int idx) {
		if (selectedItems == null) {
			return false;
		}

		for (int i = 0; i < selectedItems.length; i++) {
			if (selectedItems[i] == idx) {
				return true;
			}
		}

		return false;
	}

    //=== Begin instance members ===========================

	transient private View view;
	/**
	 * Built with this list as its host; it takes over bounds, clipping, removal, events and view
	 * data.
	 */
	transient private HvyWgtCtrlBase wrapper;
    /**
     * True while the only item is the blank placeholder.
     */
    transient private boolean placeholderActive = false;

	/**
	 * The placeholder is added and selected before the flag is set, and those calls reach AWT
	 * directly, not through the select override.
	 */
	public ListBox(View view) {
		super.add(" ");
		super.select(0);

		this.view = view;
		this.wrapper = new HvyWgtCtrlBase(this);
		addItemListener(this);
		this.placeholderActive = true;
	}

	/**
	 * Clearing the list restores the blank placeholder state.
	 */
	public void removeAllItems() {
		super.removeAll();
		super.add(" ");
		super.select(0);
		this.placeholderActive = true;
	}

	public void destroy() {
	}

    public void getBounds(BoundsRect bounds) {
		this.wrapper.getBounds(bounds);
	}

	/**
	 * Focus is read from the wrapper, not from the AWT list.
	 */
	public boolean isFocus() {
		return this.wrapper.hasFocus();
	}

    /**
     * Gives other code a route to AWT's own mouse handling, which the processMouseEvent override
     * below skips.
     */
    public void superProcessMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
	}

    public View getView() {
		return this.view;
	}

    public LightWeightComponent getThis() {
		return this;
	}

	public void setBoundsWithClip(int x, int y, int ficWidth, int ficHeight, int visX, int visY, int visWidth, int visHeight) {
		this.wrapper.setBoundsWithClip(x, y, ficWidth, ficHeight, visX, visY, visWidth, visHeight);
	}

	public void remove() {
		this.wrapper.remove();
	}

    protected void processMouseEvent(MouseEvent event) {
		// Every mouse event goes to the wrapper instead of to the AWT list.
		this.wrapper.processMouseEvent(event);
	}

    public void itemStateChanged(ItemEvent ignore) {
		this.wrapper.itemStateChanged(ignore);
	}

    public void focusGained(FocusEvent ignore) {
		this.wrapper.focusGained(ignore);
	}

    public void focusLost(FocusEvent ignore) {
		this.wrapper.focusLost(ignore);
	}

	public void addItem(String item) {
        // The first real item replaces the placeholder; later adds only append.
        if (this.placeholderActive) {
            super.removeAll();

            this.placeholderActive = false;
        }

		super.add(item);
	}

	public void select(int index) {
		// Ignored while the placeholder is active, which also makes setSelectedIndices select
		// nothing in that state.
		if (!this.placeholderActive) {
			super.select(index);
		}
	}

	public int[] getSelectedIndices() {
		return super.getSelectedIndexes();
	}

	/**
	 * Clears every selection, then selects each given index. In single-selection mode each AWT
	 * select replaces the previous one, so the last index wins.
	 */
	public void setSelectedIndices(int[] indices) {
        for (int idx = 0; idx < getItemCount(); idx += 1) {
            super.deselect(idx);
        }

        for (int idx = 0; idx < indices.length; idx += 1) {
            select(indices[idx]);
        }
	}

	public void setMultipleSelections(boolean multiple) {
		super.setMultipleMode(multiple);
	}

	public void setViewData(Object viewData) {
		this.wrapper.setViewData(viewData);
	}

	public Object getViewData() {
		return this.wrapper.getViewData();
	}
}
