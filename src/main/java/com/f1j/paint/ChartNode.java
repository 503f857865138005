/*
 * Builds a tree of chart elements whose children sit in the inherited Array, each node carrying a
 * numeric type, string attributes and an optional polygon. A node's polygon is shifted by its
 * origin when assigned, and a child takes its parent's origin when created, so an origin set by
 * init applies to children added afterwards. findNode and getPointsOf search the subtree depth
 * first and throw a bad-argument exception instead of returning null. writePoints turns the
 * polygon into coords and point children.
 */
package com.f1j.paint;

import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.util.Hashtable;

public class ChartNode
        extends Array {
    private short type;
    private ChartNode parent;
    /**
     * Created by the first setAttribute and null until then, which getAttribute and hasAttributes
     * check.
     */
    private Hashtable attributes;
    private PolygonData points;
    /**
     * Offset added to points as they are assigned, and null means no shift.
     */
    private Point2 origin;

    public ChartNode() {
        this(null);
    }

    public ChartNode(ChartNode p) {
        this.parent = p;
        // The child shares the parent's Point2 object at this moment, and a later init on the
        // parent assigns a new object that children already made don't see.
        this.origin = (p == null) ? null : p.origin;
    }

    public ChartNode addChild(short type) {
        ChartNode child = new ChartNode(this);
        child.setType(type);
        this.add(child);
        return child;
    }

    public ChartNode getParent() {
        return this.parent;
    }

    public String getAttribute(String key) {
        return (this.attributes != null) ? (String) this.attributes.get(key) : null;
    }

    public Hashtable getAttributes() {
        return this.attributes;
    }

    public PolygonData getPoints() {
        return this.points;
    }

    /**
     * Throws a bad-argument F1Exception both when no node matches and when the match has no
     * points.
     */
    public PolygonData getPointsOf(short nodeType, String name) throws F1Exception {
        ChartNode node = this.findNode(nodeType, name);
        PolygonData pts = node.getPoints();
        if (pts == null) {
            Obj.throwF1BadArgument();
        }
        return pts;
    }

    /**
     * findDescendant tests this node before its children, so the result can be the receiver
     * itself.
     */
    public ChartNode findNode(short nodeType, String name) throws F1Exception {
        ChartNode child = this.findDescendant(nodeType, name);
        if (child == null) {
            Obj.throwF1BadArgument();
        }
        return child;
    }

    public String getTypeName() {
        switch (this.type) {
            case 0: {
                return "chartmap";
            }
            case 100: {
                return "chart";
            }
            case 101: {
                return "plot";
            }
            case 102: {
                return "legend";
            }
            case 103: {
                return "legenditem";
            }
            case 104: {
                return "title";
            }
            case 105: {
                return "series";
            }
            case 106: {
                return "datapoint";
            }
            case 200: {
                return "coords";
            }
            case 201: {
                return "point";
            }
        }
        // Unknown type codes give null.
        return null;
    }

    public ChartNode getChild(int index) {
        return (ChartNode) this.getObject(index);
    }

    public String getNameAttr() {
        return this.getAttribute("name");
    }

    public String getValueAttr() {
        return this.getAttribute("value");
    }

    public boolean hasAttributes() {
        return this.attributes != null && !this.attributes.isEmpty();
    }

    public boolean hasChildren() {
        return this.size > 0;
    }

    public boolean hasPoints() {
        return this.points != null;
    }

    public void init(short type, int x, int y) {
        // Drops all children before retyping so the node can be reused, and an origin of (0,0) is
        // stored as null so later points are not shifted.
        this.setSize(0, false);
        this.setType(type);
        if (x == 0 && y == 0) {
            this.origin = null;
        } else {
            this.origin = new Point2(x, y);
        }
    }

    // Adds a "coords" child holding one "point" child per polygon vertex.
    public void writePoints() {
        if (this.hasPoints()) {
            // Each call adds another coords child, and the coordinates written are the already
            // shifted ones.
            ChartNode node = this.addChild((short) 200);
            int size = this.points.count;
            for (int i = 0; i < size; ++i) {
                ChartNode pt = node.addChild((short) 201);
                pt.setAttribute("x", String.valueOf(this.points.xs[i]));
                pt.setAttribute("y", String.valueOf(this.points.ys[i]));
            }
        }
    }

    public void setAttribute(String key, String value) {
        if (this.attributes == null) {
            this.attributes = new Hashtable();
        }
        this.attributes.put(key, value);
    }

    public void setIntAttribute(String key, int i) {
        this.setAttribute(key, String.valueOf(i));
    }

    public void setPoints(PolygonData pts) {
        // Copies the given polygon before shifting it, so the caller's object does not move.
        this.assignPoints(new PolygonData(pts));
    }

    public void setBounds(BoundsRect rect) {
        // Stores the polygon that toRectCopy returns and shifts it by the origin.
        this.assignPoints(rect.toRectCopy());
    }

    public void setIndex(int index) {
        this.setIntAttribute("index", index);
    }

    public void setName(String name) {
        this.setAttribute("name", name);
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.setAttribute("value", value);
    }

    public void setUrl(String url) {
        this.setAttribute("url", url);
    }

    // Depth-first search for a node of the given type; a null name on either side matches any node.
    private ChartNode findDescendant(short type, String name) {
        if (this.type == type) {
            String n = this.getNameAttr();
            if (n == null || name == null || n.equals(name)) {
                return this;
            }
        }
        for (int i = 0; i < this.size; ++i) {
            ChartNode child = this.getChild(i).findDescendant(type, name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private void assignPoints(PolygonData pts) {
        // Translates in place, e.g. with origin (5,7) a vertex (1,2) is stored as (6,9).
        this.points = pts;
        if (this.origin != null) {
            this.points.translate(this.origin.x, this.origin.y);
        }
    }

    /** The value attribute of the node. */
    public String getValue() {
        return this.getValueAttr();
    }
}
