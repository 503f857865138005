/* A stand-in for the InfoBus type UnsupportedOperationException (no registry serves javax.infobus): an item does not support the operation asked of it. */
package javax.infobus;

public class UnsupportedOperationException extends RuntimeException {
    public UnsupportedOperationException(String message) {
        super(message);
    }
}
