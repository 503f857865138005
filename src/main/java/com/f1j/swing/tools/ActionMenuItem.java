/*
 * A menu item that, on click, passes its command id, index and itself to a CommandHandler. It
 * builds its disabled icons lazily from the current icon and takes no space while hidden.
 */
package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionMenuItem extends JMenuItem implements ActionListener {
	public int commandId;
	public int index;
	public String text;
	public String tags[];
	public CommandHandler commandHandler;
	public KeyStroke accelerator;

	Icon disabledIcon;
	Icon disabledSelectedIcon;
	
	public ActionMenuItem(CommandHandler commandHandler, int commandId, int index, String text, char mnemonic, String tags[], KeyStroke accelerator, Icon icon) {
		super();
		
		this.commandHandler = commandHandler;		
		this.commandId = commandId;
		this.index = index;
		this.setText(text);
		this.text = text;
		this.setMnemonic(mnemonic);
		this.tags = tags;
		this.accelerator = accelerator;
		
		this.setIcon(icon);
				
		addActionListener(this);		
	}
	
	/**
	 * With no handler set, a click does nothing.
	 */
	public void actionPerformed(ActionEvent event) {
		if (commandHandler != null) {
			commandHandler.handleCommand(commandId, index, this);
		}
	}

	/**
	 * Built from this item on first use, then cached until setIcon installs a different icon.
	 */
	public Icon getDisabledIcon() {
 		if (disabledIcon == null) {
  			return disabledIcon = IconFactory.createDisabledIcon(this);
  		} else {
  			return disabledIcon;
  		}
  	}
    
	/**
	 * Same lazy cache as getDisabledIcon, kept for the disabled and selected state.
	 */
	public Icon getDisabledSelectedIcon() {
  		if (disabledSelectedIcon == null) {
  			return disabledSelectedIcon = IconFactory.createDisabledSelectedIcon(this);
  		} else {
  			return disabledSelectedIcon;
  		}
  	}		
  			
	/**
	 * Icons are compared by identity. Setting the same icon again keeps both cached disabled
	 * icons. A different icon drops them so they are rebuilt from the new one.
	 */
	public void setIcon(Icon icon) {
		if (icon != getIcon()) {
	    	disabledSelectedIcon = null;
			disabledIcon = null;
			super.setIcon(icon);
	    }
	}

    /**
     * A hidden item reports 0x0 so it leaves no gap in the menu's layout.
     */
    public Dimension getPreferredSize() {
        return isVisible()==true ? super.getPreferredSize() : new Dimension(0,0);
    }	
}
