/*
 * Carries only the target facility type as a public field; unlike most classes here, it gets no
 * Lombok getters or setters.
 */
package com.garlania.service.api.map;

import com.garlania.data.basic.facility.FacilityType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A request to convert a facility to another facility type.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiConvertFacilityRequest {

    public FacilityType type;
}
