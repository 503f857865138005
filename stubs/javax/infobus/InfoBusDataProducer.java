/* A stand-in for the InfoBus type InfoBusDataProducer (no registry serves javax.infobus): a member that supplies data items on request. */
package javax.infobus;

public interface InfoBusDataProducer extends InfoBusEventListener {
    /** Sets the item on the event if this producer has one by that name. */
    void dataItemRequested(InfoBusItemRequestedEvent evt);
}
