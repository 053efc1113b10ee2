package com.garlania.service.api;

import com.garlania.service.meta.table.EditorEnum;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Represents a class and its properties
 */

@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString(callSuper = false)
public class ApiClassMetadata {

    /**
     * id of the class
     */
    public String id;

    /**
     * name of the class
     */
    public String name;

    /**
     * List of properties for the class
     */
    public List<ApiPropertyMetadata> properties;

    /**
     * Represents a class's property
     */

    @EqualsAndHashCode
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class ApiPropertyMetadata {

        /**
         * Id of the property.
         */
        public String id;

        /**
         * Name of the property.
         */
        public String name;

        /**
         * Editor for property
         */
        public EditorEnum editor;

        /**
         * Flag to indicate if this property is sortable.
         */
        public boolean sortable = true;

        /**
         * Flag to indicate if this property is filterable.
         */
        public boolean filterable = true;

        /**
         * Flag to indicate if this property is editable.
         */
        public boolean editable = true;

        /**
         * The field is nullable.
         */
        public boolean nullable = false;
    }
}
