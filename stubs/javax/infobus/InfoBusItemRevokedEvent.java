/* A stand-in for the InfoBus type InfoBusItemRevokedEvent (no registry serves javax.infobus): a producer withdraws an item; the source is the producer. */
package javax.infobus;

public class InfoBusItemRevokedEvent extends java.util.EventObject {
    private final String itemName;

    public InfoBusItemRevokedEvent(String itemName, InfoBusDataProducer producer) {
        super(producer);
        this.itemName = itemName;
    }

    public String getDataItemName() {
        return itemName;
    }
}
