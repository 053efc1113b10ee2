/*
 * Carries one facility's map data as a plain object with public mutable fields. Lombok supplies a
 * builder, no-argument and all-argument constructors, and equality, hashing and toString over
 * every field.
 */
package com.garlania.service.api.map;

import com.garlania.data.basic.facility.FacilityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ApiFacility {
  public long id;
  public FacilityType type;
  public boolean filtered;
  public String name;
  public double latitude;
  public double longitude;
  public int index;
  public boolean excluded;
  public String country;
  public String region;
  public boolean autofillCoordinates;
  public long iconId;
}
