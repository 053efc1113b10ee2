/*
 * Property metadata for one custom type parameter. Lombok's Data supplies accessors, equals and
 * hashCode over the fields. Description and null value are always empty, and sorting, filtering
 * and nulls are always off.
 */
package com.garlania.service.meta.customtype;

import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.EditorEnum;

import java.util.function.Function;

import lombok.Data;

@Data
public class CustomTypePropertyMetadata implements PropertyMetadata {
    
    private Function<Object, Object> getter;
    private String propertyName;
    private String propertyText;
    private EditorEnum editor;
    /**
     * Starts true until set otherwise.
     */
    private boolean editable  = true;

    @Override
    public String getNullValue() {
        return "";
    }
    
    @Override
    public String getPropertyDescription() {
        return "";
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public boolean isNullable() {
        return false;
    }
    
}
