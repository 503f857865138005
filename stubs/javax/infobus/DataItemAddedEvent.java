/* A stand-in for the InfoBus type DataItemAddedEvent (no registry serves javax.infobus): an item was added to a data item. */
package javax.infobus;

public class DataItemAddedEvent extends java.util.EventObject {
    public DataItemAddedEvent(Object source) {
        super(source);
    }
}
