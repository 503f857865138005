package com.f1j.swing;

import com.f1j.paint.BoundsRect;
import com.f1j.ui.TextEditListener;
import com.f1j.ui.TextAreaControl;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * @exclude
 */
public class TextArea extends JTextField implements TextAreaControl, DocumentListener, CaretListener {
  public static final long serialVersionUID = 1L;
  private transient boolean focused; // set/cleared by processEvent

  // these members are needed for clipping
  private transient Dimension preferredSize;
  /**
   * Zero width or height means paint() does no clipping.
   */
  private transient Rectangle clipRect = new Rectangle();

  private transient boolean mouseEventsEnabled = true;
  private transient Object viewData; // data associated with this control
  private transient Vector listeners;  // list of listeners

  
  /**
   * Returns 0 for an index outside the text instead of throwing.
   */
  public char charAt(int index) {
    char cc = 0;
    try {
      cc = getDocument().getText(index, 1).charAt(0);
    } catch (BadLocationException e) {
    }
    return cc;
  }

  public void destroy() {
    removeAllListeners();
  }

  
  public void getBounds(BoundsRect r) {
    // Reports the clip rectangle, not the component's bounds.
    r.setRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
  }

  
  // the clip rectangle is used by paint()
  public void setBoundsWithClip(int x, int y, int dx, int dy, int cx, int cy, int cdx, int cdy) {
    clipRect.setBounds(cx, cy, cdx, cdy);
    setBounds(x, y, dx, dy);
  }

  
  public Dimension getPreferredSize() {  // keep it from shrinking
    // Cached on the first call, so later text changes do not change the preferred size.
    if (preferredSize == null)
      preferredSize = super.getPreferredSize();
    return preferredSize;
  }

  
  public int indexOf(char ch) {
    return getText().indexOf(ch);
  }

  public boolean isFocus() {
    return focused;
  }

  
  // override paint() to clip against the clip rectangle
  public void paint(Graphics g) {
    Shape saved = null;
    // Clip only when the clip rectangle covers part of the component. Example: bounds at (100,50),
    // clip (120,50,30,20) gives setClip(20,0,30,20).
    if (clipRect.width != 0 && clipRect.height != 0) {
      Rectangle bnd = getBounds();
      if (bnd.intersects(clipRect)) {
        if (!bnd.intersection(clipRect).equals(bnd)) {
          saved = g.getClip();
          g.setClip(clipRect.x - bnd.x, clipRect.y - bnd.y, clipRect.width, clipRect.height);
        }
      }
    }
    super.paint(g);
    // Restores the caller's clip so the shared Graphics is left unchanged.
    if (saved != null)
      g.setClip(saved);
  }
  
  
  public void replaceSelection(String text) {
    super.replaceSelection(text);
    setCaretPosition(getSelectionEnd());  // move the caret behind the inserted text
  }

  
  public TextArea(TextArea hnd) {
    this();
    // Both fields share one document, so edits in either show in both.
    setDocument(hnd.getDocument());
  }

  
  public TextArea() {
    setBorder(BorderFactory.createEtchedBorder());
  }

  
  // track the focus state from the raw focus events
  protected void processEvent(AWTEvent a) {
    int id = a.getID();
    switch (id) {
    case java.awt.event.FocusEvent.FOCUS_GAINED :
      focused = true;
      break;
    case java.awt.event.FocusEvent.FOCUS_LOST :
      focused = false;
      break;
    }
    super.processEvent(a);
  }
  

  public boolean isManagingFocus() {
    return true;  // to get the TAB key, too
  }
  
  
  /**
   * Set current state of mouse event tracking.
   * @param wants Whether the component wants mouse events.
   */
  public void setWantsMouseEvents(boolean wants) {
    this.mouseEventsEnabled = wants;
  }

  
  /**
   * Get whether this control wants to track mouse events.
   * @return Whether the component wants mouse events.
   */
  public boolean wantsMouseEvents() {
    return mouseEventsEnabled;
  }

  
  /**
   * Sets the text iff the text is not presently equal.
   *
   * This is to prevent unnecessary upcalls to the modify handler.
   * @param text The new string
   */
  public void setCheckedText(String text) {
    // To prevent upcalls to the handler if we don't have to.
    if (!getText().equals(text)) {
      this.setText(text);
    }
  }

  
  /**
   * Sets the data associated with a control.
   * @param data The data to associate with this control
   */
  public void setViewData(Object data) {
    this.viewData = data;
  }

  
  /**
   * Gets the data associated with this control
   * @return The associated data as an Object.
   */
  public Object getViewData() {
    return viewData;
  }


  // Employed by the following TextEditListener routines
  private int indexOfListener(TextEditListener listener) {
    // Compares by identity; -1 when absent or when there is no list.
    int i = -1;
    if (listeners != null) {
      for (i = 0; i < listeners.size(); i++) {
        if (listener == listeners.elementAt(i)) {
          return i;
        }
      }
      i = -1;
    }
    return i;
  }
  
  
  public void addListener(TextEditListener listener) {
    // Duplicates are ignored; this field registers itself on the document and caret only when the
    // first listener arrives.
    if (indexOfListener(listener) < 0) {
      if (listeners == null) {
        getDocument().addDocumentListener(this);
        addCaretListener(this);
        listeners = new Vector();
      }
      listeners.addElement(listener);
    }
  }

  
  public void removeListener(TextEditListener listener) {
    if (indexOfListener(listener) >= 0) {
      listeners.removeElement(listener);
      // After the last listener leaves, this field unregisters itself and the list goes back to
      // null.
      if (listeners.size() < 1) {
        getDocument().removeDocumentListener(this);
        removeCaretListener(this);
        listeners = null;
      }
    }
  }

  
  public void removeAllListeners() {
    if (listeners != null) {
      while (listeners.size() > 0) {
        listeners.removeElementAt(0);
      }
      getDocument().removeDocumentListener(this);
      removeCaretListener(this);
      listeners = null;
    }
  }

  
  // type: 1 change, 2 insert, 3 remove, 4 selection
  private void notifyListeners(int type, int offset, int length) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        TextEditListener listener = (TextEditListener)listeners.elementAt(i);
        // Each listener's lock is held only around its own update and released even if update
        // throws.
        listener.acquireLock();
        try
        {
          listener.update(this, type, offset, length);
        }
        finally
        {
          listener.releaseLock();
        }
      }
    }
  }

  
  public void changedUpdate(DocumentEvent evt) {
    notifyListeners(1, evt.getOffset(), evt.getLength());
  }

  
  public void insertUpdate(DocumentEvent evt) {
    notifyListeners(2, evt.getOffset(), evt.getLength());
  }

  
  public void removeUpdate(DocumentEvent evt) {
    notifyListeners(3, evt.getOffset(), evt.getLength());

  }

  
  public void caretUpdate(CaretEvent evt) {
    // only report caret changes made while this control has the focus
    if (isFocus()) {
      // Length is mark minus dot, so it is negative when the selection runs backwards.
      notifyListeners(4, evt.getDot(), evt.getMark() - evt.getDot());
    }
  }

  
  public void insert(int offset, String text) {
    try {
      // An invalid offset is ignored and the text stays unchanged.
      getDocument().insertString(offset, text, null);
    } catch (Exception e) {
    }
  }

  
  public void remove(int offset, int length) {
    try {
      getDocument().remove(offset, length);
    } catch (Exception e) {
    }
  }

  
  public void select(int start, int end) {
    // swap crossed indices
    if (start > end) {
      // Crossed indices are swapped, so select(5, 2) selects 2 to 5.
      int j = start;
      start = end;
      end = j;
    }
    super.select(start, end);
  }

  
  public void cut(Object clipboardObject) {
    cut();
  }

  
  public void copy(Object clipboardObject) {
    copy();
  }

  
  public void paste(Object clipboardObject) {
    paste();
  }


}
