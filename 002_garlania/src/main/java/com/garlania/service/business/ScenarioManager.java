/*
 * Creates, stores, copies and converts planning scenarios, and fills new ones with default or
 * generated sample data. A new scenario comes from createScenario with every collection empty.
 * prepareScenario then resolves its custom types and builds its unit converter, which must happen
 * before default data, conversion or generation run on it. Cloning works in two passes: it first
 * makes an empty counterpart for every object and records each original-to-copy pair in a map,
 * then copies field values and redirects references through that map. An in-memory map of locked
 * scenarios, checked up the parent chain, guards scenarios that an experiment is using. Name,
 * description, closed-state and ordering edits are wrapped in property-change commands, so they
 * run through the inherited command execution.
 */
package com.garlania.service.business;

import alx_model.Customer;
import alx_model.DC;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableList;
import com.garlania.data.auth.User;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandEntry;
import com.garlania.data.basic.demand.PeriodicDemand;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.OrderReservingPriorityType;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.AImportExportResult;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.initial_state.ProductQuantityDate;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.IScenarioPreparer;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.batch.SaleBatch;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyBasis;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.MilkRunDestination;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.shipping.PriorityType;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.VehicleNumber;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyLTL;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleClosest;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.scenario.ApiScenarioUpdate;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.experiment.convert.ConversionOptions;
import com.garlania.service.business.experiment.convert.DataConversionOptions;
import com.garlania.service.business.experiment.convert.ScenarioConverter;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.business.gis.search.Country;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.business.util.ThreadUtilities;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.persistable.PersistableRepositoryProvider;
import com.garlania.service.repository.scenario.ScenarioBasic;
import com.garlania.service.repository.scenario.ScenarioRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component that implements IScenarioPreparer through prepareScenario. The fire, execute
 * and executeNotInStack calls used below are inherited, because this class does not declare them.
 */
@Slf4j
@Component
public class ScenarioManager extends AbstractManager implements IScenarioPreparer {

    /**
     * Upper limit on how many flagged locations fillCoordinates will look up. If 201 locations ask
     * for auto-find, none are looked up: each one only has its autofill button toggled off, and a
     * warning reports the count and the limit.
     */
    private static final int MAX_LOCATIONS_COUNT_FROM_WEB = 200;

    /**
     * Scenarios recorded as initialized. Only isInitialized reads this set.
     */
    private final Set<Scenario> initedScenarios;
    /**
     * Cache that the deprecated getScenarios() fills on its first call. After that it is returned
     * as is, and nothing here reloads it.
     */
    private List<Scenario> scenarioList;
    /**
     * Maps a locked scenario to the experiment data holding the lock. The value is null when
     * executeApplyingModifications takes the lock, so a null from getLocker does not by itself
     * mean the scenario is unlocked.
     */
    private final Map<Scenario, IExperimentData> lockedScenarios;
    private PersistableManager persistableManager;
    private CustomTypeManager customTypeManager;
    private RunManager runManager;
    private final ScenarioRepository scenarioRepository;
    private ExperimentManager experimentManager;
    private final PersistableRepositoryProvider persistableRepositoryProvider;
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager conversionManager;
    private final StatisticsManager statisticsManager;
    private final TableManager tableManager;
    private final InitialStateManager initialStateManager;
    private final EntityManager entityManager;
    private final IconManager iconManager;
    private final AuxDataProvider auxDataProvider;
    @Getter
    private final BusinessConfiguration businessConfiguration;
    private final UserManager userManager;

    /**
     * Stores the constructor-injected collaborators and creates the two in-memory structures. It
     * does no repository or database work.
     */
    public ScenarioManager(ScenarioRepository scenarioRepository,
                           PersistableRepositoryProvider persistableRepositoryProvider,
                           ProjectUnitManager projectUnitManager,
                           IconManager iconManager,
                           ProjectUnitsConversionManager conversionManager,
                           StatisticsManager statisticsManager,
                           TableManager tableManager,
                           InitialStateManager initialStateManager,
                           EntityManager entityManager,
                           AuxDataProvider auxDataProvider,
                           BusinessConfiguration businessConfiguration,
                           UserManager userManager) {
        this.scenarioRepository = scenarioRepository;
        this.persistableRepositoryProvider = persistableRepositoryProvider;
        this.projectUnitManager = projectUnitManager;
        this.iconManager = iconManager;
        this.conversionManager = conversionManager;
        this.statisticsManager = statisticsManager;
        this.tableManager = tableManager;
        this.initialStateManager = initialStateManager;
        this.entityManager = entityManager;
        this.auxDataProvider = auxDataProvider;
        this.businessConfiguration = businessConfiguration;
        this.userManager = userManager;

        // Both structures start empty for each bean instance and are never persisted, so locks and
        // the initialized set do not survive a restart.
        initedScenarios = new HashSet<>();
        lockedScenarios = new HashMap<>();
    }

    /**
     * Lazy setter injection: the experiment manager is reached only through a proxy until its
     * first call.
     */
    @Autowired
    @Lazy
    public void setExperimentManager(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Autowired
    @Lazy
    public void setPersistableManager(PersistableManager persistableManager) {
        this.persistableManager = persistableManager;
    }

    @Autowired
    @Lazy
    public void setCustomTypeManager(CustomTypeManager customTypeManager) {
        this.customTypeManager = customTypeManager;
    }

    /**
     * Unlike the setters above, the run manager is injected eagerly. removeScenario uses it to
     * delete runs before deleting the scenario.
     */
    @Autowired
    public void setRunManager(RunManager runManager) {
        this.runManager = runManager;
    }

    @Override
    public void prepareScenario(Scenario scenario) {
        customTypeManager.resolveScenario(scenario);
        initUnitConverter(scenario);
    }

    /**
     * Replaces the scenario's converter with a fresh one, loads the conversion rules visible to
     * the scenario's project into its graph, and then sets the default units. The defaults must
     * come after initUnitConverter, because a new converter starts without them.
     */
    public void initUnitConverter(Scenario scenario) {
        scenario.initUnitConverter();
        scenario.getUnitConverter().initConversionsGraph(conversionManager.getVisibleConversionRules(scenario.getProjectId()));
        initDefaultProjectUnits(scenario);
    }

    /**
     * Looks up the project default for five unit kinds and installs each one on the converter. The
     * product unit comes from the Volume default.
     */
    public void initDefaultProjectUnits(Scenario scenario) {
        Long projectId = scenario.getProjectId();
        scenario.getUnitConverter().setDefaultCurrencyUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, projectId));
        scenario.getUnitConverter().setDefaultProductUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, projectId));
        scenario.getUnitConverter().setDefaultDistanceUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, projectId));
        scenario.getUnitConverter().setDefaultSpeedUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Speed, projectId));
        scenario.getUnitConverter().setDefaultTimeUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, projectId));
    }

    /**
     * Persists a scenario together with everything it contains, inside one transaction. Objects
     * are first grouped by concrete class so each group goes to the repository for that class.
     * Initial states go straight through the entity manager, and the scenario row is saved last. A
     * scenario saved without an order index is given max+1 for its project and saved a second
     * time.
     */
    @Transactional
    public Scenario add(Scenario scenario) {
        persistableManager.getPersistables(scenario, false, IPersistable.class).stream()
                .collect(Collectors.groupingBy(p -> p.getClass()))
                .values().forEach(persistablesOfOneClass -> {
                    // groupingBy never produces an empty group, so reading the class of the first
                    // element is always possible. All members of a group share that exact runtime
                    // class.
                    Class<? extends IPersistable> cls = persistablesOfOneClass.iterator().next().getClass();
                    persistableRepositoryProvider.<IPersistable>getRepository((Class<IPersistable>) cls).saveAll(persistablesOfOneClass);
                });
        initialStateManager.getInitialStates(scenario).forEach(is -> entityManager.persist(is));
        Scenario sc = scenarioRepository.save(scenario);
        // For example, if the project's highest order index is 4 the new scenario gets 5. If no
        // scenario in the project has an index yet, it gets 0.
        if (null == sc.getOrderIndex()) {
            assignNextOrderIndex(sc, sc.getProjectId());
            sc = scenarioRepository.save(sc);
        }
        return sc;
    }

    /**
     * Fills in coordinates for locations flagged for auto-find and reports what could not be
     * filled into importResult. Every flagged location has its autofill flag turned off.
     * Coordinates are looked up only when the flagged count is within MAX_LOCATIONS_COUNT_FROM_WEB
     * and the location is still at exactly (0.0, 0.0).
     */
    @Transactional
    public void fillCoordinates(Scenario scenario, AImportExportResult importResult, LocalizedMessages localizedMessages) {
        List<Location> locationsToFill = scenario.getPersistables(true, Location.class).stream()
                .filter(Location::isAutoFindCoordinates)
                .toList();
        var autofillCommand = new CompoundCommand();
        var toggleOffButtonsCommand = new CompoundCommand();
        var failedLocations = new ArrayList<Location>();
        // Decided once for the whole batch, so either every eligible location is looked up or none
        // is.
        boolean maxAutofillCountCheck = locationsToFill.size() <= MAX_LOCATIONS_COUNT_FROM_WEB;

        for (Location location : locationsToFill) {
            // The toggle command is collected for every flagged location, including ones skipped
            // by the limit or the zero test, and including ones whose lookup fails.
            toggleOffButtonsCommand.addCommand(persistableManager.toggleOffAutofillButton(location));

            // Both values must be exactly 0.0. A location at (0.0, 12.5) counts as having
            // coordinates and keeps them.
            boolean isEmptyLocation = location.getLatitude() == 0.0 && location.getLongitude() == 0.0;
            if (maxAutofillCountCheck && isEmptyLocation) {
                try {
                    ICommand command = persistableManager.fillCoordinates(location);
                    // A null command and a thrown exception are both recorded as a failure. One
                    // bad location does not stop the others from being processed.
                    if (command != null) {
                        autofillCommand.addCommand(command);
                    } else {
                        failedLocations.add(location);
                    }
                } catch (Exception exception) {
                    failedLocations.add(location);
                }
            }
        }
        // The toggles run first, then all successful coordinate updates run together as one
        // compound command.
        executeNotInStack(toggleOffButtonsCommand);
        executeNotInStack(autofillCommand);

        if (!failedLocations.isEmpty()) {
            // The warning is a message key followed by a tab-indented bulleted list of the failed
            // location names, one per line.
            var skippedObjectsNames = failedLocations.stream().map(ALocation::getName).toArray(String[]::new);
            importResult.addWarningMessage("i18n-ImportExportIssues_CannotFindCoordinates:\n\t- " +
                    String.join("\n\t- ", skippedObjectsNames));
        }

        // This is a separate warning from the failure list, carrying the actual count and the
        // limit as message arguments.
        if (locationsToFill.size() > MAX_LOCATIONS_COUNT_FROM_WEB) {
            importResult.addWarningMessage(localizedMessages.getMessage(
                    "i18n-ImportExportIssues_ImportingMoreThanXLocations",
                    locationsToFill.size(), MAX_LOCATIONS_COUNT_FROM_WEB));
        }
    }

    /**
     * Returns every scenario of every project straight from the repository, with no caching and no
     * backfilling of run configurations.
     */
    public List<Scenario> getScenariosTemp() {
        return this.scenarioRepository.findAll();
    }

    public List<Scenario> getScenariosByProjectId(Long projectId) {
        return scenarioRepository.findAllByProjectId(projectId);
    }

    /**
     * Paging and name matching happen in the repository query. skip and take are passed through
     * unchanged.
     */
    public List<Scenario> findByProjectIdAndTypeAndNameLike(@NotNull Long projectId, @NotNull ScenarioType type, String nameMask, Integer skip, Integer take) {
        return this.scenarioRepository.findByProjectIdAndTypeAndNameLike(projectId, type, nameMask, skip, take);
    }

    public Scenario getScenarioByProjectIdAndName(Long projectId, String name) {
        return scenarioRepository.findFirstByProjectIdAndName(projectId, name);
    }

    /**
     * Loads the full scenario entities of the project and keeps only their ids, in repository
     * order.
     */
    public List<Long> getScenarioIdsByProjectId(Long projectId) {
        return scenarioRepository.findAllByProjectId(projectId).stream()
                .map(Scenario::getScenarioId)
                .collect(Collectors.toList());
    }

    public Set<Long> getScenarioIds() {
        return scenarioRepository.findAll().stream()
                .map(Scenario::getScenarioId)
                .collect(Collectors.toSet());
    }

    /**
     * Returns a lightweight projection of all scenarios, sorted by order index and then by id so
     * that equal indices still have a stable order.
     */
    public List<ScenarioBasic> getScenariosBasic() {
        return scenarioRepository.findByOrderByOrderIndexAscIdAsc(ScenarioBasic.class);
    }

    @Deprecated(forRemoval = true)
    public List<Scenario> getScenarios() {
        if (this.scenarioList == null) {
            TypedQuery<Scenario> q = entityManager.createQuery("select t from Scenario t", Scenario.class);
            List<Scenario> scenarioList = new ArrayList<>(q.getResultList());
            this.scenarioList = scenarioList;
            for (Scenario scenario : scenarioList) {
                updateMissingRCs(scenario, null);
            }

            updateStatistics();
        }
        return this.scenarioList;
    }

    public List<Scenario> getScenarios(Collection<Long> ids) {
        return scenarioRepository.findAllByIdIn(ids);
    }

    /**
     * For each run configuration the experiment manager returns, adds every statistic the
     * statistics manager reports for it that the settings do not yet contain. Each added statistic
     * has collection switched off, so new statistics become visible without being gathered.
     */
    private void updateStatistics() {
        experimentManager.getRunConfigurations(false)
                .forEach(rc -> statisticsManager.getStatistics(rc).stream()
                        .filter(s -> !rc.getStatisticsSettings().containsStatistics(s.getName()))
                        .forEach(s -> {
                            rc.getStatisticsSettings().addStatistics(s);
                            rc.getStatisticsSettings().setCollectStatistics(s, false);
                        }));
    }

    /**
     * For each experiment type allowed by the scenario's type, creates and registers a default run
     * configuration when the experiment manager has none for that type. Existing configurations
     * are left untouched.
     */
    private void updateMissingRCs(Scenario scenario, LocalizedMessages localizedMessages) {
        Arrays.stream(scenario.getType().getExperimentTypes()).forEach(t -> {
            IExperimentData rc = experimentManager.getRunConfiguration(scenario, t);
            if (rc == null) {
                experimentManager.setRunConfiguration(scenario, experimentManager.createDefaultRC(scenario, t, localizedMessages));
            }
        });
    }

    /**
     * Filters the cached list from getScenarios(), so it sees only scenarios loaded when that
     * cache was first built.
     */
    public List<Scenario> getScenarios(ScenarioType type) {
        return getScenarios().stream().filter(s -> s.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * Also reads the cached list. Scenarios with the same name collapse into one entry of the set.
     */
    public Set<String> getScenarioNames() {
        return getScenarios().stream().map(Scenario::getName).collect(Collectors.toSet());
    }

    /**
     * Refuses the lock when the scenario or any ancestor is already locked. Otherwise it records
     * the locker and fires a SCENARIO_LOCKED_STATE change from false to true.
     */
    public boolean lockScenario(Scenario scenario, IExperimentData data) {
        if (isLocked(scenario)) {
            return false;
        }

        lockedScenarios.put(scenario, data);
        fire(scenario, "SCENARIO_LOCKED_STATE", false, true);
        return true;
    }

    public boolean isLocked(Scenario scenario) {
        // Walks up the parent chain. If parent P is locked, isLocked(child) is true even though
        // the child itself has no entry in the map.
        while (scenario != null) {
            if (lockedScenarios.containsKey(scenario)) {
                return true;
            }
            scenario = scenario.getParent();
        }

        return false;
    }

    /**
     * Returns the locker of the nearest locked scenario on the way up the parent chain, starting
     * with the scenario itself. It returns null when none is locked.
     */
    public IExperimentData getLocker(Scenario scenario) {
        while (scenario != null) {
            if (lockedScenarios.containsKey(scenario)) {
                return lockedScenarios.get(scenario);
            }
            scenario = scenario.getParent();
        }

        return null;
    }

    /**
     * Removes only the exact scenario's entry, so unlocking a child does not release a lock held
     * on its parent. The result is true, and the unlocked event fires, only when the removed value
     * was non-null.
     */
    public boolean unlockScenario(Scenario scenario) {
        boolean result = lockedScenarios.remove(scenario) != null;
        if (result) {
            fire(scenario, "SCENARIO_LOCKED_STATE", true, false);
        }
        return result;
    }

    /**
     * Clones the scenario with its modifications applied, then converts the clone from the source
     * type to newType. The conversion deletes old data of the LFC/LSC kinds and adds
     * scenario-based replacements, and it runs even when the two types are equal. Finally, any run
     * configuration the new type still lacks is created.
     */
    public Scenario copyScenario(Scenario scenario, ScenarioType newType, LocalizedMessages localizedMessages) {
        Scenario clone = cloneScenario(scenario, newType, localizedMessages);
        ConversionOptions conversionOptions = ConversionOptions.builder()
                .deleteOldSrcOrLFC(true)
                .deleteOldInvOrLSC(true)
                .addNewSrcOrLFC(DataConversionOptions.SCENARIO_BASED)
                .addNewInvOrLSC(DataConversionOptions.SCENARIO_BASED)
                .build();
        convertScenario(clone, scenario.getType(), newType, conversionOptions, localizedMessages);
        updateMissingRCs(clone, localizedMessages);
        return clone;
    }

    private void convertScenario(Scenario scenario, ScenarioType fromType, ScenarioType toType, ConversionOptions conversionOptions, LocalizedMessages localizedMessages) {
        // The converter is built first, but the scenario is prepared before convert() runs, so
        // conversion always sees resolved custom types and a populated unit converter.
        ScenarioConverter sc = new ScenarioConverter(scenario, fromType, toType, projectUnitManager, persistableManager, tableManager, experimentManager, this, localizedMessages);
        prepareScenario(scenario);
        sc.convert();
    }

    public Scenario cloneScenario(Scenario scenario, LocalizedMessages localizedMessages) {
        return cloneScenario(scenario, scenario.getType(), localizedMessages);
    }

    public Scenario cloneScenario(Scenario scenario, ScenarioType forType, LocalizedMessages localizedMessages) {
        return cloneScenario(scenario, forType, localizedMessages, null);
    }

    /**
     * Applies the scenario's modifications before cloning and reverts them in finally, so the
     * source scenario is restored whether the clone succeeds, throws or is cancelled. Any
     * exception is only logged at debug level and produces a null result. Callers therefore have
     * to handle null.
     */
    public Scenario cloneScenario(Scenario scenario, ScenarioType forType, final LocalizedMessages localizedMessages,
                                  @Nullable final BiConsumer<Scenario, Map<IPersistable, IPersistable>> postProcessConsumer) {
        try {
            scenario.applyModifications();
            return clone(scenario, forType, true, localizedMessages, postProcessConsumer);
        } catch (Exception e) {
            log.debug("Exception", e);
        } finally {
            try {
                scenario.revertModifications();
            } catch (Exception e) {
                log.debug("Exception", e);
            }
        }

        return null;
    }

    /**
     * Builds a deep copy of the scenario. The new scenario gets its default costs, default run
     * configurations and global groups from createScenario and addDefaultCosts. Pass one creates
     * an empty counterpart for each original object. Pass two copies field values and redirects
     * every reference through persistableCopies. External tables and the run configurations of all
     * experiment types follow. When cloneParentObjects is true the copy has no parent, and the
     * objects the scenario inherits are collected and copied too.
     */
    private Scenario clone(Scenario scenario, ScenarioType forType, boolean cloneParentObjects, LocalizedMessages localizedMessages, @Nullable BiConsumer<Scenario, Map<IPersistable, IPersistable>> postProcessConsumer) {
        Scenario newScenario = createScenario(scenario.getName(),
                cloneParentObjects ? null : scenario.getParent(), forType, localizedMessages, scenario.getProjectId(), scenario.getOwnerUser(), true);
        // Default costs exist before the copy starts, so an original DefaultCost is matched to the
        // new scenario's cost of the same type instead of producing a second cost of that type.
        addDefaultCosts(newScenario, false, localizedMessages);

        // Original-to-copy map. It is complete once pass one ends, and every reference rewrite in
        // pass two reads it.
        Map<IPersistable, IPersistable> persistableCopies = new HashMap<>();
        List<IPersistable> persistablesOriginal = new ArrayList<>(persistableManager.getPersistables(scenario, cloneParentObjects));
        Map<InitialState, InitialState> initialStateCopies = new HashMap<>();
        initialStateCopies.values().forEach(is -> is.setScenario(newScenario));

        for (IPersistable persistable : persistablesOriginal) {
            // Cancellation returns null in the middle of the copy. The partly built scenario is
            // never returned or saved.
            if (ThreadUtilities.isCanceled()) {
                return null;
            }

            try {
                IPersistable newPersistable = null;
                // A DefaultCost is reused by cost type. Only if the new scenario has no cost of
                // that type is a fresh one created below.
                if (persistable instanceof DefaultCost dc) {
                    newPersistable = newScenario.getDefaultCost(dc.getCostType());
                }

                if (newPersistable == null) {
                    newPersistable = persistableManager.createPersistable(persistable.getClass(), newScenario, true, true, localizedMessages);
                    // Registers the new object in the new scenario right away, so later lookups on
                    // the scenario already see it during pass two.
                    persistableManager.addPersistableImpl(newScenario, newPersistable);
                }

                persistableCopies.put(persistable, newPersistable);
            } catch (Exception e) {
                log.debug("Exception", e);
            }
        }

        // Pass two: for each original object, every reflected field is read and written through
        // property accessors rather than directly. Each field value is converted according to its
        // kind.
        for (IPersistable persistable : persistablesOriginal) {
            try {
                IPersistable newPersistable = persistableCopies.get(persistable);
                for (Field field : ReflectionUtil.getFields(persistable.getClass())) {
                    if (ThreadUtilities.isCanceled()) {
                        return null;
                    }

                    String fieldName = field.getName();
                    Object oldValue = PropertyUtil.getPropertyValue(persistable, fieldName);
                    // A null source value is skipped, so the new object keeps whatever value it
                    // got when it was created.
                    if (oldValue == null) {
                        continue;
                    }

                    // The owning scenario and id belong to the new object. Location.facilities and
                    // the listed batch cost and time fields are not copied, so they keep the
                    // values set at creation.
                    if (fieldName.equals("scenario")
                            || fieldName.equals("id")
                            || (persistable instanceof Location && fieldName.equals("facilities"))
                            || (persistable instanceof SaleBatch && fieldName.equals("pricePerBatch"))
                            || (persistable instanceof ProductionBatch && fieldName.equals("productionCostPerBatch"))
                            || (persistable instanceof ProductionBatch && fieldName.equals("productionTimePerBatch"))) {
                        continue;
                    }

                    Object newValue = null;
                    if (oldValue instanceof IPersistable) {
                        // Single references go through replacePersistable: global groups map to
                        // the new scenario's groups, standard units stay shared, and everything
                        // else is looked up in the copy map.
                        newValue = replacePersistable(newScenario, persistableCopies, (IPersistable) oldValue);
                    } else if (List.class.isAssignableFrom(field.getType())
                            && ReflectionUtil.isGenericClassExtends(field, IPersistable.class)) {
                        // Only the first element is inspected. A list starting with a
                        // SiteNumberEntry is reduced to its entries' sites first, so the next step
                        // receives plain site references.
                        if (!((List<?>) oldValue).isEmpty() && ((List<?>) oldValue).get(0) instanceof SiteNumberEntry) {
                            oldValue = ((List<SiteNumberEntry>) oldValue).stream()
                                    .map(SiteNumberEntry::getSite)
                                    .map(p -> replacePersistable(newScenario, persistableCopies, p))
                                    .collect(Collectors.toList());
                        }
                        newValue = ((List<? extends IPersistable>) oldValue).stream()
                                .map(p -> replacePersistable(newScenario, persistableCopies, p))
                                .collect(Collectors.toList());
                    } else if (oldValue instanceof LinearExpression) {
                        // Rebuilds the expression. Member coefficients and bounds are copied,
                        // member variables and the limit site are remapped, and piecewise entries
                        // are copied with the PiecewiseEntry copy constructor. The rhs type is
                        // copied only when the field is named "rhs".
                        LinearExpression oldLinearExpression = (LinearExpression) oldValue;
                        LinearExpression cloneLinearExpression = new LinearExpression();
                        cloneLinearExpression.setMembers(oldLinearExpression.getMembers().stream().map(m -> {
                            LEMember clone = new LEMember();
                            clone.setCoeff(m.getCoeff());
                            clone.setVar(replacePersistable(newScenario, persistableCopies, (IPersistable)m.getVar()));
                            return clone;
                        }).collect(Collectors.toList()));
                        ArrayList<PiecewiseEntry> pwe = new ArrayList<>();
                        oldLinearExpression.getPiecewiseEntries().stream().map(PiecewiseEntry::new).forEach(pwe::add);
                        cloneLinearExpression.setPiecewiseEntries(pwe);
                        if (field.getName().equals("rhs")) {
                            cloneLinearExpression.setRhsType(oldLinearExpression.getRhsType());
                        }
                        cloneLinearExpression.setLimitSite(replacePersistable(newScenario, persistableCopies, oldLinearExpression.getLimitSite()));
                        cloneLinearExpression.setLowerBound(oldLinearExpression.getLowerBound());
                        cloneLinearExpression.setUpperBound(oldLinearExpression.getUpperBound());
                        newValue = cloneLinearExpression;
                    } else if (oldValue instanceof CustomType) {
                        // The custom type is copied and given the new object as owner. Each
                        // parameter value is then remapped, so lists of site, schedule or vehicle
                        // entries point at copies.
                        CustomType<?> ct = ((CustomType<?>) oldValue).copy();
                        ct.setOwner((IGenericMultiCustomizedObject) newPersistable);
                        ct.getParameters().stream().map(p -> (ParameterEntity) p)
                                .forEach(p -> p.setValue(replaceParameterValue(newScenario, persistableCopies, p.getValue())));
                        newValue = ct;
                    } else if (oldValue instanceof InitialState) {
                        newValue = initialStateCopies.get(oldValue);
                    } else if (List.class.isAssignableFrom(field.getType())
                            && ReflectionUtil.isGenericClassExtends(field, BOMString.class)) {
                        // Each bill-of-materials entry is rebuilt with the remapped product and
                        // the same quantity.
                        newValue = ((List<BOMString>) oldValue).stream()
                                .map(p -> new BOMString(
                                        replacePersistable(newScenario, persistableCopies, p.getProduct()),
                                        p.getQuantity()))
                                .collect(Collectors.toList());
                    } else if (List.class.isAssignableFrom(field.getType())
                            && ReflectionUtil.isGenericClassExtends(field, ProductQuantityDate.class)) {
                        // Rebuilt entry by entry with the remapped product and the original
                        // quantity and date-time.
                        newValue = ((List<ProductQuantityDate>) oldValue).stream()
                                .map(p -> new ProductQuantityDate(
                                        replacePersistable(newScenario, persistableCopies, p.getProduct()),
                                        p.getQuantity(),
                                        p.getDateTime()))
                                .collect(Collectors.toList());
                    } else if (List.class.isAssignableFrom(field.getType())
                            && ReflectionUtil
                            .isGenericClassExtends(field, MilkRunDestination.class)) {
                        // Each milk-run stop is rebuilt with its destination remapped and the same
                        // value index.
                        newValue = ((Vector<MilkRunDestination>) oldValue).stream()
                                .map(mrDest -> new MilkRunDestination(
                                replacePersistable(newScenario, persistableCopies,
                                        mrDest.getDestination()),
                                mrDest.getValueIndex()
                        )).collect(Collectors.toList());
                    } else {
                        // Every other value type goes to cloneSimpleValue, which receives the
                        // target object and the field as well as the old value.
                        newValue = cloneSimpleValue(newPersistable, field, oldValue);
                    }

                    // A null result, such as a reference whose target was never mapped, leaves the
                    // field unchanged on the copy.
                    if (newValue != null) {
                        PropertyUtil.setPropertyValue(newPersistable, fieldName, newValue);
                    }
                }
            } catch (Exception e) {
                log.debug("Exception", e);
            }
        }

        // The external tables list is replaced with a fresh one before the copies are added, so
        // none of the source's list instances end up in the copy.
        newScenario.setExternalTables(new ArrayList<>());
        for (ExternalTableData tableData : scenario.getExternalTables()) {
            newScenario.addExternalTable(tableData.copy());
        }
        // Goes over every ExperimentType, not only the ones the scenario type allows. An existing
        // run configuration is cloned using both copy maps. When the manager throws
        // ElementNotFoundException, a default configuration for that type is created instead.
        Arrays.stream(ExperimentType.values()).forEach(t -> {
            try {
                IExperimentData rc = experimentManager.getRunConfiguration(scenario, t);
                if (rc != null) {
                    IExperimentData rcClone = experimentManager.clone(rc, newScenario, persistableCopies, initialStateCopies, false);
                    experimentManager.setRunConfiguration(newScenario, rcClone);
                }
            } catch (ManagerException.ElementNotFoundException e) {
                experimentManager.setRunConfiguration(newScenario, experimentManager.createDefaultRC(newScenario, t, localizedMessages));
            }
        });

        // The hook receives the finished scenario and the full copy map. This lets a caller fix up
        // references that the generic field copy does not cover.
        if (null != postProcessConsumer) {
            postProcessConsumer.accept(newScenario, persistableCopies);
        }

        return newScenario;
    }

    /**
     * Remaps a custom-type parameter value for a cloned scenario. Lists are rebuilt element by
     * element for four entry types, and elements of any other type are not carried into the new
     * list. A single object is remapped. Any other value is returned as the same instance.
     */
    public static Object replaceParameterValue(Scenario newScenario, Map<IPersistable, IPersistable> persistableCopies, Object oldValue) {
        if (oldValue instanceof List) {
            List newList = new ArrayList();
            for (Object o : (List) oldValue) {
                if (o instanceof SiteNumberEntry) {
                    SiteNumberEntry oldEntry = (SiteNumberEntry) o;
                    // The site is looked up directly in the copy map, not through
                    // replacePersistable, and the ratio is kept.
                    newList.add(new SiteNumberEntry(((FacilityData) persistableCopies.get(oldEntry.getSite())), oldEntry.getRatio()));
                } else if (o instanceof DemandEntry) {
                    DemandEntry oldEntry = (DemandEntry) o;
                    // The demand entry is copied with its copy constructor, and none of its fields
                    // are remapped here.
                    newList.add(new DemandEntry(oldEntry));
                } else if (o instanceof Schedule) {
                    Schedule old = (Schedule) o;
                    // The schedule is copied, then its destination and product are pointed at
                    // their copies. Both come straight from the map.
                    Schedule newEntry = new Schedule(old);
                    newEntry.setDestination((FacilityData) persistableCopies.get(old.getDestination()));
                    newEntry.setProduct((Product) persistableCopies.get(old.getProduct()));
                    newList.add(newEntry);
                } else if (o instanceof VehicleNumber) {
                    VehicleNumber old = (VehicleNumber) o;
                    // The vehicle count is copied and its vehicle type is switched to the cloned
                    // type.
                    VehicleNumber newEntry = new VehicleNumber(old);
                    newEntry.setVehicleType((VehicleType) persistableCopies.get(old.getVehicleType()));
                    newList.add(newEntry);
                }
            }
            return newList;
        } else if (oldValue instanceof IPersistable) {
            return replacePersistable(newScenario, persistableCopies, (IPersistable) oldValue);
        }
        return oldValue;
    }

    /**
     * Resolves a reference for the cloned scenario in a fixed order. Global groups come first,
     * then shared standard units, which are recognised by having no scenario, and then the copy
     * map. For example, the source's AllSitesGroup becomes the clone's own AllSitesGroup. An
     * original missing from the map yields null.
     */
    public static <T extends IPersistable> T replacePersistable(Scenario scenarioClone, Map<IPersistable, IPersistable> persistableCopies, T oldValue) {
        T group = replaceGlobalGroup(scenarioClone, oldValue);
        if (group != null) {
            return group;
        } else if (oldValue != null) {
            if (oldValue instanceof MeasurementUnit && oldValue.getScenario() == null) {
                // standard measurement units
                return oldValue;
            }
            return (T) persistableCopies.get(oldValue);
        }
        return null;
    }

    /**
     * Checks the value against the six all-members groups by instanceof and returns the matching
     * group of the given scenario. It returns null for any other object, including user-defined
     * groups.
     */
    private static <T extends IPersistable> T replaceGlobalGroup(Scenario scenario, T oldValue) {
        if (oldValue instanceof AllSitesGroup) {
            return (T) scenario.getAllSitesGroup();
        } else if (oldValue instanceof AllCustomersGroup) {
            return (T) scenario.getAllCustomersGroup();
        } else if (oldValue instanceof AllLocationsGroup) {
            return (T) scenario.getAllLocationsGroup();
        } else if (oldValue instanceof AllProductsGroup) {
            return (T) scenario.getAllProductsGroup();
        } else if (oldValue instanceof AllPeriodsGroup) {
            return (T) scenario.getAllPeriodsGroup();
        } else if (oldValue instanceof AllSuppliersGroup) {
            return (T) scenario.getAllSuppliersGroup();
        }

        return null;
    }

    /**
     * Resolves the owner by username and builds a scenario with no parent and no default run
     * configurations.
     */
    public Scenario createScenario(String name, ScenarioType type, LocalizedMessages localizedMessages, Long projectId,
                                   String ownerUsername) {
        User ownerUser = userManager.findByUsername(ownerUsername);
        return createScenario(name, null, type, localizedMessages, projectId, ownerUser, false);
    }

    /**
     * Builds an unsaved scenario. It sets the owner, project, latest export version, name, an
     * empty description, the type and the current UTC time. Every collection is an empty mutable
     * list, and the six all-members groups are created bound to this scenario. Run configurations
     * are added only when the flag is set. The unit converter is left bare until prepareScenario
     * or initUnitConverter runs.
     */
    public Scenario createScenario(String name, Scenario parent, ScenarioType type, LocalizedMessages localizedMessages,
                                    Long projectId, User ownerUser, boolean addDefaultRunConfigurations) {
        Scenario scenario = new Scenario();
        scenario.setOwnerUser(ownerUser);
        scenario.setProjectId(projectId);
        scenario.setScenarioVersion(ScenarioVersion.getLastExportVersion());
        scenario.setName(name);
        scenario.setDescription("");
        scenario.setType(type);
        // The creation time is taken in UTC with a zero offset, so it does not depend on the
        // server's time zone.
        scenario.setCreationDate(OffsetDateTime.of(LocalDateTime.now(ZoneOffset.UTC), ZoneOffset.UTC));
        scenario.setModifications(new HashSet<>());
        scenario.setExternalTables(new ArrayList<>());

        // Each all-members group holds a reference back to this scenario. replaceGlobalGroup
        // relies on these per-scenario instances when it redirects clone references.
        scenario.setAllPeriodsGroup(new AllPeriodsGroup(scenario));
        scenario.setPeriods(new ArrayList<>());
        scenario.setPeriodGroups(new ArrayList<>());
        scenario.setAssetsConstraints(new ArrayList<>());

        scenario.setLinearRanges(new ArrayList<>());
        scenario.setObjectiveMembers(new ArrayList<>());
        scenario.setDefaultCosts(new ArrayList<>());
        scenario.setIndicatorConstraints(new ArrayList<>());
        scenario.setFlowConstraints(new ArrayList<>());
        scenario.setSiteConstraints(new ArrayList<>());
        scenario.setCustomConstraints(new ArrayList<>());
        scenario.setSiteChangeStates(new ArrayList<>());
        scenario.setEvents(new ArrayList<>());

        scenario.setDemandForecasts(new ArrayList<>());
        scenario.setInventoryPolicies(new ArrayList<>());
        scenario.setSourcingDatas(new ArrayList<>());
        scenario.setSourcingDatasGFA(new ArrayList<>());
        scenario.setSaleBatches(new ArrayList<>());
        scenario.setProductionBatches(new ArrayList<>());
        scenario.setOrderingRules(new ArrayList<>());
        scenario.setVehicleTypes(new ArrayList<>());
        scenario.setVehicleRestrictions(new ArrayList<>());
        scenario.setGateDatas(new ArrayList<>());

        scenario.setProcessingDataCosts(new ArrayList<>());
        scenario.setProcessingDataCO2(new ArrayList<>());
        scenario.setProcessingDataTimes(new ArrayList<>());
        scenario.setProductionPolicies(new ArrayList<>());
        scenario.setShippingPolicies(new ArrayList<>());
        scenario.setPathSelectionModes(new ArrayList<>());
        scenario.setBoms(new ArrayList<>());
        scenario.setMilkRunDatas(new ArrayList<>());

        scenario.setInitialShipments(new ArrayList<>());
        scenario.setInitialOrders(new ArrayList<>());
        scenario.setInitialStocks(new ArrayList<>());
        scenario.setInitialProductions(new ArrayList<>());
        scenario.setInitialEvents(new ArrayList<>());
        scenario.setFacilityTimeWindows(new ArrayList<>());
        scenario.setChangeoverSettings(new ArrayList<>());
        scenario.setProductionLines(new ArrayList<>());

        scenario.setAllProductsGroup(new AllProductsGroup(scenario));
        scenario.setProducts(new ArrayList<>());
        scenario.setProductGroups(new ArrayList<>());

        scenario.setAllCustomersGroup(new AllCustomersGroup(scenario));
        scenario.setCustomers(new ArrayList<>());
        scenario.setAllSitesGroup(new AllSitesGroup(scenario));
        scenario.setAllSuppliersGroup(new AllSuppliersGroup(scenario));
        scenario.setDcs(new ArrayList<>());
        scenario.setFactories(new ArrayList<>());
        scenario.setFacilityExpenses(new ArrayList<>());
        scenario.setFacilityCO2(new ArrayList<>());
        scenario.setSuppliers(new ArrayList<>());

        scenario.setFacilityGroups(new ArrayList<>());
        scenario.setAllLocationsGroup(new AllLocationsGroup(scenario));
        scenario.setLocations(new ArrayList<>());
        scenario.setLocationLists(new ArrayList<>());
        scenario.setGroupLocations(new ArrayList<>());
        scenario.setPathDatas(new ArrayList<>());
        scenario.setDemandDatas(new ArrayList<>());

        scenario.setAccounts(new ArrayList<>());
        scenario.setCashFlows(new ArrayList<>());

        scenario.setMeasurementUnits(new ArrayList<>());
        scenario.setMeasurementUnitConversions(new ArrayList<>());

        scenario.setOperatingHours(new ArrayList<>());

        scenario.setTariffs(new ArrayList<>());

        scenario.setStructureConnections(new ArrayList<>());
        scenario.setStructureNodes(new ArrayList<>());
        // The scenario starts marked as structurally changed.
        scenario.setStructureChanged(true);

        scenario.setParent(parent);
        if (addDefaultRunConfigurations) {
            addDefaultRunConfigurations(scenario, localizedMessages);
        }
        // The converter here has no conversion graph and no default units; initUnitConverter
        // replaces it with a populated one.
        scenario.setUnitConverter(new ScenarioUnitConverter());

        return scenario;
    }

    /**
     * The candidate name is checked against every scenario of the same project. StringUtilities
     * decides the actual result.
     */
    public String generateValidName(String name, Long projectId) {
        return StringUtilities.generateValidName(name, scenarioRepository.findAllByProjectId(projectId));
    }

    /**
     * Uses the highest existing order index in the project plus one, or 0 when none exists. For
     * example, indices 0, 1 and 4 give 5.
     */
    private void assignNextOrderIndex(Scenario scenario, long projectId) {
        Integer nextOrderIndex = scenarioRepository.findMaxOrderIndexByProjectId(projectId)
                .map(max -> max + 1)
                .orElse(0);
        scenario.setOrderIndex(nextOrderIndex);
    }

    /**
     * Returns null for an unknown id, while getScenario below throws ElementNotFoundException
     * instead.
     */
    @Nullable
    public Scenario findScenario(Long scenarioId) {
        return scenarioRepository.findById(scenarioId).orElse(null);
    }

    public Scenario getScenario(long scenarioId) {
        Scenario scenario = scenarioRepository.findById(scenarioId).orElseThrow(
                () -> new ManagerException.ElementNotFoundException(scenarioId));
        return scenario;
    }

    /**
     * Loads the whole scenario just to read its project id. An unknown id throws
     * ElementNotFoundException.
     */
    public long getProjectIdByScenarioId(long scenarioId) {
        Scenario scenario = scenarioRepository.findById(scenarioId).orElseThrow(
                () -> new ManagerException.ElementNotFoundException(scenarioId));
        return scenario.getProjectId();
    }

    /**
     * When the scenario has no default costs yet, adds all fourteen listed cost types with
     * localized names. When some already exist, it adds only CO2 if CO2 is missing, and TARIFF
     * plus CUSTOMER_TARIFF only if neither tariff type is present. For example, a scenario holding
     * only CUSTOMER_TARIFF gets CO2 but no TARIFF.
     */
    public void addDefaultCosts(Scenario scenario, boolean persist, LocalizedMessages localizedMessages) {
        PersistableList<DefaultCost> defaultCosts = scenario.getPersistables(true, DefaultCost.class);
        if (!defaultCosts.isEmpty()) {
            boolean addCO2 = true;
            boolean addTariff = true;
            for (DefaultCost dc : defaultCosts) {
                if (dc.getCostType() == CostType.CO2) {
                    addCO2 = false;
                }
                if (dc.getCostType() == CostType.TARIFF || dc.getCostType() == CostType.CUSTOMER_TARIFF) {
                    addTariff = false;
                }
            }
            // Nothing is added when both CO2 and a tariff type already exist.
            if (!addCO2 && !addTariff) {
                return;
            }

            if (addCO2) {
                DefaultCost persistable;
                persistable = new DefaultCost(scenario, CostType.CO2, localizedMessages.getMessage(CostType.CO2.getCostName()));
                persistableManager.addPersistable(scenario, persistable, localizedMessages);
            }

            if (addTariff) {
                DefaultCost persistable;
                persistable = new DefaultCost(scenario, CostType.TARIFF, localizedMessages.getMessage(CostType.TARIFF.getCostName()));
                persistableManager.addPersistable(scenario, persistable, localizedMessages);
                persistable = new DefaultCost(scenario, CostType.CUSTOMER_TARIFF, localizedMessages.getMessage(CostType.CUSTOMER_TARIFF.getCostName()));
                persistableManager.addPersistable(scenario, persistable, localizedMessages);
            }
        } else {
            List<DefaultCost> costs = List.of(
                    new DefaultCost(scenario, CostType.REVENUE, localizedMessages.getMessage(CostType.REVENUE.getCostName())),
                    new DefaultCost(scenario, CostType.PENALTY, localizedMessages.getMessage(CostType.PENALTY.getCostName())),
                    new DefaultCost(scenario, CostType.TRANSPORT, localizedMessages.getMessage(CostType.TRANSPORT.getCostName())),
                    new DefaultCost(scenario, CostType.PRODUCTION, localizedMessages.getMessage(CostType.PRODUCTION.getCostName())),
                    new DefaultCost(scenario, CostType.SUPPLY, localizedMessages.getMessage(CostType.SUPPLY.getCostName())),
                    new DefaultCost(scenario, CostType.OPEN, localizedMessages.getMessage(CostType.OPEN.getCostName())),
                    new DefaultCost(scenario, CostType.CLOSE, localizedMessages.getMessage(CostType.CLOSE.getCostName())),
                    new DefaultCost(scenario, CostType.FIXED, localizedMessages.getMessage(CostType.FIXED.getCostName())),
                    new DefaultCost(scenario, CostType.STORAGE, localizedMessages.getMessage(CostType.STORAGE.getCostName())),
                    new DefaultCost(scenario, CostType.IN, localizedMessages.getMessage(CostType.IN.getCostName())),
                    new DefaultCost(scenario, CostType.OUT, localizedMessages.getMessage(CostType.OUT.getCostName())),
                    new DefaultCost(scenario, CostType.CO2, localizedMessages.getMessage(CostType.CO2.getCostName())),
                    new DefaultCost(scenario, CostType.TARIFF, localizedMessages.getMessage(CostType.TARIFF.getCostName())),
                    new DefaultCost(scenario, CostType.CUSTOMER_TARIFF, localizedMessages.getMessage(CostType.CUSTOMER_TARIFF.getCostName())));
            costs.forEach(c -> persistableManager.addPersistable(scenario, c, localizedMessages));
        }
    }

    /**
     * Walks every object of the scenario and, using the value PersistableManager.getValue reports
     * with the parent in view, swaps references to global groups for this scenario's own groups.
     * List elements that are not global groups stay as they are. Changes are written with
     * setNotUndoable, so they do not appear on the undo stack. A failure on one object is logged
     * and skips the rest of that object.
     */
    private void replaceGlobalGroups(Scenario scenario) {
        for (IPersistable persistable : persistableManager.getPersistables(scenario, true)) {
            try {
                for (Field field : ReflectionUtil.getFields(persistable.getClass())) {
                    String fieldName = field.getName();

                    Object oldValue = PersistableManager.getValue(scenario.getParent(), persistable, fieldName);
                    if (oldValue == null) {
                        continue;
                    }

                    Object newValue = null;
                    if (oldValue instanceof IPersistable) {
                        newValue = replaceGlobalGroup(scenario, (IPersistable) oldValue);
                    } else if (oldValue instanceof List && ReflectionUtil.isGenericClassExtends(field, IPersistable.class)) {
                        newValue = ((List<? extends IPersistable>) oldValue).stream().map(p -> Optional.ofNullable(replaceGlobalGroup(scenario, p)).orElse(p)).collect(Collectors.toList());
                    }

                    if (newValue != null) {
                        persistableManager.setNotUndoable(scenario, persistable, field.getName(), newValue);
                    }
                }
            } catch (Exception e) {
                log.debug("Exception", e);
            }
        }
    }

    /**
     * Adds starter data that depends on the scenario type, after preparing the scenario. Every
     * type except GFA gets an any-to-any path with a zero-capacity default vehicle type. SIM adds
     * an LTL shipping policy. Every type gets one time period from start to end and one product.
     * SIM and TO add sourcing and unlimited inventory, and NO adds objective members and two empty
     * constraints.
     */
    public void addDefaultData(Scenario scenario, LocalDate start, LocalDate end, LocalizedMessages localizedMessages) {
        prepareScenario(scenario);
        ScenarioType type = scenario.getType();
        if (type != ScenarioType.GFA) {
            PathData path = new PathData(scenario);
            path.setFrom(scenario.getAllLocationsGroup());
            path.setTo(scenario.getAllLocationsGroup());
            path.setStraight(false);
            ITransportationCostCalculator o;
            // TO paths are costed at 0.05 per distance unit. Other types are costed at 0.05 per
            // default volume unit, using the project's default Volume unit.
            if (type == ScenarioType.TO) {
                TransportationCostCalculatorDistance c = new TransportationCostCalculatorDistance();
                c.setKmCost(0.05);
                o = c;
            } else {
                TransportationCostCalculatorVolumeDistance c = new TransportationCostCalculatorVolumeDistance();
                c.setCostPerUnit(0.05);
                c.setUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, scenario.getProjectId()));
                o = c;
            }
            path.setCustomTypeInstance(o);
            VehicleType vt = new VehicleType(scenario);
            vt.setSpeedUnit(projectUnitManager.getDefaultUnit(MeasurementUnitType.Speed, scenario.getProjectId()));
            vt.setName(NameGenerator.getName(vt, scenario, localizedMessages));
            vt.setCapacity(0.0);
            // The vehicle type is added before the path, and later the shipping policy, that
            // refers to it.
            persistableManager.addPersistable(scenario, vt, localizedMessages);
            path.setVehicleType(vt);
            persistableManager.addPersistable(scenario, path, localizedMessages);

            if (type == ScenarioType.SIM) {
                // Ships from all sites to all customers in FIFO order for both destinations and
                // orders, using the default vehicle, over all periods.
                ShippingPolicy shippingPolicy = new ShippingPolicy(scenario);
                shippingPolicy.setSource(scenario.getAllSitesGroup());
                shippingPolicy.getDestinations().add(scenario.getAllCustomersGroup());
                shippingPolicy.setDestinationPriority(PriorityType.FIFO);
                shippingPolicy.setOrderPriority(PriorityType.FIFO);
                shippingPolicy.setVehicleType(vt);
                shippingPolicy.setCustomTypeInstance(new ShippingPolicyLTL());
                shippingPolicy.setTimePeriod(scenario.getAllPeriodsGroup());
                persistableManager.addPersistable(scenario, shippingPolicy, localizedMessages);
            }
        }

        TimePeriod period = new TimePeriod(scenario);
        period.setName(NameGenerator.getName(period, scenario, localizedMessages));
        period.setStartDate(start);
        period.setEndDate(end);
        persistableManager.addPersistable(scenario, period, localizedMessages);
        Product prd = new Product(scenario);
        prd.setName(NameGenerator.getName(prd, scenario, localizedMessages));
        persistableManager.addPersistable(scenario, prd, localizedMessages);

        if (type == ScenarioType.SIM || type == ScenarioType.TO) {
            // Each customer is sourced from the single closest of all sites, for all products.
            SourcingData sourcingData = new SourcingData(scenario);
            sourcingData.setCustomTypeInstance(new SourcingTypeSingleClosest());
            sourcingData.addSource(scenario.getAllSitesGroup());
            sourcingData.setDestination(scenario.getAllCustomersGroup());
            sourcingData.setProduct(scenario.getAllProductsGroup());
            persistableManager.addPersistable(scenario, sourcingData, localizedMessages);

            // Unlimited inventory at all sites for all products, with quantity as the basis.
            InventoryPolicy inventory = new InventoryPolicy(scenario);
            inventory.setCustomTypeInstance(new InventoryPolicyUnlimited());
            inventory.setSite(scenario.getAllSitesGroup());
            inventory.setProducts(scenario.getAllProductsGroup());
            inventory.setBasis(InventoryPolicyBasis.Quantity);
            persistableManager.addPersistable(scenario, inventory, localizedMessages);
        }

        if (type == ScenarioType.NO) {
            // Objective members come first, and this also makes sure the default costs they refer
            // to exist.
            addDefaultObjectiveMembers(scenario, false, localizedMessages);
            persistableManager.addPersistable(scenario, new LinearSiteConstraint(scenario), localizedMessages);
            persistableManager.addPersistable(scenario, new LinearFlowConstraint(scenario), localizedMessages);
        }
    }

    /**
     * Makes sure default costs exist, then adds one objective member per default cost whose single
     * term is that cost. REVENUE and CO2 get coefficient +1, every other type gets -1. CO2 and
     * CUSTOMER_TARIFF are created with addToObjective false. For example, TRANSPORT yields -1 ×
     * transport inside the objective, and CO2 yields +1 × CO2 outside it.
     */
    public void addDefaultObjectiveMembers(Scenario scenario, boolean persist, LocalizedMessages localizedMessages) {
        addDefaultCosts(scenario, persist, localizedMessages);

        PersistableList<DefaultCost> defaultCosts = scenario.getPersistables(true, DefaultCost.class);
        List<ObjectiveMember> omList = new ArrayList<>();
        for (DefaultCost dc : defaultCosts) {
            ObjectiveMember om = new ObjectiveMember(scenario);
            LinearExpression le = new LinearExpression();
            LEMember m = new LEMember();
            m.setVar(dc);
            if (dc.getCostType() == CostType.REVENUE) {
                m.setCoeff(1.0);
            } else if (dc.getCostType() == CostType.CO2) {
                m.setCoeff(1.0);
                om.setAddToObjective(false);
            } else if (dc.getCostType() == CostType.CUSTOMER_TARIFF) {
                m.setCoeff(-1.0);
                om.setAddToObjective(false);
            } else {
                m.setCoeff(-1.0);
            }
            le.setMembers(Collections.singletonList(m));

            om.setExpression(le);
            om.setName(localizedMessages.getMessage(dc.getCostType().getText()));
            omList.add(om);
            persistableManager.addPersistable(scenario, om, localizedMessages);
        }
    }

    /**
     * Creates and registers one default run configuration for each experiment type the scenario's
     * type allows, replacing whatever the manager held for those types.
     */
    public void addDefaultRunConfigurations(Scenario scenario, LocalizedMessages localizedMessages) {
        Arrays.stream(scenario.getType().getExperimentTypes()).forEach(t -> experimentManager.setRunConfiguration(scenario, experimentManager.createDefaultRC(scenario, t, localizedMessages)));
    }

    /**
     * Counts the scenario's stored objects of the given class with a repository query, without
     * loading them.
     */
    public long getPersistablesCount(Scenario s, Class<? extends IPersistable> cls) {
        return scenarioRepository.countPersistables(s.getId(), cls);
    }

    public long getInitialObjectsCount(Scenario s, Class<? extends IPersistable> cls, InitialState initialState, boolean includeParent) {
        return scenarioRepository.getInitialObjectsCount(s, cls, initialState, includeParent);
    }

    /**
     * Runs consumer against the scenario with its modifications applied and always reverts them
     * afterwards. It tries to lock with null data, but the consumer runs even when the lock is
     * refused because the scenario or an ancestor is already locked. It unlocks only a lock it
     * took itself. Exceptions, including the consumer's own, are logged at debug level and not
     * rethrown.
     */
    public void executeApplyingModifications(Scenario s, Consumer<Scenario> consumer) {
        boolean locked = false;
        try {
            locked = lockScenario(s, null);
            s.applyModifications();
            consumer.accept(s);
        } catch (Exception e) {
            log.debug("Exception", e);
        } finally {
            try {
                s.revertModifications();
            } catch (Exception e) {
                log.debug("Exception", e);
            }
            if (locked) {
                unlockScenario(s);
            }
        }
    }

    /**
     * Membership is checked by Scenario.equals/hashCode in the in-memory set.
     */
    public boolean isInitialized(Scenario scenario) {
        return initedScenarios.contains(scenario);
    }

    /**
     * Checks membership in the cached list from getScenarios(), not in the repository, so a
     * scenario saved after that cache was built is reported as not persisted.
     */
    public boolean isPersisted(Scenario s) {
        return getScenarios().contains(s);
    }

    /**
     * Creates, names and saves a scenario, then fills it. The scenario is saved before default
     * data, so it has an id and order index by then. For non-NO types, addDefaultData adds no
     * costs, so the following addDefaultCosts adds all fourteen. For NO, the costs already exist
     * and nothing is added.
     */
    public Scenario addScenario(String name, String description, ScenarioType type, LocalDate start, LocalDate end,
                                long projectId, String ownerUsername,
                                LocalizedMessages localizedMessages) {
        Scenario scenario = createScenario(generateValidName(name, projectId), type, localizedMessages, projectId, ownerUsername);
        scenario.setDescription(description);
        scenario.setProjectId(projectId);

        scenario = scenarioRepository.save(scenario);
        if (null == scenario.getOrderIndex()) {
            assignNextOrderIndex(scenario, projectId);
            scenario = scenarioRepository.save(scenario);
        }
        addDefaultData(scenario, start, end, localizedMessages);
        addDefaultCosts(scenario, true, localizedMessages);
        addDefaultRunConfigurations(scenario, localizedMessages);
        return scenario;
    }

    /**
     * Creates the scenario with default data through the overload above, then generates sample
     * cities, customers, demands and sites into it. Warnings from the generation are appended to
     * the caller's list.
     */
    public Scenario addScenario(String name, String description, ScenarioType type, LocalDate start, LocalDate end,
                                DataGenerationType dataGenerationType, int locationsNumber, int productsNumber, int customersNumber, int sitesNumber,
                                List<String> selectedCountries,
                                double siteOpeningCostsValue, double siteStoringCostsValue, double defaultDemandPeriod, double orderSizeValue,
                                boolean createCountryGroups, long projectId, String ownerUsername, LocalizedMessages localizedMessages,
                                List<String> warnings) {
        Scenario scenario = addScenario(name, description, type, start, end, projectId, ownerUsername, localizedMessages);
        fillScenario(
                scenario,
                dataGenerationType,
                locationsNumber, productsNumber, customersNumber, sitesNumber,
                selectedCountries,
                siteOpeningCostsValue, siteStoringCostsValue, defaultDemandPeriod, orderSizeValue,
                createCountryGroups,
                localizedMessages,
                warnings);
        return scenario;
    }

    /**
     * Generates sample data from the auxiliary city list. It runs in a fixed order: a restriction
     * check, then city selection, products, customers with their demand, sites with expenses, and
     * finally shortfall warnings. The restriction check can throw before anything is added. The
     * method always returns true when it does not throw.
     */
    protected boolean fillScenario(Scenario scenario,
                                   DataGenerationType dataGenerationType, int locationsNumber, int productsNumber, int customersNumber, int sitesNumber,
                                   List<String> selectedCountries,
                                   double siteOpeningCostsValue, double siteStoringCostsValue, double defaultDemandPeriod, double orderSizeValue,
                                   boolean createCountryGroups,
                                   LocalizedMessages localizedMessages,
                                   List<String> warnings) {
        String checkResult = checkPleParameters(dataGenerationType, locationsNumber, customersNumber, sitesNumber, productsNumber, localizedMessages);
        if (!checkResult.isEmpty()) {
            // Any restriction violation aborts before the scenario is prepared or changed.
            throw new RuntimeException(checkResult);
        }

        prepareScenario(scenario);
        List<City> cities;
        List<City> allCities = auxDataProvider.getCities();

        // An empty selection means every country the auxiliary data knows.
        Set<String> selectedCountryISOs = selectedCountries.isEmpty() ? new HashSet<>(auxDataProvider.getCountries().stream().map(Country::getIso3).toList()) : new HashSet<>(selectedCountries);
        Set<String> uniqueNames = new HashSet<>();
        // most populated cities of the selected countries, one per name
        cities = allCities.stream()
                .filter(c -> selectedCountryISOs.contains(c.getCountry().getIso3()))
                .sorted(Comparator.comparing(City::getPopulation).reversed())
                .filter(c -> uniqueNames.add(c.getName())).toList();

        if (sitesNumber > cities.size()) {

        }
        // Sums the population of only the first locationsNumber cities. For example, with
        // locationsNumber 2 and cities of 500 and 300, the total is 800, and a 10-customer run
        // gives the first city ceil(10 × 500 / 800) = ceil(6.25) = 7 customers.
        long totalPopulation = 0;
        for (int c = 0; c < Math.min(locationsNumber, cities.size()); c++) {
            totalPopulation += cities.get(c)
                    .getPopulation();
        }
        // cities obtained
        List<Product> products = new ArrayList<>();
        products.addAll(scenario.getProducts());
        // Existing products count toward the target. With one existing product and productsNumber
        // 3, only "Product 2" and "Product 3" are created.
        for (int i = products.size(); i < productsNumber; i++) {
            Product product = new Product(scenario);
            product.setName("Product " + (i + 1));
            persistableManager.addPersistable(scenario, product, localizedMessages);
            products.add(product);
        }

        ProductGroup productsGroup = new ProductGroup(scenario);
        // The product group is saved only when there is more than one product. Otherwise demands
        // point at the single product directly.
        if (products.size() > 1) {
            productsGroup.setName("Generated products");
            productsGroup.setList(products);
            persistableManager.addPersistable(scenario, productsGroup, localizedMessages);
        }

        FacilityGroup customersGroup = new FacilityGroup(scenario);
        customersGroup.setName(localizedMessages.getMessage(Messages.TableManager_Customers));
        // The customers group is always added, even if no customer ends up being generated.
        persistableManager.addPersistable(scenario, customersGroup, localizedMessages);

        Map<String, Location> locationsMap = new HashMap<>();
        log.debug("Customers ({}) generation started.", customersNumber);
        int generatedCustomersCount = 0;
        Map<String, FacilityGroup> countryGroups = new HashMap<>();
        int desiredCustomersCount;

        // The customer target per mode is customersNumber, locations × customers, or one per
        // location. For example, EQUAL_CUSTOMERS_EQUAL_DEMAND with 5 locations and 3 customers
        // targets 15.
        switch (dataGenerationType) {
            case ALL_CUSTOMERS_BY_POPULATION_EQUAL_DEMAND:
                desiredCustomersCount = customersNumber;
                break;
            case EQUAL_CUSTOMERS_EQUAL_DEMAND:
                desiredCustomersCount = locationsNumber * customersNumber;
                break;
            case ONE_CUSTOMER_PER_LOCATION:
                desiredCustomersCount = locationsNumber;
                break;
            default:
                desiredCustomersCount = customersNumber;
        }

        // Iterates over all selected cities rather than only locationsNumber of them. The loop
        // ends early once the customer target is reached.
        for (City city : cities) {
            Location location = locationsMap.get(city.getName());
            // City names are already unique after the filter above, so each city gets its own new
            // location, named after the city with localized customer and location words.
            if (location == null) {
                location = new Location(scenario);
                location.setName(city.getName() + " " + localizedMessages.getMessage(Messages.Text_Customer) + " " + localizedMessages.getMessage(Messages.Text_location));
                location.setCountry(city.getCountry()
                        .getName());
                location.setRegion(city.getRegion());
                location.setLatitude(city.getLat());
                location.setLongitude(city.getLon());
                location.setCityName(city.getName());
                locationsMap.put(city.getName(), location);
                persistableManager.addPersistable(scenario, location, localizedMessages);

                // A country group is created the first time a country appears. Customers later
                // look it up by the location's country.
                if (createCountryGroups && !countryGroups.containsKey(location.getCountry())) {
                    FacilityGroup facilityGroup = new FacilityGroup(scenario);
                    facilityGroup.setName(location.getCountry() + " " + localizedMessages.getMessage(Messages.ScenarioManager_customers));
                    countryGroups.put(location.getCountry(), facilityGroup);
                    persistableManager.addPersistable(scenario, facilityGroup, localizedMessages);
                }
            }

            int cityCustomersNumber = 1;
            int cityPopulation = city.getPopulation();
            double cityPopulationRate = (double) city.getPopulation() / totalPopulation;
            double demandByCustomer = orderSizeValue;

            // For ONE_CUSTOMER_PER_LOCATION, demand scales with population: an order size of 2 and
            // a population of 1,000 give 2,000 per customer. Any other mode not listed keeps one
            // customer per city at the plain order size.
            switch (dataGenerationType) {
                case ALL_CUSTOMERS_BY_POPULATION_EQUAL_DEMAND:
                    cityCustomersNumber = (int) Math.ceil(customersNumber * cityPopulationRate);
                    demandByCustomer = orderSizeValue;
                    break;
                case EQUAL_CUSTOMERS_EQUAL_DEMAND:
                    cityCustomersNumber = customersNumber;
                    demandByCustomer = orderSizeValue;
                    break;
                case ONE_CUSTOMER_PER_LOCATION:
                    cityCustomersNumber = 1;
                    demandByCustomer = orderSizeValue * cityPopulation;
                    break;
            }

            // Each inner iteration also checks the global target, so the last city may receive
            // fewer customers than its share.
            for (int j = 0; j < cityCustomersNumber && generatedCustomersCount < desiredCustomersCount; j++) {
                CustomerData customer = new CustomerData(Customer.class, scenario);
                customer.setLocation(location);
                customer.setIcon(iconManager.getDefaultIcon(FacilityType.CUSTOMER, scenario.getProjectId()));

                String customerName = city.getName() + " " + localizedMessages.getMessage(Messages.Text_Customer);
                // The number suffix is added only when a city has several customers, so a lone
                // customer is named just city plus the localized word.
                if (cityCustomersNumber > 1) {
                    customerName += " " + (j + 1);
                }
                customer.setName(customerName);

                generatedCustomersCount++;
                persistableManager.addPersistable(scenario, customer, localizedMessages);

                DemandData demand = new DemandData(scenario);
                // The demand amount is truncated to int, so an order size of 2.7 becomes 2. The
                // first occurrence is passed as a message key string.
                demand.setCustomTypeInstance(new PeriodicDemand((int) demandByCustomer, defaultDemandPeriod, "i18n-FirstOccurrence-AT_START"));
                demand.setCustomerData(customer);

                if (products.size() > 1) {
                    demand.setProduct(productsGroup);
                } else {
                    demand.setProduct(products.get(0));
                }
                persistableManager.addPersistable(scenario, demand, localizedMessages);

                customersGroup.add(customer);
                if (createCountryGroups) {
                    // The group is never missing here, because it was created with the same
                    // createCountryGroups flag when this location was first seen.
                    countryGroups.get(location.getCountry()).add(customer);
                }
            }

            if (generatedCustomersCount >= desiredCustomersCount) {
                break;
            }
        }

        // Sites are created for every type except GFA, on the most populous cities, at most one
        // per city. Each site gets its own new location, separate from the customer location of
        // the same city.
        if (scenario.getType() != ScenarioType.GFA && sitesNumber > 0) {
            log.debug("Sites generation started");
            FacilityGroup sitesGroup = new FacilityGroup(scenario);
            sitesGroup.setName(localizedMessages.getMessage(Messages.TableManager_Sites));
            persistableManager.addPersistable(scenario, sitesGroup, localizedMessages);
            for (int k = 0; k < Math.min(sitesNumber, cities.size()); k++) {
                City city = cities.get(k);
                Location location = new Location(scenario);
                location.setRegion(city.getRegion());
                location.setCountry(city.getCountry().getName());
                location.setName(city.getName());
                location.setLatitude(city.getLat());
                location.setLongitude(city.getLon());
                location.setCityName(city.getName());
                locationsMap.put(city.getName(), location);
                persistableManager.addPersistable(scenario, location, localizedMessages);

                DCData site = new DCData(DC.class, scenario);
                site.setIcon(iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId()));
                site.setLocation(location);
                site.setName(localizedMessages.getMessage(Messages.ScenarioManager_DC) + " " + city.getName());
                site.setInclusionType(InclusionType.Consider);
                site.setOrderReservingPriority(OrderReservingPriorityType.EQUAL);

                // Opening and carrying expenses are added for every type except TO. Each expense
                // is added before its facility is set, and the site itself is added after both.
                if (scenario.getType() != ScenarioType.TO) {
                    FacilityExpense opening = new FacilityExpense(scenario);
                    opening.setExpenseType(FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST);
                    opening.setValue(siteOpeningCostsValue);
                    persistableManager.addPersistable(scenario, opening, localizedMessages);
                    opening.setFacility(site);

                    FacilityExpense carrying = new FacilityExpense(scenario);
                    carrying.setExpenseType(FacilityExpenseType.FACILITY_EXPENSE_CARRYING_COST);
                    carrying.setValue(siteStoringCostsValue);
                    persistableManager.addPersistable(scenario, carrying, localizedMessages);
                    carrying.setFacility(site);
                }
                persistableManager.addPersistable(scenario, site, localizedMessages);

                sitesGroup.add(site);
            }
            log.debug("Scenario init finished. Saving...");
        }

        int citiesSize = cities.size();
        StringBuilder warningBuilder = new StringBuilder();
        // Pluralization depends on how many cities exist. For example, one city with sitesNumber 3
        // gives the singular not-enough-locations warning.
        if (citiesSize < sitesNumber) {
            String warning;
            if (0 == citiesSize) {
                warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsZeroLocationsWarning);
            } else if (1 == citiesSize) {
                warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsSingularWarning);
            } else {
                warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsPluralWarning, citiesSize);
            }
            warningBuilder.append(warning).append("\n");
        }
        // The customer shortfall message is chosen by the number of cities and, for a single city,
        // by whether exactly one customer was generated. The plural form carries both counts.
        if (generatedCustomersCount < desiredCustomersCount) {
            String warning;
            if (0 == citiesSize) {
                warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersZeroLocationsWarning);
            } else if (1 == citiesSize) {
                if (1 == generatedCustomersCount) {
                    warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersSingularLocationSingularCustomerWarning);
                } else {
                    warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersSingularLocationPluralCustomersWarning);
                }
            } else {
                warning = localizedMessages.getMessage(Messages.AddScenario_NotEnoughLocationsForCustomersPluralWarning, citiesSize, generatedCustomersCount);
            }
            warningBuilder.append(warning);
        }
        // The two warnings are joined with a newline and trimmed. The combined text is reported
        // only when it is not empty.
        String warning = warningBuilder.toString().trim();
        if (!warning.isEmpty()) {
            warnings.add(warning);
        }
        return true;
    }

    /**
     * Enforced only when the configuration reports PLE. Limits are 100 customers (computed the
     * same way as the generation target), 10 products and 10 sites. For example, 20 locations × 6
     * customers in equal mode gives 120, which is over the limit. The result is an empty string
     * when the input is acceptable or the check is off, and otherwise the full error text.
     */
    private String checkPleParameters(DataGenerationType dataGenerationType, int locationsNumber, int customersNumber, int sitesNumber, int productsNumber, LocalizedMessages localizedMessages) {
        if (businessConfiguration.isPLE()) {
            StringBuilder message = new StringBuilder();
            boolean violatesRestrictions = false;

            int totalCustomersNumber = 0;
            switch (dataGenerationType) {
                case ALL_CUSTOMERS_BY_POPULATION_EQUAL_DEMAND:
                    totalCustomersNumber = customersNumber;
                    break;
                case EQUAL_CUSTOMERS_EQUAL_DEMAND:
                    totalCustomersNumber = locationsNumber * customersNumber;
                    break;
                case ONE_CUSTOMER_PER_LOCATION:
                    totalCustomersNumber = locationsNumber;
                    break;
            }

            if (totalCustomersNumber > 100) {
                violatesRestrictions = true;
                message.append("\n").append(localizedMessages.getMessage(Messages.PLERestrictions_CUSTOMERS_ERROR, 100));
            }
            if (productsNumber > 10) {
                violatesRestrictions = true;
                message.append("\n").append(localizedMessages.getMessage(Messages.PLERestrictions_PRODUCTS_ERROR, 10));
            }
            if (sitesNumber > 10) {
                violatesRestrictions = true;
                message.append("\n").append(localizedMessages.getMessage(Messages.PLERestrictions_DCS_ERROR, 10));
            }

            if (violatesRestrictions) {
                final String errorMessage = "Generated scenario do not satisfy anyLogistix PLE restrictions:" + message;
                return errorMessage;
            }
        }
        return "";
    }

    /**
     * A scenario counts as existing once it has a generated id, whether or not that row is still
     * present.
     */
    public boolean isExist(Scenario scenario) {
        return scenario.getId() != null;
    }

    /**
     * Throws not-found for an unknown id. Runs for the scenario are removed before the scenario
     * row is deleted by id.
     */
    public boolean removeScenario(Long id) {
        Scenario scenario = scenarioRepository.findById(id).orElse(null);
        ManagerException.throwNotFoundIf(scenario == null, "Scenario", id);
        runManager.removeByScenario(scenario);
        scenarioRepository.deleteById(id);
        return true;
    }

    /**
     * Copies and converts the scenario, then renames it, sets the requesting user as owner and
     * writes the generated copy description. add() then saves it and all its objects within this
     * transaction.
     */
    @Transactional
    public Scenario copyAndSaveScenario(Scenario scenario, ScenarioType newType, String resultName,
                                        LocalizedMessages localizedMessages, String requestedUsername) {
        Scenario copy = copyScenario(scenario, newType, localizedMessages);
        copy.setName(resultName);
        copy.setOwnerUser(userManager.findByUsername(requestedUsername));
        boolean sameType = scenario.getType().equals(newType);
        copy.setDescription(
                MessageFormat.format(
                        "{0} {1}.{2}\n{3}\n{4}",
                        localizedMessages.getMessage(Messages.Text_CopyOfScenario),
                        scenario.getName(),
                        sameType ? "" : "\n" + localizedMessages.getMessage(Messages.Text_TypeChangedTo) + " " + newType,
                        localizedMessages.getMessage(Messages.Text_DescriptionOfTheOriginal),
                        scenario.getDescription())
        );

        add(copy);
        return copy;
    }

    /**
     * Same as copyAndSaveScenario, but the copy is moved to the given project. When withSettings
     * is true and the type is unchanged, each run configuration of the source is cloned, pointed
     * at the copy, saved and registered for it before the copy itself is added.
     */
    @Transactional
    public Scenario copyAndSaveScenarioToProject(Scenario scenario, long projectId, ScenarioType newType, String resultName, Boolean withSettings,
                                                 String username,
                                                 LocalizedMessages localizedMessages) {
        User ownerUser = userManager.findByUsername(username);
        Scenario scenarioCopy = copyScenario(scenario, newType, localizedMessages);
        scenarioCopy.setOwnerUser(ownerUser);
        scenarioCopy.setName(resultName);
        scenarioCopy.setProjectId(projectId);
        boolean sameType = scenario.getType().equals(newType);
        if (withSettings && sameType) {
            List<IExperimentData> settings = experimentManager.getRunConfigurations(scenario, false);
            for (IExperimentData setting : settings) {
                IExperimentData newSetting = experimentManager.clone(setting);
                newSetting.setScenario(scenarioCopy);
                experimentManager.save(newSetting);
                experimentManager.setRunConfiguration(scenarioCopy, newSetting);
            }
        }
        scenarioCopy.setDescription(createScenarioDescription(scenario, sameType, newType, localizedMessages));

        add(scenarioCopy);
        return scenarioCopy;
    }

    /**
     * The type note is empty for a same-type copy. Otherwise it starts with a newline. A same-type
     * copy of "Base" reads: copy text, " Base.", newline, original-description text, newline, then
     * the source description.
     */
    public String createScenarioDescription(Scenario scenario, boolean sameType, ScenarioType newType,
                                            LocalizedMessages localizedMessages) {
        return MessageFormat.format(
                "{0} {1}.{2}\n{3}\n{4}",
                localizedMessages.getMessage(Messages.Text_CopyOfScenario),
                scenario.getName(),
                sameType ? "" : "\n" + localizedMessages.getMessage(Messages.Text_TypeChangedTo) + " " + newType,
                localizedMessages.getMessage(Messages.Text_DescriptionOfTheOriginal),
                scenario.getDescription());
    }

    public boolean existsById(Long scenarioId) {
        return scenarioRepository.existsById(scenarioId);
    }


    /**
     * All property changes share one command UUID and are run together as a single CompoundCommand
     * for the requesting user. The three scenario-property commands are tagged with a "scenario"
     * change model for this project and scenario. Additional commands are appended as given,
     * without adding change models to them.
     */
    public void updateScenarioPropertiesUndoable(String commandUUID, Scenario scenario, ApiScenarioUpdate data, List<AbstractCommand> additionalCommands, String requestedUsername) {
        List<AbstractCommand> commands = new ArrayList<>();
        commands.add(new PropertyChangeCommand<>(commandUUID, entityManager, scenario, "name", data.name));
        commands.add(new PropertyChangeCommand<>(commandUUID, entityManager, scenario, "description", data.description));
        commands.add(new PropertyChangeCommand<>(commandUUID, entityManager, scenario, "scenarioClosed", data.scenarioClosed));
        commands.forEach(c -> c.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId()).scenarioId(scenario.getId()).type("scenario").build()));
        if (null != additionalCommands) {
            commands.addAll(additionalCommands);
        }
        execute(new CompoundCommand(commands), requestedUsername);
    }

    /**
     * Builds one closed=true property command per scenario, tags each with its change model, and
     * runs them as a single compound command.
     */
    public void closeScenariosUndoable(String commandUUID, Collection<Scenario> scenarios, String requestedUsername) {
        execute(new CompoundCommand(scenarios.stream()
                .map(scenario -> {
                    AbstractCommand command = new PropertyChangeCommand<>(commandUUID, entityManager, scenario, "scenarioClosed", true);
                    command.addChangeModel(ChangeModel.builder().projectId(scenario.getProjectId()).scenarioId(scenario.getId()).type("scenario").build());
                    return command;
                })
                .collect(Collectors.toList())), requestedUsername);
    }

    public void orderScenariosUndoable(String commandUUID, List<Scenario> scenarios, String requestedUsername) {
        execute(new CompoundCommand(getReorderCommands(commandUUID, scenarios)), requestedUsername);
    }

    /**
     * Each scenario's orderIndex becomes its position in the list. For example, [B, A, C] gives B
     * 0, A 1 and C 2. Nothing runs here, so the caller decides how the commands are executed.
     */
    public List<AbstractCommand> getReorderCommands(String commandUUID, List<Scenario> scenarios) {
        return IntStream.range(0, scenarios.size())
                .mapToObj(order -> {
                    Scenario scenario = scenarios.get(order);
                    AbstractCommand command = new PropertyChangeCommand<>(commandUUID, entityManager, scenario, "orderIndex", order);
                    command.addChangeModel(ChangeModel.builder()
                            .projectId(scenario.getProjectId())
                            .scenarioId(scenario.getId())
                            .type("scenario")
                            .build());
                    return command;
                })
                .collect(Collectors.toList());
    }

    @Transactional
    public Scenario updateScenarioDescription(Scenario scenario, String description) {
        scenario.setDescription(description);
        return scenarioRepository.save(scenario);
    }

    @Transactional
    public Scenario save(Scenario scenario) {
        return scenarioRepository.save(scenario);
    }

    /**
     * REQUIRES_NEW runs the update in its own transaction, which commits independently of any
     * transaction the caller already has open. It applies to the scenarios of the given project
     * through the repository.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setScenarioDeleted(@NotNull Long projectId, @NotNull Boolean deleted) {
        scenarioRepository.setScenarioDeleted(projectId, deleted);
    }

}
