/*
 * Receives edit reports from text controls, finds the focused control and takes the lock.
 */
package com.f1j.ui;

public interface TextEditListener {
    void update(TextAreaControl control, int action, int start, int length);

    TextAreaControl findFocus();

    void acquireLock();

    void releaseLock();
}
