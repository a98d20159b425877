// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.api;

import java.io.Writer;

public interface Marshaller {
    /** Writes the event as text; a failure is thrown unchecked. */
    void marshal(Object event, Writer writer);
}
