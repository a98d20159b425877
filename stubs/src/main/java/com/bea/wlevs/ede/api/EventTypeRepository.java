// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event types of an application: each name stands for a JavaBean class and the names of its
 * properties in column order. Whoever plays the server registers them.
 */
public class EventTypeRepository {
    private final Map<String, Class<?>> eventClasses = new ConcurrentHashMap<>();
    private final Map<String, String[]> propertyNames = new ConcurrentHashMap<>();

    public void registerEventType(String typeName, Class<?> eventClass, String... properties) {
        eventClasses.put(typeName, eventClass);
        propertyNames.put(typeName, properties.clone());
    }

    /** Null when no type of that name is registered. */
    public Class<?> getEventClass(String typeName) {
        return eventClasses.get(typeName);
    }

    public String[] getPropertyNames(String typeName) {
        return propertyNames.get(typeName).clone();
    }
}
