/* A stand-in for the InfoBus type InfoBusMembershipException (no registry serves javax.infobus): joining or leaving a bus failed. */
package javax.infobus;

public class InfoBusMembershipException extends Exception {
    public InfoBusMembershipException(String message) {
        super(message);
    }
}
