// A stand-in for the event-processing server's API, which can't be had here.
package com.oracle.cep.mappers.jaxb;

import com.oracle.cep.mappers.api.Mapper;
import com.oracle.cep.mappers.api.Marshaller;
import com.oracle.cep.mappers.api.Unmarshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/** Maps the event classes it is made with to XML and back, through JAXB. */
public class JAXBMapperImpl implements Mapper {
    private final JAXBContext context;

    public JAXBMapperImpl(Class<?>... eventClasses) throws JAXBException {
        this.context = JAXBContext.newInstance(eventClasses);
    }

    @Override
    public Marshaller createMarshaller() {
        return new JAXBMarshallerImpl(context);
    }

    @Override
    public Unmarshaller createUnmarshaller() {
        return source -> context.createUnmarshaller().unmarshal(source);
    }
}
