/*
 * Ties a drawing object to a live lightweight component inside a sheet view. The constructor
 * attaches the component only when canAttach allows it: the view exists, is showing and is not
 * split. updateBounds then places the component and clips it to the visible pane. detach removes
 * the component again, and attach can later recreate it. setClipBounds stores the pane clip, and
 * subtractClip uses that clip to cut opaque controls out of a repaint region.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Point2;
import com.f1j.paint.Rgn;
import com.f1j.ui.ButtonControl;
import com.f1j.ui.ChartControl;
import com.f1j.ui.CheckBoxControl;
import com.f1j.ui.DropDownControl;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ListBoxControl;
import com.f1j.ui.RadioButtonControl;

class ControlNode {
    GRObject object;
    Bounds bounds;
    /**
     * Pane clip stored by setClipBounds; subtractClip intersects the control's bounds with it.
     */
    private Bounds clip;
    /**
     * Scratch rectangle for subtractClip, so that the intersection never changes bounds itself.
     */
    private Bounds tempBounds;

    Point2 region;
    /**
     * Clip last handed to the component; updateBounds compares against it to skip repeating
     * setBoundsWithClip.
     */
    private Bounds lastBounds;
    /**
     * Scratch rectangle that updateBounds fills from the component to compare its current position
     * and size.
     */
    BoundsRect componentBounds;

    protected LightWeightComponent component;
    com.f1j.spreadsheet.DrawContext view;

    ControlNode previous;
    ControlNode next;

    private Bounds innerBounds;
    /**
     * Created on first use and refilled on each getBounds call, so every caller receives the same
     * object.
     */
    private BoundsRect boundsCache = null;

    ControlNode(com.f1j.spreadsheet.DrawContext view, GRObject object, int left, int top, int right, int bottom) {
        this.object = object;
        bounds = new Bounds(left, top, right, bottom);
        clip = new Bounds();
        region = new Point2();
        lastBounds = new Bounds();
        componentBounds = new BoundsRect();
        tempBounds = new Bounds();
        this.view = view;
        // When canAttach is false the node exists without a component until attach succeeds on a
        // later call.
        attach(left, top, right, bottom);
    }

    /**
     * Does nothing if a component already exists or the view cannot show one. The order matters:
     * the component is added to the view before updateBounds, because updateBounds returns early
     * unless the attached state matches canAttach.
     */
    protected void attach(int left, int top, int right, int bottom) {
        if (component == null && canAttach()) {
            component = object.createComponent(view.getAdapter());
            view.view.add(component, true);
            updateBounds(left, top, right, bottom);
            object.addLink(this);
        }
    }

    /**
     * Each known control type is removed through its own class first. Clearing component
     * afterwards lets attach create a fresh one.
     */
    void detach() {
        if (component != null) {
            switch (object.getType()) {
                case 5:
                    ((ChartControl) component).remove();
                    break;
                case 7:
                    ((ButtonControl) component).remove();
                    break;
                case 102:
                    ((CheckBoxControl) component).remove();
                    break;
                case 101:
                    ((DropDownControl) component).remove();
                    break;
                case 104:
                    ((ListBoxControl) component).remove();
                    break;
                case 12:
                    ((RadioButtonControl) component).remove();
                    break;
                default:
                    break;
            }
            view.view.remove(component, true);
            component = null;
        }
    }

    void setActive(boolean active) {
    }

    /**
     * Returns false and changes nothing while the object is being edited. It also returns false
     * when the attached state disagrees with canAttach, for example a component that is still
     * attached to a view that has stopped showing.
     */
    boolean updateBounds(int left, int top, int right, int bottom) {
        int clipLeft;
        int clipTop;
        int clipRight;
        int clipBottom;
        int width;
        int height;
        int autoWidth;
        int autoHeight;
        boolean autoSize;
        DrawContext dc;
        if (object.isEditing()) {
            return false;
        } else if (component != null != canAttach()) {
            return false;
        } else {
            // Stored before any adjustment; only the autosize drop-down case below writes back
            // into bounds.bottom.
            bounds.set(left, top, right, bottom);
            if (component != null) {
                switch (object.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                        // For these types, the insets around the drawn shape are computed into
                        // innerBounds, and the component is grown by them.
                        if (innerBounds == null) {
                            innerBounds = new Bounds();
                        }

                        innerBounds.set(left, top, right, bottom);
                        // The painter's graphics are used if present; otherwise a context is taken
                        // from the view and released when no painter is set.
                        dc = view.graphics;
                        if (dc == null) {
                            dc = view.view.getDC();
                        }

                        object.clearBounds(dc, innerBounds);
                        if (view.painter == null) {
                            view.view.release(dc);
                        }

                        // expand by the insets computed into innerBounds
                        left -= innerBounds.left;
                        // Example: left 100 with a left inset of 2 becomes 98, and right 200 with
                        // a right inset of 3 becomes 203.
                        top -= innerBounds.top;
                        right += innerBounds.right;
                        bottom += innerBounds.bottom;
                        break;
                    case 101:
                        autoSize = false;

                        try {
                            // A failure while reading the autosize setting is treated as not
                            // autosized.
                            autoSize = object.isAutoSize();
                        } catch (Throwable ignored) {
                            autoSize = false;
                        }

                        if (autoSize) {
                            // Example: top 50 and a preferred height of 20 give bottom 71; the
                            // view is told of the new bounds only when bottom actually changed.
                            bottom = top + component.getPreferredSize().height + 1;
                            if (bounds.bottom != bottom) {
                                bounds.bottom = bottom;
                                view.setObjectBounds(object.m_pos, left, top, right - 1, bottom);
                            }
                        }
                }

                autoWidth = object.getAutoSizeWidth();
                autoHeight = object.getAutoSizeHeight();
                // Applies only when both auto sizes are positive and both the right and bottom
                // edges differ. Example: left 10 with auto width 80 gives right 90.
                if (autoWidth > 0 && autoHeight > 0) {
                    autoWidth += left;
                    autoHeight += top;
                    if (autoWidth != right && autoHeight != bottom) {
                        right = autoWidth;
                        bottom = autoHeight;
                        view.setObjectBounds(object.m_pos, left, top, autoWidth, autoHeight);
                    }
                }

                // visible area of the pane, narrowed to the control's bounds
                clipLeft = view.colLayout.fixedEnd + 1;
                // The clip starts just past the frozen rows and columns and runs to the last
                // laid-out pixel, capped at the viewport end.
                clipTop = view.rowLayout.fixedEnd + 1;
                clipRight = view.colLayout.lastPixel + 1;
                clipBottom = view.rowLayout.lastPixel + 1;
                if (clipRight > view.colLayout.viewportEnd) {
                    clipRight = view.colLayout.viewportEnd;
                }

                if (clipBottom > view.rowLayout.viewportEnd) {
                    clipBottom = view.rowLayout.viewportEnd;
                }

                if (view.hasObjects) {
                    // With objects present, the whole viewport is used instead, including the
                    // fixed area.
                    clipLeft = view.colLayout.viewportStart;
                    clipTop = view.rowLayout.viewportStart;
                    clipRight = view.colLayout.viewportEnd;
                    clipBottom = view.rowLayout.viewportEnd;
                }

                // Narrows the clip to the control's own rectangle on each side.
                if (left > clipLeft) {
                    clipLeft = left;
                }

                if (right < clipRight) {
                    clipRight = right;
                }

                if (top > clipTop) {
                    clipTop = top;
                }

                if (bottom < clipBottom) {
                    clipBottom = bottom;
                }

                width = right - left;
                height = bottom - top;
                component.getBounds(componentBounds);
                // setBoundsWithClip is called only when the component's position, size or clip has
                // changed since the last call.
                if (componentBounds.left != left || componentBounds.top != top || componentBounds.width != width || componentBounds.height != height || lastBounds.left != clipLeft || lastBounds.top != clipTop || lastBounds.right != clipRight || lastBounds.bottom != clipBottom) {
                    lastBounds.set(clipLeft, clipTop, clipRight, clipBottom);
                    component.setBoundsWithClip(left, top, width, height, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                }
            }

            return true;
        }
    }

    protected boolean canAttach() {
        return view.view != null && view.view.isShowing() && !view.isSplit();
    }

    /**
     * Controls of types 5, 6, 7, 12, 101, 102 and 104 always cut their clipped area out of rgn.
     * Type 2 does so only when its brush is not transparent. All other types leave rgn untouched,
     * as does a control whose bounds miss the clip.
     */
    void subtractClip(Rgn rgn) {
        switch (object.getType()) {
            case 5:
            case 6:
            case 7:
            case 12:
            case 101:
            case 102:
            case 104:
                tempBounds.copyFrom(bounds);
                if (tempBounds.intersect(clip)) {
                    rgn.subtract(tempBounds);
                }
                break;
            case 2:
                if (!object.getBrush().isTransparent()) {
                    tempBounds.copyFrom(bounds);
                    if (tempBounds.intersect(clip)) {
                        rgn.subtract(tempBounds);
                    }
                }
        }

    }

    int getLeft() {
        return bounds.getWidth();
    }

    int getTop() {
        return bounds.getHeight();
    }

    void setScale(int scale) {
        try {
            // Only an attached chart, type 5, takes a view scale; any exception it throws is
            // ignored.
            if (object != null && object.getType() == 5 && component != null) {
                ((ChartControl) component).setViewScale(scale);
            }
        } catch (Throwable ignored) {
        }

    }

    void setClipBounds(Bounds clipBounds) {
        clip.copyFrom(clipBounds);
    }

    Bounds getClip() {
        return clip;
    }

    ControlNode findByComponent(LightWeightComponent candidate) {
        // Matches by identity, so only this node's own component is found.
        return candidate == component ? this : null;
    }

    void getBoundsInto(BoundsRect rect) {
        // A node without a component reports an empty rectangle.
        if (component == null) {
            rect.setRect(0, 0, 0, 0);
        } else {
            component.getBounds(rect);
        }

    }

    BoundsRect getBounds() {
        if (component == null) {
            // Returns null while unattached; otherwise it returns the shared cache, which later
            // calls overwrite.
            return null;
        } else {
            if (boundsCache == null) {
                boundsCache = new BoundsRect();
            }

            this.getBoundsInto(boundsCache);
            return boundsCache;
        }
    }
}
