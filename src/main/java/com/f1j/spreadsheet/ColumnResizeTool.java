/*
 * Resizes columns when the user drags a column edge in the header band. isDragging hit-tests the
 * mouse against each visible edge and records the column, its starting edge and its width in the
 * fields. canStart moves an inverted drag line with the mouse, and canEnd converts the new pixel
 * width to stored units and applies it through the ActionHandler, wrapped in an undo record.
 * isEnabled auto-fits instead of dragging. When the grabbed column lies inside a full-column range
 * of the selection, every full-column range in the selection is changed, not just that column. The
 * other methods read the fields that isDragging sets.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.DrawContext;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

class ColumnResizeTool extends MouseInteraction {

	@Override
	public boolean isEnabled() {
		View view = (View) getView();
		NameExpression selectionModel = view.getSelection();
		try {
			// Inside the selection, each full-column range is auto-fitted. Outside it, only the
			// grabbed column is fitted, and colIndex -1, the fixed-area edge, is skipped.
			if (!isColumnOutsideSelection()) {
				for (int count = 0; count < selectionModel.getRangeCount(); count++) {
					if (selectionModel.rangeAt(count).isFullColumns()) {
						// getTop and getBottom supply the first and last column numbers here, as
						// they do in isColumnOutsideSelection.
						view.setColWidthAuto(0, selectionModel.rangeAt(count).getTop(), 0x3fffffff, selectionModel.rangeAt(count).getBottom(), true);
					}
				}
			} else {
				if (colIndex >= 0) {
					view.setColWidthAuto(0, colIndex, 0x3fffffff, colIndex, true);
				}
			}
		} catch (F1Exception ex) {
			view.showError(ex);
		}
		return true;
	}

	@Override
	public boolean activate() {
		// drawDragLine inverts pixels, so drawing again at the same edgePos erases the line.
		drawDragLine();
		return true;
	}

	@Override
	public boolean isDragging() {
		boolean grabbed = false;
		View view = (View) getView();
		view.getSelection();
		Controller c = (Controller) super.controller;
		int my = getMouseY();
		AxisLayout rl = view.getPainter(63).rowLayout;
		// Edges can be grabbed only when no edit is active and the mouse is in the fixed row band.
		if(!c.isEditing() && my >= rl.beginPixel && my < rl.fixedEnd) {
			AxisLayout lay = view.getPainter(0).colLayout;
			// i = -1 tests the right edge of the fixed area first. Its colIndex of -1 makes canEnd
			// set the default column width.
			for (int i = -1; i < lay.visibleCount; i++) {
				if (i == -1) {
					colIndex = -1;
					edgePos = startEdge = lay.fixedEnd;
					startWidth = lay.fixedEnd - lay.beginPixel;
				} else {
					colIndex = lay.entries[i].index;
					edgePos = startEdge = lay.entries[i].end;
					startWidth = lay.entries[i].getWidth();
				}
				grabOffset = getMouseX() - edgePos;
				// The grab zone is plus or minus 4 pixels, narrowed to just under half the width
				// of the columns on each side. For a 6-pixel column on the left and a 4-pixel
				// column on the right, min = -(3 - 1) = -2 and max = 2 - 1 = 1.
				int min = -4;
				int max = 4;
				int p1 = -(startWidth / 2 - 1);
				int p2 = i == lay.visibleCount - 1 ? max : lay.entries[i + 1].getWidth() / 2 - 1;
				if (p1 > min) {
					min = p1;
				}
				if (p2 < max) {
					max = p2;
				}
				if (grabOffset < min || grabOffset > max) {
					continue;
				}
				// skip hidden columns to the right of the grabbed edge
				for (; grabOffset > 0 && colIndex < 32767 && colIndex >= lay.frozenStart && !lay.isVisible(colIndex + 1); startWidth = 0) {
					// This runs only when the mouse is right of the edge. Each step moves to the
					// next hidden column, and the loop update sets startWidth to 0, so the new
					// width is measured from zero.
					colIndex++;
				}

				grabbed = true;
				break;
			}

		}
		return grabbed;
	}

	@Override
	public boolean canStart() {
		// Clicks and unmoved mice are ignored. Otherwise the old line is erased, the edge follows
		// the mouse keeping the original grab offset, and the line is redrawn. Without inverted
		// drawing, the width is applied at once through canEnd on each move.
		if (!isClick() && getMouseX() != edgePos + grabOffset) {
			drawDragLine();
			edgePos = getMouseX() - grabOffset;
			drawDragLine();
			if (!getView().getAdapter().isInvertOnDrag()) {
				canEnd();
			}
		}
		return true;
	}

	@Override
	public boolean canEnd() {
		int charWidth;
		View view = (View) getView();
		Controller controller = (Controller) super.controller;
		NameExpression selectionModel = view.getSelection();
		drawDragLine();
		// A click (the edge not moved) changes no width, so a double click auto-fits this edge.
		if (edgePos == startEdge) {
			return true;
		}
		if (view.getBook().isColWidthInTwips()) {
			// pixels to twips, scaled back to 100% zoom
			charWidth = (int) ((((startWidth + (edgePos - startEdge)) * 1440 + Obj.SCREEN_XPI / 2) / Obj.SCREEN_XPI
					* (100d / (double) view.getSheetViewInfo().getZoom())) + 0.5d);
		} else {
			// the width of '0' the grid lays the columns out with (AxisSizer.getSizeInPixels)
			charWidth = view.getPainter(63).colMap.widthScale;
			// The width is stored in 1/256ths of the scale width, rounded. With widthScale 7 and a
			// new width of 70 pixels, (256 * 70 + 3) / 7 = 2560.
			charWidth = (256 * (startWidth + (edgePos - startEdge)) + charWidth / 2) / charWidth;
		}
		// The result is clamped to the range 0 to 0xff00.
		if (charWidth > 0xff00) {
			charWidth = 0xff00;
		} else if (charWidth < 0) {
			charWidth = 0;
		}
		ActionHandler handler = controller.getAction();
		if (colIndex == -1) {
			handler.setDefaultColumnWidth(charWidth);
		} else {
			if (view.getSheetViewInfo().isShowHidden()) {
				// When hidden columns are shown, the stored width is halved.
				charWidth /= 2;
			}
			try {
				UndoRecord ur = null;
				if (controller.isUndoEnabled()) {
					// The undo record is made before the change and recorded only after every
					// setColumnWidth succeeds. An exception skips recordUndo.
					ur = new UndoRecord(controller, 0x4800003);
				}
				if(!isColumnOutsideSelection()) {
					for(int count = 0; count < selectionModel.getRangeCount(); count++) {
						if(selectionModel.rangeAt(count).isFullColumns()) {
							handler.setColumnWidth(selectionModel.rangeAt(count).getTop(), selectionModel.rangeAt(count).getBottom(), charWidth, false);
						}
					}
				} else {
					handler.setColumnWidth(colIndex, colIndex, charWidth, false);
				}
				if (ur != null) {
					controller.recordUndo(ur);
				}
			} catch (F1Exception f1exception) {
				view.showError(f1exception);
			}
		}
		return true;
	}

	/**
	 * Inverts a 1-pixel-wide, 32000-pixel-tall strip at edgePos, and only when the adapter draws
	 * by inversion. The draw context is released afterward.
	 */
	void drawDragLine() {
		if (getView().getAdapter().isInvertOnDrag()) {
			DrawContext pr = getView().getDC();
			pr.invertRect(edgePos, 0, 1, 32000);
			getView().release(pr);
		}
	}

	/**
	 * Returns false only when colIndex falls within some full-column range of the selection.
	 */
	boolean isColumnOutsideSelection() {
		NameExpression selection = ((View) getView()).getSelection();
		boolean result = true;

		for(int count = 0; count < selection.getRangeCount(); count++) {
			if(selection.rangeAt(count).isFullColumns()) {
				int top = selection.rangeAt(count).getTop();
				int bottom = selection.rangeAt(count).getBottom();
				if(top <= colIndex && bottom >= colIndex) {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * The mouse x minus the grabbed edge at grab time. It keeps the line at the same distance from
	 * the pointer.
	 */
	int grabOffset;

	int edgePos;

	/**
	 * startEdge and startWidth are the edge pixel and the column width at grab time. canEnd
	 * measures the change from them.
	 */
	int startEdge;

	int startWidth;

	int colIndex;

	ColumnResizeTool(Controller controller) {
		// Uses flags 11 and starts inactive.
		super(controller, (short) 11, false);
	}
}
