/*
 * Declares a lightweight image holder. It takes typed image bytes or a URL, reports the size of
 * its data and draws into a draw context under a map mode.
 */
package com.f1j.ui;

import com.f1j.paint.DrawContext;

public interface ImageControl extends LightWeightComponent {
    void drawImage(DrawContext dc, int x, int y, int width, int height, Object data);

    boolean setImage(short type, byte[] data);

    boolean setImageURL(String url);

    void setMapMode(int mode);

    int getMapMode();

    int getWidth(Object data);

    int getHeight(Object data);
}
