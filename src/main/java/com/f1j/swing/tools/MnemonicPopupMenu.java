/*
 * A popup menu usable through MenuContainer that listens to its own visibility. Just before
 * showing, it asks MenuBuilder to update its items from commandHandler. On hiding or cancelling,
 * it has MenuBuilder clear accelerators. Item access goes through the popup's plain components, so
 * separators are counted and getItem returns null for any component that is not a menu item. Typed
 * keys without Alt are checked against the mnemonics of enabled, visible submenus before normal
 * popup handling.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MnemonicPopupMenu extends JPopupMenu
	implements MenuContainer, PopupMenuListener {
	public int depth;

	public ActionHandler commandHandler;

	public MnemonicPopupMenu() {
		addPopupMenuListener(this);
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

	/**
	 * Counts every component, separators included, so indexes match getComponent.
	 */
	public int getItemCount() {
		return getComponentCount();
	}

	/**
	 * Returns null for separators and other non-item components; callers must allow for that.
	 */
	public JMenuItem getItem(int index) {
		Component c = getComponent(index);
		if (c instanceof JMenuItem) {
			return (JMenuItem) c;
		} else {
			return null;
		}
	}

	public int getMenuComponentCount() {
		return getComponentCount();
	}

	public Component getMenuComponent(int index) {
		return getComponent(index);
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Items are refreshed before the popup is shown, so their state matches the handler when it
	 * appears.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		MenuBuilder.updateMenuItems(this, commandHandler);		
	}
		
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		MenuBuilder.clearAccelerators(this);
	}
	
	public void popupMenuCanceled(PopupMenuEvent e) {
		MenuBuilder.clearAccelerators(this);
	}
	
	public void processKeyEvent(KeyEvent e) {
	  // With Alt held, the event goes straight to JPopupMenu.
	  if ((e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
		 boolean isHandled = false;
		 	                        
		 // Check for mnemonic
	  	 if (e.getID() == KeyEvent.KEY_TYPED) {
		  	 char c = e.getKeyChar();
		  	 if (c != KeyEvent.CHAR_UNDEFINED) {
				// Scans from last to first without stopping, so each enabled, visible submenu
				// whose mnemonic matches the typed character, ignoring case, is clicked. Null
				// items from separators fail the instanceof test.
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
