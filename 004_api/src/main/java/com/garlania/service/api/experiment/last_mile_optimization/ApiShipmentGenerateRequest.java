/*
 * Request with a single flag; the no-argument constructor leaves oneRowPerFacility false.
 */
package com.garlania.service.api.experiment.last_mile_optimization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiShipmentGenerateRequest {
    private boolean oneRowPerFacility;
}
