/*
 * Turns a finished last-mile optimization run into a new scenario. The long constructor clones the
 * run's scenario and, inside the clone callback, rebuilds each result node so it points at the
 * cloned entities. It then names and describes the clone and applies the conversion helper. It
 * replaces the clone's demand list with historic demands built from the nodes, and adds only
 * approved milk runs and shipments, logging the errors of invalid ones. Last, it runs the
 * inherited conversion steps. Sourcing is kept as destination-product-period keys mapped to
 * per-source amounts, and most other inherited hooks are left empty.
 */
package com.garlania.service.business.experiment.convert;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.lmo.LastMileOptimizationNode;
import com.garlania.data.experiment.lmo.LastMileOptimizationResult;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.data.statistics.Settings;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.milk_runs.MilkRunTableRow;
import com.garlania.service.business.milk_runs.ShipmentTableRow;
import com.garlania.service.business.milk_runs.Status;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class LastMileOptimizationResultConverter extends ResultConverter<IDestinationData, ISourceData> {
    /**
     * Read by fillSDSList, prepareAdditionalData and fillConvertedScenarioWithAdditionalData,
     * which all take the run's SDS list from it.
     */
    private final LastMileOptimizationRun run;

    /**
     * Stores only the dependencies, the run and its experiment data; the conversion itself is
     * driven by the longer constructor below.
     */
    public LastMileOptimizationResultConverter(
            PersistableManager persistableManager,
            ScenarioManager scenarioManager,
            LastMileOptimizationRun run,
            LocalizedMessages localizedMessages) {
        super(persistableManager, scenarioManager, localizedMessages);
        this.run = run;
        experimentData = run.getExperimentData();
    }

    public LastMileOptimizationResultConverter(
            PersistableManager persistableManager,
            ScenarioManager scenarioManager,
            LastMileOptimizationManager lastMileOptimizationManager,
            LastMileOptimizationRun run,
            ApiConvertAndCopyParameters parameters,
            Locale locale,
            IAlxMessageSource messageSource
    ) {
        // Delegating first ensures run and experimentData are set before the conversion steps at
        // the end of this constructor read them.
        this(persistableManager, scenarioManager, run, new LocalizedMessages(locale, messageSource));
        var lmoRc = run.getExperimentData();
        Scenario runScenario = run.getScenario();
        // A null parameters object or a blank resultName such as "  " falls back to the run
        // scenario's name followed by a space and the localized result label.
        String scenarioName = (parameters != null && !StringUtils.isBlank(parameters.resultName))
                ? parameters.resultName
                : String.format(
                        "%s %s",
                        runScenario.getName(),
                        this.localizedMessages.getMessage(Messages.LastMileOptimization_Result)
                );

        this.scenarioManager.prepareScenario(runScenario);

        var result = run.getResult();
        // Lambdas cannot assign local variables, so these holders carry the remapped nodes and the
        // original-to-clone mapping out of the clone callback for use below.
        AtomicReference<List<LastMileOptimizationNode>> nodes = new AtomicReference<>();
        AtomicReference<Map<IPersistable, IPersistable>> persistablesMappingRef = new AtomicReference<>();
        this.scenario = this.scenarioManager.cloneScenario(
                runScenario,
                runScenario.getType(),
                localizedMessages,
                (newScenario, persistablesMapping) -> {
                    persistablesMappingRef.set(persistablesMapping);
                    // Each entity reference is swapped for its clone, and getClonedValue keeps the
                    // original when it has no clone. An all-periods group is instead replaced by
                    // the new scenario's own group.
                    nodes.set(
                            result.getNodes().stream()
                                    .map(node ->
                                            node.toBuilder()
                                                    .product(getClonedValue(persistablesMapping, node.getProduct()))
                                                    .vehicleType(getClonedValue(persistablesMapping, node.getVehicleType()))
                                                    .facility(getClonedValue(persistablesMapping, node.getFacility()))
                                                    .demandCostUnit(getClonedValue(persistablesMapping, node.getDemandCostUnit()))
                                                    .timePeriod(node.getTimePeriod() instanceof AllPeriodsGroup
                                                            ? newScenario.getAllPeriodsGroup()
                                                            : getClonedValue(persistablesMapping, node.getTimePeriod()))
                                                    .timeUnit(getClonedValue(persistablesMapping, node.getTimeUnit()))
                                                    .build()
                                    ).toList()
                    );
                }
        );
        // The requested name is passed through generateValidName together with the project id
        // before it is set.
        this.scenario.setName(this.scenarioManager.generateValidName(scenarioName, runScenario.getProjectId()));
        this.scenario.setDescription(
                this.localizedMessages.getMessage(
                        Messages.LastMileOptimization_ResultDescription,
                        new Object[]{run.getName(), runScenario.getName()}
                )
        );

        ConversionHelper.applyLMOConversion(persistableManager, this.scenario, run);

        List<LastMileOptimizationNode> resultNodes = nodes.get();
        // The clone's demand list is emptied first, so demands copied from the run scenario are
        // dropped before the historic demands from the result nodes are added.
        this.scenario.setDemandDatas(new ArrayList<>());
        lastMileOptimizationManager.addHistoricDemandsToScenario(resultNodes, this.scenario, locale);

        ArrayList<String> warnings = new ArrayList<>();
        List<MilkRunTableRow> milkRuns = lastMileOptimizationManager.getMilkRuns(resultNodes, MilkRunTableRow.class, locale);
        // Only APPROVED milk runs reach the scenario. Error texts are collected only from INVALID
        // ones, and runs with any other status are neither added nor reported.
        List<MilkRunTableRow> approvedMilkRuns = milkRuns.stream().filter(mr -> Status.APPROVED == mr.getStatus()).toList();
        if (milkRuns.size() != approvedMilkRuns.size()) {
            milkRuns.stream().filter(mr -> Status.INVALID == mr.getStatus())
                    .forEach(mr -> mr.getErrorKeyToError().values()
                            .forEach(value -> warnings.add(String.format("[Converting milk runs to scenario \"%s\"] %s", scenarioName, value)))
                    );
        }
        lastMileOptimizationManager.addMilkRunsToScenario(approvedMilkRuns, this.scenario, false, locale);

        // The shipment rows use the run's statistics time and product units, the result start time
        // as a long, and the return-to-depot flag.
        Settings statisticsSettings = lmoRc.getStatisticsSettings();
        List<ShipmentTableRow> shipments =
                lastMileOptimizationManager.getShipments(
                        resultNodes,
                        ShipmentTableRow.class,
                        locale,
                        result.getStartTime().longValue(),
                        this.scenario,
                        statisticsSettings.getTimeUnit(),
                        statisticsSettings.getProductUnit(),
                        lmoRc.isReturnVehiclesToDepots()
                );
        List<ShipmentTableRow> approvedShipments = shipments.stream().filter(mr -> Status.APPROVED == mr.getStatus()).toList();
        if (shipments.size() != approvedShipments.size()) {
            shipments.stream().filter(shipment -> Status.INVALID == shipment.getStatus())
                    .forEach(shipment -> shipment.getErrorKeyToError().values()
                            .forEach(value -> warnings.add(String.format("[Converting shipments to scenario \"%s\"] %s", scenarioName, value)))
                    );
        }

        // distinct() means a message repeated by several rows is logged only once.
        if (warnings.size() > 0) {
            warnings.stream().distinct().forEach(log::warn);
        }

        // The clone mapping goes original to clone, so the inverted map goes clone to original. If
        // two originals shared one clone, only one of them survives the inversion.
        var invertedPersistablesMapping = MapUtils.invertMap(persistablesMappingRef.get());
        lastMileOptimizationManager.addShipmentsToScenario(approvedShipments, this.scenario, false, locale, invertedPersistablesMapping);

        // The seed is copied only when the run configuration has one, while the random seed is
        // always cleared on the result configuration.
        LastMileOptimizationData resultLmoRc = this.scenario.getLastMileOptimizationRunConfiguration();
        if (null != lmoRc.getSeed())
            resultLmoRc.setSeed(lmoRc.getSeed());
        resultLmoRc.setRandomSeed(null);

        // These inherited steps run only after the clone holds its demands, milk runs and
        // shipments, so they work on the fully populated scenario.
        fillSDSList();
        prepareAdditionalData();
        fillPoliciesStructure();
        normalizeSourcingDatasBySdsList();
        fillConvertedScenarioWithAdditionalData();
    }

    public Scenario getScenario() {
        return this.scenario;
    }

    /**
     * The unchecked cast relies on the mapping sending each entity to a clone of the same type.
     * For example, an entity missing from the mapping is returned unchanged.
     */
    private <T extends IPersistable> T getClonedValue(Map<IPersistable, IPersistable> persistablesMapping, T value) {
        //noinspection unchecked
        return (T) persistablesMapping.getOrDefault(value, value);
    }

    /**
     * A null or empty run SDS list leaves the SDS list untouched.
     */
    @Override
    protected void fillSDSList() {
        List<SourceDestinationSourcing> runSdsList = this.run.getSdsList();
        if (runSdsList != null && !runSdsList.isEmpty()) {
            fillSDSListFromRun(runSdsList);
        }
    }

    /**
     * For this run type the policies structure is exactly the sourcing structure.
     */
    @Override
    protected void addToPoliciesStructure(SourceDestinationSourcing sds) {
        putToSourcingStructure(sds);
    }

    /**
     * Rows sharing destination, product and period share one inner map. A repeated source
     * overwrites its earlier amount instead of being summed.
     */
    @Override
    protected void putToSourcingStructure(SourceDestinationSourcing sds) {
        Map<ISourceData, Double> sourceAmountMap = CollectionUtil.getOrPutDefault(
                sourcingStrct,
                new FacilityProductKey<>(sds.getDestination(), sds.getProduct(), sds.getPeriod()),
                new HashMap<>()
        );
        sourceAmountMap.put(sds.getSource(), sds.getSourcingAmount());
    }

    @Override
    protected void createNOconstraints() {
        // do nothing
    }

    @Override
    protected void setFixed(LinearFlowConstraint lfc, double amount) {
        // do nothing
    }

    /**
     * Expects fpk to already have an entry in sourcingStrct. For example, two sources give the
     * multiple-closest type, while a single source gives multiple-most-inventory.
     */
    @Override
    protected void addNewSourcing(FacilityProductKey<IDestinationData> fpk) {
        Set<ISourceData> sourceData = this.sourcingStrct.get(fpk).keySet();
        newSourcingData(
                sourceData,
                fpk.getFacility(),
                fpk.getProduct(),
                sourceData.size() > 1 ? (ISourcingType) new SourcingTypeMultipleClosest() : (ISourcingType) new SourcingTypeMultipleMostInventory(),
                InclusionType.Include,
                fpk.getPeriod(),
                localizedMessages
        );
    }

    @Override
    protected void updateInitStock(
            FacilityProductKey<ISourceData> keyNoPeriod,
            InventoryInitData invInitData,
            Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd
    ) {
        // do nothing
    }

    /**
     * Returning 0 means any stock the base class derives from this contributes nothing here.
     */
    @Override
    protected double stockFromLSC(ISourceData site, Product prd) {
        return 0;
    }

    @Override
    protected void processSiteStateChanges() {
        // do nothing
    }

    @Override
    protected void splitGFASourcingPolicies() {
        // do nothing
    }

    /**
     * The group-to-facilities map is filled from the run's SDS list before the facility groups are
     * created in the converted scenario.
     */
    @Override
    protected void fillConvertedScenarioWithAdditionalData() {
        fillGroupToFacilitiesMap(this.run.getSdsList());
        createFacilityGroups(this.scenario, this.localizedMessages, this.persistableManager);
    }

    /**
     * Delegates to the base overload, passing the run's raw SDS list together with the converted
     * scenario.
     */
    @Override
    protected void prepareAdditionalData() {
        prepareAdditionalData(this.run.getSdsList(), this.scenario, this.run, this.localizedMessages, this.persistableManager);
    }
}
