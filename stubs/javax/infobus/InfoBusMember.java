/* A stand-in for the InfoBus type InfoBusMember (no registry serves javax.infobus): a component that can be on a bus; its bus is the bound, vetoable property "InfoBus". */
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

public interface InfoBusMember {
    InfoBus getInfoBus();

    void setInfoBus(InfoBus bus) throws PropertyVetoException;

    void addInfoBusVetoableListener(VetoableChangeListener listener);

    void removeInfoBusVetoableListener(VetoableChangeListener listener);

    void addInfoBusPropertyListener(PropertyChangeListener listener);

    void removeInfoBusPropertyListener(PropertyChangeListener listener);
}
