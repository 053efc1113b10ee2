/*
 * Map provider for GFA scenarios that draws lines from SourcingDataGFA rules rather than from run
 * results. In filter-info mode it builds, for each source location and destination location, a set
 * of ConnectionKeys per product and period carrying a demand flag, then adds one straight label
 * per location pair. Without filter info it only records location pairs where some product and
 * period has demand at a customer, or any pair whose destination is not a customer. Both modes
 * flatten grouped sources and destinations and skip excluded items and items without a location.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GISDataProviderGFA extends GISDataProviderScenario {

  public GISDataProviderGFA(Scenario scenario) {
    super(scenario);
  }

  @Override
  public boolean withVehiclesCombo() {
    return false;
  }

  @Override
  public void generatePathsIncludeFilterInfo() {
    // Keys are grouped by source location, then by destination location. Facilities sharing a
    // location therefore share one line.
    Map<Location, Map<Location, Set<ConnectionKey>>> paths = new HashMap<>();
    // Products the workspace's persistable manager marks as excluded are collected once, then
    // skipped inside the loops.
    List<Product> excludedProducts = this.source
      .getProducts()
      .stream()
      .filter(p -> ALXWorkspace.getInstance()
                               .getPersistableManager()
                               .isExcluded(this.source, p))
      .collect(Collectors.toList());
    for (SourcingDataGFA sourcingData : this.source.getPersistables(true, SourcingDataGFA.class)) {
      // Excluded rules, and rules missing a product, destination or source, produce nothing.
      if (sourcingData.getInclusionType() == InclusionType.Exclude || sourcingData.getProduct() == null ||
          sourcingData.getDestination() == null || sourcingData.getSource() == null) {
        continue;
      }
      List<IDestinationData> flatDestinations = sourcingData.getFlatDestination();
      for (IDestinationData destination : flatDestinations) {
        if (destination.getInclusionType() == InclusionType.Exclude || destination.getLocation() == null) {
          continue;
        }
        for (TimePeriod period : ScenarioUtilities.filterExluded(sourcingData.getTimePeriod()
                                                                             .list())) {
          for (Product product : sourcingData.getProduct()
                                             .list()) {
            if (excludedProducts.contains(product)) {
              continue;
            }
            // Destinations that are not customers always count as having demand. Customers ask
            // Cacher per product and period. For example, a customer with no demand for product P
            // in a period still gets a key, with the demand flag false.
            boolean demandAtDest =
              !(destination instanceof CustomerData) || Cacher
                .demandExists(this.getScenario(), (CustomerData) destination, product, period);
            for (ISourceData source : PersistableUtilities.getFlatSourcesList(sourcingData.getSource())) {
              if (source == null || source.getLocation() == null) {
                continue;
              }
              Map<Location, Set<ConnectionKey>> map = paths.computeIfAbsent(
                source.getLocation(),
                o -> new HashMap<>()
              );
              Set<ConnectionKey> keysList = map.computeIfAbsent(destination.getLocation(), o -> new HashSet<>());
              // The vehicle type is null, so DataProviderUtil's vehicle check always lets these
              // keys through.
              keysList.add(new ConnectionKey(source, destination, product, null, period, true, true, demandAtDest, true, true, false));
            }
          }
        }
      }
    }
    // One label per source and destination location pair, always straight, carrying every key
    // gathered for that pair.
    for (Map.Entry<Location, Map<Location, Set<ConnectionKey>>> entry : paths.entrySet()) {
      for (Map.Entry<Location, Set<ConnectionKey>> entry1 : entry
        .getValue()
        .entrySet()) {
        this.addConnectionLabel(entry.getKey(), entry1.getKey(), true, entry1.getValue());
      }
    }
  }

  @Override
  protected void generatePathsNotIncludeFilterInfo() {
    // Location pairs are collected across all rules before any label is added.
    Set<PathKey> pathKeys = new HashSet<>();
    // Keeps only rules with a product, destination and source set.
    List<SourcingDataGFA> sourcingDatas = ScenarioUtilities.filterExludedAndByFilter(
      ALXWorkspace.getInstance()
                  .getPersistableManager()
                  .getPersistables(
        getScenario(),
        SourcingDataGFA.class
      ),
      s -> s.getProduct() != null && s.getDestination() != null && s.getSource() != null
    );
    for (SourcingDataGFA sourcingData : sourcingDatas) {
      List<ISourceData> sources = ScenarioUtilities.filterExludedAndByFilter(
        PersistableUtilities.getFlatSourcesList(sourcingData.getSource()),
        s -> s.getLocation() != null
      );
      List<IDestinationData> destinations = ScenarioUtilities.filterExludedAndByFilter(
        sourcingData.getFlatDestination(),
        s -> s.getLocation() != null
      );
      List<Product> products = ScenarioUtilities.filterExluded(sourcingData.getProduct()
                                                                           .list());
      List<TimePeriod> periods = ScenarioUtilities.filterExluded(sourcingData.getTimePeriod()
                                                                             .list());
      for (IDestinationData destination : destinations) {
        for (ISourceData source : sources) {
          // The flag and the two breaks stop at the first product and period with demand. For
          // example, with 2 periods and 3 products and demand only at period 1 and product 2, two
          // checks run and the pair is added. A pair with no demand anywhere gets no line.
          boolean found = false;
          for (TimePeriod period : periods) {
            for (Product product : products) {
              boolean demandAtDest =
                !(destination instanceof CustomerData) || Cacher.demandExists(
                  this.getScenario(),
                  (CustomerData) destination,
                  product,
                  period
                );
              if (demandAtDest) {
                pathKeys.add(new PathKey(source.getLocation(), destination.getLocation(), true));
                found = true;
                break;
              }
            }
            if (found) break;
          }
        }
      }
    }
    // Every line drawn here is straight.
    pathKeys.forEach(e -> this.addConnectionLabel(e.getFrom(), e.getTo(), e.isStraight()));
  }
}
