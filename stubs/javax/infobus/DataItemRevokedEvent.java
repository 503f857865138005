/* A stand-in for the InfoBus type DataItemRevokedEvent (no registry serves javax.infobus): a data item was withdrawn by its producer. */
package javax.infobus;

public class DataItemRevokedEvent extends java.util.EventObject {
    public DataItemRevokedEvent(Object source) {
        super(source);
    }
}
