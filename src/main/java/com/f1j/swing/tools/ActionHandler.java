package com.f1j.swing.tools;

import java.awt.Component;

/** Implemented by any user of MenuBuilder. */
public interface ActionHandler extends CommandHandler
  {
/**
 * Invoke the command corresponding to the given
 * menu <i>code</i> and item <i>index</i>.
 */
	boolean handleCommand(int code, int index, Component owner);

/**
 * Apply any state information necessary to
 * the item spec and menu item thus created.
 */
	boolean updateTool(ToolSpec spec, Component item);

/**
 * End the menu update that began with prepareCommand().
 */
	void releaseCommand(int groupId);

/** Count the items generated for the given code. */
	int getMaxItems(int groupId);

/** Begin to update the menu with the given depth.
  * To update menu items use <code>updateTool</code>.
  */
	void prepareCommand(int groupId);

/**
 * Optionally supply a map of accelerators.
 */
	KeyBinding getKeyBinding();
  }
