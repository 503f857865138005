/* A stand-in for the InfoBus type InfoBusItemAvailableEvent (no registry serves javax.infobus): a producer offers an item; the source is the producer. */
package javax.infobus;

import java.awt.datatransfer.DataFlavor;

public class InfoBusItemAvailableEvent extends java.util.EventObject {
    private final String itemName;

    public InfoBusItemAvailableEvent(String itemName, InfoBusDataProducer producer) {
        super(producer);
        this.itemName = itemName;
    }

    public String getDataItemName() {
        return itemName;
    }

    /** Asks the producer that offered the item for it (flavors are not checked). */
    public Object requestDataItem(InfoBusDataConsumer consumer, DataFlavor[] wanted) {
        return InfoBus.request((InfoBusDataProducer) getSource(), itemName, consumer);
    }
}
