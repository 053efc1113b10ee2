package com.garlania.service.api;

import java.util.List;
import java.util.Objects;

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
public class ApiClassData {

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
    public List<ApiPropertyData> propertiesList;

    /**
     * Whether this class is excluded.
     */
    public Boolean excluded;

    /**
     * Represents a class's property
     */

    @EqualsAndHashCode
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class ApiPropertyData {

        /**
         * Key of the property.
         */
        public String key;

        /**
         * Value of the property.
         */
        public Object value;

        /**
         * Editor of the property.
         */
        public String editor;

        /**
         * Whether this property is editable.
         */
        public Boolean editable;

    }

    /**
     * Retrieves an object contained in a list of properties attributes by key
     *
     * @param propertyName key of the property, compared ignoring case
     * @return an object contained in a list of properties attributes by key
     */
    public ApiPropertyData getProperty(String propertyName) {
        // A missing list gives null, the same result as no matching key, so callers cannot tell
        // the two cases apart.
        if (propertiesList == null) {
            return null;
        } else {
            // Null entries and null keys are skipped, and a null propertyName matches nothing. If
            // several keys match ignoring case, the first in list order wins.
            return propertiesList.stream().filter(Objects::nonNull)
                    .filter(p -> p.key != null && p.key.equalsIgnoreCase(propertyName))
                    .findFirst().orElse(null);
        }
    }
}
