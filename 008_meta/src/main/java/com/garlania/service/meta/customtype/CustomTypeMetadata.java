/*
 * Holds a custom type's class, id, name and property list. Lombok's Data generates the accessors,
 * and properties starts as an empty mutable list.
 */
package com.garlania.service.meta.customtype;

import com.garlania.service.meta.ClassMetadata;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Metadata of a custom type class: its parameters as properties (see CustomTypeMetaProvider).
 */
@Data
public class CustomTypeMetadata implements ClassMetadata {

    private Class<?> dataClass;
    private String classId;
    private String className;
    private List<CustomTypePropertyMetadata> properties = new ArrayList<>();
}
