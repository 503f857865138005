/*
 * Builds a fixed, ordered list of report level nodes from the records a visitor sees in the
 * sheet's binding, then answers per-index questions about their insert, update and delete events.
 * The node array is filled once in the constructor and does not change afterward. ReportLevelNode
 * reads it through nodesOf to merge ranges across levels.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.CellRange;

import java.util.Enumeration;
import java.util.Vector;

public class ReportCursor {

	private ReportSheet model;

	private ReportLevelNode[] nodes;


	public ReportCursor(final ReportSheet model) {
		this.model = model;
		// The visitor gathers nodes in a Vector while accept runs and then copies them into the
		// array.
		this.nodes = new ReportTreeVisitor() {

			private final Vector list = new Vector();

			ReportLevelNode[] collect() {
				model.getBinding().accept(this);
				ReportLevelNode[] result = new ReportLevelNode[list.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (ReportLevelNode) list.get(i);
				}
				return result;
			}

			private ReportLevelNode newNode(CellView to) {
				return new ReportLevelNode(ReportCursor.this, to);
			}

			// Matches views by identity, so equal but distinct views get separate nodes.
			private ReportLevelNode findNode(CellView to) {
				Enumeration items = list.elements();
				while (items.hasMoreElements()) {
					ReportLevelNode node = (ReportLevelNode) items.nextElement();
					if (node.getTarget() == to) {
						return node;
					}
				}
				return null;
			}

			// Inserts before the first node whose target the new node does not accept.
			private void insertSorted(ReportLevelNode node) {
				// Example: with targets A, B and C, where the new target accepts A and B but not
				// C, the scan stops at C and the node goes in at index 2.
				int i = 0;
				Enumeration items = list.elements();
				while (items.hasMoreElements()) {
					ReportLevelNode occupied = (ReportLevelNode) items
							.nextElement();
					if (node.getTarget().accepts(occupied.getTarget())){
						i++;
					} else {
						break;
					}
				}
				list.insertElementAt(node, i);
			}

			private ReportLevelNode nodeFor(CellRecord record) {
				CellView key = record.getView();
				ReportLevelNode node = findNode(key);
				if (node == null) {
					insertSorted(node = newNode(key));
				}
				return node;
			}

			// Only active records count, and for each view a kind of event keeps the last record
			// seen.
			public boolean visitInsert(final CellRecord record) {
				if (record.isActive()) {
					nodeFor(record).setInsertEvent(record);
				}
				return true;
			}

			public boolean visitDelete(final CellRecord record) {
				if (record.isActive()) {
					nodeFor(record).setDeleteEvent(record);
				}
				return true;
			}

			public boolean visitUpdate(final CellRecord record) {
				if (record.isActive()) {
					nodeFor(record).setUpdateEvent(record);
				}
				return true;
			}

		}.collect();
	}

	private ReportLevelNode lastNode() {
		int len = getCount();
		return len > 0 ? this.nodes[len - 1] : null;
	}

	private ReportLevelNode nodeAt(int i) {
		return this.nodes[i];
	}

	public int getCount() {
		return this.nodes.length;
	}

	public String getLabel(int i) {
		return nodeAt(i).getLabel();
	}

	public boolean hasInsert(int i) {
		return nodeAt(i).hasInsertEvent();
	}

	public boolean hasUpdate(int i) {
		return nodeAt(i).hasUpdateEvent();
	}

	/**
	 * The range is merged from the last node back to node i; see computeValue.
	 */
	public CellRange getValue(int i) {
		return nodeAt(i).computeValue();
	}

	public CellRange getUpdateValue(int i) {
		CellRecord evt = nodeAt(i).getUpdateEvent();
		return (evt != null) ? evt.getRange() : null;
	}

	public CellRange getInsertValue(int i) {
		CellRecord evt = nodeAt(i).getInsertEvent();
		return (evt != null) ? evt.getRange() : null;
	}

	/**
	 * Looks only at the last node; returns false when there are no nodes.
	 */
	public boolean hasDeletePending() {
		ReportLevelNode last = lastNode();
		return last != null && (last.getDeleteEvent() != null);
	}


	static ReportLevelNode[] nodesOf(ReportCursor cursor){
		return cursor.nodes;
	}

	static ReportLevelNode lastNodeOf(ReportCursor cursor){
		return cursor.lastNode();
	}

	static ReportSheet modelOf(ReportCursor cursor){
		return cursor.model;
	}

}
