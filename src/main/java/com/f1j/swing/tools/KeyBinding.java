/*
 * Maps key events to command numbers using a key table string loaded from resources in
 * four-character entries. Each entry has the command in its first character, flags in its second,
 * and key characters after that, read at 2 plus offset. Flag 0x20 marks a virtual-key entry, and
 * the low three bits hold the modifier class built by classOf. handleKeyEvent tries the typed
 * character first, then the key code. It asks the ActionHandler through updateTool whether the
 * command is selectable before running it. findKeyStroke works in reverse, turning a table entry
 * back into a KeyStroke.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.calnodor.util.Group;
import com.calnodor.util.KeyTableBase;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class KeyBinding
	extends KeyTableBase {
	protected Group group;

	protected Resources resources;

	protected static String keyNames[] = new String[256];

	protected static char separator;
	
	public ActionHandler commandHandler;
	
	public KeyBinding(Group g, ActionHandler commandHandler, Resources resources, int rcid) {
		super(resources.getResource((short) 8, rcid), (short)0);
		this.commandHandler = commandHandler;
		this.resources = resources;
		this.group = g;
		// separator is static, so each new KeyBinding overwrites the value shared by all
		// instances.
		this.separator = resources.getChar(685);
	}
	
  /**
   * keycode is matched against an entry's first character, the slot find returns as the command.
   * Only virtual-key entries (0x20) count. The first match without flag 0x10 wins at once;
   * otherwise the last match with 0x10 is used. The result is null when no entry matches.
   */
  public KeyStroke findKeyStroke(int keycode) {
    int p = -1;
    for (int i = 0; i < table.length(); i += 4) {
      if (table.charAt(i) == keycode) {
        char mods = table.charAt(i + 1);
        if ((mods & 0x20) != 0) {
          p = i;
          if ((mods & 0x10) == 0) {
            break;
          }
        }
      }
    }
    if (p >= 0) {
      char mods = table.charAt(p + 1);
      if ((mods & 0x10) == 0) {
		// The key character at the active offset becomes the KeyStroke's key code, and the low
		// flag bits are turned into AWT modifiers.
		return KeyStroke.getKeyStroke((int)table.charAt(p + 2 + offset), toF1Modifiers(mods));        
      } else {
		return KeyStroke.getKeyStroke((int)table.charAt(p + 2 + offset), toF1Modifiers(mods));                
      }
    } else {
      return null;
    }
  }		

	/**
	 * The command bound to a virtual key with the given AWT modifiers, or 0. Key entries carry
	 * flag 0x20; the low three flag bits are the modifier class.
	 */
	protected int findChar(int keyCode, int modifierMask) {
		return find(keyCode, classOf(modifierMask), true);
	}

	/**
	 * The command bound to a typed character with the given AWT modifiers, or 0. Character
	 * entries lack flag 0x20.
	 */
	protected int findCode(char keyChar, int modifierMask) {
		return find(keyChar, classOf(modifierMask), false);
	}

	private int find(int key, int modifierClass, boolean virtualKey) {
		// i + 3 < length keeps the scan inside whole four-character entries. The first entry whose
		// kind, modifier class and key all match wins.
		for (int i = 0; i + 3 < table.length(); i += 4) {
			char flags = table.charAt(i + 1);
			if (((flags & 0x20) != 0) == virtualKey && (flags & 7) == modifierClass
					&& table.charAt(i + 2 + offset) == key) {
				return table.charAt(i);
			}
		}
		return 0;
	}

	/**
	 * Alt, Ctrl and Shift map to bits 2, 1 and 4. For example, Ctrl+Shift gives 1|4 = 5, which
	 * must equal an entry's flags & 7 exactly.
	 */
	protected int classOf(int modifierMask) {
		int c = 0;
		if ((modifierMask & KeyEvent.ALT_MASK) != 0) {
			c |= 2;
		}
		if ((modifierMask & KeyEvent.CTRL_MASK) != 0) {
			c |= 1;
		}
		if ((modifierMask & KeyEvent.SHIFT_MASK) != 0) {
			c |= 4;
		}
		return c;
	}

	/**
	 * Inverse of classOf: class 5 gives CTRL_MASK|SHIFT_MASK.
	 */
	protected int toF1Modifiers(int modifierMask) {
		int c = 0;
		if ((modifierMask & 2) != 0) {
			c |= KeyEvent.ALT_MASK;
		}
		if ((modifierMask & 1) != 0) {
			c |= KeyEvent.CTRL_MASK;
		}
		if ((modifierMask & 4) != 0) {
			c |= KeyEvent.SHIFT_MASK;
		}
		return c;
	}

	public boolean handleKeyEvent(KeyEvent keyEvent) {
		boolean handled = false;
		CommandEvent menuGlobals = null;

		if (commandHandler != null) {
		
			int modifierMask = keyEvent.getModifiers();
			int eventID = keyEvent.getID();
			
			// Unicode char
			if (!handled && eventID == KeyEvent.KEY_PRESSED) {
				
				int command = 0;

				// Unicode character
				char keyChar = keyEvent.getKeyChar();					
				if (keyChar != KeyEvent.CHAR_UNDEFINED) {
					// Collect data for menu item update	
		  	  		command = keyChar >= ' ' ? findCode(keyChar, modifierMask) : 0;
					if (command != 0) {
						menuGlobals = commandHandler == null ? null : new CommandEvent();	
						menuGlobals.kind = command;
						menuGlobals.text = "";
						menuGlobals.mnemonic = 0;
						menuGlobals.selectable=false;
						menuGlobals.defaultSelected = true;		
						commandHandler.updateTool(menuGlobals, null);
						// updateTool may set selectable to true; the command runs only then, yet
						// the key still counts as handled, so a bound but disabled command
						// consumes it.
						if (menuGlobals.selectable) {						
							commandHandler.handleCommand(command, 0, null);
						}
						handled = true;
					}
				}	
					
  				// Not handled, check Java key code
				if (!handled) {
			
					int keyCode = keyEvent.getKeyCode();
					if (keyCode != KeyEvent.VK_UNDEFINED) {
												
						command = findChar(keyCode, modifierMask);						
						
						if (command == 0) {
							// With no virtual-key entry, the key code is retried as a character
							// entry when it lies outside VK_A..95 or when Ctrl is held.
							if (keyCode < KeyEvent.VK_A || keyCode > 95 || ((modifierMask & KeyEvent.CTRL_MASK)!=0)) {  
								command = findCode((char)keyCode, modifierMask);
							}
						}
							
						if (command != 0) {							
							menuGlobals = commandHandler == null ? null : new CommandEvent();	
							menuGlobals.kind = command;
							menuGlobals.text = "";
							menuGlobals.mnemonic = 0;
							menuGlobals.selectable=false;
							menuGlobals.defaultSelected = true;		
							commandHandler.updateTool(menuGlobals, null);
							if (menuGlobals.selectable) {						
								commandHandler.handleCommand(command, 0, null);
							}
							handled = true;
						}
					}
				} // handled		
			} // pressed
		} // command handler
		return handled;
   	}   			
}
