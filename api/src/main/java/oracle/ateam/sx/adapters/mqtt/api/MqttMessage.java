/*
 * Holds one MQTT message's body with its QoS, duplicate and retained flags as mutable properties
 * that the setters store unchecked.
 */
package oracle.ateam.sx.adapters.mqtt.api;

public class MqttMessage {
    private byte[] payload;   // MQTT message body
    /**
     * Defaults to 1 until setQos runs, and setQos accepts any int.
     */
    private int qos = 1;
    private boolean duplicate;
    private boolean retained;

    /**
     * Keeps the caller's array reference, not a copy, so later changes show through getPayload.
     */
    public void setPayload( byte[] payload ) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setQos( int qos ) {
        this.qos = qos;
    }

    public int getQos() {
        return qos;
    }

    public void setDuplicate( boolean duplicate ) {
        this.duplicate = duplicate;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setRetained( boolean retained ) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }
}
