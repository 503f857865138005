/*
 * Selection tool that follows a hyperlink under the mouse on a plain click and supplies the link's
 * tooltip text.
 */
package com.f1j.spreadsheet;

class HyperlinkTool extends SelectionTracker {
	public boolean activate(){
		boolean rv;
		rv=super.activate();
		// A link is followed only for a button other than 3, with no Control or Shift and no popup
		// trigger; activation then reports true.
		if (controller.getAdapter().getMouseButton() != 3 
				&& !isControlPressed() && !isShiftPressed() && !getView().getAdapter().isPopupTrigger()){
			View view = (View) getView();
			if (view.isHyperlink(getMouseX(), getMouseY())){
				view.followHyperlink();
				rv = true;
			}
		}
		return rv;
	}
	public boolean canStart(){
		return true;
	}
	public boolean isDragging() {
		View view = (View) getView();
		boolean rv; 
		rv = super.isDragging() && view.isHyperlink(getMouseX(), getMouseY());
		setType((short) 12);
		return rv;
	}
	public String getLabel(){
		try {
			return ((View) getView()).getHyperlinkToolTipText();
		} catch (com.calnodor.util.F1Exception e) {
			return null;
		}
	}
	HyperlinkTool(Controller _controller) {
		super(_controller, (short) 12, false);
	}
}
