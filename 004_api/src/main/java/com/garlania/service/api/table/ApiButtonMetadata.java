package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A button of a table's toolbar.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiButtonMetadata {

    /**
     * Id of the button (its constant name)
     */
    public String id;

    /**
     * Display name (i18n key) of the button
     */
    public String name;

    /**
     * Whether the button can be pressed
     */
    public boolean enabled;
}
