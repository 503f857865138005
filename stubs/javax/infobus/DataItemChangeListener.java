/* A stand-in for the InfoBus type DataItemChangeListener (no registry serves javax.infobus): hears the changes of a data item. */
package javax.infobus;

public interface DataItemChangeListener extends java.util.EventListener {
    void dataItemValueChanged(DataItemValueChangedEvent event);

    void dataItemAdded(DataItemAddedEvent event);

    void dataItemDeleted(DataItemDeletedEvent event);

    void dataItemRevoked(DataItemRevokedEvent event);

    void rowsetCursorMoved(RowsetCursorMovedEvent event);
}
