package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.ui.LightWeightComponent;

/**
 * The view node of a group of drawing objects (a radio group). Each member object gets its own
 * node, placed at the member's own rect, which attaches and detaches with the group.
 */
class GroupViewNode extends ControlNode {
    /** The members' nodes, linked through previous. Set by attach, run from the super constructor. */
    private ControlNode members;

    /**
     * members has no initializer on purpose: attach runs inside the super constructor, and any
     * field initializer, even to null, would run after it and drop the nodes attach made.
     */
    GroupViewNode(DrawContext view, GRObject object, int left, int top, int right, int bottom) {
        super(view, object, left, top, right, bottom);
    }

    protected void attach(int left, int top, int right, int bottom) {
        // The members' components are added before the group's own: the one added first lies on
        // top and takes the clicks in its rect, so a click on a radio button reaches it.
        if (component == null && members == null && canAttach()) {
            // Each new node is pushed at the head, so the list runs from the last member back to
            // the first, and every walk below goes in that order.
            for (int i = 0; i < object.getNumObjects(); i++) {
                GRObject member = object.getObject(i);
                Bounds rect = memberRect(member);
                ControlNode node = member.createLink(view, rect.left, rect.top, rect.right, rect.bottom);
                node.previous = members;
                members = node;
            }
        }
        super.attach(left, top, right, bottom);
    }

    /**
     * The member's rect in the pane, right and bottom exclusive as in DrawContext.refreshObjects.
     */
    private Bounds memberRect(GRObject member) {
        Bounds rect = new Bounds();
        view.computeObjectRect(member.m_pos, rect);
        // One is added to right and bottom to make them exclusive: a member at left 10, right 20
        // becomes left 10, right 21.
        rect.right++;
        rect.bottom++;
        return rect;
    }

    void detach() {
        // Each member node is detached and its link taken off its member object, so the member
        // keeps no node after the group goes.
        for (ControlNode node = members; node != null; node = node.previous) {
            node.detach();
            node.object.removeLink(node);
        }
        // Clearing the list lets the next attach make the members' nodes again, since attach
        // builds them only while members is null.
        members = null;
        super.detach();
    }

    boolean updateBounds(int left, int top, int right, int bottom) {
        boolean updated = super.updateBounds(left, top, right, bottom);
        // Member rects are worked out again from each member's own position, not shifted by the
        // group's change.
        for (ControlNode node = members; node != null; node = node.previous) {
            Bounds rect = memberRect(node.object);
            node.updateBounds(rect.left, rect.top, rect.right, rect.bottom);
        }
        return updated;
    }

    /**
     * Members take the group's scale, so they stay in step with it.
     */
    void setScale(int scale) {
        super.setScale(scale);
        for (ControlNode node = members; node != null; node = node.previous) {
            node.setScale(scale);
        }
    }

    void setClipBounds(Bounds clipBounds) {
        super.setClipBounds(clipBounds);
        for (ControlNode node = members; node != null; node = node.previous) {
            node.setClipBounds(clipBounds);
        }
    }

    /**
     * A member's component yields the member's node, so a click or focus goes to the member object.
     */
    ControlNode findByComponent(LightWeightComponent candidate) {
        // Members are searched before the group, so a component found in both maps to the member's
        // node.
        for (ControlNode node = members; node != null; node = node.previous) {
            ControlNode found = node.findByComponent(candidate);
            if (found != null) {
                return found;
            }
        }
        return super.findByComponent(candidate);
    }
}
