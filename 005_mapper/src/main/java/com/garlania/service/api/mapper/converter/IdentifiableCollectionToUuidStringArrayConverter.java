/*
 * ModelMapper converter that turns a collection of identifiable objects into an array of UUID
 * strings, one per element, in the collection's iteration order. A null collection gives null and
 * an empty one gives an empty array.
 */
package com.garlania.service.api.mapper.converter;

import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.domain.Identifiable;

import java.util.Collection;

import org.modelmapper.AbstractConverter;

public class IdentifiableCollectionToUuidStringArrayConverter extends AbstractConverter<Collection<? extends Identifiable> , String[]>{

    @Override
    protected String[] convert(Collection<? extends Identifiable> source) {
        if (source == null)
            return null;

        String[] result = new String[source.size()];
        int currentIndex = 0;
        for (Identifiable identifiable: source) {
            result[currentIndex++] = ApiModelMapper.IDENTIFIABLE_TO_UUID_STRING.convert(identifiable);
        }

        return result;
    }
}
