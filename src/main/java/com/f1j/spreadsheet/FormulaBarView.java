/*
 * Lays out and draws a formula bar: a framed box that can show the active cell's address, beside a
 * text area the controller uses as its edit field. checkLayout recomputes both rectangles when a
 * layout is pending or the book's cell-name visibility has flipped. paint and updateHighlight run
 * it first; updateHighlight repaints the box only when the formatted address changes.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.Palette;
import com.f1j.paint.DrawContext;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.TextAreaControl;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class FormulaBarView extends com.f1j.mvc.View {
	private Controller controller;
	TextAreaControl textArea;
	private View view;
	private BoundsRect clientRect;
	private Bounds editRect;
	private Bounds labelRect;
	private TextBuffer selectedCells;
	private TextBuffer highlightCells;
	private boolean initialized;
	private boolean visible;

	public void checkLayout() {
		// Read before super.checkLayout runs, so the pending flag as it stood on entry decides
		// whether to relayout.
		boolean needsLayout = this.m_bNeedsLayout;
		super.checkLayout();
		if(this.visible != this.view.getBookViewInfo().isCellNameVisible()) {
			this.visible = !this.visible;
			needsLayout = true;
		}

		this.getClientRect(new BoundsRect());
		if(needsLayout) {
			this.getClientRect(this.clientRect);
			// The edit box sits 3 pixels below the client top and is 2 pixels shorter than the
			// text area; its left and right stay 0 when the name is hidden, so the box then has no
			// width.
			this.editRect.setCoords(0, this.clientRect.top + 2 + 1, 0, this.clientRect.top + 2 + 1 + (this.getTextAreaHeight() - 2));
			if(this.visible) {
				this.editRect.left = this.clientRect.left + 3;
				this.editRect.right = this.clientRect.left + 84;
			}

			// The text area starts 6 pixels right of the box and ends 3 short of the client edge:
			// with client left 0 it starts at 90 when the name is shown and at 6 when hidden.
			this.labelRect.setCoords(this.editRect.right + 6, this.clientRect.top + 2, this.clientRect.left + this.clientRect.width - 3, this.clientRect.top + 2 + this.getTextAreaHeight());
			if(this.labelRect.right > this.labelRect.left && this.labelRect.bottom > this.labelRect.top) {
				this.textArea.setBounds(this.labelRect.left, this.labelRect.top, this.labelRect.width(), this.labelRect.height());
				this.controller.invalidateEdit();
			}
		}

	}

	public FormulaBarView(Controller controller) {
		this.init(controller.view.getModel(), controller.getAdapter().createPanel(this, null).getAdapter());
		this.controller = controller;
		this.view = controller.view;
		this.clientRect = new BoundsRect();
		this.editRect = new Bounds();
		this.labelRect = new Bounds();
		this.selectedCells = new TextBuffer();
		this.highlightCells = new TextBuffer();
		this.initialized = true;
		this.textArea = controller.getAdapter().createTextArea();
		controller.setEdit(this.textArea);
		this.add(this.textArea, false);
	}

	/**
	 * Text area height plus 7 pixels of framing, so a 20-pixel text area gives 27.
	 */
	public int getPreferredHeight() {
		return this.getTextAreaHeight() + 4 + 1 + 2;
	}

	public int getTextAreaHeight() {
		return this.textArea.getPreferredSize().height;
	}

	public Palette getPalette() {
		return this.view.getPalette();
	}

	public void paint(DrawContext dc, int x, int y, int width, int height) {
		this.checkLayout();
		dc.drawFrame(this.clientRect.left, this.clientRect.top, this.clientRect.width, this.clientRect.height, true);
		this.drawHighlight(dc);
	}

	public void updateHighlight() {
		this.checkLayout();
		if(this.visible) {
			this.highlightCells.clear();
			VersionInfo.formatCell(this.view.getActiveRow(), this.view.getActiveCol(), false, false, this.highlightCells);
			if(!this.selectedCells.contentEquals(this.highlightCells)) {
				this.selectedCells.assign(this.highlightCells);
				this.invalidate(this.editRect.left, this.editRect.top, this.editRect.width(), this.editRect.height());
			}
		}

	}

	private void drawHighlight(DrawContext dc) {
		if(this.visible) {
			dc.drawStyled(Obj.statusFont);
			dc.drawFrame(this.editRect.left, this.editRect.top, this.editRect.width(), this.editRect.height(), false);
			dc.setFontIndex(3);
			dc.drawText(this.selectedCells, this.editRect, 2 | 0x20 | 0x400);
		}
	}
}
