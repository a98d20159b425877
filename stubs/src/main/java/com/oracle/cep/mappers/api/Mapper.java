// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.api;

/** Makes the marshallers and unmarshallers between events and message text. */
public interface Mapper {
    Marshaller createMarshaller();

    Unmarshaller createUnmarshaller();
}
