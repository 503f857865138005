/*
 * Wraps one selected graphic object as a node of a singly linked list, and computes for a view the
 * object's handle region, offset by its painter node's bounds and cut to that node's clip.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.Rgn;
import com.calnodor.util.Obj;

class ObjectNode extends Obj {
	
	GRObject object;
	ObjectNode next;

	ObjectNode(GRObject object) {
		this.object = object;
	}

	ObjectNode copy() {
		return new ObjectNode(object);
	}
	
	void computeClipRegion(View view, Rgn region) {

		// Starts empty and stays so without a view, a painter node for the object or a controller.
		region.setRectRgn(0,0,0,0);
		if (view != null) {
			ControlNode control = view.getPainter(0).findNode(object);
			if (control != null && view.getController() != null) {
				object.addHandleRegion((Controller)view.getController(),region, 
					control.getLeft(),
					control.getTop());
				
				region.offset(
					control.bounds.left,
					control.bounds.top);

				region.intersect(control.getClip());
			}
		}
	}
}
