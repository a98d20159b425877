// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.csv;

import com.bea.wlevs.ede.api.EventTypeRepository;
import com.bea.wlevs.ede.api.StreamSender;
import com.oracle.cep.mappers.api.Unmarshaller;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.BufferedReader;
import javax.xml.transform.Source;

/**
 * Turns every non-empty line into one event of the named type, its comma-separated values set in
 * order on the type's properties, and sends it downstream.
 */
public class CSVUnmarshaller implements Unmarshaller {
    private String eventTypeName;
    private EventTypeRepository eventRepository;
    private StreamSender eventSender;

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }

    public void setEventRepository(EventTypeRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public void setEventSender(StreamSender eventSender) {
        this.eventSender = eventSender;
    }

    public void unmarshall(BufferedReader reader) throws Exception {
        Class<?> eventClass = eventRepository.getEventClass(eventTypeName);
        if (eventClass == null) {
            throw new IllegalArgumentException("Unknown event type '" + eventTypeName + "'.");
        }
        String[] names = eventRepository.getPropertyNames(eventTypeName);
        PropertyDescriptor[] properties = new PropertyDescriptor[names.length];
        PropertyEditor[] editors = new PropertyEditor[names.length];
        for (int i = 0; i < names.length; i++) {
            properties[i] = new PropertyDescriptor(names[i], eventClass);
            editors[i] = PropertyEditorManager.findEditor(properties[i].getPropertyType());
        }
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split(",", -1);
            if (values.length != properties.length) {
                throw new IllegalArgumentException("The line '" + line + "' has " + values.length
                        + " values where the type '" + eventTypeName + "' has "
                        + properties.length + " properties.");
            }
            Object event = eventClass.getDeclaredConstructor().newInstance();
            for (int i = 0; i < values.length; i++) {
                editors[i].setAsText(values[i].trim());
                properties[i].getWriteMethod().invoke(event, editors[i].getValue());
            }
            eventSender.sendInsertEvent(event);
        }
    }

    @Override
    public Object unmarshal(Source source) {
        throw new UnsupportedOperationException("CSV events are sent by unmarshall.");
    }
}
