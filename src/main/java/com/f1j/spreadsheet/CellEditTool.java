/*
 * Handles a mouse press on a sheet view. isEnabled maps the mouse to a cell point with scrollTo
 * and checks the point against the fixed header bands. When the horizontal scroll bar option is on
 * and the press is in a header band, it asks for new header text through the adapter's editText
 * and applies that text through the controller's ActionHandler. Otherwise, when the object feature
 * is active and the press is inside the grid but outside both bands, it starts a cell edit. canEnd
 * runs format painting and shows any error.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.MouseInteraction;
import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;

class CellEditTool extends MouseInteraction {

	@Override
	public boolean isEnabled() {
		// Both coordinates start at -1. After scrollTo, a row above -1 selects column-header text,
		// a column above -1 selects row-header text, and both still at -1 select the top-left
		// corner text.
		CellPoint cp = new CellPoint(-1, -1);
		View view = (View) getView();
		Controller controller = (Controller) view.getController();
		SheetViewInfo sheetInfo = view.getSheetViewInfo();
		DrawContext drawContext = view.getPainter(63);
		Sheet sheet = view.getSheet();
		drawContext.scrollTo(getMouseX(), getMouseY(), cp, false, false);
		boolean inRect = getMouseX() <= drawContext.colLayout.lastPixel && getMouseY() <= drawContext.rowLayout.lastPixel;
		// The fixed bands are half-open: beginPixel is included and fixedEnd is excluded. inRect
		// only caps the point at the last drawn pixel on each axis.
		boolean inCol = (getMouseX() >= drawContext.colLayout.beginPixel && getMouseX() < drawContext.colLayout.fixedEnd);
		boolean inRow = (getMouseY() >= drawContext.rowLayout.beginPixel && getMouseY() < drawContext.rowLayout.fixedEnd);
		if (sheetInfo.isShowHScrollBar() && (inCol | inRow) && inRect) {

			if (sheet.isEnableProtection()) {
				view.showError((short) 30);
			} else {
				try {
					RscBase f1res = Resources.getResources(view.getGroup(), view.getAdapter().getUILocale());
					String cellName = f1res.getResourceText(23); 
					// The same three-way choice picks the text to change at the end of the method,
					// so the dialog opens on the value it will replace.
					String curVal = (cp.getRow() > -1) ? sheet.getColText(cp.getRow()) : (cp.getCol() > -1 ? sheet.getRowText(cp.getCol()) : sheet.getTopLeftText());
					String text = view.getAdapter().editText(cellName, curVal, 4, 50, -1, -1);
					if (text != null) {
						// A null result means the dialog was left and nothing changes. An empty
						// entry is turned into null so the handler receives null rather than an
						// empty string.
						if (text.length() == 0) {
							text = null;
						}
						ActionHandler action = controller.getAction();
						if (cp.getRow() > -1) {
							action.setColText(cp.getRow(), text);
						} else if (cp.getCol() > -1) {
							action.setRowText(cp.getCol(), text);
						} else {
							action.setTopLeftText(text);
						}
					}
				} catch (F1Exception ee) {
					view.showError(ee);
				}
			}
		} else if (sheetInfo.isObjectFeatureActive()) {
			// A cell edit starts only for a point inside the grid area and outside both header
			// bands.
			if (inRect && !inCol && !inRow) {
				controller.startEdit(false, true, false, 0, null);
			}
		}
		// The method returns true on every path, including after an error has been shown.
		return true;
	}

	@Override
	public boolean isDragging() {
		View view = (View) getView();
		int x = getMouseX();
		int y = getMouseY();
		DrawContext pr = view.getPainter(63);
		// All four bounds are inclusive, from baseOffset to lastPixel on each axis.
		return (x >= pr.colLayout.baseOffset && x <= pr.colLayout.lastPixel && y >= pr.rowLayout.baseOffset && y <= pr.rowLayout.lastPixel);
	}

	@Override
	public boolean canEnd() {
		// Both failures are reported to the view and make the method return false. An
		// out-of-memory error is reported as an F1Exception with code 3.
		try {
			((Controller) controller).doFormatPaint(true);
		} catch (OutOfMemoryError outofmemoryerror) {
			getView().showError(new F1Exception((short) 3));
			return false;
		} catch (F1Exception f1exception) {
			getView().showError(f1exception);
			return false;
		}
		return true;
	}

	/**
	 * Uses flags 0.
	 */
	CellEditTool(Controller controller, boolean active) {
		this(controller, (short) 0, active);
	}

	CellEditTool(Controller c, short flags, boolean active) {
		super(c, flags, active);
	}
}
