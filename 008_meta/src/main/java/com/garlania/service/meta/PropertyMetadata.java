/*
 * Describes one property of a data class: name, display text, description, editor kind, value
 * getter, null placeholder, and the sortable, filterable, editable and nullable flags.
 */
package com.garlania.service.meta;

import com.garlania.service.meta.table.EditorEnum;

import java.util.function.Function;

public interface PropertyMetadata {
    
    public String getNullValue();

    String getPropertyName();
    
    String getPropertyText();
    
    String getPropertyDescription();
    
    EditorEnum getEditor();
    
    <T> Function<T,Object> getGetter();

    boolean isSortable();
    
    boolean isFilterable();
    
    boolean isEditable();

    boolean isNullable();
}
