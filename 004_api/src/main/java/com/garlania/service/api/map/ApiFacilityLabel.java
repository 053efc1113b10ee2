/*
 * Groups facilities under one map label that has its own position and type. Equality and hashing
 * cover every field, including both lists and labelData.
 */
package com.garlania.service.api.map;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ApiFacilityLabel {
  public long id;
  public FacilityLabelType type;
  public String name;
  public double latitude;
  public double longitude;
  public List<ApiFacility> facilityList;
  /**
   * Starts as an empty list, while facilityList stays null until it is set.
   */
  public List<String> iterationIdList = new ArrayList<>();
  public Object labelData = null;
  public boolean alwaysShowLabel = false;
  public boolean backward = false;
}
