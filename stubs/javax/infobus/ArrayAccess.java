/* A stand-in for the InfoBus type ArrayAccess (no registry serves javax.infobus): an item that is an array of items, addressed by coordinates. */
package javax.infobus;

public interface ArrayAccess {
    int[] getDimensions();

    Object getItemByCoordinates(int[] coordinates);

    void setItemByCoordinates(int[] coordinates, Object value);

    /** The part of the array between the given inclusive bounds. */
    ArrayAccess subdivide(int[] lowerBounds, int[] upperBounds);
}
