/* A stand-in for the InfoBus type DataItemChangeManagerSupport (no registry serves javax.infobus): keeps a data item's change listeners and tells them of changes. */
package javax.infobus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataItemChangeManagerSupport {
    private final Object item;
    private final List listeners = new ArrayList();

    /** item is the data item whose changes are reported. */
    public DataItemChangeManagerSupport(Object item) {
        this.item = item;
    }

    public synchronized void addDataItemChangeListener(DataItemChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeDataItemChangeListener(DataItemChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener that the value of changedItem (this item or a part of it) changed. */
    public void fireItemValueChanged(Object changedItem, Map properties) {
        Object[] list;
        synchronized (this) {
            list = listeners.toArray();
        }
        DataItemValueChangedEvent event = new DataItemValueChangedEvent(changedItem != null ? changedItem : item);
        for (int i = 0; i < list.length; i++) {
            ((DataItemChangeListener) list[i]).dataItemValueChanged(event);
        }
    }
}
