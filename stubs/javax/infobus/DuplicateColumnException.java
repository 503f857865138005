/* A stand-in for the InfoBus type DuplicateColumnException (no registry serves javax.infobus): a rowset has more than one column by that name. */
package javax.infobus;

public class DuplicateColumnException extends Exception {
    public DuplicateColumnException(String message) {
        super(message);
    }
}
