package com.f1j.swing;

/**
 * A Swing adapter without further additions.
 *
 */
public class PlainSwingAdapter extends SwingAdapter {
}
