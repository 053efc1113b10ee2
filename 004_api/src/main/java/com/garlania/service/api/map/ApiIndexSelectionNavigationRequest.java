/*
 * Adds a scenario id, a table id and the ids of the selected objects to the inherited table
 * properties request.
 */
package com.garlania.service.api.map;

import com.garlania.service.api.table.ApiTablePropertiesRequest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public class ApiIndexSelectionNavigationRequest extends ApiTablePropertiesRequest {
  public String scenarioId;
  public String tableId;
  public List<Long> selectedObjects;
}
