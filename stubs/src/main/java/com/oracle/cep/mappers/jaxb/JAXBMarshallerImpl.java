// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.jaxb;

import com.oracle.cep.mappers.api.Marshaller;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.Writer;

/** Writes an event as XML; a JAXB failure is thrown unchecked. */
public class JAXBMarshallerImpl implements Marshaller {
    private final JAXBContext context;

    JAXBMarshallerImpl(JAXBContext context) {
        this.context = context;
    }

    @Override
    public void marshal(Object event, Writer writer) {
        try {
            context.createMarshaller().marshal(event, writer);
        } catch (JAXBException ex) {
            throw new DataBindingException(ex);
        }
    }
}
