/* A stand-in for the InfoBus type DataItemChangeListener (no registry serves javax.infobus): hears the changes of a data item. */
package javax.infobus;

public interface DataItemChangeListener extends java.util.EventListener {
    void dataItemValueChanged(DataItemValueChangedEvent evt);

    void dataItemAdded(DataItemAddedEvent evt);

    void dataItemDeleted(DataItemDeletedEvent evt);

    void dataItemRevoked(DataItemRevokedEvent evt);

    void rowsetCursorMoved(RowsetCursorMovedEvent evt);
}
