/* A stand-in for the InfoBus type DataItemDeletedEvent (no registry serves javax.infobus): an item was deleted from a data item. */
package javax.infobus;

public class DataItemDeletedEvent extends java.util.EventObject {
    public DataItemDeletedEvent(Object source) {
        super(source);
    }
}
