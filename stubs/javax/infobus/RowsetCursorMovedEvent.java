/* A stand-in for the InfoBus type RowsetCursorMovedEvent (no registry serves javax.infobus): the cursor of a rowset item moved. */
package javax.infobus;

public class RowsetCursorMovedEvent extends java.util.EventObject {
    public RowsetCursorMovedEvent(Object source) {
        super(source);
    }
}
