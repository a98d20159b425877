package oracle.ateam.sx.adapters.mqtt.api;

/**
 * Thrown by a converter that cannot turn a message into objects, or an object into messages.
 */
public class ConversionException extends Exception {
    /**
     * Only a message is kept; no cause is chained to it.
     */
    public ConversionException( String message ) {
        super(message);
    }
}
