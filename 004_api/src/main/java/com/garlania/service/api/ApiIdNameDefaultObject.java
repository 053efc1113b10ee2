package com.garlania.service.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated equals and hashCode compare isDefault together with the superclass equality.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
@Setter
@NoArgsConstructor
public class ApiIdNameDefaultObject extends ApiIdNameObject {

    /**
     * Whether this object is a default value in the list
     */
    public Boolean isDefault;

    public ApiIdNameDefaultObject(String id, String name, Boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    /**
     * Copies id and name through getters, so a null object throws NullPointerException.
     */
    public ApiIdNameDefaultObject(ApiIdNameObject object, Boolean isDefault) {
        this.id = object.getId();
        this.name = object.getName();
        this.isDefault = isDefault;
    }
}
