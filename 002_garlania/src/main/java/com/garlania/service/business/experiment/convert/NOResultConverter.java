/*
 * Turns a network-optimization result into a new child scenario whose result type is GFA, SIM, NO
 * or TO, by filling the hooks of ResultConverter. The constructor copies the result's scenario
 * under a generated name, applies the NO conversion to the copy and caches the result's site
 * change states and the copy's flat destinations. Optimized flows are gathered by destination,
 * product and period and become sourcing policies or fixed flow constraints, depending on the
 * type. Site open or closed states carry over as exclusions or copied states. Initial stock per
 * site and product is read lazily from the scenario's linear site constraints.
 */
package com.garlania.service.business.experiment.convert;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.snapshot.NameIdSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NOResultConverter extends ResultConverter<IDestinationData,ISourceData> {
    private final List<SiteChangeState> siteChangeStates;
    private final OptimizationResultCommon noResult;
    /**
     * Null until the first stockFromLSC call, then built once and reused: source site to product
     * to the initial stock of the first matching constraint in sorted order.
     */
    private Map<ISourceData, Map<Product, Double>> stockFromLSC;

    /**
     * Order matters: super must set scenarioManager before getScenarioChild uses it, and fromType,
     * applyNOConversion and allDestinations all refer to the new child scenario, not the result's
     * own scenario.
     */
    public NOResultConverter(ProjectUnitManager projectUnitManager, OptimizationResultCommon noResult, ScenarioType scenarioType, LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration, TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager) {
        super(projectUnitManager, noResult.getExperimentData(), scenarioType, localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
        this.noResult = noResult;
        scenario = getScenarioChild(noResult, localizedMessages);
        fromType = scenario.getType();
        ConversionHelper.applyNOConversion(persistableManager, scenario, noResult);

        siteChangeStates = noResult.getSiteChangeStateList();

        allDestinations = scenario.getAllCustomersGroup().getFlatDestinations();
    }

    /**
     * Builds "<scenario> <localized label> <run>", so scenario "Base" and run "Run 3" give "Base
     * <label> Run 3". generateValidName may still change this within the project, and the copy
     * keeps the source's type, project and owner.
     */
    private Scenario getScenarioChild(OptimizationResultCommon noResult, LocalizedMessages localizedMessages) {
        Scenario s = noResult.getScenario();
        String scenarioName = MessageFormat.format("{0} {1} {2}",
                s.getName(),
                localizedMessages.getMessage(Messages.NOResultConverter_NOResults),
                noResult.getOptimizationRun().getName());
        String newScenarioName = scenarioManager.generateValidName(scenarioName, s.getProjectId());
        s = scenarioManager.createScenario(newScenarioName, s, s.getType(), localizedMessages, s.getProjectId(), s.getOwnerUser(), true);
        return s;
    }

    @Override
    protected void prepareAdditionalData() {
        // No default branch, so any other type prepares nothing. SIM and TO share
        // createSourcingAndInventory and differ only in its second flag.
        switch (resScenarioType) {
            case GFA -> createSourcingGFA();
            case SIM -> createSourcingAndInventory(true, true, localizedMessages);
            case NO -> createNOconstraints();
            case TO -> createSourcingAndInventory(true, false, localizedMessages);
        }
    }

    @Override
    protected void fillConvertedScenarioWithAdditionalData() {
        // fillGroupToFacilitiesMap must run before createNOGroups, which returns at once on an
        // empty group map. Only SIM also adds shipping policies, and other types add nothing here.
        switch (resScenarioType) {
            case SIM -> {
                fillGroupToFacilitiesMap();
                createNOGroups();
                addShippingPolicies(localizedMessages);
            }
            case NO -> {
                fillGroupToFacilitiesMap();
                createNOGroups();
            }
        }
    }

    @Override
    protected void createNOGroups() {
        // No group names came from the result, so no group is created or changed.
        if (groupToFacilityMap.isEmpty()) {
            return;
        }

        Map<String, IFacilityData> facilityByName = ConversionHelper.buildFacilityByNameMap(scenario);

        // Unnamed groups are not indexed and so can never be reused by name.
        Map<String, FacilityGroup> existingGroupsByName = new HashMap<>();
        for (FacilityGroup group : scenario.getFacilityGroups()) {
            if (group.getName() != null) {
                existingGroupsByName.put(group.getName(), group);
            }
        }

        for (Map.Entry<String, Set<String>> entry : groupToFacilityMap.entrySet()) {
            // Reuses the scenario's group with that name, or else creates, names and persists a
            // new one.
            FacilityGroup group = existingGroupsByName.computeIfAbsent(entry.getKey(), name -> {
                FacilityGroup g = new FacilityGroup(scenario);
                g.setName(name);
                persistableManager.addPersistable(scenario, g, localizedMessages);
                return g;
            });
            // Tracks members already in the group so that a facility is added once. Names with no
            // facility in the scenario are skipped.
            Set<String> alreadyPresent = ConversionHelper.buildGroupPresenceSet(group);
            for (String facilityName : entry.getValue()) {
                IFacilityData facility = facilityByName.get(facilityName);
                if (facility != null && !ConversionHelper.isFacilityPresent(facility, alreadyPresent)) {
                    group.addFacility(facility);
                    ConversionHelper.registerFacilityPresence(facility, alreadyPresent);
                }
            }
        }
    }

    @Override
    protected void fillGroupToFacilitiesMap() {
        // Maps each group name in the source's group items to the source's name, and likewise for
        // destinations. Example: source "W1" in group "North" and destination "C7" in groups
        // "North" and "Retail" give North→{W1,C7} and Retail→{C7}. Null group names and empty
        // facility names are skipped.
        for (SourceDestinationSourcing sds : noResult.getSdsList()) {
            SdsAdditionalParameters additionalInfo = sds.getAdditionalInfo();
            String sourceName = additionalInfo.getSourceName();
            String destinationName = additionalInfo.getDestinationName();
            List<NameIdSnapshot> sourceGroupItems = additionalInfo.getSourceGroupItems();
            List<NameIdSnapshot> destinationGroupItems = additionalInfo.getDestinationGroupItems();

            if (sourceGroupItems != null) {
                for (NameIdSnapshot item : sourceGroupItems) {
                    if (item.getName() != null && !StringUtilities.isEmpty(sourceName)) {
                        groupToFacilityMap.computeIfAbsent(item.getName(), k -> new HashSet<>()).add(sourceName);
                    }
                }
            }
            if (destinationGroupItems != null) {
                for (NameIdSnapshot item : destinationGroupItems) {
                    if (item.getName() != null && !StringUtilities.isEmpty(destinationName)) {
                        groupToFacilityMap.computeIfAbsent(item.getName(), k -> new HashSet<>()).add(destinationName);
                    }
                }
            }
        }
    }

    @Override
    protected void fillSDSList() {
        // A non-empty run list is handed to fillSDSListFromRun.
        List<SourceDestinationSourcing> runSdsList = noResult.getSdsList();
        if(runSdsList != null && !runSdsList.isEmpty()) {
            fillSDSListFromRun(runSdsList);
        } else {
            for (SourceDestinationSourcing sds : noResult.getSdsList()) {
                if (sds.getSource() != null && sds.getDestination() != null) {
                    sdsList.add(sds);
                }
            }
        }
    }

    @Override
    protected void putToSourcingStructure(SourceDestinationSourcing sds) {
        // Keyed by destination, product and period, with sources mapped to amounts. A second
        // record with the same source and key overwrites the amount rather than adding to it: 40
        // then 60 leaves 60.
        Map<ISourceData, Double> sourceAmountMap = CollectionUtil.getOrPutDefault(sourcingStrct, new FacilityProductKey<>(sds.getDestination(), sds.getProduct(), sds.getPeriod()), new HashMap<>());
        sourceAmountMap.put(sds.getSource(), sds.getSourcingAmount());
    }

    @Override
    protected void addNewSourcing(FacilityProductKey<IDestinationData> fpk) {
        // All sources that supply this destination, product and period.
        Set<ISourceData> sourceData = sourcingStrct.get(fpk).keySet();
        if(resScenarioType == ScenarioType.GFA) {
            // For GFA, each source gets its own GFA sourcing entry.
            for(ISourceData sd : sourceData) {
                newSourcingDataGFA(sd, fpk.getFacility(),
                        fpk.getProduct(), InclusionType.Include, fpk.getPeriod(), localizedMessages);
            }
        } else {
            // One policy lists all sources. With two or more sources, as {W1,W2}, the type is
            // MultipleClosest, and with exactly one it is MultipleMostInventory.
            newSourcingData(sourceData, fpk.getFacility(),
                    fpk.getProduct(),
                    sourceData.size() > 1 ? (ISourcingType) new SourcingTypeMultipleClosest() : (ISourcingType) new SourcingTypeMultipleMostInventory(),
                    InclusionType.Include, fpk.getPeriod(), localizedMessages);
        }
    }

    @Override
    protected void splitGFASourcingPolicies() {
        // nothing to do
    }

    @Override
    protected void processSiteStateChanges() {
        // For GFA, only closed states whose period contains the scenario start take effect, by
        // excluding the facility itself.
        if (resScenarioType == ScenarioType.GFA) {
            for (SiteChangeState scs : siteChangeStates) {
                if (!scs.isOpen() && scs.getPeriod().contains(scenario.getStartDateTime())) {
                    persistableManager.setNotUndoable(scenario, scs.getFacilityData(), "inclusionType", InclusionType.Exclude);
                }
            }
        } else {
            // Excluding the existing states must come first: if the copies below were added before
            // this loop, they would be excluded too.
            for (SiteChangeState scs : scenario.getPersistables(true,SiteChangeState.class)) {
                persistableManager.setNotUndoable(scenario, scs, "inclusionType", InclusionType.Exclude);
            }
            for (SiteChangeState scs : siteChangeStates) {
                // Each copy keeps facility, period and open flag but is bound to the new scenario.
                SiteChangeState scsClone = new SiteChangeState(scenario);
                scsClone.setFacilityData(scs.getFacilityData());
                scsClone.setPeriod(scs.getPeriod());
                scsClone.setOpen(scs.isOpen());
                persistableManager.addPersistable(scenario, scsClone, localizedMessages);
            }
        }
    }

    @Override
    protected double stockFromLSC(ISourceData site, Product prd) {
        // Built on first use.
        if (stockFromLSC == null) {
            initStockFromLSC();
        }
        // Unknown sites or products yield 0.0 stock.
        Map<Product, Double> sdStock = stockFromLSC.get(site);
        if (sdStock == null) {
            return 0.0;
        }

        return sdStock.getOrDefault(prd, 0.0);
    }

    private void initStockFromLSC() {
        stockFromLSC = new HashMap<>();
        // Sorts the constraints from most to least specific, so that the first-wins fill below
        // prefers the narrowest one. Single-site or site-expanding constraints come first, then
        // single-product or product-expanding ones, then the earlier start date, then fewer
        // periods.
        List<LinearSiteConstraint> lscs = scenario.getPersistablesInclParentFilterExcluded(LinearSiteConstraint.class);
        lscs.sort((o1, o2) -> {
            int result = 0;
            int o1S = 1;
            int o2S = 1;

            if (o1.isExpandSites() || o1.getFlatSites().size() == 1) {
                o1S = 0;
            }
            if (o2.isExpandSites() || o2.getFlatSites().size() == 1) {
                o2S = 0;
            }
            result = Double.compare(o1S, o2S);
            if (result != 0) {
                return result;
            }

            int o1P = 1;
            int o2P = 1;
            if (o1.isExpandProducts() || o1.getProducts().list().size() == 1) {
                o1P = 0;
            }
            if (o2.isExpandProducts() || o2.getProducts().list().size() == 1) {
                o2P = 0;
            }

            result = Double.compare(o1P, o2P);
            if (result != 0) {
                return result;
            }

            List<TimePeriod> tp1 = o1.getTimePeriod().list();
            List<TimePeriod> tp2 = o2.getTimePeriod().list();

            // Start dates are compared only when both have exactly one period. A tie or several
            // periods falls back to the period count, fewer first.
            if (tp1.size() == 1 && tp2.size() == 1) {
                result = tp1.get(0).getStartDate().compareTo(tp2.get(0).getStartDate());
            }
            if (result == 0) {
                result = Double.compare(tp1.size(), tp2.size());
            }
            return result;
        });

        for (LinearSiteConstraint lsc : lscs) {
            // Default constraints are ignored, so they never supply stock.
            if (!lsc.isDefault(scenario)) {
                for (ISourceData sd : lsc.getFlatSites()) {
                    Map<Product, Double> stockByProd = stockFromLSC.computeIfAbsent(sd, k -> new HashMap<>());
                    for (Product product : lsc.getProducts().list()) {
                        // Keeps the first value after sorting. Example: A on site W1 with stock 50
                        // sorts before B on group {W1,W2} with stock 20, so W1 gets 50 and W2 gets
                        // 20.
                        if (!stockByProd.containsKey(product)) {
                            stockByProd.put(product, lsc.getInitialStock());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setFixed(LinearFlowConstraint lfc, double amount) {
        // Pins the flow constraint to exactly this amount.
        lfc.setFixed(true);
        lfc.setFixedValue(amount);
    }

    @Override
    protected void createNOconstraints() {
        // take over existing LFC
        Map<ISourceData, Set<IDestinationData>> sourceToDestinations = ConversionHelper.buildSourceToDestinationsMap(sdsList);
        Set<String> existingSpecificSourceLFCPairs = new HashSet<>();
        for (LinearFlowConstraint lfc : scenario.getPersistables(true, LinearFlowConstraint.class)) {
            if(lfc.isFixed()) {
                persistableManager.setNotUndoable(scenario, lfc, "inclusionType", InclusionType.Exclude);
            } else if (lfc.getSource() == null || lfc.getSource() instanceof AllSitesGroup) {
                persistableManager.setNotUndoable(scenario, lfc, "inclusionType", InclusionType.Exclude);
            } else if (lfc.getSource().getId() != null && lfc.getDestination() != null && lfc.getDestination().getId() != null) {
                existingSpecificSourceLFCPairs.add(lfc.getSource().getId() + "_" + lfc.getDestination().getId());
            }
        }

        for (FacilityGroup group : scenario.getFacilityGroups()) {
            // Groups without destination members can receive no flow and are skipped.
            Set<IDestinationData> groupMembers = new HashSet<>(group.getFlatDestinations());
            if (groupMembers.isEmpty()) {
                continue;
            }
            for (Map.Entry<ISourceData, Set<IDestinationData>> entry : sourceToDestinations.entrySet()) {
                ISourceData source = entry.getKey();
                // A source is linked to a group only if at least one of its optimized destinations
                // is a member.
                boolean routesToGroup = entry.getValue().stream().anyMatch(groupMembers::contains);
                if (!routesToGroup) {
                    continue;
                }
                // Uses ids, or names where an id is null: source id 12 and group id 40 give
                // "12_40". The recorded existing pairs hold ids only.
                String pairKey = String.valueOf(source.getId() != null ? (Object) source.getId() : (Object) source.getName())
                        + "_" + String.valueOf(group.getId() != null ? (Object) group.getId() : (Object) group.getName());
                // skip if an existing LFC already covers this source for this group
                if (existingSpecificSourceLFCPairs.contains(pairKey)) {
                    continue;
                }
                // Adds a non-fixed constraint from the source to the group, with destinations
                // expanded and sources not expanded.
                LinearFlowConstraint newLfc = new LinearFlowConstraint(scenario);
                newLfc.setSource(source);
                newLfc.setExpandSources(false);
                newLfc.setDestination(group);
                newLfc.setExpandDestinations(true);
                newLfc.setFixed(false);
                persistableManager.addPersistable(scenario, newLfc, localizedMessages);
                existingSpecificSourceLFCPairs.add(pairKey);
            }
        }
        for (SourceDestinationSourcing sds : sdsList) {
            // Flows with no period get a constraint over all periods.
            ATimePeriod period = sds.getPeriod() == null ? scenario.getAllPeriodsGroup() : sds.getPeriod();
            LinearFlowConstraint lfc = new LinearFlowConstraint(scenario);
            lfc.setSource(sds.getSource());
            lfc.setProducts(sds.getProduct());
            lfc.setDestination(sds.getDestination());
            lfc.setTimePeriod(period);
            // Divides the optimized amount by the product's factor for the statistics product
            // unit: amount 200 with factor 2 fixes the flow at 100.
            setFixed(lfc, sds.getSourcingAmount() / sds.getProduct().convertToUnit(this.experimentData.getStatisticsSettings().getProductUnit()));
            persistableManager.addPersistable(scenario, lfc, localizedMessages);
        }
    }

    /**
     * Left empty, so this converter never changes initial stock values here.
     */
    @Override
    protected void updateInitStock(FacilityProductKey<ISourceData> keyNoPeriod, InventoryInitData invInitData, Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd) {

    }
}
