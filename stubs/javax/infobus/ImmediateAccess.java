/* A stand-in for the InfoBus type ImmediateAccess (no registry serves javax.infobus): an item with a single value. */
package javax.infobus;

public interface ImmediateAccess {
    Object getValueAsObject();

    String getValueAsString();

    String getPresentationString(java.util.Locale locale);

    void setValue(Object value);
}
