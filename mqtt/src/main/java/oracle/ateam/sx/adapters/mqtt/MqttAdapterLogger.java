package oracle.ateam.sx.adapters.mqtt;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The adapters' log, on java.util.logging under this class's name.
 */
public final class MqttAdapterLogger {
    /**
     * Tests attach a handler to this logger by the class name, so the name must stay as it is.
     */
    private static final Logger LOGGER = Logger.getLogger(MqttAdapterLogger.class.getName());

    private MqttAdapterLogger() {
    }

    // The cause may be null.
    public static void error(String message, Throwable cause) {
        LOGGER.log(Level.SEVERE, message, cause);
    }

    /**
     * No throwable is passed, so nothing but the text is logged.
     */
    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }
}
