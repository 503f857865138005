package com.f1j.paint;

/**
 * An area of an image map, tied to the chart item it stands for.
 */
public class MapArea {
    /**
     * Any object; nothing here checks its type.
     */
    private Object area;

    public void setArea(Object area) {
        this.area = area;
    }

    public Object getArea() {
        return area;
    }
}
