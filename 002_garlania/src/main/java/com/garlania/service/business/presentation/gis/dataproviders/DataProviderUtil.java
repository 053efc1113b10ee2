/*
 * Static helpers shared by the GIS data providers. demandExists asks Cacher whether any product
 * and period pair has demand at a customer, or inventory at any other destination.
 * buildPathsMapFromSdsList and isStraight work as a pair: the first builds a map from a
 * "sourceId_destinationId" key to whether that path is straight, and the second reads it back with
 * a default of true. filterConnectionKeys keeps only connection keys whose source and destination
 * facilities are visible and whose vehicle type, period and product pass the request's name lists,
 * where an empty list means no restriction.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.simulation.path.PathData;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataProviderUtil {

  /**
   * Returns true at the first product and period pair that has demand (customer) or inventory (any
   * other destination), and false when either list is empty. A destination that is not a
   * CustomerData must also be an ISourceData, because of the cast.
   */
  public static boolean demandExists(Scenario scenario, IDestinationData destination, List<Product> products, List<TimePeriod> periods) {
    for (Product product : products) {
      for (TimePeriod period : periods) {
        if (destination instanceof CustomerData ? Cacher.demandExists(scenario, (CustomerData) destination, product, period) : Cacher.inventoryExists(scenario, (ISourceData) destination, product, period)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Merging with a logical AND makes a pair straight only if every entry for it is straight. For
   * example, two entries for A_B, one straight and one not, store false. Entries missing a source,
   * destination or path data are skipped and add no key.
   */
  public static Map<String, Boolean> buildPathsMapFromSdsList(List<SourceDestinationSourcing> sdsList) {
    Map<String, Boolean> lookup = new HashMap<>();
    for (SourceDestinationSourcing sds : sdsList) {
      ISourceData source = sds.getWrapperOrSource();
      IDestinationData destination = sds.getWrapperOrDestination();
      PathData pathData = sds.getPathDataWrapper();

      if (source != null && destination != null && pathData != null) {
        // The key format must match the one built in isStraight, or lookups miss and fall back to
        // true.
        String key = source.getId() + "_" + destination.getId();
        lookup.merge(key, pathData.isStraight(), (existing, incoming) -> existing && incoming);
      }
    }
    return lookup;
  }


  /**
   * A null facility, or a pair absent from the map, counts as straight.
   */
  public static boolean isStraight(Map<String, Boolean> pathMap, ISourceData source, IDestinationData destination) {
    if (source == null || destination == null) return true;
    return pathMap.getOrDefault(source.getId() + "_" + destination.getId(), true);
  }


  /**
   * Collects the passing keys into a new set through a stream.
   */
  public static Set<ConnectionKey> filterConnectionKeys(Set<ConnectionKey> connectionKeys, ApiFilterRequest filterRequest) {
    return connectionKeys.stream()
                         .filter(connectionKey -> filteredByRequest(connectionKey, filterRequest))
                         .collect(Collectors.toSet());
  }

  /**
   * All five checks must pass. Evaluation stops at the first check that fails.
   */
  private static boolean filteredByRequest(ConnectionKey connection, ApiFilterRequest filterRequest) {
    return isVisibleFacility(connection.getDestination(), filterRequest) &&
           isVisibleFacility(connection.getSource(), filterRequest) &&
           containsVehicleType(connection, filterRequest) &&
           containsPeriod(connection, filterRequest) &&
           containsProduct(connection, filterRequest);
  }

  /**
   * A null request shows every facility. Otherwise each facility type is checked against its own
   * name list: an empty list shows all of that type, and a non-empty list needs an exact name
   * match. DC and FACTORY share the site names. Any other type is always visible.
   */
  public static boolean isVisibleFacility(
    IFacilityData facilityData,
    ApiFilterRequest filterRequest) {
    if (filterRequest == null) {
      return true;
    }
    boolean result;
    switch (facilityData.getFacilityType()) {
      case DC:
      case FACTORY:
        result = filterRequest.getSiteNames()
                              .isEmpty() || filterRequest.getSiteNames()
                                                         .contains(facilityData.getName());
        break;
      case CUSTOMER:
        result = filterRequest.getCustomerNames()
                              .isEmpty() || filterRequest.getCustomerNames()
                                                         .contains(facilityData.getName());
        break;
      case SUPPLIER:
        result = filterRequest.getSupplierNames()
                              .isEmpty() || filterRequest.getSupplierNames()
                                                         .contains(facilityData.getName());
        break;
      default:
        result = true;
        break;
    }
    return result;
  }

  /**
   * A connection with no vehicle type passes any vehicle filter. Otherwise the type's name must be
   * in the request's list, unless that list is empty.
   */
  private static boolean containsVehicleType(ConnectionKey connection, ApiFilterRequest filterRequest) {
    return filterRequest
      .getVehicleTypeNames()
      .isEmpty() || connection.getVehicleType() == null || filterRequest
      .getVehicleTypeNames()
      .contains(connection.getVehicleType()
                          .getName());
  }

  /**
   * Same rule as for vehicle types, applied to the connection's period name.
   */
  private static boolean containsPeriod(ConnectionKey connection, ApiFilterRequest filterRequest) {
    return filterRequest
      .getPeriodNames()
      .isEmpty() || connection.getPeriod() == null || filterRequest
      .getPeriodNames()
      .contains(connection.getPeriod()
                          .getName());
  }

  /**
   * Same rule again, applied to the connection's product name.
   */
  private static boolean containsProduct(ConnectionKey connection, ApiFilterRequest filterRequest) {
    return filterRequest
      .getProductNames()
      .isEmpty() || connection.getProduct() == null || filterRequest
      .getProductNames()
      .contains(connection.getProduct()
                          .getName());
  }
}
