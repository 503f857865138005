package com.f1j.swing.data;

/**
 * Checks a value before an editable table stores it in a cell.
 */
abstract class CellEditGuard {
	/**
	 * Returns false to refuse the value; the cell then keeps its old value.
	 */
	abstract boolean validate(int row, int column, Object value);
}
