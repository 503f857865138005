/*
 * Lets callers set a minimum width, and get or replace the target container, without knowing the
 * panel class.
 */
package com.f1j.swing.tools;

import java.awt.Container;

public interface PanelHolder
{
	public void setMinWidth(int minWidth);
	public Container getTarget();
	public void setTarget(Container cont);
}
