package com.garlania.service.business.experiment.convert;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Turns one run of a variation experiment into a scenario whose sourcing comes from that
 * variation's SDS list. Optimisation constraints and stock adjustments are no-ops here.
 */
public class VariationResultConverter extends ResultConverter<IDestinationData, ISourceData> {
    
    private final VariationRun variationRun;
    
    private final int variationId;
        
    /**
     * Constructor for creating a new {@link Scenario} from {@link ExperimentData} and
     * {@link VariationRun} with {@link VariationResult} based on which new scenario
     * ( {@link Scenario} ) will be created. Results data is converted into
     * {@link ShippingPolicy} and {@link SourcingData}.
     * 
     * @param persistableManager     the persistable manager
     * @param scenarioManager        the scenario manager
     * @param variationRun           the variation run
     * @param variationId            the variation id
     * @param newScenario            if we should create and return new scenario
     * @param localizedMessages      the localized messages
     */
    public VariationResultConverter(final PersistableManager persistableManager,
            final ScenarioManager scenarioManager,
            final VariationRun variationRun, final int variationId,
            final boolean newScenario,
            final LocalizedMessages localizedMessages) {
        super(persistableManager, scenarioManager, localizedMessages);
        
        this.variationRun = variationRun;
        this.variationId = variationId;
        
        this.experimentData = variationRun.getExperimentData();
        
        final Scenario sourceScenario = variationRun.getScenario();
        
        scenarioManager.prepareScenario(sourceScenario);

        //Apply variations.
        final IVariationExperiment data = variationRun.getExperimentData();
        // Variations are sorted by id so they are applied in a fixed order.
        final List<Variation<?>> variationList = data.getVariations().stream().sorted(Comparator.comparingLong(Variation::getId)).
                collect(Collectors.toList());
        final Map<Variation, Integer> variationValues = variationRun.variationValues(variationId);
        
        try {
            for (Variation<?> v : variationList) {
                // Every variation must have a value in variationValues; a missing one throws a
                // NullPointerException on intValue.
                v.apply(variationValues.get(v).intValue());
            }

            // clone it
            if (newScenario) {
                // The clone is taken while the variations are applied, so it keeps the varied
                // values after the revert below. Without a clone, the returned scenario is the
                // source scenario, and the finally block reverts the variations on it.
                this.scenario = scenarioManager.cloneScenario(experimentData.getScenario(), localizedMessages);
            } else {
                this.scenario = sourceScenario;
            }
        } finally {
            // Runs even if applying or cloning throws, so the source scenario's variations are
            // always undone.
            variationList.forEach(Variation::revert);
        }
        
        ConversionHelper.applyVariationConversion(persistableManager, scenario, variationRun, variationId);
        
        this.scenario.initUnitConverter();
        
        // The remaining steps run in this order because each builds on the state left by the one
        // before.
        fillSDSList();
        
        prepareAdditionalData();
        
        // prepare policies structure for further use.
        fillPoliciesStructure();
        normalizeSourcingDatasBySdsList();

        fillConvertedScenarioWithAdditionalData();
    }
    
    /**
     * Gets the scenario.
     *
     * @return the scenario
     */
    public Scenario getScenario() {
        return scenario;
    }

    /**
     * Fill S,D,S (used for shipping policies) from {@link VariationResult}.
     */
    @Override
    protected void fillSDSList() {
        
        // Only the first result whose index equals variationId is used. With no such result, or a
        // null or empty SDS list, nothing is added.
        VariationResult result = variationRun.getResults().stream()
                .filter(r -> r.getIndex() == variationId).findFirst().orElse(null);
        
        if (result == null) {
            return;
        }
        
        if (result.getSdsList() != null && !result.getSdsList().isEmpty()) {
            fillSDSListFromRun(result.getSdsList());
        }
    }
    
    /**
     * Put to the sourcingStrct a list of sources for every destination.
     *
     * @param sds the sds
     */
    @Override
    protected void putToSourcingStructure(SourceDestinationSourcing sds) {
        
        // collect sources and their amounts per destination, product and period
        Map<ISourceData, Double> sourceAmountMap = CollectionUtil.getOrPutDefault(sourcingStrct, 
                new FacilityProductKey<>(sds.getDestination(), sds.getProduct(), sds.getPeriod()), new HashMap<>());
        // For a repeated source under the same destination, product and period, the last amount
        // replaces earlier ones.
        sourceAmountMap.put(sds.getSource(), sds.getSourcingAmount());
    }
    
    /**
     * Adds the to policies structure.
     *
     * @param sds the sds
     */
    @Override
    protected void addToPoliciesStructure(SourceDestinationSourcing sds) {
        
        putToSourcingStructure(sds);
    }
    
    @Override
    protected void createNOconstraints() {
        // no NO constraints for variation
    }

    @Override
    protected void setFixed(LinearFlowConstraint lfc, double amount) {
       // no NO constraints for variation
    }

    @Override
    protected void addNewSourcing(FacilityProductKey<IDestinationData> fpk) {
        
        // Assumes the key was filled by putToSourcingStructure; for an absent key, get returns
        // null.
        Set<ISourceData> sourceData = sourcingStrct.get(fpk).keySet();
        
        // More than one source gets the closest-first multiple sourcing type. A single source gets
        // the most-inventory type.
        newSourcingData(sourceData, fpk.getFacility(), fpk.getProduct(), 
                sourceData.size() > 1 ? (ISourcingType) new SourcingTypeMultipleClosest()
                        : (ISourcingType) new SourcingTypeMultipleMostInventory(), 
                InclusionType.Include, fpk.getPeriod(), localizedMessages);
    }

    @Override
    protected void updateInitStock(FacilityProductKey<ISourceData> keyNoPeriod, InventoryInitData invInitData, 
            Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd ) {
        // nothing to do here
    }
    
    @Override
    protected void splitGFASourcingPolicies() {
        // nothing to do here        
    }

    /**
     * Stock from this source counts as zero for variations.
     */
    @Override
    protected double stockFromLSC(ISourceData site, Product prd) {
        // not needed
        return 0.0;
    }
    
    @Override
    protected void processSiteStateChanges() {
        // nothing to do here
    }

    @Override
    protected void fillConvertedScenarioWithAdditionalData() {
        
        VariationResult variationResult = variationRun.getResults().stream()
                .filter(r -> r.getIndex() == variationId).findFirst().orElse(null);
        
        if (variationResult != null) {
            fillGroupToFacilitiesMap(variationResult.getSdsList());
        }
        
        // Facility groups are created even when no matching result exists.
        createFacilityGroups(scenario, localizedMessages, persistableManager);
    }
    
    @Override
    protected void prepareAdditionalData() {
        
        VariationResult variationResult = variationRun.getResults().stream()
                .filter(r -> r.getIndex() == variationId).findFirst().orElse(null);
        
        if (variationResult != null) {
            prepareAdditionalData(variationResult.getSdsList(), 
                    scenario, variationRun, localizedMessages, persistableManager);
        }
    }
}
