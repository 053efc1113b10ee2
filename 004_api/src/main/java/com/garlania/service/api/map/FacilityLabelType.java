/*
 * Label kinds: four single kinds plus MIXED.
 */
package com.garlania.service.api.map;

public enum FacilityLabelType {
  DC, FACTORY, CUSTOMER, SUPPLIER, MIXED
}
