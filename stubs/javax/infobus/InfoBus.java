/* A stand-in for the InfoBus type InfoBus (no registry serves javax.infobus): a named in-process bus that hands data items from producers to consumers. */
package javax.infobus;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoBus {
    private static final Map buses = new HashMap();

    private final List producers = new ArrayList();
    private final List consumers = new ArrayList();

    private InfoBus() {
    }

    /** The bus of this name, made on first use. */
    public static synchronized InfoBus get(String name) {
        InfoBus bus = (InfoBus) buses.get(name);
        if (bus == null) {
            bus = new InfoBus();
            buses.put(name, bus);
        }
        return bus;
    }

    public synchronized void addDataProducer(InfoBusDataProducer producer) {
        if (!producers.contains(producer)) {
            producers.add(producer);
        }
    }

    public synchronized void removeDataProducer(InfoBusDataProducer producer) {
        producers.remove(producer);
    }

    public synchronized void addDataConsumer(InfoBusDataConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public synchronized void removeDataConsumer(InfoBusDataConsumer consumer) {
        consumers.remove(consumer);
    }

    /** Tells every consumer that the producer offers an item of this name (flavors are not checked). */
    public void fireItemAvailable(String itemName, DataFlavor[] flavors, InfoBusDataProducer producer) {
        InfoBusItemAvailableEvent event = new InfoBusItemAvailableEvent(itemName, producer);
        Object[] list;
        synchronized (this) {
            list = consumers.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            ((InfoBusDataConsumer) list[i]).dataItemAvailable(event);
        }
    }

    /** Tells every consumer that the producer withdrew the item of this name. */
    public void fireItemRevoked(String itemName, InfoBusDataProducer producer) {
        InfoBusItemRevokedEvent event = new InfoBusItemRevokedEvent(itemName, producer);
        Object[] list;
        synchronized (this) {
            list = consumers.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            ((InfoBusDataConsumer) list[i]).dataItemRevoked(event);
        }
    }

    /** Asks the producers in turn for the item (flavors are not checked); the first that has it supplies it. Null if none does. */
    public Object findDataItem(String itemName, DataFlavor[] flavors, InfoBusDataConsumer consumer) {
        Object[] list;
        synchronized (this) {
            list = producers.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            Object item = request((InfoBusDataProducer) list[i], itemName, consumer);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    static Object request(InfoBusDataProducer producer, String itemName, InfoBusDataConsumer consumer) {
        InfoBusItemRequestedEvent event = new InfoBusItemRequestedEvent(itemName, consumer);
        producer.dataItemRequested(event);
        return event.getDataItem();
    }
}
