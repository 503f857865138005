/*
 * A JMenu usable through MenuContainer that listens to its own open and close events. Opening asks
 * MenuBuilder to update its items from commandHandler and takes focus. Closing or cancelling has
 * MenuBuilder clear accelerators. Typed keys without Alt are matched against the mnemonics of
 * enabled, visible submenus before normal JMenu key handling.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class Menu extends JMenu
	implements MenuContainer, MenuListener {
	/**
	 * Nesting level, set from outside and returned by getDepth.
	 */
	public int depth;

	public ActionHandler commandHandler;

	public Menu() {
		addMenuListener(this);
	}

	public Menu addMenu(Menu menu) {
		return (Menu) add(menu);
	}

	public JMenuItem addItem(JMenuItem menuItem) {
		return add(menuItem);
	}

	public void addSeparator() {
		super.addSeparator();
	}

	public int getItemCount() {
		return super.getItemCount();
	}

	public JMenuItem getItem(int index) {
		return super.getItem(index);
	}

	public int getMenuComponentCount() {
		return super.getMenuComponentCount();
	}

	public Component getMenuComponent(int index) {
		return super.getMenuComponent(index);
	}

	public int getDepth() {
		return depth;
	}

	public void menuSelected(MenuEvent e) {
		MenuBuilder.updateMenuItems(this, commandHandler);
		// Focus lets the menu receive the typed keys that processKeyEvent checks against
		// mnemonics.
		requestFocus();
	}
	
	public void menuDeselected(MenuEvent e) {
		// Leaving or cancelling the menu clears the accelerators set up by MenuBuilder.
		MenuBuilder.clearAccelerators(this);
	}
	
	/**
	 * Same accelerator clearing as menuDeselected.
	 */
	public void menuCanceled(MenuEvent e) {
		MenuBuilder.clearAccelerators(this);
	}
	
	public void processKeyEvent(KeyEvent e) {		
		
  // Alt combinations skip the mnemonic check and go straight to JMenu.
  if ((e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
	 boolean isHandled = false;
	 	                        
	 // Check for mnemonic
  	 if (e.getID() == KeyEvent.KEY_TYPED) {
	  	 char c = e.getKeyChar();
	  	 if (c != KeyEvent.CHAR_UNDEFINED) {
			// Items are scanned from last to first and there is no break, so every matching
			// submenu is clicked. Matching ignores case, so typing 'f' opens a submenu with
			// mnemonic 'F'.
			for (int i = getItemCount(); i-- > 0; ) {
				JMenuItem item = getItem(i);
				if (item instanceof JMenu) {
					JMenu menu = (JMenu)item;
					if (Character.toUpperCase((char)menu.getMnemonic()) == 
						Character.toUpperCase(c) && 
						menu.isEnabled() && 
						menu.isVisible()) 
					{
						menu.doClick();
						isHandled = true;
					}
                   	}
               }
            }
         }
         
    	 // Not handled, pass to super
 	   if (isHandled == false) {
         super.processKeyEvent(e);
   	   }
    } else {
         super.processKeyEvent(e);
    }
 }
}
