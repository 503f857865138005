/* A stand-in for the InfoBus type InfoBusMemberSupport (no registry serves javax.infobus): keeps a member's bus and its listeners, for the member to delegate to. */
package javax.infobus;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

public class InfoBusMemberSupport {
    /** The bus that components join when no name is given. */
    public static final String DEFAULT_BUS = "default";

    private final InfoBusMember member;
    private final PropertyChangeSupport propertySupport;
    private final VetoableChangeSupport vetoSupport;
    private InfoBus bus;

    public InfoBusMemberSupport(InfoBusMember member) {
        this.member = member;
        propertySupport = new PropertyChangeSupport(member);
        vetoSupport = new VetoableChangeSupport(member);
    }

    /** Moves the member to the bus of this name, made on first use. */
    public void joinInfoBus(String name) throws InfoBusMembershipException, PropertyVetoException {
        if (name == null) {
            throw new InfoBusMembershipException("no bus name");
        }
        member.setInfoBus(InfoBus.get(name));
    }

    /** Moves the member to the default bus. */
    public void joinInfoBus(Component component) throws InfoBusMembershipException, PropertyVetoException {
        joinInfoBus(DEFAULT_BUS);
    }

    public void leaveInfoBus() throws InfoBusMembershipException, PropertyVetoException {
        if (bus == null) {
            throw new InfoBusMembershipException("not on a bus");
        }
        member.setInfoBus(null);
    }

    public InfoBus getInfoBus() {
        return bus;
    }

    /** Asks the vetoable listeners, then tells the property listeners. */
    public void setInfoBus(InfoBus newBus) throws PropertyVetoException {
        InfoBus old = bus;
        vetoSupport.fireVetoableChange("InfoBus", old, newBus);
        bus = newBus;
        propertySupport.firePropertyChange("InfoBus", old, newBus);
    }

    public void addInfoBusVetoableListener(VetoableChangeListener listener) {
        vetoSupport.addVetoableChangeListener(listener);
    }

    public void removeInfoBusVetoableListener(VetoableChangeListener listener) {
        vetoSupport.removeVetoableChangeListener(listener);
    }

    public void addInfoBusPropertyListener(PropertyChangeListener listener) {
        propertySupport.addPropertyChangeListener(listener);
    }

    public void removeInfoBusPropertyListener(PropertyChangeListener listener) {
        propertySupport.removePropertyChangeListener(listener);
    }
}
