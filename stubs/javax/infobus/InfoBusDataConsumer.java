/* A stand-in for the InfoBus type InfoBusDataConsumer (no registry serves javax.infobus): a member that takes data items. */
package javax.infobus;

public interface InfoBusDataConsumer extends InfoBusEventListener {
    void dataItemAvailable(InfoBusItemAvailableEvent evt);

    void dataItemRevoked(InfoBusItemRevokedEvent evt);
}
