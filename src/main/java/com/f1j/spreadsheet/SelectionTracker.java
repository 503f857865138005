/*
 * Turns mouse presses on the grid and its headers into selection changes, building on
 * CellEditTool. activate ignores presses inside an active text editor. For a popup trigger over an
 * existing range selection, it only sets the view context from the kind of range hit. Otherwise it
 * builds dragRange from the header or cell under the mouse and replaces, extends or adds to the
 * selection depending on Ctrl and Shift. canStart then extends the selection to the cell under the
 * mouse while dragging, passing the locked and armed flags to scrollTo.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.ui.TextAreaControl;

class SelectionTracker extends CellEditTool {

	@Override
	public boolean activate() {
		View view = (View) getView();
		Controller c = (Controller) view.getController();
        boolean pt = view.getAdapter().getMouseComponent() instanceof TextAreaControl;
        // While editing, a press over a text area is left to that control.
        if(c.isEditing() && pt) {
            return true;
        }

        view.requestFocus();
		SelectionModel selectionModel = view.getSelection();
		DrawContext pr = view.getPainter(63);
		// Both flags start true. A press in the band up to colLayout.endPixel clears armed, and
		// one at or above rowLayout.endPixel clears locked. canStart passes both flags to
		// scrollTo.
		armed = locked = true;
		boolean f = false;
		int type = 0;

		int x = getMouseX();
		int y = getMouseY();
		// The popup branch applies only when the selection holds ranges and no objects.
		if (view.getAdapter().isPopupTrigger() && selectionModel.countObjects() == 0 && selectionModel.getRangeCount() > 0) {

			int row = -1, col = -1;

			// A header band gives -1. A point in neither a band nor a cell returns at once, with
			// no change.
			if (x >= pr.clipRect.left && x <= pr.colLayout.endPixel) {
				col = -1;
			} else if (pr.colLayout.hitTest(x, cellPos, false)) {
				col = cellPos.getRow();
			} else {
				return true;
			}

			if (y <= pr.rowLayout.endPixel) {
				row = -1;
			} else if (pr.rowLayout.hitTest(y, cellPos, false)) {
				row = cellPos.getCol();
			} else {
				return true;
			}

			for (int i = 0; i < selectionModel.getRangeCount(); i++) {

				CellRange range = selectionModel.rangeAt(i);
				boolean fr = range.isFullRows();
				boolean fc = range.isFullColumns();
				// When both coordinates fall in cells, containment in any range counts. In a
				// header band only full-row or full-column ranges match. The first match sets the
				// type.
				if (col > -1 && row > -1) {

					if (col >= range.getTop() && col <= range.getBottom() && row >= range.getLeft() && row <= range.getRight()) {
						f = true;
						if (fr && fc) {
							type = 1000;
						} else if (fr) {
							type = 1002;
						} else if (fc) {
							type = 1001;
						} else {
							type = 1000;
						}
						break;
					}

				} else {
					if (fr && row >= range.getLeft() && row <= range.getRight()) {
						f = true;
						type = 1002;
						break;
					}
					if (fc && col >= range.getTop() && col <= range.getBottom()) {
						f = true;
						type = 1001;
						break;
					}
				}
			}
		}

		if (f) {

			// Selection changes are blocked, and only the context changes.
			view.getAdapter().setAllowChangeSelection(false);
			view.setContext(type);
		} else {

			if (x >= pr.clipRect.left && x <= pr.colLayout.endPixel) {
				dragRange.setColumnRange(0, 32767);
				cellPos.setRow(pr.colLayout.getVisibleEnd());
				armed = false;
			} else if (pr.colLayout.hitTest(x, cellPos, false)) {
				dragRange.setColumnIndex(cellPos.getRow());
			} else {
				return true;
			}

			if (y <= pr.rowLayout.endPixel) {
				dragRange.setRowRange(0, 0x3fffffff);
				cellPos.setCol(pr.rowLayout.getVisibleEnd());
				locked = false;
			} else if (pr.rowLayout.hitTest(y, cellPos, false)) {
				dragRange.setRowIndex(cellPos.getCol());
			} else {
				return true;
			}

			// With virtual rows, the press always replaces the selection, modifier keys are
			// ignored, and no context is set.
			if (View.isVirtualRows()) {

				view.setSelection(dragRange.getLeft(), dragRange.getTop(), dragRange.getRight(), dragRange.getBottom(), cellPos.getCol(), cellPos.getRow(), cellPos.getCol(), cellPos.getRow(), false);
			} else {

				boolean fr = dragRange.isFullRows();
				boolean fc = dragRange.isFullColumns();
				boolean replace = false;
				// Ctrl+Shift on a full-row or full-column range sets a selection flag instead of
				// changing ranges.
				if(isControlPressed() && isShiftPressed() && (fr || fc)) {
					if(fr) {
						if(fc) {
							selectionModel.setRowsSelected(true);
						} else {
							selectionModel.setColsSelected(true);
						}
					} else {
						selectionModel.setAllSelected(true);
					}
				} else {
					replace = true;
					// Ctrl or Shift with existing ranges keeps them. Shift extends with
					// setMaxBounds, and Ctrl adds dragRange and moves the active cell into it.
					// With no ranges, the press replaces the selection.
					if(isControlPressed() || isShiftPressed()) {
						if(selectionModel.getRangeCount() > 0) {
							replace = false;
							if(isShiftPressed()) {
								selectionModel.setMaxBounds(dragRange.getLeft(), dragRange.getTop());
							} else {
								selectionModel.addRangeItem(dragRange);
								selectionModel.selectCellAt(cellPos.getCol(), cellPos.getRow(), selectionModel.getRangeIndex());
							}
						}
					} else if(selectionModel.getRangeCount() != 1 || selectionModel.firstObject() != null) {
						// A plain press clears first when there are several ranges or an object is
						// selected.
						selectionModel.clear();
					}
                    if(replace) {
    					view.setSelection(dragRange.getLeft(), dragRange.getTop(), dragRange.getRight(), dragRange.getBottom(), cellPos.getCol(), cellPos.getRow(), cellPos.getCol(), cellPos.getRow(), true);
                    }
				}

				// The context is chosen from the final selection: both full flags or several
				// ranges, then full rows, full columns, any range, or none.
				if ((fr && fc) || selectionModel.getRangeCount() > 1) {
					view.setContext(1000);
				} else if (fr) {
					view.setContext(1002);
				} else if (fc) {
					view.setContext(1001);
				} else if (selectionModel.getRangeCount() > 0) {
					view.setContext(1000);
				} else {
					view.setContext(0);
				}
			}
		}
		return true;
	}

	@Override
	public boolean canStart() {
		View view = (View) getView();
		SelectionModel selectionModel = view.getSelection();
        boolean pt = view.getAdapter().getMouseComponent() instanceof TextAreaControl;
        // Dragging extends the selection only when it has ranges and no editor under the mouse is
        // in use.
        if((!((Controller) (super.controller)).isEditing() || !pt) && selectionModel.getRangeCount() != 0) {
            if(View.isVirtualRows())
                return true;
            CellPoint cellPoint = selectionModel.bottomRight.duplicate();
            view.getPainter(63).scrollTo(getMouseX(), getMouseY(), cellPoint, locked, armed);
            ((Controller) (super.controller)).moveCurExtent(cellPoint.getCol(), cellPoint.getRow(), true);
        }
        return true;
	}

	/**
	 * dragRange and cellPos are reused by every press.
	 */
	CellRange dragRange = new CellRange();
	CellPoint cellPos = new CellPoint();

	SelectionTracker(Controller controller) {
		// Uses flags 0 and starts active, through CellEditTool.
		super(controller, true);
	}

	SelectionTracker(Controller controller, short flags, boolean active) {
		super(controller, flags, active);
	}
}
