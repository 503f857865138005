/*
 * Declares the base calls that the controls in this package share: bounds (optionally clipped),
 * preferred size, focus, visibility, attached view data and destruction. MultiFontTextAreaControl
 * forwards each of these calls to its text engine peer.
 */
package com.f1j.ui;

import com.f1j.paint.BoundsRect;

import java.awt.Dimension;

public interface LightWeightComponent {
    void destroy();

    void getBounds(BoundsRect bounds);

    Dimension getPreferredSize();

    boolean isFocus();

    boolean isShowing();

    void requestFocus();

    void setBounds(int x, int y, int width, int height);

    void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight);

    void setVisible(boolean visible);

    void setViewData(Object data);

    Object getViewData();
}
