// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

import java.util.Collection;

/** A stage that the server hands events, one at a time or in batches. */
public interface BatchStreamSink {
    void onInsertEvent(Object event) throws EventRejectedException;

    void onInsertEvents(Collection<Object> events) throws EventRejectedException;
}
