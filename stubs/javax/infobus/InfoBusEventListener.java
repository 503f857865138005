/* A stand-in for the InfoBus type InfoBusEventListener (no registry serves javax.infobus): what every bus listener is; it also hears the member's InfoBus property change. */
package javax.infobus;

public interface InfoBusEventListener extends java.beans.PropertyChangeListener {
}
