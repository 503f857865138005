/*
 * Menu operations shared by Menu and MnemonicPopupMenu, so a submenu or a popup can be handed to
 * MenuBuilder alike.
 */
package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.JMenuItem;

public interface MenuContainer {
	public Menu addMenu(Menu menu);

	public JMenuItem addItem(JMenuItem menuItem);

	public void addSeparator();

	public int getItemCount();

	public JMenuItem getItem(int index);

	public int getMenuComponentCount();

	public Component getMenuComponent(int index);

	public int getDepth();
}
