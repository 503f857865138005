package com.f1j.swing;

import com.f1j.mvc.Controller2;

import java.awt.event.KeyListener;

/**
 *
 * @exclude
 */
public interface ViewPeer {
  Controller2 getController();
  void viewChanged(Object data);
  void selectionChanged(Object data);
  boolean doObjSelection();
  KeyListener getAccelKeyListener();
}
