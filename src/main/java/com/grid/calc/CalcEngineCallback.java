/*
 * Receives a VirtualReference result through its single method.
 */
package com.grid.calc;

import com.f1j.spreadsheet.VirtualReference;

public interface CalcEngineCallback {
	void onResult(VirtualReference result);
}
