// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

/** A stage that sends events downstream through the sender the server hands it. */
public interface StreamSource {
    void setEventSender(StreamSender sender);
}
