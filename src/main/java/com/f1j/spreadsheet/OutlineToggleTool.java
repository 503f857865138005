/*
 * Handles clicks in the outline bands above the column headers and to the left of the row headers.
 * activate first checks that the sheet supports the feature, then maps the mouse to a cell and an
 * outline level. A click on an outline button at that button's own level toggles the group. A
 * click in the band that hits no cell collapses every group to the clicked level. isDragging
 * claims any point left of or above the grid.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;

class OutlineToggleTool extends MouseInteraction {

	@Override
	public boolean activate() {

		View view = (View) getView();
		Controller c = (Controller) view.getController();
		SheetImpl sheet = (SheetImpl) view.getSheet();
        try {
    		// An unsupported feature shows error 71 and changes nothing.
    		if(!sheet.supportsFeature(0x40000000)) {
    			view.showError((short) 71);
    		} else if(!c.isEditing()) {
    			view.requestFocus();
    			view.getSelection();
    			DrawContext pr = view.getPainter(63);
    			int mx = getMouseX();
    			int my = getMouseY();
    			// The reset means a click that scrollTo cannot map leaves -1, which selects the
    			// collapse branch.
    			hitPos.setPosition(-1, -1);
    			pr.scrollTo(mx, my, hitPos, false, false);
    			// This is the band above the grid. The column found is read from hitPos.row.
    			if(mx >= pr.colLayout.baseOffset && my < pr.rowLayout.baseOffset) {
    				// outline level from the pixel offset within the outline band
    				int level = (my - pr.rowLayout.anchorPos - 2) / 13;
    				if(hitPos.row >= 0) {
    					short state = sheet.colOutlines.outlineStateAt(hitPos.row);
    					// The group toggles only at its own level and with a nonzero state. State
    					// 1 is passed to toggleOutline as true.
    					if(level == sheet.getColOutlineLevel(hitPos.row) && state != 0) {
    						int index = sheet.colOutlines.toggleOutline(hitPos.row, state == 1);
    						sheet.refreshLayout(false, true);
    						// After toggling from state 2, the view is repainted and then scrolled
    						// to the index returned and to the clicked column. Each scroll happens
    						// only when startPaint succeeds.
    						if(state == 2) {
    							if(view.startPaint(null, 63)) {
    								view.endPaint();
    								pr.colLayout.scrollIfOutside(index);
    								if(view.startPaint(null, 63)) {
    									view.endPaint();
    									pr.colLayout.scrollIfOutside(hitPos.row);
    								}
    							}
    						}
    					}
    				} else {
    					sheet.colOutlines.collapseTo(level);
    					sheet.refreshLayout(false, true);
    				}
    			} else if(my >= pr.rowLayout.baseOffset && mx < pr.colLayout.baseOffset) {
    				int level = (mx - pr.colLayout.anchorPos - 2) / 13;
    				if(hitPos.col >= 0) {
    					short state = sheet.rowOutlines.outlineStateAt(hitPos.col);
    					if(level == sheet.getRowOutlineLevel(hitPos.col) && state != 0) {
    						int index = sheet.rowOutlines.toggleOutline(hitPos.col, state == 1);
    						sheet.refreshLayout(false, true);
    						if(state == 2) {
    							if(view.startPaint(null, 63)) {
    								view.endPaint();
    								pr.rowLayout.scrollIfOutside(index);
    								if(view.startPaint(null, 63)) {
    									view.endPaint();
    									pr.rowLayout.scrollIfOutside(hitPos.col);
    								}
    							}
    						}
    					}
    				} else {
    					sheet.rowOutlines.collapseTo(level);
    					sheet.refreshLayout(false, true);
    				}
    			}
    		}
        }
        catch(Throwable t) {
        }
		// The context is cleared on every path, including after a throwable, which the empty catch
		// swallows.
		getView().setContext(Constants.eContextNone);
		return true;
	}

	@Override
	public boolean isDragging() {
		View view = (View) getView();
		return getMouseX() < view.getPainter(63).colLayout.baseOffset || getMouseY() < view.getPainter(63).rowLayout.baseOffset;
	}

	/**
	 * Reused across clicks and reset at the start of each one.
	 */
	CellPoint hitPos;

	OutlineToggleTool(Controller controller) {
		super(controller, (short) 0, false);
		hitPos = new CellPoint();
	}
}
