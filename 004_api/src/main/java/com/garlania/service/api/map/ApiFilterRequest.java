/*
 * Holds the six name lists that a filter request can carry, with Lombok getters, setters, equality
 * and toString.
 */
package com.garlania.service.api.map;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class ApiFilterRequest {
  List<String> customerNames;
  List<String> siteNames;
  List<String> supplierNames;
  List<String> periodNames;
  List<String> productNames;
  List<String> vehicleTypeNames;

  /**
   * Returns true only when all six lists are null or empty, so a request with no field set counts
   * as empty.
   */
  public boolean isEmpty() {
    return (customerNames == null || customerNames.isEmpty()) && (siteNames == null || siteNames.isEmpty())
        && (supplierNames == null || supplierNames.isEmpty()) && (periodNames == null || periodNames.isEmpty())
        && (productNames == null || productNames.isEmpty())
        && (vehicleTypeNames == null || vehicleTypeNames.isEmpty());
  }
}
