/*
 * Carries the component tied to an error plus either a row number or an underlying Throwable. Each
 * setError form clears the other detail, setting cause to null or row to -1, so hasCause tells
 * which kind of error is held.
 */
package com.f1j.swing.tools;

import javax.swing.JComponent;

public class ComponentException extends Throwable  {
	private JComponent component;
	private Throwable cause;
	private int row = -1;

	public ComponentException(JComponent component,int row) {
		setError(component,row);
	}

	public ComponentException(JComponent component,Throwable cause) {
		setError(component,cause);
	}

	public JComponent getComponent() {
		return component;
	}

	public Throwable getThrowable() {
		return cause;
	}

	public int getRow() {
		return row;
	}

	public void setError(JComponent component,int row) {
		setComponent(component);

		this.cause = null;
		this.row = row;
	}

	public void setError(JComponent component,Throwable cause) {
		setComponent(component);

		this.cause = cause;
		this.row = -1;
	}

	public boolean hasCause() {
		return cause != null;
	}

	public void setComponent(JComponent component) {
		this.component = component;
	}
}
