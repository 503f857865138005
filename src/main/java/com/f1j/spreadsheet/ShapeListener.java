/*
 * Callbacks through which shapes are reset, graphic objects are added and removed, and text,
 * formulas and found text are applied, with boolean results.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.TextBuffer;

public interface ShapeListener extends Constants {

	void reset();

	boolean applyText(TextBuffer tb, boolean keepOldString);

    void addObject(GRObject object);
    
	void removeObject(GRObject object);

	boolean findText(String location, int hitType);
    
    boolean applyFormula(TextBuffer formula, boolean select);
}
