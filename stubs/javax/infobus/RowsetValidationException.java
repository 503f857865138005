/* A stand-in for the InfoBus type RowsetValidationException (no registry serves javax.infobus): a rowset refused a change. */
package javax.infobus;

public class RowsetValidationException extends Exception {
    public RowsetValidationException(String message) {
        super(message);
    }
}
