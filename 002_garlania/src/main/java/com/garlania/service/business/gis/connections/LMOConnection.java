/*
 * Represents one map connection between two facilities, with its milk-run source, product, period,
 * vehicle type and a straight-drawing flag, and decides whether it passes an API filter request.
 * The endpoint location getters return null when the endpoint facility is absent.
 * matchesFilterRequest joins four separate checks with AND. In each check an empty name list in
 * the request means no restriction. Lombok generates the builder, getters, setters, equals and
 * hashCode from the fields.
 */
package com.garlania.service.business.gis.connections;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.service.api.map.ApiFilterRequest;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LMOConnection implements Connection {

  private IFacilityData from;
  private IFacilityData to;
  private ISourceData milkRunSource;
  private Product product;
  private TimePeriod period;
  private VehicleType vehicleType;
  /**
   * When true, MapConnectionsProvider draws this connection as a direct segment instead of a
   * routed path.
   */
  private boolean straight;

  @Override
  public Location getFromLocation() {
    return from == null ? null : from.getLocation();
  }

  @Override
  public Location getToLocation() {
    return to == null ? null : to.getLocation();
  }

  @Override
  public boolean matchesFilterRequest(ApiFilterRequest filterRequest) {
    // A missing request means no filtering, so the connection passes.
    if (filterRequest == null) {
      return true;
    }
    return matchesFacilities(filterRequest)
        && matchesVehicleType(filterRequest)
        && matchesPeriod(filterRequest)
        && matchesProduct(filterRequest);
  }

  private boolean matchesFacilities(ApiFilterRequest filterRequest) {
    // Without both endpoints the facility check is skipped, and the provider drops such
    // connections later for lacking a location.
    if (from == null || to == null) {
      return true;
    }
    // The milk-run source is checked against the site names before either endpoint. With siteNames
    // ["A"], a connection from DC "A" to customer "X" still fails unless its milk-run source is
    // also named "A".
    boolean milkRunSourceMatches =
        filterRequest.getSiteNames().isEmpty()
            || filterRequest.getSiteNames().contains(milkRunSource.getName());

    if (!milkRunSourceMatches) {
      return false;
    }

    // Each endpoint is checked against the name list for its facility type. DC and factory share
    // the site list, and facility types not listed here pass.
    boolean fromMatches =
        switch (from.getFacilityType()) {
          case DC, FACTORY ->
              filterRequest.getSiteNames().isEmpty()
                  || filterRequest.getSiteNames().contains(from.getName());
          case CUSTOMER ->
              filterRequest.getCustomerNames().isEmpty()
                  || filterRequest.getCustomerNames().contains(from.getName());
          case SUPPLIER ->
              filterRequest.getSupplierNames().isEmpty()
                  || filterRequest.getSupplierNames().contains(from.getName());
          default -> true;
        };

    if (!fromMatches) {
      return false;
    }

    return switch (to.getFacilityType()) {
      case DC, FACTORY ->
          filterRequest.getSiteNames().isEmpty()
              || filterRequest.getSiteNames().contains(to.getName());
      case CUSTOMER ->
          filterRequest.getCustomerNames().isEmpty()
              || filterRequest.getCustomerNames().contains(to.getName());
      case SUPPLIER ->
          filterRequest.getSupplierNames().isEmpty()
              || filterRequest.getSupplierNames().contains(to.getName());
      default -> true;
    };
  }

  private boolean matchesVehicleType(ApiFilterRequest filterRequest) {
    // A connection without a vehicle type passes any vehicle filter. The period and product checks
    // below follow the same rule.
    return filterRequest.getVehicleTypeNames().isEmpty()
        || vehicleType == null
        || filterRequest.getVehicleTypeNames().contains(vehicleType.getName());
  }

  private boolean matchesPeriod(ApiFilterRequest filterRequest) {
    return filterRequest.getPeriodNames().isEmpty()
        || period == null
        || filterRequest.getPeriodNames().contains(period.getName());
  }

  private boolean matchesProduct(ApiFilterRequest filterRequest) {
    return filterRequest.getProductNames().isEmpty()
        || product == null
        || filterRequest.getProductNames().contains(product.getName());
  }
}
