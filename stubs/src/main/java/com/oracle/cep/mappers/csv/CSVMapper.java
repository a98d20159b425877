// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.csv;

import com.oracle.cep.mappers.api.Mapper;
import com.oracle.cep.mappers.api.Marshaller;
import com.oracle.cep.mappers.api.Unmarshaller;

/** Reads events from comma-separated lines; it writes none. */
public class CSVMapper implements Mapper {
    @Override
    public Marshaller createMarshaller() {
        throw new UnsupportedOperationException("The CSV mapper only reads events.");
    }

    @Override
    public Unmarshaller createUnmarshaller() {
        return new CSVUnmarshaller();
    }
}
