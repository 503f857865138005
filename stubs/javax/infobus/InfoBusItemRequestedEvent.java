/* A stand-in for the InfoBus type InfoBusItemRequestedEvent (no registry serves javax.infobus): a consumer asks for an item; the source is the consumer and a producer sets the item. */
package javax.infobus;

public class InfoBusItemRequestedEvent extends java.util.EventObject {
    private final String itemName;
    private Object item;

    public InfoBusItemRequestedEvent(String itemName, InfoBusDataConsumer consumer) {
        super(consumer);
        this.itemName = itemName;
    }

    public String getDataItemName() {
        return itemName;
    }

    public Object getDataItem() {
        return item;
    }

    /** The first item set answers the request. */
    public void setDataItem(Object item) {
        if (this.item == null) {
            this.item = item;
        }
    }
}
