/*
 * Holds the latest insert, update and delete record for one view in a ReportCursor and merges
 * their ranges with those of the nodes after it in the cursor's order.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.CellRange;

class ReportLevelNode {
		
	private final CellView node;
	private CellRecord insertEvent;
	private CellRecord updateEvent;
	private CellRecord deleteEvent;
	private final ReportCursor owner;

	ReportLevelNode(final ReportCursor cursor, final CellView node) {
		this.owner = cursor;
		this.insertEvent = null;
		this.updateEvent = null;
		this.deleteEvent = null;
		this.node = node;
	}

	CellRecord getDeleteEvent() {
		return deleteEvent;
	}

	CellRecord getInsertEvent() {
		return insertEvent;
	}

	CellRecord getUpdateEvent() {
		return updateEvent;
	}

	boolean hasDeleteEvent() {
		return  (deleteEvent != null);
	}

	boolean hasUpdateEvent() {
		return (updateEvent != null);
	}

	boolean hasInsertEvent()  {		
		return  (insertEvent != null);
	}

	CellView getTarget() {
		return node;
	}

	String getLabel() {
		return node.getName().toString();
	}

	/**
	 * The first event starts a new CellRange from its range, and each later event is unioned into
	 * that same object.
	 */
	CellRange mergeEvent(CellRange initialValue, CellRecord event) {
		if (initialValue == null) {
			initialValue = new CellRange(event.getRange());
		} else {
			initialValue.union(initialValue, event.getRange());
		}
		return initialValue;
	}

	// Merges the events of the nodes from index "to" downwards until this node is reached.
	CellRange accumulate(int to, CellRange initialValue) {
		// Example: for nodes A, B and C, computing on B merges C's events, then B's, and stops, so
		// A is never reached. Each node adds its insert, then its delete, then its update range.
		int from = to;
		if (from >= 0) {
			ReportLevelNode current = ReportCursor.nodesOf(owner)[from];
			CellRecord event;
			if (current.hasInsertEvent()) {
				event = current.getInsertEvent();
				initialValue = mergeEvent(initialValue, event);
			}
			if (current.hasDeleteEvent()) {
				event = current.getDeleteEvent();
				initialValue = current.mergeEvent(initialValue, event);
			}
			if (current.hasUpdateEvent()) {
				event = current.getUpdateEvent();
				initialValue = current.mergeEvent(initialValue, event);
			}
			if (current != ReportLevelNode.this) {
				initialValue = accumulate(from - 1, initialValue);
			}
		}
		return initialValue;
	}

	/**
	 * Starts at the last index, so the result covers this node and every node after it. Returns
	 * null when none of them has an event or the union is invalid.
	 */
	CellRange computeValue() {
		int mark = owner.getCount() - 1;
		ReportCursor.lastNodeOf(owner);
		CellRange value = accumulate(mark, null);
		return (value != null && !value.isInvalid()) ? value : null;
	}

	void setInsertEvent(CellRecord evt) {
		insertEvent = evt;
	}

	void setUpdateEvent(CellRecord evt) {
		updateEvent = evt;
	}

	void setDeleteEvent(CellRecord evt) {
		deleteEvent = evt;
	}

}
