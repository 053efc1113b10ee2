/*
 * Wraps one error count for a feasibility panel. Lombok supplies equality, hashing and toString
 * over that single field.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiFeasibilityPanelCount {
    public long errorsCount;
}
