/* A stand-in for the InfoBus type DataItemValueChangedEvent (no registry serves javax.infobus): the value of a data item changed; the source is the item. */
package javax.infobus;

public class DataItemValueChangedEvent extends java.util.EventObject {
    public DataItemValueChangedEvent(Object source) {
        super(source);
    }
}
