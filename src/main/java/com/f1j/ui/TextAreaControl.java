/*
 * Declares the editable-text calls shared by MultiFontTextAreaControl and its peer: reading the
 * text and selection, editing by insert, remove and replace, clipboard calls, and edit listeners.
 * MultiFontTextAreaControl's update mirrors edits between such controls.
 */
package com.f1j.ui;

public interface TextAreaControl extends LightWeightComponent {
    char charAt(int index);

    int getSelectionEnd();

    int getSelectionStart();

    String getText();

    int indexOf(char ch);

    void replaceSelection(String text);

    void select(int start, int end);

    void setCaretPosition(int position);

    void setCheckedText(String text);

    void setWantsMouseEvents(boolean wants);

    boolean wantsMouseEvents();

    void addListener(TextEditListener listener);

    void removeListener(TextEditListener listener);

    void insert(int offset, String str);

    void remove(int offset, int length);

    void cut(Object data);

    void copy(Object data);

    void paste(Object data);
}
