/*
 * Request body for creating a unit, whose type arrives as a string and is turned into the enum
 * during deserialization.
 */
package com.garlania.service.api.unit;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.fasterxml.jackson.annotation.JsonSetter;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ApiUnitRequest {


    @NotBlank
    @Size(max = 256)
    public String name;

    @NotNull
    public MeasurementUnitType type;

    public Long projectId;

    /**
     * Jackson sets "type" through this method: the text is upper-cased before the lookup, so
     * clients may send any letter case.
     */
    @JsonSetter
    public void setType(String type) {
        this.type = MeasurementUnitType.getFromApiName(type.toUpperCase());
    }
}
