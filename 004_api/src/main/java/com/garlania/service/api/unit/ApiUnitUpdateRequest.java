/*
 * Request body for renaming a unit and switching it on or off.
 */
package com.garlania.service.api.unit;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiUnitUpdateRequest {


    @NotBlank
    @Size(max = 256)
    public String name;

    /**
     * Boxed, so an omitted flag stays null and is rejected instead of being read as false.
     */
    @NotNull
    public Boolean isEnabled;
}
