/* A stand-in for the InfoBus type ColumnNotFoundException (no registry serves javax.infobus): a rowset has no column by that name. */
package javax.infobus;

public class ColumnNotFoundException extends Exception {
    public ColumnNotFoundException(String message) {
        super(message);
    }
}
