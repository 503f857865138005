/* A stand-in for the InfoBus type DataItem (no registry serves javax.infobus): an item handed from a producer to consumers. */
package javax.infobus;

public interface DataItem {
    /** The producer that supplied the item. */
    InfoBusEventListener getSource();

    Object getProperty(String name);

    /** Tells the producer that the consumer no longer uses the item. */
    void release();
}
