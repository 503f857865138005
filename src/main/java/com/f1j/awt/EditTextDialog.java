/*
 * Builds a dialog for editing one string, using a single-line field when rows is 1 and a
 * multi-line area otherwise, with the initial selection set during construction. The label, the
 * text control and the inherited OK and Cancel buttons go into the layout only when show runs, and
 * getText reads the edited value back afterwards.
 */
package com.f1j.awt;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.KeyEvent;

public class EditTextDialog extends ButtonDialog {
    private Label titleLabel;
    private TextComponent textComponent;

    public void keyPressed(KeyEvent event) {
        // Enter (key code 10) pressed inside a multi-line area is kept from the inherited handler,
        // so it stays with the area; every other key, and Enter from a single-line field, goes to
        // the base dialog.
        if (event.getSource() != this.textComponent || !(this.textComponent instanceof java.awt.TextArea) || event.getKeyCode() != 10) {
            super.keyPressed(event);
        }

    }

    public void show() {
        this.addToLayout(this.titleLabel, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0), 2, 17);
        this.addToLayout(this.textComponent, 0, 1, 1, 1, 1, 1, 0, 0, new Insets(0, 0, 0, 0), 2, 17);
        this.addToLayout(super.okButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 15, 0, 0), 2, 11);
        this.addToLayout(this.cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 15, 0, 0), 2, 11);
        super.show();
    }

    public EditTextDialog(Frame owner, String title, String text, int rows, int columns, int selectionStart, int selectionEnd) {
        super(owner);
        this.setTitle(title);
        this.titleLabel = new Label(title, 0);
        if (text == null) {
            text = "";
        }

        if (rows == 1) {
            this.textComponent = new TextField(text, columns);
        } else {
            this.textComponent = new java.awt.TextArea(text, rows, columns, 1);
        }

        // A start of -1 selects the whole text; for "abc" the selection becomes 0..3.
        if (selectionStart == -1) {
            selectionStart = 0;
            selectionEnd = text.length();
        }

        this.textComponent.setSelectionStart(selectionStart);
        this.textComponent.setSelectionEnd(selectionEnd);
    }

    String getText() {
        return this.textComponent.getText();
    }
}
