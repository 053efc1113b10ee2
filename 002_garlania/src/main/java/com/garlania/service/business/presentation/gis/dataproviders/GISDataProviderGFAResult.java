/*
 * Read-only map provider for a GFA run's results, without a vehicle combo. It labels each sourcing
 * entry's source and destination wrappers, then, when connections are included, groups entries
 * into PathKeys by source and destination location and adds one line per pair. Lines are straight
 * unless the run's experiment data is a GFAWithRoadsData. With filter info, each pair carries a
 * ConnectionKey per entry's product and period, filtered through
 * DataProviderUtil.filterConnectionKeys, and pairs left with no key are dropped.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.structure.ConnectionKey;
import com.garlania.service.business.CustomTypeManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GISDataProviderGFAResult extends GISDataProvider<AGFARun<?>> {

  private final CustomTypeManager customTypeManager;

  public GISDataProviderGFAResult(AGFARun<?> run, CustomTypeManager customTypeManager) {
    super(run);
    this.customTypeManager = customTypeManager;
  }

  @Override
  public boolean withVehiclesCombo() {
    return false;
  }

  @Override
  public void generateDataImpl() {
    resolveCustomTypes(customTypeManager, this.source.getSDSList());
    for (SourceDestinationSourcing sds : this.source.getSDSList()) {
      addFacilityLabel((FacilityData) sds.getSourceWrapper());
      addFacilityLabel((FacilityData) sds.getDestinationWrapper());
    }
    if (includeConnections) {
      // One straight flag applies to every line of the run.
      boolean straight = !(this.source.getExperimentData() instanceof GFAWithRoadsData);
      Map<PathKey, Set<ConnectionKey>> logicKeysMap = new HashMap<>();
      for (SourceDestinationSourcing sds : this.source.getSDSList()) {
        ISourceData source = sds.getWrapperOrSource();
        IDestinationData destination = sds.getWrapperOrDestination();
        // Entries with a null source or destination are skipped.
        if (source != null && destination != null) {
          PathKey key = new PathKey(source.getLocation(), destination.getLocation(), true);
          if (includeFilterInfo) {
            logicKeysMap.computeIfAbsent(key, o -> new HashSet<>())
                        .add(new ConnectionKey(
                          source,
                          destination,
                          sds.getProduct(),
                          null,
                          sds.getPeriod(),
                          true,
                          true,
                          true,
                          true,
                          true,
                          false
                        ));
          } else {
            // Without filter info only the pair matters, so an empty set is stored, and repeated
            // pairs just overwrite it.
            logicKeysMap.put(key, Collections.emptySet());
          }
        }

      }
      for (Map.Entry<PathKey, Set<ConnectionKey>> entry : logicKeysMap.entrySet()) {
        Location from = entry
          .getKey()
          .getFrom();
        Location to = entry
          .getKey()
          .getTo();
        // Unfiltered, every pair gets a line. Filtered, only matching keys stay: a pair with keys
        // for products P1 and P2 under a filter naming only P1 keeps the P1 key, while a filter
        // naming only P3 leaves none and draws no line.
        if (!includeFilterInfo) {
          this.addConnectionLabel(from, to, straight, entry.getValue());
        } else {
          Set<ConnectionKey> keys = DataProviderUtil.filterConnectionKeys(
            entry.getValue(),
            filter
          );
          if (!keys.isEmpty()) {
            this.addConnectionLabel(from, to, straight, keys);
          }
        }
      }
    }
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public Scenario getScenario() {
    return this.source.getScenario();
  }
}
