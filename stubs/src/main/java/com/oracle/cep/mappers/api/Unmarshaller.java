// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.api;

import javax.xml.transform.Source;

public interface Unmarshaller {
    /** Reads one event from the source. */
    Object unmarshal(Source source) throws Exception;
}
