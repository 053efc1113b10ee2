package com.garlania.service.api;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An option of a list or combo box: its id and its display name.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiIdNameObject {

    /**
     * Object id
     */
    public String id;

    /**
     * Object display name
     */
    public String name;
}
