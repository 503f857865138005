/*
 * getListeners returns null until setListeners is called. Each call to setListeners replaces the
 * previous dispatcher.
 */
package com.calnodor.util;

/**
 * Holds an optional error dispatcher.
 */
public class ListenerOwner extends Obj {

  private ErrorDispatcher listeners = null;

  public ErrorDispatcher getListeners() {
    return listeners;
  }

  public void setListeners(ErrorDispatcher v) {
    this.listeners = v;
  }
}
