/* A stand-in for the InfoBus type DataItemChangeManager (no registry serves javax.infobus): an item whose changes can be listened to. */
package javax.infobus;

public interface DataItemChangeManager {
    void addDataItemChangeListener(DataItemChangeListener listener);

    void removeDataItemChangeListener(DataItemChangeListener listener);
}
