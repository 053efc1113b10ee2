/*
 * Read-only map provider for a comparison run, without a vehicle combo. It shows either the run's
 * own sourcing list or the list of one variation result, chosen by iteration index.
 * generateDataImpl picks the list, resolves custom types, labels every entry's source and
 * destination wrapper, and then passes the list to the inherited
 * generatePathsIncludeFilterInfoFromSds.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.CustomTypeManager;

import java.util.ArrayList;
import java.util.List;

public class GISDataProviderComparisonResult extends GISDataProviderSimResult<ComparisonRun> {

  /**
   * A null iteration means the run's own sourcing list is used.
   */
  private final Integer            iteration;
  private final CustomTypeManager  customTypeManager;

  public GISDataProviderComparisonResult(ComparisonRun run, CustomTypeManager customTypeManager, Integer iteration) {
    super(run);
    this.customTypeManager = customTypeManager;
    this.iteration = iteration;
  }

  @Override
  public boolean withVehiclesCombo() {
    return false;
  }

  @Override
  public void generateDataImpl() {
    List<SourceDestinationSourcing> sdsList = extractSdsList();
    // A null list ends generation with no labels. An unmatched iteration instead yields an empty
    // list, which also produces none.
    if (sdsList == null) {
      return;
    }
    resolveCustomTypes(customTypeManager, sdsList);
    for (SourceDestinationSourcing sds : sdsList) {
      // The wrappers are cast to FacilityData. A null wrapper just yields no label.
      addFacilityLabel((FacilityData) sds.getSourceWrapper());
      addFacilityLabel((FacilityData) sds.getDestinationWrapper());
    }
    generatePathsIncludeFilterInfoFromSds(sdsList);
  }

  private List<SourceDestinationSourcing> extractSdsList() {
    if (iteration == null) {
      return source.getSdsList();
    }
    // Takes the first result whose index equals the iteration, cast to VariationResult. For
    // example, iteration 3 picks the first result with getIndex() 3, and if there is none an empty
    // list is returned.
    VariationResult iterationResult = (VariationResult) source.getResults()
                                            .stream()
                                            .filter(o -> o.getIndex() == iteration.intValue())
                                            .findFirst()
                                            .orElse(null);
    if (iterationResult == null) {
      return new ArrayList<>();
    }
    return iterationResult.getSdsList();
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public Scenario getScenario() {
    return source.getScenario();
  }
}
