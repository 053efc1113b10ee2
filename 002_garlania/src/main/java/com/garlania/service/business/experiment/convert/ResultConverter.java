package com.garlania.service.business.experiment.convert;

import alx_model.DC;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.demand.TotalDemand;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.IRouteProvider;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.snapshot.NameIdSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyBasis;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyNoReplenishment;
import com.garlania.data.simulation.inventory.InventoryPolicyOnDemand;
import com.garlania.data.simulation.inventory.InventoryPolicyRegular;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTL;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.data.util.StringUtilities;
import com.garlania.data.util.Timer;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.DemandAggregation;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.domain.util.cacher.Cacher;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Base for converters to a target ScenarioType; T is the facility type keying sourcingStrct and V
 * the partner facility type in its values, with subclasses supplying the abstract hooks that read
 * experiment results and write type-specific data.
 */
@Slf4j
public abstract class ResultConverter<T extends IFacilityData, V extends IFacilityData> {
    /**
     * Group name to the names of facilities belonging to it. fillGroupToFacilitiesMap(list) fills
     * it and createFacilityGroups reads it; the values are sets, so a facility named twice for one
     * group is stored once.
     */
    protected final Map<String, Set<String>> groupToFacilityMap = new HashMap<>();
    protected final PersistableManager persistableManager;
    protected final ScenarioManager scenarioManager;
    /**
     * Null when the three-argument constructor is used; getScenario only reaches it through
     * removeRedundantData when cloneResultingScenario is true.
     */
    private final TableManager tableManager; // Required for operations like remove redundant data from converted scenario
    /**
     * Filled only by the subclass's putToSourcingStructure; each key later becomes sourcing data
     * through addNewSourcing, in HashMap order.
     */
    protected final Map<FacilityProductKey<T>, Map<V, Double>> sourcingStrct;
    /**
     * Per source facility, product and period: shipped amounts (for non-suppliers) and received
     * amounts with travel times (for destinations that are also sources), both divided into the
     * experiment's statistics product unit.
     */
    protected final Map<FacilityProductKey<ISourceData>, InventoryInitData> inventoryStrct;
    /**
     * Appended to by fillSDSList, createSourcingAndInventory and fillSDSListFromRun; this class
     * never clears it.
     */
    protected final List<SourceDestinationSourcing> sdsList; //frequently used for sourcing calculation
    protected final LocalizedMessages localizedMessages;
    protected final ProjectUnitManager projectUnitManager;

    private final BusinessConfiguration businessConfiguration;

    /**
     * Set only by the eight-argument constructor; addToPoliciesStructure and
     * createSourcingAndInventory read its statistics settings and its scenario's type.
     */
    protected IExperimentData experimentData;
    /**
     * No constructor here assigns it, yet getScenario reads it first, so a subclass must set it
     * before that call; getScenario may replace it with a clone.
     */
    protected Scenario scenario;
    /**
     * Set to ALXOnlineRouteProvider's default instance by the eight-argument constructor; used for
     * expected paths and travel times whenever the target is not GFA.
     */
    protected IRouteProvider routeProvider;
    /**
     * Optional extra destinations; fillSDSListFromRun consults them after the scenario's own sites
     * and customers and never lets them replace an entry already found.
     */
    protected List<IDestinationData> allDestinations;
    /**
     * Target type: prepareAdditionalData switches on it, removeRedundantData keeps its classes,
     * and getScenario stamps it on the result.
     */
    protected ScenarioType resScenarioType;

    /**
     * Source type for removeRedundantData: classes used by this type but not by resScenarioType
     * are deleted from the clone. It is not assigned here.
     */
    protected ScenarioType fromType;


    /**
     * Leaves tableManager, projectUnitManager and businessConfiguration null. getScenario reads
     * businessConfiguration, addDefaultPath uses projectUnitManager when converting away from GFA,
     * and removeRedundantData uses tableManager, so those paths need the longer constructors.
     */
    protected ResultConverter(final PersistableManager persistableManager, final ScenarioManager scenarioManager, final LocalizedMessages localizedMessages) {
        this(persistableManager, scenarioManager, null, null, localizedMessages, null);
    }

    /**
     * Stores the collaborators and creates the empty working structures; experimentData,
     * resScenarioType and routeProvider remain unset.
     */
    protected ResultConverter(final PersistableManager persistableManager,
                              final ScenarioManager scenarioManager,
                              final TableManager tableManager,
                              final ProjectUnitManager projectUnitManager,
                              final LocalizedMessages localizedMessages,
                              final BusinessConfiguration businessConfiguration) {
        this.persistableManager = persistableManager;
        this.scenarioManager = scenarioManager;
        this.tableManager = tableManager;
        this.businessConfiguration = businessConfiguration;
        this.localizedMessages = localizedMessages;
        this.projectUnitManager = projectUnitManager;
        sourcingStrct = new HashMap<>();
        inventoryStrct = new HashMap<>();
        sdsList = new ArrayList<>();
    }

    /**
     * Adds the experiment, target type and route provider on top of the main constructor; scenario
     * and fromType are still left to the subclass.
     */
    protected ResultConverter(final ProjectUnitManager projectUnitManager, final IExperimentData experimentData, final ScenarioType resScenarioType,
                           final LocalizedMessages localizedMessages, final BusinessConfiguration businessConfiguration,
                           final TableManager tableManager, final PersistableManager persistableManager, final ScenarioManager scenarioManager) {
        this(persistableManager, scenarioManager, tableManager, projectUnitManager, localizedMessages, businessConfiguration);
        this.resScenarioType = resScenarioType;
        routeProvider = ALXOnlineRouteProvider.getDefaultInstance();
        this.experimentData = experimentData;
    }

    @Deprecated
    // Currently does nothing: each unit is set to its own value.
    private static void synchronizeUnitsForGFA(final AGFAData rc) {
        rc.getStatisticsSettings().setProductUnit(rc.getStatisticsSettings().getProductUnit()); //synchronize units
        rc.getStatisticsSettings().setDistanceUnit(rc.getStatisticsSettings().getDistanceUnit()); //synchronize units
    }

    /**
     * Must add the experiment's flows to sdsList; getScenario calls it after addDefaultPath and
     * before splitGFASourcingPolicies and prepareAdditionalData.
     */
    protected abstract void fillSDSList();

    /**
     * Routes every collected flow through addToPoliciesStructure; createSourcingGFA and
     * createSourcingAndInventory call it before reading sourcingStrct.
     */
    protected void fillPoliciesStructure() {
        for (final SourceDestinationSourcing sds : sdsList) {
            addToPoliciesStructure(sds);
        }
    }

    /**
     * Folds one flow into both structures. The keys use the OrWrapper getters, while amounts and
     * locations use the plain getters.
     */
    protected void addToPoliciesStructure(final SourceDestinationSourcing sds) {
        final ISourceData sd = sds.getSourceOrWrapper();
        final IDestinationData dd = sds.getDestinationOrWrapper();
        final Product prd = sds.getProductOrWrapper();
        final TimePeriod period = sds.getPeriodOrWrapper();
        // Sourcing is recorded for every flow, suppliers and GFA targets included; only the
        // inventory bookkeeping below is conditional.
        putToSourcingStructure(sds);

        // Suppliers get no inventory entry for what they ship, so no inventory policy is ever
        // derived for a supplier from its outgoing flows.
        if (!(sd instanceof SupplierData)) {
            // Creates the entry on first sight; since the key includes the period, each period of
            // a site and product accumulates separately.
            final InventoryInitData inventInitData = CollectionUtil.getOrPutDefault(inventoryStrct, new FacilityProductKey<>(sd, prd, period), new InventoryInitData());
            // The flow amount is divided by the product's conversion factor to the statistics
            // unit; for example, an amount of 120 with a factor of 12 records 10 shipped.
            inventInitData.addAmountShipped(sds.getSourcingAmount() /
                    sds.getProduct().convertToUnit(experimentData.getStatisticsSettings().getProductUnit()));
        }

        // Receipts are tracked only when the destination can itself act as a source (and so hold
        // stock), the target is not GFA, and the source resolved to something.
        if (dd instanceof ISourceData && this.resScenarioType != ScenarioType.GFA && sd != null) {
            routeProvider.getRealDistance(sds.getSource().getLocation().getLatitude(),
                    sds.getSource().getLocation().getLongitude(),
                    sds.getDestination().getLocation().getLatitude(),
                    sds.getDestination().getLocation().getLongitude());
            // Looks up the path the scenario would use for this source, destination, product and
            // period.
            final PathData expectedPath = ScenarioUtilities.getExpectedPath(scenario, routeProvider, sd, dd, prd, period);

            // With no expected path, the receipt is not recorded, so the destination's entry
            // reflects only what it ships.
            if (expectedPath != null) {
                // The travel time, in days, is stored with the received amount;
                // getWeightedTravelTime later turns these into the replenishment interval of the
                // destination's inventory policy.
                final double travelTimeDays = expectedPath.calculateExpectedTravelTimeDays(routeProvider, sds.getSource(), sds.getDestination());
                // Keyed by the destination cast to ISourceData, so a site's incoming and outgoing
                // amounts for one product and period land in the same InventoryInitData.
                final InventoryInitData inventInitData = CollectionUtil.getOrPutDefault(inventoryStrct, new FacilityProductKey<>((ISourceData) dd, prd, period), new InventoryInitData());
                inventInitData.addReceived(sds.getSourcingAmount() /
                        sds.getProduct().convertToUnit(experimentData.getStatisticsSettings().getProductUnit()), travelTimeDays);
            }
        }
    }

    /**
     * Must record the flow in sourcingStrct under a FacilityProductKey<T>, adding its amount to
     * the partner facility of type V.
     */
    protected abstract void putToSourcingStructure(SourceDestinationSourcing sds);

    /**
     * Shortcut with forMap false, so PLE limits apply, and with cloning on.
     */
    public Scenario getScenario(final LocalizedMessages localizedMessages) {
        return getScenario(false, true, localizedMessages);
    }

    /**
     * @param forMap - true skips the PLE facility count restrictions
     * @return Scenario of target type with seeded data from experiment data state (defined  by experiment data implementation)
     */
    public Scenario getScenario(final boolean forMap, final boolean cloneResultingScenario, final LocalizedMessages localizedMessages) {
        // Captured before setType at the end changes the type; it decides whether default run
        // configurations get added.
        final boolean typeChanged = this.scenario.getType() != this.resScenarioType;
        Timer.start("convert scenario");

        // A failure to apply modifications is logged at debug level and does not stop the
        // conversion.
        try {
            scenario.applyModifications();
        } catch (final Exception e) {
            log.debug("Exception", e);
        }

        // Drops cached values for this scenario, so lookups during conversion are recomputed after
        // the modifications just applied.
        Cacher.clear(scenario);

        try {
            // Under PLE, a scenario with 11 or more DC sites, or 4 or more factories, is rejected
            // with ForbiddenException before any data is added; forMap skips both checks.
            if (this.businessConfiguration.isPLE() && !forMap && scenario.getPersistables(true, DCData.class).size() > 10) {
                throw new ManagerException.ForbiddenException(localizedMessages.getMessage(Messages.PLERestrictions_DCS_ERROR, 10));
            }
            if (this.businessConfiguration.isPLE() && !forMap && scenario.getPersistables(true, FactoryData.class).size() > 3) {
                throw new ManagerException.ForbiddenException(localizedMessages.getMessage(Messages.PLERestrictions_FACTORIES_ERROR, 3));
            }

            if (this.experimentData instanceof AGFAData agfaData) {
                synchronizeUnitsForGFA(agfaData);
            }

            // Order matters: the default path must exist before flows are read and policies are
            // derived, the flows must exist before GFA policies are split, and site state changes
            // are handled last.
            this.addDefaultPath(localizedMessages);
            this.fillSDSList();
            this.splitGFASourcingPolicies();
            this.prepareAdditionalData();
            this.processSiteStateChanges();
        } catch (final Exception e) {
            log.debug("Exception", e);
            throw e;
        } finally {
            try {
                // Runs on success and on failure, so the input scenario is not left with
                // modifications applied; a failed revert is only logged.
                this.scenario.revertModifications();
            } catch (final Exception e) {
                log.debug("Exception", e);
            }
        }

        // The clone, not the input, is what removeRedundantData prunes and what is returned.
        // Without cloning, the input scenario itself is retyped and returned.
        if (cloneResultingScenario) {
            this.scenario = this.scenarioManager.cloneScenario(scenario, this.resScenarioType, localizedMessages);
            this.removeRedundantData();
        }
        // Stamped even after cloning, so the returned scenario carries resScenarioType either way.
        this.scenario.setType(this.resScenarioType);
        // Default run configurations are added only when the type really changed, so converting to
        // the same type leaves the existing ones as they are.
        if (typeChanged) {
            this.scenarioManager.addDefaultRunConfigurations(scenario, localizedMessages);
        }
        // Runs on the final scenario, which is the clone when cloning is on.
        this.fillConvertedScenarioWithAdditionalData();
        Timer.end("convert scenario");
        return this.scenario;
    }

    /**
     * Picks the seeding work by target type: GFA gets sourcing only, SIM gets shipping policies
     * then sourcing and inventory, TO gets sourcing and inventory without inventory policies, and
     * NO gets constraints from the subclass.
     */
    protected void prepareAdditionalData() {
        switch (this.resScenarioType) {
            case GFA -> this.createSourcingGFA();
            case SIM -> {
                this.addShippingPolicies(localizedMessages);
                this.createSourcingAndInventory(true, true, localizedMessages);
            }
            case NO -> this.createNOconstraints();
            case TO -> this.createSourcingAndInventory(true, false, localizedMessages);
        }
    }

    /**
     * Hook called at the very end of getScenario, after cloning, pruning and retyping.
     */
    protected void fillConvertedScenarioWithAdditionalData() {
        // Nothing to do by default
    }

    protected void createNOGroups() {
        // Nothing to do by default
    }

    protected void fillGroupToFacilitiesMap() {
        // Nothing to do by default
    }

    /**
     * Derives shipping policies from every included path via ScenarioUtilities and persists each
     * one into the scenario being converted.
     */
    protected void addShippingPolicies(final LocalizedMessages localizedMessages) {
        for (final PathData path : this.scenario.getPersistables(true, PathData.class).filterExcluded()) {
            for (final ShippingPolicy policy : ScenarioUtilities.createPoliciesFromPath(path, this.scenario)) {
                this.persistableManager.addPersistable(this.scenario, policy, localizedMessages);
            }
        }
    }

    /**
     * Adds an LTL ShippingPolicy from each SDS source to every FacilityGroup that contains
     * one of its SDS destinations, unless a policy for that source and group already exists.
     */
    private void updateShippingPolicies(final LocalizedMessages localizedMessages) {
        // Collect existing source+destination pairs from existing ShippingPolicies
        final Set<String> coveredPairs = new HashSet<>();
        // Any existing source and destination pair already counts as covered, so no new policy
        // duplicates it; keys use toKey joined by an underscore.
        for (ShippingPolicy sp : this.scenario.getPersistables(true, ShippingPolicy.class).filterExcluded()) {
            ISourceData source = sp.getSource();
            // Skip AllSitesGroup sources
            if (source == null || source instanceof AllSitesGroup) continue;
            for (IDestinationData dest : sp.getDestinations()) {
                coveredPairs.add(toKey(source) + "_" + toKey(dest));
            }
        }

        // Build source → destinations map from SDS list
        final Map<ISourceData, Set<IDestinationData>> sourceToDestinations =
                ConversionHelper.buildSourceToDestinationsMap(this.sdsList);

        // Each group is tested against every source's flow destinations; a group with no flat
        // destinations can match nothing and is skipped.
        for (FacilityGroup group : this.scenario.getFacilityGroups()) {
            Set<IDestinationData> groupMembers = new HashSet<>(group.getFlatDestinations());
            if (groupMembers.isEmpty()) continue;

            // For each source that has SDS entries to any child of this group
            for (var entry : sourceToDestinations.entrySet()) {
                ISourceData source = entry.getKey();
                Set<IDestinationData> children = entry.getValue();

                // One flow from the source into any member of the group is enough to tie that
                // source to the whole group.
                boolean hasChildInGroup = children.stream().anyMatch(groupMembers::contains);
                if (!hasChildInGroup) continue;

                // The pair is keyed by the group itself, not its members; for example, source id 5
                // and group id 12 give the key 5_12.
                String pairKey = toKey(source) + "_" + toKey(group);
                if (coveredPairs.contains(pairKey)) continue;

                // Create a new ShippingPolicy for this source→group pair
                ShippingPolicy policy = new ShippingPolicy(this.scenario);
                policy.setSource(source);
                policy.getDestinations().add(group);
                // New policies are LTL and span all periods of the scenario.
                policy.setCustomTypeInstance(new ShippingPolicyLTL());
                policy.setTimePeriod(this.scenario.getAllPeriodsGroup());
                this.persistableManager.addPersistable(this.scenario, policy, localizedMessages);
                // Recording the key stops a later group with the same key from receiving a second
                // policy for this source.
                coveredPairs.add(pairKey);
            }
        }
    }

    /**
     * Id when present, else name; for example, id 42 gives "42" and a facility with no id named
     * Hub gives "Hub".
     */
    protected static String toKey(IFacilityData f) {
        return f.getId() != null ? String.valueOf(f.getId()) : f.getName();
    }

    /**
     * Deletes every class that fromType uses and resScenarioType does not, then applies
     * target-specific pruning to the clone.
     */
    private void removeRedundantData() {
        final Set<Class<? extends IPersistable>> persistableClassesWithUselessData = this.tableManager.getClasses(this.fromType);
        persistableClassesWithUselessData.removeAll(this.tableManager.getClasses(this.resScenarioType));
        for (final Class<? extends IPersistable> clazz : persistableClassesWithUselessData) {
            this.persistableManager.removePersistables(this.scenario, scenario.getPersistables(true, clazz), false, this.localizedMessages);
        }
        // For GFA, sourcing rows with no source are removed and every demand's up and down
        // penalties are set to zero.
        if (this.resScenarioType == ScenarioType.GFA) {
            this.scenario.getPersistables(true, SourcingDataGFA.class).stream()
                    .filter(sd -> sd.getSource() == null)
                    .forEach(sd -> this.persistableManager.removePersistable(this.scenario, sd, false, this.localizedMessages)
                    );
            this.scenario.getPersistables(DemandData.class).forEach(dd -> {
                dd.setDownPenalty(0.0);
                dd.setUpPenalty(0.0);
            });
        } else if (this.resScenarioType == ScenarioType.SIM) {
            //remove redundant data during conversion
            final List<SiteData> sites = this.scenario.getPersistables(true, SiteData.class);
            // For SIM, a site that no inventory policy covers is excluded; if it is not initially
            // opened, its site change states are removed as well. The inventory policies are
            // queried again for each site.
            for (final SiteData s : sites) {
                final boolean siteHasInventory = this.scenario.getPersistables(true, InventoryPolicy.class).stream().anyMatch(ip -> ip.getFlatSites().contains(s));
                if (!siteHasInventory) {
                    if (!s.isInitiallyOpened()) {
                        this.scenario.getPersistables(true, SiteChangeState.class).stream()
                                .filter(scs -> scs.getFacilityData() == s)
                                .forEach(scs -> this.persistableManager.removePersistable(this.scenario, scs, false, this.localizedMessages));
                    }

                    s.setInclusionType(InclusionType.Exclude);
                }
            }
            // A supplier is excluded when no sourcing row lists it among its flat sources.
            final List<SupplierData> suppliers = this.scenario.getPersistables(true, SupplierData.class);
            for (final SupplierData s : suppliers) {
                final boolean supplierUseless = this.scenario.getPersistables(true, SourcingData.class).stream().noneMatch(sd -> sd.getFlatSources().contains(s));
                if (supplierUseless) {
                    s.setInclusionType(InclusionType.Exclude);
                }
            }
            // Total demands become historic demands with one entry per period, dated at the start
            // of that period and holding the full expected quantity; for example, an expected
            // quantity of 50 over three periods gives three entries of 50 each.
            for (final DemandData demand : this.scenario.getPersistables(true, DemandData.class)) {
                if (demand.getCustomTypeInstance() instanceof TotalDemand totalDemandInstance) {

                    final HistoricDemand historicDemandInstance = new HistoricDemand();
                    for (final TimePeriod period : demand.getTimePeriod().list()) {
                        historicDemandInstance.addEntry(period.getStartDate().atStartOfDay(), totalDemandInstance.getQuantity().getExpectedValue());
                    }

                    demand.setCustomTypeInstance(historicDemandInstance);
                }
            }
        }

    }

    protected abstract void createNOconstraints();

    protected abstract void setFixed(final LinearFlowConstraint constraint, double value);

    /**
     * For GFA targets, every flow is folded in and each sourcing key then becomes a row through
     * the subclass.
     */
    protected void createSourcingGFA() {
        this.fillPoliciesStructure();

        for (final FacilityProductKey<T> fpk : this.sourcingStrct.keySet()) {
            this.addNewSourcing(fpk);
        }
    }

    /**
     * Builds sourcing and inventory policies from the flows. The sourcing part adds flows derived
     * from GFA sourcing rows before folding in every flow; the inventory part turns inventoryStrct
     * into policies and initial stock.
     */
    protected void createSourcingAndInventory(final boolean createSourcing, final boolean createInventory, final LocalizedMessages localizedMessages) {
        if (createSourcing) {

            // Only included GFA sourcing rows count, and only their sources that can also be
            // destinations, that is, sites.
            final List<SourcingDataGFA> sourcingGFA = this.scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded();
            final List<IDestinationData> sites = sourcingGFA.stream()
                    .map(SourcingDataGFA::getSource)
                    .filter(s -> s instanceof IDestinationData)
                    .map(s -> (IDestinationData) s)
                    .distinct()
                    .collect(Collectors.toList());
            // With no such sites, no demand-based flows are added, but the flows already in
            // sdsList are still folded in below.
            if (!sites.isEmpty()) {

                // The aggregation supplies the demand total per destination, product and period
                // that becomes each new flow's amount.
                final DemandAggregation demandAggregation = new DemandAggregation(sites, this.scenario, experimentData);
                for (final SourcingDataGFA sdGFA : sourcingGFA) {
                    // A row with no period cannot be expanded, so it is logged and skipped.
                    if (sdGFA.getTimePeriod() == null) {
                        log.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sdGFA);
                        continue;
                    }
                    for (final Product p : sdGFA.getProduct().list()) {
                        for (final TimePeriod tp : sdGFA.getTimePeriod().list()) {
                            for (final IDestinationData dd : sdGFA.getFlatDestination()) {
                                // One flow is created per product, period and flat destination;
                                // for example, 2 products, 3 periods and 4 destinations yield 24
                                // flows from the same source.
                                final SourceDestinationSourcing sds = new SourceDestinationSourcing(sdGFA.getSource(), dd, demandAggregation.totalDemand(dd, p, tp), p, tp, this.scenario);
                                this.sdsList.add(sds);
                            }
                        }
                    }
                }
            }

            // Folds in the whole list, including flows added earlier by fillSDSList, so those also
            // reach both structures.
            this.fillPoliciesStructure();
            for (final FacilityProductKey<T> fpk : this.sourcingStrct.keySet()) {
                this.addNewSourcing(fpk);
            }
        }


        if (createInventory) {

            // Production policies indexed by site, product and period; when two policies share a
            // key, the later one replaces the earlier.
            final Map<FacilityProductKey<ISourceData>, ProductionPolicy> prodPolicies = new HashMap<>();
            for (ProductionPolicy pp : this.scenario.getPersistables(true, ProductionPolicy.class).filterExcluded()) {
                for (ISourceData sd : pp.getFlatSites()) {
                    for (TimePeriod tp : pp.getTimePeriod().list()) {
                        prodPolicies.put(new FacilityProductKey<>(sd, pp.getProduct(), tp), pp);
                    }
                }
            }

            // Stock per site and product across all periods; it is summed into the earliest policy
            // for that site and product.
            final Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd = new HashMap<>();
            // For each site and product without period, the policy with the earliest start date.
            final Map<FacilityProductKey<ISourceData>, InventoryPolicy> firstInvPolicy = new HashMap<>();
            // No-replenishment policies built but not yet persisted; they are added only if they
            // end up as the first policy.
            final Set<InventoryPolicy> notPersistedPolicies = new HashSet<>();
            // Desired initial stock per inventory policy, added to the initial stock of the first policy
            final Map<InventoryPolicy, Double> policyToDesiredInitStock = new HashMap<>();

            for (final FacilityProductKey<ISourceData> fpk : this.inventoryStrct.keySet()) {
                final ISourceData site = fpk.getFacility();
                // Entries with no facility cannot carry a policy and are skipped.
                if (site == null) {
                    continue;
                }
                final Product prd = (Product) fpk.getProduct();
                // The key without period groups every period of one site and product for initial
                // stock and first-policy tracking.
                FacilityProductKey<ISourceData> keyNoPeriod = new FacilityProductKey<>(site, prd, null);

                final InventoryInitData invInitData = this.inventoryStrct.get(fpk);
                final TimePeriod period = (TimePeriod) fpk.getPeriod();
                // With no period, the whole scenario is used; for example, a period starting on
                // day 0 whose next-to-end day is day 30 gives 30 days.
                final LocalDate startDate = startDateOf(fpk.getPeriod());
                final LocalDate endDate = (fpk.getPeriod() == null) ? this.scenario.getEndDate() : ((TimePeriod) fpk.getPeriod()).getNextToEndDay();

                final double durationDays = ChronoUnit.DAYS.between(startDate, endDate);

                if (invInitData.hasSources()) {
                    final double weightedSourceTime = invInitData.getWeightedTravelTime();
                    // The replenishment interval is the weighted travel time rounded up, with a
                    // minimum of one day; for example, 2.3 gives 3 and 0.4 gives 1.
                    final double invPeriod = Math.max(1.0, Math.ceil(weightedSourceTime)); //see how much time it takes to refill and calculate a frequency from that
                    // Number of replenishments in the period; 30 days at an interval of 3 gives
                    // 10.
                    final double nTrips = durationDays / invPeriod; //how many trips will be made?

                    //prepare initStockBySrcPrd for policy generation if policy will have calculated inventory > initial inventory to estimate how much initial inventory should be
                    CollectionUtil.getOrPutDefault(initStockBySrcPrd, keyNoPeriod, 0.0);

                    // Flagged as a min/max policy when receipts do not exceed shipments by more
                    // than 1e-6, or when the experiment's own scenario is GFA; otherwise a regular
                    // policy is used.
                    final InventoryPolicy policy;
                    // Amount received does not exceed amount shipped (plus small epsilon) --> use min/max policy
                    // or the experiment scenario is GFA > use min/max policy
                    if ((invInitData.getTotalAmountReceived() <= invInitData.getTotalAmountShipped() + 1e-6) || this.experimentData.getScenario().getType() == ScenarioType.GFA) {
                        // For example, 500 received over 10 trips gives min 50 and max 100, with a
                        // desired initial stock of twice the quantity, here 100. With one trip or
                        // fewer the whole receipt is used.
                        final double quantity = (nTrips > 1.0) ? (invInitData.getTotalAmountReceived() / nTrips) : invInitData.getTotalAmountReceived();
                        policy = this.newInventoryPolicyMinMax(site, prd, quantity, period, localizedMessages);
                        policyToDesiredInitStock.put(policy, quantity * 2.0);
                    } else {
                        // For example, 800 received, 600 shipped and 10 trips give an order of 80
                        // every invPeriod days and a desired initial stock of 60; with one trip or
                        // fewer the desired stock is 0.
                        final double desiredInitStock = (nTrips > 1.0) ? (invInitData.getTotalAmountShipped() / nTrips) : 0.0;

                        final double inventoryToRecieve = invInitData.getTotalAmountReceived();
                        final double quantity = (nTrips > 1.0) ? (inventoryToRecieve/ nTrips) : inventoryToRecieve;

                        policy = this.newInventoryPolicyRegular(site, prd, quantity, invPeriod, period, localizedMessages);
                        policyToDesiredInitStock.put(policy, desiredInitStock);
                    }

                    // The strict isAfter keeps the earlier-seen policy when start dates tie; a
                    // missing period counts as the scenario start.
                    final InventoryPolicy curFirstInvPolicy = firstInvPolicy.get(keyNoPeriod);
                    if (curFirstInvPolicy == null || startDateOf(curFirstInvPolicy.getTimePeriod()).isAfter(startDate)) {
                        firstInvPolicy.put(keyNoPeriod, policy);
                    }
                } else {
                    // No sources sites found
                    // Check if there is a production policy for the facility and produced product present at all
                    if (prodPolicies.containsKey(fpk)) {
                        // Production is modelled as a daily regular order; LSC stock only reduces
                        // the quantity in the period containing the scenario start.
                        final double invPeriod = 1.0;
                        final boolean isFirstPeriod = period.contains(this.scenario.getStartDateTime());
                        final double stockFromLSC = this.stockFromLSC(site, prd);
                        // In the first period, stock from LSC reduces the quantity to produce
                        final double totalQuantityToProduce = invInitData.getTotalAmountShipped() - invInitData.getTotalAmountReceived() - (isFirstPeriod ? stockFromLSC : 0);

                        // The net quantity is spread per day; for example, 900 shipped, 0 received
                        // and 300 LSC stock in the first period of 30 days give 20 per day. If the
                        // period lasts one day or less, the whole amount is ordered at once.
                        final double quantity = (durationDays > invPeriod) ? (totalQuantityToProduce * invPeriod / durationDays) : totalQuantityToProduce;


                        // prepare initStockBySrcPrd for policy generation if policy will have calculated inventory > initial  inventory to
                        // estimate how much initial inventory should be
                        CollectionUtil.getOrPutDefault(initStockBySrcPrd, keyNoPeriod, 0.0);

                        // A net quantity of zero or less means stock already covers the demand, so
                        // a persisted no-replenishment policy is used instead.
                        final InventoryPolicy policy;
                        if (quantity > 0) {
                            policy = this.newInventoryPolicyRegular(site, prd, quantity, invPeriod, period, localizedMessages);
                        } else {
                            policy = this.newInventoryPolicyNoReplenishment(site, prd, period, true, localizedMessages);
                        }

                        final InventoryPolicy curFirstInvPolicy = firstInvPolicy.get(keyNoPeriod);
                        if (curFirstInvPolicy == null || ((TimePeriod) curFirstInvPolicy.getTimePeriod()).getStartDate().isAfter(period.getStartDate())) {
                            firstInvPolicy.put(keyNoPeriod, policy);
                        }
                    } else {
                        // Neither has sources nor production policy
                        CollectionUtil.getOrPutDefault(initStockBySrcPrd, keyNoPeriod, 0.0);

                        // With neither incoming flows nor production, the subclass decides how
                        // much initial stock this entry adds to the per-site sum.
                        this.updateInitStock(keyNoPeriod, invInitData, initStockBySrcPrd);

                        final InventoryPolicy curFirstInvPolicy = firstInvPolicy.get(keyNoPeriod);
                        // We need to add a policy anyway as we have an initial stock present...
                        if (invInitData.getTotalAmountShipped() > 0.0 && (curFirstInvPolicy == null || ((TimePeriod) curFirstInvPolicy.getTimePeriod()).getStartDate().isAfter(startDate))) {

                            // Built only when something is shipped and no earlier policy exists;
                            // it stays unpersisted unless it is still the first policy when the
                            // final loop runs.
                            final InventoryPolicy policy = this.newInventoryPolicyNoReplenishment(site, prd, period, false, localizedMessages);
                            notPersistedPolicies.add(policy);
                            firstInvPolicy.put(keyNoPeriod, policy);
                        }
                    }
                }
            }

            // Sets initial stock on the earliest policy of each site and product: the summed stock
            // plus positive LSC stock, plus the desired stock when the policy has one; for
            // example, 0 summed, 40 LSC and 100 desired give 140.
            for (final FacilityProductKey<ISourceData> key : initStockBySrcPrd.keySet()) {
                double initStockSum = initStockBySrcPrd.get(key);
                final double initStockFromLSC = this.stockFromLSC(key.getFacility(), (Product) key.getProduct());
                if (initStockFromLSC > 0) {
                    initStockSum += initStockFromLSC;
                }
                final InventoryPolicy policy = firstInvPolicy.get(key);
                final Double desiredInitStock = policyToDesiredInitStock.get(policy);

                // Stock exists but no policy could hold it, so it is only logged.
                if (initStockSum > 0.0 && policy == null) {
                    log.warn("Inventory policy for {} is not found for no one period!", key);
                }
                // A policy with a desired stock gets the sum plus that amount; otherwise a
                // positive sum is set alone, regular policies stay unchanged, and min/max policies
                // start at their minimum.
                if (desiredInitStock != null) {
                    policy.setInitialStock(initStockSum + desiredInitStock);
                } else if (initStockSum > 0.0 && policy != null) {
                    policy.setInitialStock(initStockSum);
                } else if (policy != null && policy.getCustomTypeInstance() instanceof InventoryPolicyRegular) {
                    // Regular policies keep their initial stock unchanged
                } else if (policy != null && policy.getCustomTypeInstance() instanceof InventoryPolicyMinMax) {
                    policy.setInitialStock(((InventoryPolicyMinMax) policy.getCustomTypeInstance()).getMin());
                }

                // Persists the no-replenishment policy only here, once it is known to be the first
                // one for its site and product.
                if (notPersistedPolicies.contains(policy)) {
                    this.persistableManager.addPersistable(this.scenario, policy, localizedMessages);
                }
            }

            // One shared empty entry marks component keys as handled; it has no amounts.
            final InventoryInitData dummyInv = new InventoryInitData();

            // Production policies without a bill of materials need no component stock.
            for (final FacilityProductKey<ISourceData> prodKey : prodPolicies.keySet()) {
                if (prodPolicies.get(prodKey).getBom() == null) {
                    continue;
                }

                prodPolicies.get(prodKey).getBom().getComponents().forEach(bomString -> {
                    // The component is keyed at the producing site and in the same period as the
                    // production policy.
                    FacilityProductKey<ISourceData> invKey = new FacilityProductKey<>(prodKey.getFacility(), bomString.getProduct(), prodKey.getPeriod());
                    // Marking the key in inventoryStrct ensures each component, site and period
                    // gets one on-demand policy, even when several production policies use it.
                    if (this.inventoryStrct.get(invKey) == null) {
                        this.inventoryStrct.put(invKey, dummyInv);
                        this.newInventoryPolicyOnDemand(prodKey.getFacility(), bomString.getProduct(), prodKey.getPeriod(), localizedMessages);
                    }
                });
            }
        }
    }

    /** The start of the period, or of the scenario for no period. */
    private LocalDate startDateOf(ATimePeriod p) {
        return p == null ? this.scenario.getStartDate() : ((TimePeriod) p).getStartDate();
    }

    /**
     * Must add this entry's initial stock into initStockBySrcPrd under keyNoPeriod; it is called
     * only for entries with no incoming flows and no production policy.
     */
    protected abstract void updateInitStock(FacilityProductKey<ISourceData> keyNoPeriod, InventoryInitData invInitData, Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd);


    /**
     * Called last inside getScenario's try block, while the scenario's modifications are still
     * applied.
     */
    protected abstract void processSiteStateChanges();

    /**
     * Builds one GFA sourcing row from the given values and persists it through the persistable
     * manager.
     */
    protected void newSourcingDataGFA(final ISourceData sourceData, final IDestinationData destinationData, final AProduct product, final InclusionType inclusionType, final ATimePeriod timePeriod, final LocalizedMessages localizedMessages) {
        final SourcingDataGFA sourcingData = new SourcingDataGFA(this.scenario);
        sourcingData.setInclusionType(inclusionType);
        sourcingData.setSource(sourceData);
        sourcingData.setDestination(destinationData);
        sourcingData.setProduct(product);
        sourcingData.setTimePeriod(timePeriod);

        this.persistableManager.addPersistable(this.scenario, sourcingData, localizedMessages);
    }


    /**
     * Must turn one sourcingStrct key and its partner amounts into sourcing data in the scenario.
     */
    protected abstract void addNewSourcing(final FacilityProductKey<T> fpk);

    /**
     * Adds a default path between all locations when a GFA scenario is converted to another type.
     *
     * @param localizedMessages
     */
    protected void addDefaultPath(final LocalizedMessages localizedMessages) {

        // Only a GFA to non-GFA conversion adds this path: all locations to all locations, not
        // straight, with a volume-distance cost of 0.05 per unit in the project's default volume
        // unit.
        if (this.scenario.getType() == ScenarioType.GFA && this.resScenarioType != ScenarioType.GFA) {
            final PathData path = new PathData(this.scenario);
            path.setFrom(this.scenario.getAllLocationsGroup());
            path.setTo(this.scenario.getAllLocationsGroup());
            path.setStraight(false);
            final TransportationCostCalculatorVolumeDistance calculator = new TransportationCostCalculatorVolumeDistance();
            calculator.setCostPerUnit(0.05);
            calculator.setUnit(this.projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, scenario.getProjectId()));
            path.setCustomTypeInstance(calculator);
            this.persistableManager.addPersistable(this.scenario, path, localizedMessages);
        }
    }

    /**
     * Splits multisource / multi destination source data to be SDS compatible
     */
    protected abstract void splitGFASourcingPolicies();

    /**
     * Creates one sourcing row with all given sources, added in the collection's iteration order,
     * and persists it.
     */
    protected void newSourcingData(final Collection<ISourceData> sourceData, final IDestinationData destinationData, final AProduct product,
                                   final ISourcingType sourcingType, final InclusionType inclusionType, final ATimePeriod period, final LocalizedMessages localizedMessages) {
        final SourcingData sourcingData = new SourcingData(this.scenario);
        sourcingData.setCustomTypeInstance(sourcingType);
        sourcingData.setInclusionType(inclusionType);
        for (final ISourceData sd : sourceData) {
            sourcingData.addSource(sd);
        }
        sourcingData.setDestination(destinationData);
        sourcingData.setProduct(product);
        sourcingData.setTimePeriod(period);

        this.persistableManager.addPersistable(this.scenario, sourcingData, localizedMessages);
    }

    /**
     * Periodic whenever invPeriod is positive, which holds for every call here since the intervals
     * are at least one day.
     */
    private InventoryPolicy newInventoryPolicyRegular(final ISourceData source, final Product product, final double quantity, final double invPeriod, final ATimePeriod period, final LocalizedMessages localizedMessages) {
        final InventoryPolicy inventoryPolicy = new InventoryPolicy(this.scenario);
        inventoryPolicy.setCustomTypeInstance(new InventoryPolicyRegular(quantity));
        inventoryPolicy.setSite(source);
        inventoryPolicy.setProducts(product);
        inventoryPolicy.setBasis(InventoryPolicyBasis.Quantity);
        inventoryPolicy.setPeriod(invPeriod);
        inventoryPolicy.setPeriodic(invPeriod > 0);
        inventoryPolicy.setTimePeriod(period);

        this.persistableManager.addPersistable(this.scenario, inventoryPolicy, localizedMessages);
        return inventoryPolicy;
    }

    /**
     * Min is the quantity and max is twice it; for example, 50 gives 50 and 100.
     */
    private InventoryPolicy newInventoryPolicyMinMax(final ISourceData source, final Product product, final double quantity, final ATimePeriod period, final LocalizedMessages localizedMessages) {
        final InventoryPolicy inventoryPolicy = new InventoryPolicy(this.scenario);
        inventoryPolicy.setCustomTypeInstance(new InventoryPolicyMinMax(quantity, 2.0 * quantity));
        inventoryPolicy.setSite(source);
        inventoryPolicy.setProducts(product);
        inventoryPolicy.setBasis(InventoryPolicyBasis.Quantity);
        inventoryPolicy.setTimePeriod(period);

        this.persistableManager.addPersistable(this.scenario, inventoryPolicy, localizedMessages);
        return inventoryPolicy;
    }

    /**
     * addToScenario false lets the caller defer persisting until it is known whether the policy is
     * the first for its site and product.
     */
    private InventoryPolicy newInventoryPolicyNoReplenishment(final ISourceData source, final Product product, final ATimePeriod period, final boolean addToScenario, final LocalizedMessages localizedMessages) {
        final InventoryPolicy inventoryPolicy = new InventoryPolicy(this.scenario);
        inventoryPolicy.setCustomTypeInstance(new InventoryPolicyNoReplenishment());
        inventoryPolicy.setSite(source);
        inventoryPolicy.setProducts(product);
        inventoryPolicy.setBasis(InventoryPolicyBasis.Quantity);
        inventoryPolicy.setTimePeriod(period);

        if (addToScenario) {
            this.persistableManager.addPersistable(this.scenario, inventoryPolicy, localizedMessages);
        }
        return inventoryPolicy;
    }

    /**
     * Persisted at once; used for bill-of-materials components at a producing site.
     */
    private void newInventoryPolicyOnDemand(final ISourceData source, final Product product, final ATimePeriod period, final LocalizedMessages localizedMessages) {
        final InventoryPolicy inventoryPolicy = new InventoryPolicy(this.scenario);
        inventoryPolicy.setCustomTypeInstance(new InventoryPolicyOnDemand());
        inventoryPolicy.setSite(source);
        inventoryPolicy.setProducts(product);
        inventoryPolicy.setBasis(InventoryPolicyBasis.Quantity);
        inventoryPolicy.setTimePeriod(period);

        this.persistableManager.addPersistable(this.scenario, inventoryPolicy, localizedMessages);
    }


    /**
     * Must return the stock a facility already holds for a product; it is added to initial stock
     * and subtracted from first-period production.
     */
    protected abstract double stockFromLSC(final ISourceData source, final Product product);

    /**
     * Rebuilds sdsList from a run's flows by mapping each referenced object onto this scenario's
     * own object. Ids use put, so the last wins, and names use putIfAbsent, so the first wins.
     */
    protected void fillSDSListFromRun(final List<SourceDestinationSourcing> runSdsList) {
        final Map<Long, ISourceData> sourcesById = new HashMap<>();
        final Map<String, ISourceData> sourcesByName = new HashMap<>();
        // Sites act as both sources and destinations, so they appear in both sets of lookup
        // tables.
        for (final ISourceData sourceData : this.scenario.getPersistablesInclParentFilterExcluded(SiteData.class)) {
            if (sourceData.getId() != null) {
                sourcesById.put(sourceData.getId(), sourceData);
            }
            if (sourceData.getName() != null) {
                sourcesByName.putIfAbsent(sourceData.getName(), sourceData);
            }
        }
        for (final ISourceData sourceData : this.scenario.getPersistablesInclParentFilterExcluded(SupplierData.class)) {
            if (sourceData.getId() != null) {
                sourcesById.put(sourceData.getId(), sourceData);
            }
            if (sourceData.getName() != null) {
                sourcesByName.putIfAbsent(sourceData.getName(), sourceData);
            }
        }

        final Map<Long, IDestinationData> destinationsById = new HashMap<>();
        final Map<String, IDestinationData> destinationsByName = new HashMap<>();
        for (final IDestinationData destinationData : this.scenario.getPersistablesInclParentFilterExcluded(SiteData.class)) {
            if (destinationData.getId() != null) {
                destinationsById.put(destinationData.getId(), destinationData);
            }
            if (destinationData.getName() != null) {
                destinationsByName.putIfAbsent(destinationData.getName(), destinationData);
            }
        }
        for (final IDestinationData destinationData : this.scenario.getPersistablesInclParentFilterExcluded(CustomerData.class)) {
            if (destinationData.getId() != null) {
                destinationsById.put(destinationData.getId(), destinationData);
            }
            if (destinationData.getName() != null) {
                destinationsByName.putIfAbsent(destinationData.getName(), destinationData);
            }
        }
        // Extra destinations only fill gaps, so the scenario's own sites and customers always take
        // precedence.
        if (this.allDestinations != null) {
            for (final IDestinationData destinationData : this.allDestinations) {
                if (destinationData.getId() != null) {
                    destinationsById.putIfAbsent(destinationData.getId(), destinationData);
                }
                if (destinationData.getName() != null) {
                    destinationsByName.putIfAbsent(destinationData.getName(), destinationData);
                }
            }
        }

        final Map<Long, Product> productsById = new HashMap<>();
        final Map<String, Product> productsByName = new HashMap<>();
        for (final Product product : this.scenario.getPersistablesInclParentFilterExcluded(Product.class)) {
            if (product.getId() != null) {
                productsById.put(product.getId(), product);
            }
            if (product.getName() != null) {
                productsByName.putIfAbsent(product.getName(), product);
            }
        }

        final Map<Long, VehicleType> vehiclesById = new HashMap<>();
        final Map<String, VehicleType> vehiclesByName = new HashMap<>();
        for (final VehicleType vehicleType : this.scenario.getPersistablesInclParentFilterExcluded(VehicleType.class)) {
            if (vehicleType.getId() != null) {
                vehiclesById.put(vehicleType.getId(), vehicleType);
            }
            if (vehicleType.getName() != null) {
                vehiclesByName.putIfAbsent(vehicleType.getName(), vehicleType);
            }
        }

        final Map<Long, PathData> pathDatasById = new HashMap<>();
        final Map<String, PathData> pathDatasByName = new HashMap<>();
        for (final PathData pathData : this.scenario.getPersistablesInclParentFilterExcluded(PathData.class)) {
            if (pathData.getId() != null) {
                pathDatasById.put(pathData.getId(), pathData);
            }
            if (pathData.getName() != null) {
                pathDatasByName.putIfAbsent(pathData.getName(), pathData);
            }
        }

        final Map<Long, TimePeriod> periodsById = new HashMap<>();
        final Map<String, TimePeriod> periodsByName = new HashMap<>();
        // Periods come from the all-periods group, not from a persistable query.
        for (final TimePeriod timePeriod : this.scenario.getAllPeriodsGroup().list()) {
            if (timePeriod.getId() != null) {
                periodsById.put(timePeriod.getId(), timePeriod);
            }
            if (timePeriod.getName() != null) {
                periodsByName.putIfAbsent(timePeriod.getName(), timePeriod);
            }
        }

        for (final SourceDestinationSourcing runSds : runSdsList) {
            // Each value is looked up first through its wrapper, then through the direct object;
            // the path has no direct fallback.
            final ISourceData resolvedSource = sdsResolveByIdOrName(runSds.getSourceWrapper(), runSds.getSource(), sourcesById, sourcesByName);
            final IDestinationData resolvedDestination = sdsResolveByIdOrName(runSds.getDestinationWrapper(), runSds.getDestination(), destinationsById, destinationsByName);
            final Product resolvedProduct = sdsResolveByIdOrName(runSds.getProductWrapper(), runSds.getProduct(), productsById, productsByName);
            final TimePeriod resolvedPeriod = sdsResolveByIdOrName(runSds.getPeriodWrapper(), runSds.getPeriod(), periodsById, periodsByName);
            final VehicleType resolvedVehicleType = sdsResolveByIdOrName(runSds.getVehicleTypeWrapper(), runSds.getVehicleType(), vehiclesById, vehiclesByName);
            final PathData resolvedPathData = sdsResolveByIdOrName(runSds.getPathDataWrapper(), null, pathDatasById, pathDatasByName);

            // Only source and destination must resolve; product, period, vehicle type and path may
            // stay null in the new flow.
            if (resolvedSource != null && resolvedDestination != null) {
                this.sdsList.add(new SourceDestinationSourcing(resolvedSource, resolvedDestination, runSds.getSourcingAmount(), resolvedProduct, resolvedVehicleType, resolvedPathData, resolvedPeriod, this.scenario));
            } else {
                log.warn("Could not resolve source or destination for SDS: {}", runSds);
            }
        }
    }

    /**
     * Wrapper first, then direct; for example, a wrapper whose id and name are both unknown falls
     * through to the direct object.
     */
    protected static <T> T sdsResolveByIdOrName(final T wrapper, final T direct, final Map<Long, T> byId, final Map<String, T> byName) {
        final T resolved = sdsFindByIdOrName(wrapper, byId, byName);
        return resolved != null ? resolved : sdsFindByIdOrName(direct, byId, byName);
    }

    /**
     * Tries the id table first, then the name table. Only facilities, products and TimePeriods
     * yield a name, so any other value can match only by id.
     */
    protected static <T> T sdsFindByIdOrName(final T value, final Map<Long, T> byId, final Map<String, T> byName) {
        if (value == null) {
            return null;
        }
        final Long id = (value instanceof IPersistable p) ? p.getId() : null;
        if (id != null) {
            final T found = byId.get(id);
            if (found != null) {
                return found;
            }
        }
        String name = null;
        if (value instanceof IFacilityData f) {
            name = f.getName();
        } else if (value instanceof AProduct p) {
            name = p.getName();
        } else if (value instanceof TimePeriod tp) {
            name = tp.getName();
        }
        return name != null ? byName.get(name) : null;
    }

    /**
     * Fills groupToFacilityMap from the sourceGroupItems and destinationGroupItems
     * stored in the additional parameters of SourceDestinationSourcing objects.
     * Maps each group name to the set of facility names belonging to that group.
     */
    protected void fillGroupToFacilitiesMap(final List<SourceDestinationSourcing> sdsList) {
        // Maps each group named in a flow's additional info to that flow's source or destination
        // name; for example, source A with groups G1 and G2 gives G1 to {A} and G2 to {A}. Flows
        // without info or with an empty name add nothing.
        for (final SourceDestinationSourcing sds : sdsList) {
            final SdsAdditionalParameters additionalInfo = sds.getAdditionalInfo();
            if (additionalInfo == null) {
                continue;
            }

            final String sourceName = additionalInfo.getSourceName();
            final String destinationName = additionalInfo.getDestinationName();
            final List<NameIdSnapshot> sourceGroupItems = additionalInfo.getSourceGroupItems();
            final List<NameIdSnapshot> destinationGroupItems = additionalInfo.getDestinationGroupItems();

            if (sourceGroupItems != null) {
                for (final NameIdSnapshot item : sourceGroupItems) {
                    if (item.getName() != null && !StringUtilities.isEmpty(sourceName)) {
                        this.groupToFacilityMap.computeIfAbsent(item.getName(), k -> new HashSet<>()).add(sourceName);
                    }
                }
            }

            if (destinationGroupItems != null) {
                for (final NameIdSnapshot item : destinationGroupItems) {
                    if (item.getName() != null && !StringUtilities.isEmpty(destinationName)) {
                        this.groupToFacilityMap.computeIfAbsent(item.getName(), k -> new HashSet<>()).add(destinationName);
                    }
                }
            }
        }
    }

    /**
     * Creates FacilityGroup entities in the scenario from the groupToFacilityMap.
     * Looks up existing facilities by name and links them to the groups.
     */
    protected void createFacilityGroups(final Scenario scenario, final LocalizedMessages localizedMessages, final PersistableManager persistableManager) {
        // Nothing to do when no groups were collected.
        if (this.groupToFacilityMap.isEmpty()) {
            return;
        }

        // Build facility name → facility map
        final Map<String, IFacilityData> facilityByName = ConversionHelper.buildFacilityByNameMap(scenario);

        // Get or create FacilityGroups by name
        final Map<String, FacilityGroup> existingGroupsByName = new HashMap<>();
        // Groups with equal names collapse to the last one seen.
        for (final FacilityGroup group : scenario.getFacilityGroups()) {
            if (group.getName() != null) {
                existingGroupsByName.put(group.getName(), group);
            }
        }

        for (final Map.Entry<String, Set<String>> entry : this.groupToFacilityMap.entrySet()) {
            // A missing group is created and persisted once, then reused for later entries with
            // the same name.
            final FacilityGroup group = existingGroupsByName.computeIfAbsent(entry.getKey(), name -> {
                final FacilityGroup g = new FacilityGroup(scenario);
                g.setName(name);
                persistableManager.addPersistable(scenario, g, localizedMessages);
                return g;
            });

            // Track already-present facilities to avoid duplicates
            final Set<String> alreadyPresent = ConversionHelper.buildGroupPresenceSet(group);
            // Facility names unknown in the scenario are skipped; the presence set stops the same
            // facility from being added to a group twice.
            for (final String facilityName : entry.getValue()) {
                final IFacilityData facility = facilityByName.get(facilityName);
                if (facility != null && !ConversionHelper.isFacilityPresent(facility, alreadyPresent)) {
                    group.addFacility(facility);
                    ConversionHelper.registerFacilityPresence(facility, alreadyPresent);
                }
            }
        }
    }

    /**
     * Common prepareAdditionalData for run-based conversions (SafetyStockRun, VariationRun).
     *
     * @param sdsList          the run's SDS list
     * @param scenario         the target scenario
     * @param runOrVariation   the SafetyStockRun or VariationRun (for resolution fallback)
     * @param localizedMessages for persistableManager operations
     * @param persistableManager the persistable manager
     */
    protected void prepareAdditionalData(final List<SourceDestinationSourcing> sdsList, final Scenario scenario,
                                          final Object runOrVariation, final LocalizedMessages localizedMessages,
                                          final PersistableManager persistableManager) {
        // Name lookups for the repairs below, first match wins: sites serve as both sources and
        // destinations, suppliers only as sources, customers only as destinations.
        final Map<String, ISourceData> sourceByName = new HashMap<>();
        final Map<String, IDestinationData> destinationByName = new HashMap<>();

        for (final SiteData s : scenario.getPersistablesInclParentFilterExcluded(SiteData.class)) {
            if (s.getName() != null) {
                sourceByName.putIfAbsent(s.getName(), s);
                destinationByName.putIfAbsent(s.getName(), s);
            }
        }
        for (final SupplierData s : scenario.getPersistablesInclParentFilterExcluded(SupplierData.class)) {
            if (s.getName() != null) {
                sourceByName.putIfAbsent(s.getName(), s);
            }
        }
        // After these maps are filled, site types are set, absent facilities are created and added
        // to the maps, types are set again for the new sites, and only then are shipping,
        // site-change and inventory policies repointed using sourceByName.
        for (final CustomerData c : scenario.getPersistablesInclParentFilterExcluded(CustomerData.class)) {
            if (c.getName() != null) {
                destinationByName.putIfAbsent(c.getName(), c);
            }
        }

        // Fix sites missing CustomTypeInstance before creating missing facilities
        this.fixMissingSiteCustomTypes(scenario, runOrVariation);

        // Create missing facilities referenced by SDS but absent from the existing scenario
        ensureSdsSourcesAndDestinationsExist(sdsList, sourceByName, destinationByName, scenario, runOrVariation, persistableManager, localizedMessages);

        // Re-fix newly created sites without CustomTypeInstance
        this.fixMissingSiteCustomTypes(scenario, runOrVariation);

        // Fix ShippingPolicies with null or AllSitesGroup source
        this.fixMissingShippingPolicySources(scenario, runOrVariation, sourceByName);

        // Fix SiteChangeState entries referencing AllSitesGroup
        this.fixMissingSiteChangeStateFacilities(scenario, runOrVariation, sourceByName);

        // Fix InventoryPolicies referencing AllSitesGroup
        this.fixMissingInventoryPolicySites(scenario, runOrVariation, sourceByName);
    }

    /**
     * For each SDS entry, ensure the source and destination facilities exist in the scenario
     * by name. If a facility is missing, creates a copy of the original using PersistableManager.
     */
    protected void ensureSdsSourcesAndDestinationsExist(final List<SourceDestinationSourcing> sdsList,
                                                        final Map<String, ISourceData> sourceByName,
                                                        final Map<String, IDestinationData> destinationByName,
                                                        final Scenario scenario,
                                                        final Object runOrVariation,
                                                        final PersistableManager persistableManager,
                                                        final LocalizedMessages localizedMessages) {
        // Facilities are looked up by name, taken from the flow's object or else from its
        // additional info.
        for (final SourceDestinationSourcing sds : sdsList) {
            final String srcName = sds.getSource() != null ? sds.getSource().getName()
                    : (sds.getAdditionalInfo() != null ? sds.getAdditionalInfo().getSourceName() : null);
            final String dstName = sds.getDestination() != null ? sds.getDestination().getName()
                    : (sds.getAdditionalInfo() != null ? sds.getAdditionalInfo().getDestinationName() : null);

            // Creation needs the flow's source object as a template, so a name known only from
            // additional info creates nothing.
            if (srcName != null && !sourceByName.containsKey(srcName) && sds.getSource() != null) {
                final ISourceData created = this.createMissingFacility(sds.getSource(), scenario, runOrVariation, persistableManager, localizedMessages);
                // A failed creation returns null and is skipped; a new site is also registered as
                // a destination.
                if (created != null) {
                    sourceByName.put(srcName, created);
                    if (created instanceof IDestinationData dst) {
                        destinationByName.putIfAbsent(srcName, dst);
                    }
                }
            }

            // Only destinations that can also be sources, such as sites, are created; a missing
            // customer is never created.
            if (dstName != null && !destinationByName.containsKey(dstName) && sds.getDestination() instanceof ISourceData src) {
                final ISourceData created = this.createMissingFacility(src, scenario, runOrVariation, persistableManager, localizedMessages);
                if (created instanceof IDestinationData dst) {
                    destinationByName.put(dstName, dst);
                    sourceByName.putIfAbsent(dstName, created);
                }
            }
        }
    }

    /**
     * Creates a new persistable of the same class as {@code original}, copies the name, adds it to
     * the scenario, and returns it. Returns null on failure.
     */
    protected <F extends ISourceData> F createMissingFacility(final F original, final Scenario scenario,
                                                              final Object runOrVariation,
                                                              final PersistableManager persistableManager,
                                                              final LocalizedMessages localizedMessages) {
        if (original == null) {
            return null;
        }
        try {
            // Creates a new persistable of the original's runtime class, which makes the cast to F
            // hold; only the name is copied.
            final F created = (F) persistableManager.createPersistable(original.getClass(), scenario, false, true, localizedMessages);
            created.setName(original.getName());
            // For SiteData: copy CustomTypeInstance from original or from a matching site in the run scenario
            if (original instanceof SiteData originalSite && created instanceof SiteData createdSite) {
                // The type comes from the original site, else from the first same-named site with
                // a type in the run's scenario, else a new DC.
                SiteData siteWithType = null;
                if (originalSite.getCustomTypeInstance() != null) {
                    siteWithType = originalSite;
                } else {
                    // Find a matching site in runOrVariation.scenario with a CustomTypeInstance.
                    List<SiteData> candidates = null;
                    if (runOrVariation instanceof SafetyStockRun run) {
                        candidates = run.getScenario().getPersistablesInclParentFilterExcluded(SiteData.class);
                    } else if (runOrVariation instanceof VariationRun vRun) {
                        candidates = vRun.getScenario().getPersistablesInclParentFilterExcluded(SiteData.class);
                    }
                    if (candidates != null && original.getName() != null) {
                        for (SiteData s : candidates) {
                            if (original.getName().equals(s.getName()) && s.getCustomTypeInstance() != null) {
                                siteWithType = s;
                                break;
                            }
                        }
                    }
                }
                if (siteWithType != null) {
                    // Uses a new instance from the chosen site rather than sharing its instance;
                    // failures are ignored.
                    try { createdSite.setCustomTypeInstance((IDC) siteWithType.getCustomTypeNewInstance()); } catch (Exception ignore) {}
                }
                if (createdSite.getCustomTypeInstance() == null) {
                    try { createdSite.setCustomTypeInstance(new DC()); } catch (Exception ignore) {}
                }
            }
            // Persisted only after the name and type are set.
            persistableManager.addPersistable(scenario, created, localizedMessages);
            return created;
        } catch (Exception e) {
            // Any failure yields null, which callers treat as nothing created; nothing is logged.
            return null;
        }
    }

    /**
     * Fixes ShippingPolicies with null or AllSitesGroup source by resolving the source of the
     * matching policy in the run scenario, falling back to the most common SDS source.
     */
    protected void fixMissingShippingPolicySources(final Scenario scenario,
                                                    final Object runOrVariation,
                                                    final Map<String, ISourceData> sourceByName) {
        // Build source per destination-signature from the run scenario's ShippingPolicies
        final Map<String, ISourceData> originalSourceBySignature = new HashMap<>();
        // Maps the run scenario's policies by signature to their concrete source; a later policy
        // with the same signature replaces the earlier one.
        List<ShippingPolicy> originalPolicies = List.of();
        if (runOrVariation instanceof SafetyStockRun run) {
            originalPolicies = run.getScenario().getPersistables(true, ShippingPolicy.class).stream().toList();
        } else if (runOrVariation instanceof VariationRun vRun) {
            originalPolicies = vRun.getScenario().getPersistables(true, ShippingPolicy.class).stream().toList();
        }
        for (final ShippingPolicy original : originalPolicies) {
            if (original.getSource() != null && !(original.getSource() instanceof AllSitesGroup)) {
                originalSourceBySignature.put(shippingSignature(original), original.getSource());
            }
        }

        // Build dst → [src] from the run's SDS list
        final Map<String, Set<String>> dstToSrcNames = new HashMap<>();
        List<SourceDestinationSourcing> sdsList = List.of();
        if (runOrVariation instanceof SafetyStockRun run) {
            sdsList = run.getSdsList();
        } else if (runOrVariation instanceof VariationRun vRun) {
            // For a variation run, only the first result's flows are used.
            sdsList = vRun.getResults().stream().findFirst().map(VariationResult::getSdsList).orElse(List.of());
        }
        // Destination name to the names of all sources that served it in the run.
        for (final SourceDestinationSourcing sds : sdsList) {
            final String srcName = sds.getSource() != null ? sds.getSource().getName() : null;
            final String dstName = sds.getDestination() != null ? sds.getDestination().getName() : null;
            if (srcName != null && dstName != null) {
                dstToSrcNames.computeIfAbsent(dstName, k -> new HashSet<>()).add(srcName);
            }
        }

        // For each ShippingPolicy with null/AllSitesGroup source: resolve using the run source by signature
        for (final ShippingPolicy cloned : scenario.getPersistables(true, ShippingPolicy.class).stream().toList()) {
            // Only policies whose source is null or the all-sites group are touched.
            if (cloned.getSource() != null && !(cloned.getSource() instanceof AllSitesGroup)) continue;
            final String sig = shippingSignature(cloned);
            final ISourceData originalSrc = originalSourceBySignature.get(sig);
            if (originalSrc != null) {
                // The source is resolved by name in this scenario; if that fails, the coverage
                // fallback below is used.
                final ISourceData resolved = sourceByName.get(originalSrc.getName());
                if (resolved != null) { cloned.setSource(resolved); continue; }
            }
            // Fallback: most-common source that serves the flat destinations of this policy
            final Set<String> policyFlatDstNames = new HashSet<>(
                    cloned.getFlatDestinations().stream().map(IPersistable::getName).filter(Objects::nonNull).toList());
            // Also check direct destinations
            if (policyFlatDstNames.isEmpty()) {
                cloned.getDestinations().forEach(d -> { if (d.getName() != null) policyFlatDstNames.add(d.getName()); });
            }
            // A policy with no named destinations cannot be matched and keeps its source.
            if (policyFlatDstNames.isEmpty()) continue;
            // Counts how many of the policy's destinations each source serves; for example, with
            // destinations C1, C2 and C3, S1 serving C1 and C2 and S2 serving C3, S1 scores 2 and
            // wins.
            final Map<String, Long> srcCoverage = policyFlatDstNames.stream()
                    .flatMap(dstName -> dstToSrcNames.getOrDefault(dstName, Set.of()).stream())
                    .collect(Collectors.groupingBy(s -> s, Collectors.counting()));
            // With no direct match, any flow into a member of one of the policy's groups scores
            // its source once per matching group.
            if (srcCoverage.isEmpty()) {
                // No SDS data for this policy's destinations — fall back to any source in the SDS list
                // that serves a member of one of the policy's group destinations.
                for (final SourceDestinationSourcing sds : sdsList) {
                    if (sds.getSource() == null || sds.getDestination() == null) continue;
                    for (final IDestinationData policyDst : cloned.getDestinations()) {
                        if (policyDst instanceof FacilityGroup fg) {
                            if (fg.getFlatDestinations().stream().anyMatch(fd -> fd.getName() != null && fd.getName().equals(sds.getDestination().getName()))) {
                                srcCoverage.merge(sds.getSource().getName(), 1L, Long::sum);
                            }
                        }
                    }
                }
            }
            // On ties, the winner depends on HashMap order; if the winning name is not in
            // sourceByName, the source stays unset.
            srcCoverage.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(e -> sourceByName.get(e.getKey()))
                    .ifPresent(cloned::setSource);
        }
    }

    /** Builds a signature for a ShippingPolicy based on its VehicleType name and sorted destination names. */
    protected static String shippingSignature(final ShippingPolicy sp) {
        // For example, vehicle type Truck with destinations B and A gives Truck|A,B; sorting makes
        // destination order irrelevant, and missing names become the text null.
        final String vt = sp.getVehicleType() != null ? sp.getVehicleType().getName() : "null";
        final String dsts = sp.getDestinations().stream()
                .map(d -> d.getName() != null ? d.getName() : "null")
                .sorted()
                .collect(Collectors.joining(","));
        return vt + "|" + dsts;
    }

    /**
     * Fixes SiteChangeState entries whose facilityData is null or the AllSitesGroup instead
     * of a SiteData instance. Aligns by index with the run scenario's SiteChangeStates.
     */
    protected void fixMissingSiteChangeStateFacilities(final Scenario scenario,
                                                        final Object runOrVariation,
                                                        final Map<String, ISourceData> sourceByName) {
        // Pairs states by position, so it relies on the cloned and run scenarios listing their
        // site change states in the same order; surplus entries on either side are ignored.
        final List<SiteChangeState> clonedList = scenario.getPersistables(true, SiteChangeState.class).stream().toList();
        List<SiteChangeState> originalList = List.of();
        if (runOrVariation instanceof SafetyStockRun run) {
            originalList = run.getScenario().getPersistables(true, SiteChangeState.class).stream().toList();
        } else if (runOrVariation instanceof VariationRun vRun) {
            originalList = vRun.getScenario().getPersistables(true, SiteChangeState.class).stream().toList();
        }
        final int size = Math.min(originalList.size(), clonedList.size());
        for (int i = 0; i < size; i++) {
            final SiteChangeState cloned = clonedList.get(i);
            final AFacilityData facility = cloned.getFacilityData();
            // The casts to Object let instanceof compile where the declared type and AllSitesGroup
            // are unrelated.
            if (facility == null || (Object) facility instanceof AllSitesGroup) {
                final AFacilityData origFacility = originalList.get(i).getFacilityData();
                if (origFacility != null && !((Object) origFacility instanceof AllSitesGroup) && origFacility.getName() != null) {
                    final ISourceData resolved = sourceByName.get(origFacility.getName());
                    if (resolved instanceof AFacilityData afd) {
                        cloned.setFacilityData(afd);
                    }
                }
            }
        }
    }

    /**
     * Copies the CustomTypeInstance from the run scenario's SiteData to any site
     * in the scenario that lacks one; sites without a match get the DC type.
     */
    protected void fixMissingSiteCustomTypes(final Scenario scenario, final Object runOrVariation) {
        // Only run-scenario sites that have both a name and a type can serve as templates.
        final Map<String, SiteData> originalSiteByName = new HashMap<>();
        List<SiteData> originalSites = List.of();
        if (runOrVariation instanceof SafetyStockRun run) {
            originalSites = run.getScenario().getPersistablesInclParentFilterExcluded(SiteData.class);
        } else if (runOrVariation instanceof VariationRun vRun) {
            originalSites = vRun.getScenario().getPersistablesInclParentFilterExcluded(SiteData.class);
        }
        for (final SiteData s : originalSites) {
            if (s.getName() != null && s.getCustomTypeInstance() != null) {
                originalSiteByName.put(s.getName(), s);
            }
        }
        // Sites that already have a type are left alone, so calling this twice only affects sites
        // added in between.
        for (final SiteData site : scenario.getPersistablesInclParentFilterExcluded(SiteData.class)) {
            if (site.getCustomTypeInstance() != null) continue;
            final SiteData original = originalSiteByName.get(site.getName());
            if (original != null) {
                try {
                    site.setCustomTypeInstance((IDC) original.getCustomTypeNewInstance());
                } catch (Exception ignore) {}
            } else {
                // Without a same-named template, the site is given the DC class; failures are
                // ignored.
                try { site.setCustomTypeClass(DC.class); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Fixes InventoryPolicies whose site is null or the AllSitesGroup instead of a SiteData instance.
     * Aligns policies by index with the run scenario's InventoryPolicies.
     */
    protected void fixMissingInventoryPolicySites(final Scenario scenario,
                                                   final Object runOrVariation,
                                                   final Map<String, ISourceData> sourceByName) {
        // Pairs the cloned and run policies by position, like the site change states above, so
        // both lists must share one order.
        List<InventoryPolicy> originalPolicies = List.of();
        if (runOrVariation instanceof SafetyStockRun run) {
            originalPolicies = run.getScenario().getPersistables(true, InventoryPolicy.class).stream().toList();
        } else if (runOrVariation instanceof VariationRun vRun) {
            originalPolicies = vRun.getScenario().getPersistables(true, InventoryPolicy.class).stream().toList();
        }
        final List<InventoryPolicy> clonedPolicies = scenario.getPersistables(true, InventoryPolicy.class).stream().toList();
        final int size = Math.min(originalPolicies.size(), clonedPolicies.size());
        for (int i = 0; i < size; i++) {
            final InventoryPolicy cloned = clonedPolicies.get(i);
            // Only a null or all-sites site is replaced, and only when the paired run policy names
            // a concrete site known in this scenario.
            if (cloned.getSite() == null || cloned.getSite() instanceof AllSitesGroup) {
                final ISourceData origSite = originalPolicies.get(i).getSite();
                if (origSite != null && !(origSite instanceof AllSitesGroup) && origSite.getName() != null) {
                    final ISourceData resolved = sourceByName.get(origSite.getName());
                    if (resolved != null) {
                        cloned.setSite(resolved);
                    }
                }
            }
        }
    }

    /**
     * Aligns the scenario's SourcingDatas with the SDS sources: 1) Remove source nodes that have no
     * corresponding SDS sourcing. 2) Create missing SourcingData rows for (destination, product, period)
     * triplets that have SDS sources but no SourcingData rows in the scenario.
     */
    protected void normalizeSourcingDatasBySdsList() {
        // Without flows there is nothing to align with, so sourcing rows stay untouched.
        if (this.sdsList == null || this.sdsList.isEmpty()) {
            return;
        }

        // 1) Build map: (dst,product,period) -> allowed source objects (set)
        final Map<String, Set<ISourceData>> destPrdPeriodToSources = new HashMap<>();
        for (final SourceDestinationSourcing sds : this.sdsList) {
            final ISourceData source = sds.getSource();
            final IDestinationData destination = sds.getDestination();
            final AProduct product = sds.getProduct();
            final TimePeriod period = sds.getPeriod();
            // Flows missing any of the four parts are skipped, so they neither permit nor create
            // sourcing.
            if (source == null || destination == null || product == null || period == null) {
                continue;
            }
            // For example, destination id 7, product id 3 and a period named P1 with no id give
            // 7|3|P1.
            final String kNoSource = objKey(destination) + "|" + objKey(product) + "|" + objKey(period);
            destPrdPeriodToSources.computeIfAbsent(kNoSource, ignored -> new HashSet<>()).add(source);
        }

        // 2) For each SourcingData, remove (or prune) sources not present in SDS triple; track presence
        final List<SourcingData> sourcingDataList = new ArrayList<>(this.scenario.getSourcingDatas());
        final Set<String> presentTriples = new HashSet<>();

        // Rows are removed from this list while a copy is iterated, so the loop does not walk the
        // list it changes.
        final List<SourcingData> scenarioSourcingList = this.scenario.getSourcingDatas();
        for (final SourcingData sourcingData : sourcingDataList) {
            final String tripleKey = objKey(sourcingData.getDestination())
                    + "|" + objKey(sourcingData.getProduct())
                    + "|" + objKey(sourcingData.getTimePeriod());

            final Set<ISourceData> allowedSources = destPrdPeriodToSources.get(tripleKey);
            // A row whose destination, product and period appear in no flow is removed outright.
            if (allowedSources == null || allowedSources.isEmpty()) {
                scenarioSourcingList.remove(sourcingData);
                continue;
            }

            final List<ISourceData> currentSources = (sourcingData.getSources() == null)
                    ? new ArrayList<>()
                    : new ArrayList<>(sourcingData.getSources());

            // A row with no sources takes every allowed source; otherwise it is pruned, so sources
            // S1, S2 and S3 with S1 and S3 allowed become S1 and S3, and a row left with none is
            // removed.
            if (currentSources.isEmpty()) {
                sourcingData.setSources(new ArrayList<>(allowedSources));
            } else {
                currentSources.removeIf(s -> !allowedSources.contains(s));
                if (currentSources.isEmpty()) {
                    scenarioSourcingList.remove(sourcingData);
                    continue;
                }
                sourcingData.setSources(currentSources);
            }
            // Only rows that survive mark their key as present.
            presentTriples.add(tripleKey);
        }

        // 3) Create missing SourcingData for triples lacking any SourcingData
        for (final var entry : destPrdPeriodToSources.entrySet()) {
            final String tripleKey = entry.getKey();
            // Keys with a surviving row need no new sourcing.
            if (presentTriples.contains(tripleKey)) {
                continue;
            }

            // Pick any SDS that has this triple to take dst/product/period
            final SourceDestinationSourcing sample = this.sdsList.stream()
                    .filter(sds -> sds.getSource() != null && sds.getDestination() != null && sds.getProduct() != null && sds.getPeriod() != null)
                    .filter(sds -> (objKey(sds.getDestination()) + "|" + objKey(sds.getProduct()) + "|" + objKey(sds.getPeriod())).equals(tripleKey))
                    .findFirst()
                    .orElse(null);
            // Any flow with this key supplies the real destination, product and period objects for
            // the new row.
            if (sample == null) {
                continue;
            }

            final Set<ISourceData> sources = entry.getValue();
            final IDestinationData dst = sample.getDestination();
            final AProduct prd = sample.getProduct();
            final TimePeriod period = sample.getPeriod();

            // A non-excluded row with the same key and the same source set, compared by sourceKey,
            // counts as a duplicate and blocks creation.
            final boolean duplicateExists = this.scenario.getSourcingDatas().stream().anyMatch(existingSd -> {
                final String existingTriple = objKey(existingSd.getDestination())
                        + "|" + objKey(existingSd.getProduct())
                        + "|" + objKey(existingSd.getTimePeriod());
                if (!tripleKey.equals(existingTriple)) {
                    return false;
                }
                if (existingSd.getInclusionType() == InclusionType.Exclude) {
                    return false;
                }
                final Set<ISourceData> existingSources = (existingSd.getSources() == null) ? Set.of() : new HashSet<>(existingSd.getSources());
                return sameSourceSets(existingSources, sources);
            });
            if (duplicateExists) {
                continue;
            }

            // More than one source gets SourcingTypeMultipleClosest, a single source
            // SourcingTypeMultipleMostInventory; the new row is included.
            this.newSourcingData(
                    sources,
                    dst,
                    prd,
                    (sources.size() > 1)
                            ? new SourcingTypeMultipleClosest()
                            : new SourcingTypeMultipleMostInventory(),
                    InclusionType.Include,
                    period,
                    this.localizedMessages
            );
        }
    }

    /**
     * Returns a stable key for an object based on its ID (if IPersistable) or name. Used for (destination, product,
     * period) triplet matching.
     */
    private static String objKey(final Object o) {
        // Null maps to the text null; ids win over names, and objects of other types fall back to
        // toString.
        if (o == null) {
            return "null";
        }
        if (o instanceof IPersistable p && p.getId() != null) {
            return String.valueOf(p.getId());
        }
        if (o instanceof IFacilityData f) {
            return f.getName() != null ? f.getName() : "null";
        }
        if (o instanceof AProduct pr) {
            return pr.getName() != null ? pr.getName() : "null";
        }
        if (o instanceof ATimePeriod tp) {
            return tp.getName() != null ? tp.getName() : "null";
        }
        return o.toString();
    }

    /**
     * Id when present, else name, else toString; null maps to the text null.
     */
    private static String sourceKey(final ISourceData sourceData) {
        if (sourceData == null) {
            return "null";
        }

        // Prefer the id, fall back to the name
        if (sourceData.getId() != null) {
            return String.valueOf(sourceData.getId());
        }

        return sourceData.getName() != null ? sourceData.getName() : sourceData.toString();
    }

    /**
     * Null sets count as empty. Equal sizes are required first, then every right key must appear
     * on the left, so {id 1, id 2} matches {id 2, id 1}.
     */
    private static boolean sameSourceSets(final Set<ISourceData> left, final Set<ISourceData> right) {
        final Set<ISourceData> leftNorm = (left == null) ? Set.of() : left;
        final Set<ISourceData> rightNorm = (right == null) ? Set.of() : right;

        if (leftNorm.size() != rightNorm.size()) {
            return false;
        }

        final Set<String> leftKeys = new HashSet<>();
        for (final ISourceData source : leftNorm) {
            leftKeys.add(sourceKey(source));
        }

        for (final ISourceData source : rightNorm) {
            if (!leftKeys.contains(sourceKey(source))) {
                return false;
            }
        }
        return true;
    }

}
