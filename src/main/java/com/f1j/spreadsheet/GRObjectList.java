package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

//==============================================================================

/**
 * The sheet holds a collection of drawing objects. This is implemented
 * as a doubly linked list. New objects are appended at the end of the chain. Objects
 * can be moved from their current place to either the front or the end of the chain. <p>
 *
 * In addition, each object is assigned an id. New ids are looked up starting with 1
 * and wrap around past 0xffff.<p>
 */
public class GRObjectList {
	/**
	 * Ids are handed out from 1 and stay within 1..0xffff.
	 */
	GRObjectList(SheetImpl sheet) {
		this.sheet = sheet;
		nextId = 1;
	}
	
	/**
	 * Objects whose copyTo returns null are skipped. Copies keep their source ids and the source's
	 * nextId, so later ids do not collide with copied ones.
	 */
	void copyFrom(GRObjectList src, CopyContext cc) throws F1Exception {
		clearAll();
		for (GRObject p = src.firstObject; p != null; p = p.nextObject) {
			GRObject o = p.copyTo(sheet, cc);
			if (o != null) {
				append(o);
				o.objectId = p.objectId;
			}
		}
		nextId = src.nextId;
	}

	void computeBounds(CellRange range) {
		// Starts from an inverted range so any object widens it. With no objects top stays above
		// bottom, and the result becomes all -1.
		range.setRange(1073741824, 32768, -1, -1);
		for (GRObject p = firstObject; p != null; p = p.nextObject) {
			if (p.m_pos.getTop() < range.getTop()) range.setTop(p.m_pos.getTop());
			if (p.m_pos.getBottom() > range.getBottom()) range.setBottom(p.m_pos.getBottom());
			if (p.m_pos.getLeft() < range.getLeft()) range.setLeft(p.m_pos.getLeft());
			if (p.m_pos.getRight() > range.getRight()) range.setRight(p.m_pos.getRight());
		}
		if (range.getTop() > range.getBottom()) range.setRange(-1, -1, -1, -1);
	}

	void clearAll() {
		while (firstObject != null) {
			remove(firstObject);
		}
	}

	/**
	 * Links the object at the end of the chain
	 */
	public void append(GRObject object) {
		if ((object.prevObject = lastObject) != null) {
			lastObject.nextObject = object;
		} else {
			firstObject = object;
		}
		lastObject = object;
		count++;
	}

	/** An object made by a click with no drag has no size: it is dropped from the sheet. */
	void finishCreate(GRObject object) {
		remove(object);
	}

	/**
	 * Unlinks the object
	 * @param object GRObject
	 */
	public void remove(GRObject object) {
		// count drops here. Callers that relink the object, such as moveToFront, must restore it.
		object.prepareDraw();
		count--;
		GRObject prev = object.prevObject;
		GRObject next = object.nextObject;
		object.prevObject = object.nextObject = null;
		if (next != null) {
			next.prevObject = prev;
		} else {
			lastObject = prev;
		}
		if (prev != null) {
			prev.nextObject = next;
		} else {
			firstObject = next;
		}
	}

	/**
	 * Calls object.delete().
	 * @param object GRObject
	 */
	void deleteObject(GRObject object) {
		object.delete();
	}

	void moveToEnd(GRObject object) {
		if (lastObject != object) {
			remove(object);
			append(object);
		}
	}

	/**
	 * Is object at the end of the chain?
	 * @param object GRObject
	 * @return boolean
	 */
	boolean isLast(GRObject object) {
		return lastObject == object;
	}

	/**
	 * The object is not first, so another element remains and firstObject is non-null after
	 * remove. count++ undoes remove's decrement.
	 */
	void moveToFront(GRObject object) {
		if (firstObject != object) {
			remove(object);
			object.nextObject = firstObject;
			firstObject.prevObject = object;
			firstObject = object;
			count++;
		}
	}

	/**
	 * Returns the object itself if it is linked here, otherwise null.
	 */
	GRObject indexOf(GRObject object) {
		GRObject p;
		for (p = firstObject; p != object && p != null; p = p.nextObject);
		return p;
	}

	GRObject findById(int id) {
		GRObject p;
		for (p = firstObject; p != null && p.objectId != id; p = p.nextObject);
		return p;
	}

	GRObject findByName(String name) {
		GRObject p;
		for (p = firstObject; p != null && (p.objectName == null || !p.objectName.equals(name)); p = p.nextObject);
		return p;
	}

	void resetKeys() {
		for (GRObject p = firstObject; p != null; p = p.nextObject) {
			p.tempFlags = 0;
		}
	}

	/**
	 * Skips ids already in use. Past 0xffff it wraps to 1, so 0 is never returned. With all 0xffff
	 * ids taken the loop does not end, so isFull is checked first. The id handed out is passed
	 * over, so a child that left the list for a group does not see its id handed out again.
	 */
	int getNextId() {
		while (findById(nextId) != null) {
			if ((++nextId & 0xffff0000) != 0) nextId = 1;	// wrap around if necessary
		}
		int id = nextId;
		if ((++nextId & 0xffff0000) != 0) nextId = 1;	// wrap around if necessary
		return id;
	}

	boolean isFull() {
		return count >= 0xffff;
	}

	// members
	SheetImpl sheet;
	GRObject firstObject;
	GRObject lastObject;
	int count;
	int nextId;				// next object id
}
