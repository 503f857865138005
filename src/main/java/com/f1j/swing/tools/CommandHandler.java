package com.f1j.swing.tools;

import java.awt.Component;

/** Runs the commands of menu items. */
public interface CommandHandler
  {
/**
 * Invoke the command corresponding to the given
 * menu <i>code</i> and item <i>index</i>.
 */
	boolean handleCommand(int code, int index, Component owner);
  }
