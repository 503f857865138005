/*
 * Holds one cached Paint together with the clip and geometry it was built for. store records that
 * key, and matches decides whether a later request can reuse the paint.
 */
package com.f1j.awt;

import com.f1j.paint.ClipHelper;
import com.calnodor.util.Obj;

import java.awt.Paint;

class PaintCacheEntry extends Obj {
    Paint paint;
    ClipHelper clip;
    int originX;
    int originY;
    int extentX;
    int extentY;
    int anchorX;
    int anchorY;

    /**
     * The clips must be equivalent first. Operator clips then compare origin and extent, ref, func
     * and text clips compare only the anchor, and any other kind matches on the clip alone.
     */
    boolean matches(ClipHelper other, int originX, int originY, int extentX, int extentY, int anchorX, int anchorY) {
        if (!other.isEquivalent(this.clip)) {
            return false;
        } else if (other.isOperator()) {
            return originX == this.originX && originY == this.originY && extentX == this.extentX && extentY == this.extentY;
        } else if (other.isRef()) {
            return anchorX == this.anchorX && anchorY == this.anchorY;
        } else if (other.isFunc()) {
            return anchorX == this.anchorX && anchorY == this.anchorY;
        } else if (other.isText()) {
            return anchorX == this.anchorX && anchorY == this.anchorY;
        } else {
            return true;
        }
    }

    void store(ClipHelper source, int originX, int originY, int extentX, int extentY, int anchorX, int anchorY) {
        // The ClipHelper is created once and then overwritten through copyFrom on each store.
        if (this.clip == null) {
            this.clip = new ClipHelper();
        }

        this.clip.copyFrom(source);
        this.originX = originX;
        this.originY = originY;
        this.extentX = extentX;
        this.extentY = extentY;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
}
