/*
 * The example's event bean; the root-element annotation and the getter and setter pairs let JAXB
 * write it as XML, and CSV columns fill sensor and value in that order.
 */
package oracle.ateam.sx.adapters.mqtt.example;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The example's event: one sensor reading.
 */
@XmlRootElement
public class Reading {
    private String sensor;
    private double value;

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public String getSensor() {
        return sensor;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Reading[sensor=" + sensor + ", value=" + value + "]";
    }
}
