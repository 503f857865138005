/*
 * Tracks a new index for an object as either a non-negative index or one of three negative states:
 * -3 unset (the initial value), -1 unused, or -2 used.
 */
package com.calnodor.util;

public class IndexObj extends Obj {
	private int newIndex;
	
	public IndexObj() {
		newIndex = -3;
	}
	
	public int getNewIndex() {
		return newIndex;
	}
	
	public boolean isNewIndexDefined() {
		return newIndex >= 0;
	}
	
	public boolean isDefined() {
		return newIndex >= 0;
	}
	
	public boolean isNewIndexUnused() {
		return newIndex == -1;
	}
	
	public boolean isNewIndexUsed() {
		return newIndex == -2;
	}
	
	public boolean isNewIndexUnset() {
		return newIndex == -3;
	}
	
	public void setNewIndex(int i) {
		newIndex = i;
	}
	
	public void setNewIndexToUnused() {
		newIndex = -1;
	}
	
	public void setNewIndexToUnset() {
		newIndex = -3;
	}
	
	/**
	 * Only an unused object becomes used; a defined index or the unset state is left as it is.
	 */
	public void setNewIndexToUsed() {
		if (newIndex == -1)
			newIndex = -2;
	}
	
	public void setUsed() {
		setNewIndexToUsed();
	}

	/** Called when the array holding this object is finished; nothing to do here. */
	public void finish() {
	}

}
