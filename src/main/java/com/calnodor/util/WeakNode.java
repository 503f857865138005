package com.calnodor.util;

import java.lang.ref.WeakReference;

/**
 * The <b>WeakNode</b> class is a node in a linked list
 * where list entries are kept in weak references.
 *
 */
public class WeakNode extends WeakReference
{
	public WeakNode next;

	/**
	 * Constructor with target and next node.
	 */
	public WeakNode(Object target, WeakNode next1)
	{
		super(target);
		next = next1;
	}

	/**
	 * Drops cleared nodes and returns the first node with a contained target, or null.
	 */
	public WeakNode skipCleared()
	{
		// Unlinks cleared nodes further down the list. The recursion depth equals the remaining
		// list length.
		if (next != null)
			next = next.skipCleared();
		// A cleared node returns its successor, so callers must store the result as the new head.
		return get() == null ? next : this;
	}

	/**
	 * Returns null or the skipped WeakNode.
	 */
	public final static WeakNode skipCleared(WeakNode node)
	{
		return node == null ? null : node.skipCleared();
	}
}
