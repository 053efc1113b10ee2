/*
 * Pairs error and warning totals; generated equals and hashCode compare both counts.
 */
package com.garlania.service.api.table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiValidationPanelCount {
  
  public long errorsCount;
  public long warningsCount;
  
}
