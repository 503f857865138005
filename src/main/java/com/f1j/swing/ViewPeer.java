/*
 * Declares what a view peer supplies: a controller, change and selection callbacks,
 * doObjSelection, and an accelerator key listener.
 */
package com.f1j.swing;

import com.f1j.mvc.Controller2;

import java.awt.event.KeyListener;

/**
 *
 * @exclude
 */
public interface ViewPeer {
  Controller2 getController();
  void viewChanged(Object source);
  void selectionChanged(Object source);
  boolean doObjSelection();
  KeyListener getAccelKeyListener();
}
