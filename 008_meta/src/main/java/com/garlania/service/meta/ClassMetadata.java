/*
 * Describes a data class through its class object, id, name and property list; the default lookup
 * returns the first property with a matching name or throws.
 */
package com.garlania.service.meta;

import java.util.List;
import java.util.NoSuchElementException;

public interface ClassMetadata {
    
    Class<?> getDataClass();
    
    String  getClassId();

    String getClassName();
    
    List<? extends PropertyMetadata> getProperties();

    default public PropertyMetadata getPropertyMetadata(String name) throws NoSuchElementException {
        return getProperties().stream()
                .filter(p -> p.getPropertyName().equals(name))
                .findFirst()
                .orElseThrow();
    }
}
