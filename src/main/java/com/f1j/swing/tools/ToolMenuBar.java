/*
 * Presents a menu bar as a MenuContainer whose items are its menus. addItem adds nothing and
 * returns null, addSeparator does nothing, and getDepth reports -1.
 */
package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ToolMenuBar extends JMenuBar implements MenuContainer {
	public Menu addMenu(Menu menu) {
		return (Menu) add(menu);
	}

	public JMenuItem addItem(JMenuItem menuItem) {
		return null;
	}

	public void addSeparator() {}

	public int getItemCount() {
		return getMenuCount();
	}

	public JMenuItem getItem(int index) {
		return getMenu(index);
	}

	public int getMenuComponentCount() {
		return getComponentCount();
	}

	public Component getMenuComponent(int index) {
		return getComponent(index);
	}

	public int getDepth() {
		return -1;
	}
}
