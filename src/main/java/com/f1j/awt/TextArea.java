/*
 * Gives an AWT TextField the editing operations of a TextAreaControl: clipboard copy, cut and
 * paste, range replacement, insertion and removal, and null-safe character lookups.
 * TextEditListener objects live in a Vector created on first use. The field registers itself as
 * its own TextListener only while at least one listener is present, and forwards each text change
 * to them. The focused flag follows focusGained and focusLost, and replaceSelection takes its
 * range from whichever control a listener reports as focused when this field is not.
 */
package com.f1j.awt;

import com.f1j.paint.BoundsRect;
import com.f1j.ui.TextAreaControl;
import com.f1j.ui.TextEditListener;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

public class TextArea extends TextField implements TextAreaControl, TextListener, FocusListener {
    public static final long serialVersionUID = 1L;
    private transient boolean wantsMouseEvents = true;
    private transient boolean focused;
    private transient Object viewData;
    private transient Vector listeners;

    public char charAt(int index) {
        // An index outside the text, including any index into an empty text, yields char 0 instead
        // of an exception.
        char result = 0;
        String text = this.getSafeText();

        try {
            result = text.charAt(index);
        } catch (Throwable e) {
        }

        return result;
    }

    public void copy(Object clipboardObject) {
        String selectedText = this.getSelectedText();
        // An empty selection leaves the clipboard untouched; the selection object serves as both
        // the contents and their owner.
        if (!selectedText.equals("")) {
            Clipboard clipboard = (Clipboard) clipboardObject;
            StringSelection selection = new StringSelection(selectedText);
            clipboard.setContents(selection, selection);
        }
    }

    public void cut(Object clipboardObject) {
        // Cut is a copy followed by replacing the selection with nothing, so an empty selection
        // removes nothing.
        this.copy(clipboardObject);
        this.replaceSelection("");
    }

    public void destroy() {
        this.removeAllListeners();
    }

    public void focusGained(FocusEvent event) {
        this.focused = true;
    }

    public void focusLost(FocusEvent event) {
        this.focused = false;
    }

    public void getBounds(BoundsRect rect) {
        Rectangle bounds = this.getBounds();
        rect.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    public int indexOf(char ch) {
        return this.getSafeText().indexOf(ch);
    }

    public boolean isFocus() {
        return this.focused;
    }

    public void paste(Object clipboardObject) {
        try {
            Clipboard clipboard = (Clipboard) clipboardObject;
            Transferable contents = clipboard.getContents(this);
            if (contents != null) {
                // Only string content is pasted; non-text contents or any failure are ignored, and
                // the text stays as it was.
                this.replaceSelection((String) contents.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception e) {
        }
    }

    public void replaceSelection(String text) {
        // The range comes from the focus target, which may be another control, but the text
        // replaced is this field's. The caret is then set on the target just past the inserted
        // text, so selection 2..5 with "xy" leaves it at 4.
        TextAreaControl target = this.findFocusTarget();
        int start = target.getSelectionStart();
        this.replaceRange(text, start, target.getSelectionEnd());
        target.setCaretPosition(start + text.length());
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip arguments are not used; only the bounds are applied.
        super.setBounds(x, y, width, height);
    }

    public void setWantsMouseEvents(boolean wantsMouseEvents) {
        this.wantsMouseEvents = wantsMouseEvents;
    }

    public boolean wantsMouseEvents() {
        return this.wantsMouseEvents;
    }

    private String getSafeText() {
        String text = this.getText();
        if (text == null) {
            text = "";
        }

        return text;
    }

    public void setCheckedText(String text) {
        String current = this.getSafeText();
        if (!current.equals(text)) {
            this.setText(text);
        }

    }

    void replaceRange(String text, int start, int end) {
        String current = this.getSafeText();
        // Expects 0 <= start <= end <= length; "hello" with start 1, end 4 and text "a" gives
        // "hao".
        this.setCheckedText(current.substring(0, start) + text + current.substring(end));
    }

    public void setViewData(Object viewData) {
        this.viewData = viewData;
    }

    public Object getViewData() {
        return this.viewData;
    }

    /**
     * Listeners are matched by identity, not equals, and -1 is returned when no list exists.
     */
    private int indexOfListener(TextEditListener listener) {
        int index;
        if (this.listeners != null) {
            for (index = 0; index < this.listeners.size(); ++index) {
                if (listener == this.listeners.elementAt(index)) {
                    return index;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public void addListener(TextEditListener listener) {
        // Duplicate listeners are ignored; the first listener creates the Vector and hooks this
        // field to its own text events.
        if (this.indexOfListener(listener) < 0) {
            if (this.listeners == null) {
                this.addTextListener(this);
                this.listeners = new Vector();
            }

            this.listeners.addElement(listener);
        }

    }

    public void removeListener(TextEditListener listener) {
        if (this.indexOfListener(listener) >= 0) {
            this.listeners.removeElement(listener);
            // Removing the last listener unhooks the text events and drops the Vector, so the next
            // add registers again.
            if (this.listeners.size() < 1) {
                this.removeTextListener(this);
                this.listeners = null;
            }
        }

    }

    public void removeAllListeners() {
        // Does nothing if no listener was ever added.
        if (this.listeners != null) {
            while (this.listeners.size() > 0) {
                this.listeners.removeElementAt(0);
            }

            this.removeTextListener(this);
            this.listeners = null;
        }

    }

    private void notifyListeners(int type, int start, int length) {
        if (this.listeners != null) {
            for (int index = 0; index < this.listeners.size(); ++index) {
                ((TextEditListener) this.listeners.elementAt(index)).update(this, type, start, length);
            }
        }

    }

    /**
     * This field wins when it has focus. Otherwise the first listener whose findFocus returns a
     * control is used, and this field is the fallback.
     */
    private TextAreaControl findFocusTarget() {
        TextAreaControl target = null;
        if (this.focused) {
            target = this;
        } else if (this.listeners != null) {
            for (int index = 0; index < this.listeners.size(); ++index) {
                target = ((TextEditListener) this.listeners.elementAt(index)).findFocus();
                if (target != null) {
                    break;
                }
            }
        }

        if (target == null) {
            target = this;
        }

        return target;
    }

    public void insert(int position, String text) {
        String current = this.getText();
        // A position of 0 or less prepends and a position at or past the end appends.
        if (position <= 0) {
            current = text + current;
        } else if (position >= current.length()) {
            current = current + text;
        } else {
            current = current.substring(0, position) + text + current.substring(position);
        }

        this.setText(current);
    }

    public void remove(int position, int count) {
        // No clamping is applied: position + count past the end makes substring throw.
        if (count > 0) {
            String current = this.getText();
            if (position <= 0) {
                current = current.substring(position + count);
            } else {
                current = current.substring(0, position) + current.substring(position + count);
            }

            this.setText(current);
        }

    }

    public void textValueChanged(TextEvent event) {
        // Every change is sent as type 1 over the range 0..0, so listeners learn that the text
        // changed but not where.
        this.notifyListeners(1, 0, 0);
    }
}
