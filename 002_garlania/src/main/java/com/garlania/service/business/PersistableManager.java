/*
 * Maintains the model objects of a scenario: adding and removing them, building undoable commands
 * for edits, additions and removals, and converting a facility into another kind. An edit goes
 * through createSetCommand, which pairs the direct change with follow-ups from processSet that
 * keep related objects consistent. A removal collects before- and after-commands that reset single
 * references (manyToOne), strip collection members (oneToMany) and clean parameter entities found
 * through a class map built at class load. Reads use getValue, where a modification recorded in
 * the scenario chain overrides the stored value of an object owned by another scenario.
 */
package com.garlania.service.business;

import alx_model.Customer;
import alx_model.DC;
import alx_model.Factory;
import alx_model.Supplier;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableList;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.PropertyConstants;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AFacilityExpense;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type.ParameterShipmentScheduleEntries;
import com.garlania.data.custom_type.ParameterSiteNumberEntries;
import com.garlania.data.custom_type.ParameterVehicleNumberEntries;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.transport_optimization.ATransportOptimizationExperimentData;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.accessor.AbstractPersistableAccessor;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariatorEntry;
import com.garlania.data.experiment.veeroute.VeerouteExperimentData;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.initial_state.IInitialObject;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialProduction;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.initial_state.ProductQuantityDate;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.IndicatorConstraint;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.modification.Modification;
import com.garlania.data.simulation.batch.ABatch;
import com.garlania.data.simulation.batch.OrderingRule;
import com.garlania.data.simulation.batch.ProductionBatch;
import com.garlania.data.simulation.cash.AccountData;
import com.garlania.data.simulation.cash.CashFlow;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.model.ICustomer;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.model.ISupplier;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.MilkRunDestination;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.path.Tariff;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataCO2;
import com.garlania.data.simulation.processing.ProcessingDataCost;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.ProductPriority;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.VehicleNumber;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionPriority;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.AbstractSourcingTypeMultipleParametrized;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.AddModificationCommand;
import com.garlania.service.business.command.AddPersistableCommand;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.LocationChangeCommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;
import com.garlania.service.business.command.RemovePersistablesCommand;
import com.garlania.service.business.gis.geo_search.ALXLocationProvider;
import com.garlania.service.business.gis.search.GisPoint;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.specification.OptionSearchSpecification;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.business.util.PersistableManagerUtils;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.repository.parameters.ParametersRepository;
import com.garlania.service.repository.persistable.PersistableRepository;
import com.garlania.service.repository.persistable.PersistableRepositoryProvider;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Spring bean. scenarioManager, tableManager, experimentManager and customTypeManager arrive
 * through setters, not the constructor, so they stay null until Spring calls those setters.
 * Methods that build commands, check whether a scenario exists or read table metadata depend on
 * them being set.
 */
@Component
@Slf4j
public class PersistableManager {
    /**
     * Used for the debug message when table metadata is missing and the warning logged when
     * reflective construction fails in the creation methods.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistableManager.class);

    /**
     * Property that links a facility to its Location. createSimpleSetCommand also checks for this
     * name to tag a change as a "facility" change, not a plain table change.
     */
    private final String PROPERTY_NAME_LOCATION = "location";

    /**
     * Runs commands, with or without the undo stack, and builds the simple set commands used for
     * objects outside the table-data path, such as run configurations and batches.
     */
    private final CommonManager commonManager;
    /**
     * Hands out one repository per persistable class; callers pick the repository by the object's
     * exact runtime class.
     */
    private final PersistableRepositoryProvider persistableRepositoryProvider;
    /**
     * Supplies table metadata per scenario type and class: table ids for change models and column
     * default value builders. Set by setter injection.
     */
    private TableManager tableManager;
    private ScenarioManager scenarioManager;
    private ExperimentManager experimentManager;
    private CustomTypeManager customTypeManager;
    /**
     * Supplies the project's default unit of a given type when a removed measurement unit has to
     * be replaced in experiment settings.
     */
    private final ProjectUnitManager projectUnitManager;
    /**
     * Gives the default icon for a facility type in a project; used on creation, conversion and
     * custom type changes.
     */
    private final IconManager iconManager;
    /**
     * Passed to PropertyChangeCommand and RemoveFromCollectionCommand so those commands can apply
     * their changes.
     */
    private final EntityManager entityManager;
    private final UniverseValuesManager universeValuesManager;
    /**
     * Used only to build LocalizedMessages for the name filter in searches.
     */
    private final IAlxMessageSource messageSource;
    /**
     * Geocodes a location for fillCoordinates.
     */
    private final ALXLocationProvider alxLocationProvider;
    /**
     * Finds parameter entities whose value points at removed objects, queried by class and id path
     * in removePersistableDependencies.
     */
    private final ParametersRepository parametersRepository;

    /**
     * One link from a persistable class to a parameter entity class. itemPropertyName is null when
     * the parameter's value itself is the persistable; otherwise the value is a list and
     * itemPropertyName names the property of each list item that holds the persistable.
     */
    private record ParameterClassWithProperty(
            Class<? extends ParameterEntity<?>> clazz,
            String itemPropertyName) {}

    /**
     * Filled once by the static block below and only read afterwards. Keys are persistable classes
     * or interfaces; each list holds every parameter class that can point at them. For example
     * FacilityData maps to ParameterSiteNumberEntries with "site" and to
     * ParameterShipmentScheduleEntries with "destination".
     */
    private static final Map<Class<? extends IPersistable>, List<ParameterClassWithProperty>> persistableClassToParameterClassWithPropertyList = new HashMap<>();

    static {
        // Takes the ParameterEntity subclasses that ReflectionUtil.getSamePackageSubclasses
        // returns and reads the first type argument of each one's generic superclass. A parameter
        // over a persistable class is linked with a null item property. A parameter over a List is
        // linked only when it is one of the three entry-list classes, each with a fixed item
        // property; any other list parameter is ignored. Classes whose superclass isn't
        // parameterized, or whose argument isn't a Class even after unwrapping List, are skipped.
        @SuppressWarnings("unchecked")
        List<Class<?>> result = ReflectionUtil.getSamePackageSubclasses(ParameterEntity.class);

        for (Class<?> clazz : result) {
            // Null when the superclass is raw or has no type arguments, which ends processing for
            // that class.
            Type genericType = getParameterizedTypeFirstTypeArgument(clazz.getGenericSuperclass());

            if(null != genericType) {
                // When the argument is List<X>, X is used instead, so the parameter is handled as
                // a list of entries.
                boolean listCase = genericType instanceof ParameterizedType pGenericType && List.class == pGenericType.getRawType();
                if(listCase) {
                    genericType = getParameterizedTypeFirstTypeArgument(genericType);
                }
                if(genericType instanceof Class) {
                    if(listCase) {
                        // Entry items aren't persistables, so the link records which item property
                        // holds the reference; removePersistableDependencies uses it to build the
                        // query path and to pick which items to clear.
                        if(ParameterSiteNumberEntries.class == clazz) {
                            linkPersistableClassWithParameterClassWithProperty(FacilityData.class, ParameterSiteNumberEntries.class, "site");
                        }else if(ParameterVehicleNumberEntries.class == clazz) {
                            linkPersistableClassWithParameterClassWithProperty(VehicleType.class, ParameterVehicleNumberEntries.class, "vehicleType");
                        }else if(ParameterShipmentScheduleEntries.class == clazz) {
                            linkPersistableClassWithParameterClassWithProperty(FacilityData.class, ParameterShipmentScheduleEntries.class, "destination");
                            // Schedule rows refer to both a destination and a product, so
                            // ParameterShipmentScheduleEntries is registered under two keys with
                            // different item properties.
                            linkPersistableClassWithParameterClassWithProperty(Product.class, ParameterShipmentScheduleEntries.class, "product");
                        }
                    }else if(IPersistable.class.isAssignableFrom((Class<?>) genericType)){
                        // Null item property: the whole parameter value is the referenced
                        // persistable, and on removal the value is cleared as a whole.
                        linkPersistableClassWithParameterClassWithProperty((Class<? extends IPersistable>) genericType, (Class<? extends ParameterEntity<?>>) clazz, null);
                    }
                }
            }
        }
    }

    /**
     * Appends to the class's list, creating it on first use, so one persistable class can gather
     * several parameter classes. Linking the same pair twice stores it twice.
     */
    private static void linkPersistableClassWithParameterClassWithProperty(Class<? extends IPersistable> persistableClass, Class<? extends ParameterEntity<?>> parameterClass, String propertyName) {
        persistableClassToParameterClassWithPropertyList.computeIfAbsent(persistableClass, k -> new ArrayList<>()).add(new ParameterClassWithProperty(parameterClass, propertyName));
    }

    /**
     * Returns the first actual type argument of a parameterized type, or null when the type isn't
     * parameterized or has no arguments. Example: for List<Schedule> it yields Schedule; for a raw
     * Class it yields null.
     */
    private static Type getParameterizedTypeFirstTypeArgument(Type type) {
        if(type instanceof ParameterizedType parameterizedType) {
            Type[] actualArguments = parameterizedType.getActualTypeArguments();
            return actualArguments.length > 0 ? actualArguments[0] : null;
        }
        return null;
    }

    /**
     * Takes the collaborators that are set once at construction; the four managers left out here
     * are injected through the setters below.
     */
    public PersistableManager(CommonManager commonManager,
                              PersistableRepositoryProvider persistableRepositoryProvider,
                              ProjectUnitManager projectUnitManager,
                              IconManager iconManager,
                              EntityManager entityManager,
                              UniverseValuesManager universeValuesManager,
                              IAlxMessageSource messageSource,
                              ALXLocationProvider alxLocationProvider,
                              ParametersRepository parametersRepository) {
        this.commonManager = commonManager;
        this.persistableRepositoryProvider = persistableRepositoryProvider;
        this.projectUnitManager = projectUnitManager;
        this.iconManager = iconManager;
        this.entityManager = entityManager;
        this.universeValuesManager = universeValuesManager;
        this.messageSource = messageSource;
        this.alxLocationProvider = alxLocationProvider;
        this.parametersRepository = parametersRepository;
    }

    /**
     * Used to check whether a scenario already exists before saving, to initialise default project
     * units and inside add and remove commands.
     */
    @Autowired
    public void setScenarioManager(ScenarioManager scenarioManager) {
        this.scenarioManager = scenarioManager;
    }

    /**
     * Used for table ids in change models, column default values in createPersistable and the
     * table class list in removePersistables.
     */
    @Autowired
    public void setTableManager(TableManager tableManager) {
        this.tableManager = tableManager;
    }

    /**
     * Used to find run configurations, with or without runs, whose variations, destinations,
     * vehicle types or periods must follow a change.
     */
    @Autowired
    public void setExperimentManager(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    /**
     * Resolves a sourcing's custom type before its instance is read and initialises custom type
     * parameters on new objects.
     */
    @Autowired
    public void setCustomTypeManager(CustomTypeManager customTypeManager) {
        this.customTypeManager = customTypeManager;
    }

    /**
     * Adds one object through addPersistables with both flags on: a facility without a location
     * gets a default one, and a group's location is added.
     */
    public <T extends IPersistable> void addPersistable(Scenario scenario, T persistable, LocalizedMessages localizedMessages) {
        addPersistables(scenario, Collections.singleton(persistable), true, true, localizedMessages);
    }

    /**
     * Like addPersistable but with createDefaultLocation off, so a facility keeps a null location;
     * processReplace relies on this and sets the old object's location through a command
     * afterwards.
     */
    public <T extends IPersistable> void addPersistableForReplace(Scenario scenario, T persistable, LocalizedMessages localizedMessages) {
        addPersistables(scenario, Collections.singleton(persistable), false, true, localizedMessages);
    }

    /**
     * Splits the input by exact runtime class so addPersistablesImpl can use one repository and
     * one scenario list per group. After each group is added, groups get their group locations and
     * facilities get a default location when the flags ask for it. The type checks read the first
     * element only, which is enough because every member of a group shares one class.
     */
    public <T extends IPersistable> void addPersistables(Scenario scenario, Collection<T> persistables, boolean createDefaultLocation, boolean saveGroupLocation, LocalizedMessages localizedMessages) {
        // groupingBy collects into a HashMap, so the order in which class groups are added is
        // unspecified.
        persistables.stream().collect(Collectors.groupingBy(p -> p.getClass())).values().forEach(
                persistablesOfOneClass -> {
                    addPersistablesImpl(scenario, persistablesOfOneClass);

                    // The FacilityGroup check also matches subclasses, and each group's location
                    // is added with addPersistableImpl, outside any command.
                    if(saveGroupLocation && persistablesOfOneClass.get(0) instanceof FacilityGroup) {
                        persistablesOfOneClass.forEach(p -> addGroupLocation(scenario, (FacilityGroup)p));
                    }

                    // generateDefaultLocation skips facilities that already have a location, so
                    // this only fills gaps.
                    if(createDefaultLocation && persistablesOfOneClass.get(0) instanceof FacilityData) {
                        persistablesOfOneClass.forEach(p -> generateDefaultLocation(scenario, (FacilityData<?>)p, localizedMessages));
                    }
                }
        );
    }

    /**
     * Saves to the repository only when the scenario already exists, then always appends to the
     * scenario's own list for the class. The first element's class picks both the repository and
     * the list, so callers must pass objects of one class, as addPersistables does. An empty
     * collection returns at once, before iterator().next() could throw.
     */
    public <T extends IPersistable> void addPersistablesImpl(Scenario scenario, Collection<T> persistables) {
        if(persistables.isEmpty())
            return;

        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) (persistables.iterator().next().getClass());

        // A scenario that isn't stored yet only gets the objects in memory; they are saved later
        // along with the scenario.
        if(scenarioManager.isExist(scenario)) {
            persistableRepositoryProvider.getRepository(cls).saveAll(persistables);
        }

        // getEditableList returns the scenario's own list, so this add changes the scenario's
        // contents directly.
        getEditableList(scenario, cls).addAll(persistables);
    }

    /**
     * Single-object form of addPersistablesImpl: no grouping, no default location and no group
     * location.
     */
    public <T extends IPersistable> void addPersistableImpl(Scenario scenario, T persistable) {
        addPersistablesImpl(scenario, Collections.singleton(persistable));
    }

    /**
     * Reads a property as seen from scenario. If the object belongs to a scenario with a different
     * id and a modification for this property exists in scenario or one of its ancestors, the
     * modification's value is returned; otherwise the stored property value is. Example: a
     * parent-owned facility renamed in a child reads the new name in the child but its stored name
     * in the parent. T is chosen by the caller and the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Scenario scenario, IPersistable persistable, String propertyName) {
        // Looked up before the ownership test, so the modification map of scenario is built even
        // when it ends up unused.
        Modification<?> modification = getModification(scenario, persistable, propertyName, true);

        // An object read in its own scenario always returns the stored value, even if that
        // scenario holds modifications for it.
        if(scenario.getId() != persistable.getScenario().getId() && modification != null) {
            return (T)modification.getValue();
        } else {
            return CommonManager.getValue(persistable, propertyName);
        }
    }

    /**
     * Checks scenario's map for the object and then for the property; on a miss it repeats the
     * search in the parent when includeParent is set, so the nearest scenario's modification wins.
     * Returns null when no scenario in the chain has one.
     */
    private static Modification<?> getModification(Scenario scenario, IPersistable persistable, String propertyName, boolean includeParent) {
        initModificationMap(scenario);

        Map<String, Modification<?>> persistableModifications = scenario.getModificationsMap().get(persistable);
        if(persistableModifications != null) {
            Modification<?> modification = persistableModifications.get(propertyName);
            if(modification != null) {
                return modification;
            }
        }

        // Recursion ends at a scenario whose parent is null.
        if(includeParent && scenario.getParent() != null) {
            return getModification(scenario.getParent(), persistable, propertyName, includeParent);
        } else {
            return null;
        }

    }

    /**
     * Builds the map on first use: modifications grouped by the object they change, then keyed by
     * field name. Collectors.toMap throws IllegalStateException if one scenario holds two
     * modifications for the same object and field.
     */
    private static void initModificationMap(Scenario scenario) {
        if(!scenario.isModificationMapInitialized()) {
            scenario.setModificationsMap(
                    scenario.getModifications().stream()
                            .collect(Collectors.groupingBy(Modification::getObject,
                                    Collectors.toMap(Modification::getFieldName, Function.identity()))));
        }
    }

    /**
     * Sets the value without backup it in the CommandStack
     *
     * @param persistable IPersistable
     * @param propertyName property name
     * @param newValue new value
     */
    public void setNotUndoable(Scenario scenario, IPersistable persistable, String propertyName, Object newValue) {
        // Applies the change outside the undo stack and then saves the object when its scenario is
        // stored. The command is chosen by createSimpleSetCommand, so processSet follow-ups aren't
        // applied here.
        commonManager.executeNotInStack(createSimpleSetCommand(scenario, persistable, propertyName, newValue));

        // The repository is picked by the object's runtime class, and the save happens after the
        // command has run.
        if(scenarioManager.isExist(scenario))
            persistableRepositoryProvider.getRepository((Class<IPersistable>) persistable.getClass()).save(persistable);
    }

    /**
     * Sets the value without backup it in the CommandStack and without saving it.
     *
     * @param persistable IPersistable
     * @param propertyName property name
     * @param newValue new value
     */
    public void setIconNotUndoable(Scenario scenario, IPersistable persistable, String propertyName, Object newValue) {
        // Same command as setNotUndoable but with no repository save.
        commonManager.executeNotInStack(createSimpleSetCommand(scenario, persistable, propertyName, newValue));
    }

    /**
     * An object owned by scenario gets a PropertyChangeCommand plus a change model for its table.
     * An object from another scenario isn't touched: an AddModificationCommand records the new
     * value in scenario instead, and getValue returns it from then on. No processSet follow-ups
     * are added here.
     */
    private ICommand createSimpleSetCommand(Scenario scenario, IPersistable persistable, String propertyName, Object newValue) {
        AbstractCommand ret;

        // Ownership is decided with equals on the scenarios, while getValue compares ids.
        if(persistable.getScenario().equals(scenario)) {
            ret = new PropertyChangeCommand<IPersistable, Object>(entityManager, persistable, propertyName, newValue);
            ChangeModel.ChangeModelBuilder builder = ChangeModel.builder()
                    .projectId(scenario.getProjectId())
                    .scenarioId(scenario.getId());

            // The class must have table metadata for the scenario type, as getId() is called on
            // the result without a null check. The type is "facility" when the object is a
            // Location or the property is "location", otherwise "table-data".
            ret.addChangeModel(builder.tableId(tableManager.getTableData(scenario.getType(),
                            persistable.getClass()).getId())
                    .type(persistable instanceof Location || propertyName.equals(PROPERTY_NAME_LOCATION)
                            ? "facility" : "table-data")
                    .build());
        }
        else {
            // A modification only overrides values in scenario and its children; the owning
            // scenario still sees the old value.
            ret = new AddModificationCommand(scenario, persistable, propertyName, newValue);
        }

        return ret;
    }

    /**
     * Variant used when the caller supplies the command UUID and the table id. Owned objects
     * always get a "table-data" model for tableId and extra models by type: a MeasurementUnit adds
     * the current-selection units model, a Location adds a facility model with its own id, and a
     * FacilityData adds one with its location's id, or a null id when it has no location.
     */
    private ICommand createSimpleSetCommand(String commandUUID,
                                            String tableId,
                                            Scenario scenario,
                                            IPersistable persistable,
                                            String propertyName,
                                            Object newValue) {
        AbstractCommand ret;

        if(persistable.getScenario().equals(scenario)) {
            ret = new PropertyChangeCommand<IPersistable, Object>(commandUUID, entityManager, persistable, propertyName, newValue);

            ret.addChangeModel(
                    ChangeModel.builder()
                            .projectId(scenario.getProjectId())
                            .scenarioId(scenario.getId())
                            .tableId(tableId)
                            .type("table-data")
                            .build());

            // Unit changes can affect how values in other tables are shown, so the current unit
            // selection is flagged as changed as well.
            if(persistable instanceof MeasurementUnit) {
                ChangeModel changeModel = PersistableManagerUtils.createMeasurementUnitChangeModel(scenario.getProjectId(), scenario.getId(), Constants.CURRENT_SELECTION);
                ret.addChangeModel(changeModel);
            }

            if(persistable instanceof Location) {
                ret.addChangeModel(ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenario.getId())
                        .facilityId(persistable.getId())
                        .type("facility")
                        .build());
            }

            // A facility's model carries the id of its location, not of the facility itself.
            if(persistable instanceof FacilityData<?>) {
                ret.addChangeModel(ChangeModel.builder()
                        .projectId(scenario.getProjectId())
                        .scenarioId(scenario.getId())
                        .facilityId(((FacilityData<?>) persistable).getLocation() != null ? ((FacilityData<?>) persistable).getLocation().getId() : null)
                        .type("facility")
                        .build());
            }
        }
        else {
            ret = new AddModificationCommand(scenario, persistable, propertyName, newValue);
        }

        // Checked after both branches, so a change to a period through a modification also flags
        // the scenario as changed.
        if(persistable instanceof ATimePeriod) {
            ret.setNeedNotifyScenarioChanged();
        }

        return ret;
    }

    /**
     * Set new value of property may also modify other properties.
     *
     * @param persistable - modifying object.
     * @param propertyName - name of property to modify.
     * @param newValue - new value for the property.
     * @return command with modifications to be done on execute.
     */
    public ICommand createSetCommand(Scenario scenario, IPersistable persistable, String propertyName, Object newValue) {
        // The direct change is built first, so in a compound it runs before every follow-up.
        ICommand setValueCommand = createSimpleSetCommand(scenario, persistable, propertyName, newValue);

        List<ICommand> additionalCommands = new LinkedList<>();
        // processSet only builds commands, reading the current state before anything runs.
        processSet(scenario, persistable, propertyName, newValue, additionalCommands);

        // Without follow-ups the plain command is returned unwrapped; otherwise the direct change
        // and the follow-ups run in order inside one CompoundCommand.
        if(additionalCommands.isEmpty()) {
            return setValueCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            command.addCommand(setValueCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * Set new value of property may also modify other properties.
     *
     * @param commandUUID - uuid of command;
     * @param persistable - modifying object.
     * @param propertyName - name of property to modify.
     * @param newValue - new value for the property.
     * @return command with modifications to be done on execute.
     */
    public ICommand createSetCommand(String commandUUID, String tableId, Scenario scenario,
                                     IPersistable persistable, String propertyName,
                                     Object newValue, LocalizedMessages localizedMessages) {
        // Uses the UUID and table-aware overloads, so every nested command that this path creates
        // carries the caller's commandUUID.
        ICommand setValueCommand = createSimpleSetCommand(commandUUID, tableId, scenario, persistable, propertyName, newValue);

        List<ICommand> additionalCommands = new LinkedList<>();
        processSet(commandUUID, tableId, scenario, persistable, propertyName, newValue, additionalCommands, localizedMessages);

        if(additionalCommands.isEmpty()) {
            return setValueCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            // The compound gets the same UUID as its parts.
            command.setCommandUUID(commandUUID);
            command.addCommand(setValueCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * Adds follow-up commands for a pending property change. At most one branch runs, chosen by
     * object type and property; objects and properties that match no branch add nothing.
     * Follow-ups built with createSetCommand get follow-ups of their own through recursion, while
     * those built with createSimpleSetCommand don't, which keeps a cleared lhs or assignedName
     * from triggering this branch again.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void processSet(Scenario scenario,
                            IPersistable persistable,
                            String propertyName,
                            Object newValue,
                            List<ICommand> additionalCommands) {

        if (persistable instanceof Location location) {
            if(PropertyConstants.contains(propertyName, new String[]{"latitude", "longitude"})) {
                // Both values must be boxed Doubles: the cast unboxes them, so an Integer throws
                // ClassCastException and a null throws NullPointerException.
                double newDouble = (double) newValue;
                double oldDouble = (double) getValue(scenario, persistable, propertyName);

                // A change above 1e-05 counts as a manual move. Example: latitude 10.0 to 10.00002
                // differs by 2e-05 and turns autoFindCoordinates off; a move of 5e-06 leaves it
                // on.
                if(Math.abs(newDouble - oldDouble) > 1e-05) {
                    // disable autofindcoordinates button
                    additionalCommands.add(createSimpleSetCommand(scenario, location, "autoFindCoordinates", false));
                }
            }
        } else if (persistable instanceof FacilityData<?> && propertyName.equals("name")) {
            // The location is renamed with the facility only when it serves just this facility and
            // still has the generated name: old facility name, a space, then
            // Messages.NameGenerator_location. Example: facility "A" renamed to "B" turns location
            // "A" + suffix into "B" + suffix; a shared location or one renamed by hand keeps its
            // name.
            Location facilityLocation = getValue(scenario, persistable, PROPERTY_NAME_LOCATION);
            // Values are read through getValue, so a rename recorded as a modification in this
            // scenario is taken into account.
            if(facilityLocation != null && facilityLocation.getFacilitiesCount() == 1) {
                String oldFacilityName = getValue(scenario, persistable, "name");
                String locationName = getValue(scenario, facilityLocation, "name");
                // The rename uses createSetCommand, so the location goes through processSet too;
                // no Location branch reacts to "name", so nothing more follows.
                if(locationName.equals(oldFacilityName + " " + Messages.NameGenerator_location)) {
                    String newLocationName = newValue + " " + Messages.NameGenerator_location;
                    additionalCommands.add(createSetCommand(scenario, facilityLocation, "name", newLocationName));
                }
            }
        } else if (persistable instanceof SiteData && propertyName.equals("customType")) {
            // changing customType is changing IFactory.class/IDC.class
            Class<?> cls = ((CustomType<?>) newValue).getCls();
            // The icon follows whether the new custom type class implements IFactory: no class
            // gives the DC icon, an IFactory class the factory icon, anything else the DC icon.
            SiteData data = (SiteData) persistable;
            // The icon is replaced only when the current type isn't resolved or the IFactory test
            // gives a different answer for old and new classes, so switching between two DC-like
            // types keeps the current icon.
            if(cls == null) {
                // custom type not selected
                additionalCommands.add(createSetCommand(scenario, persistable, "icon", iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId())));
            } else if (!data.isCustomTypeResolved() ||
                    IFactory.class.isAssignableFrom(cls) != IFactory.class.isAssignableFrom(data.getCustomTypeClass())) {
                // changing IFactory/IDC condition, update icon
                additionalCommands.add(createSetCommand(scenario, persistable, "icon", iconManager
                        .getDefaultIcon(IFactory.class.isAssignableFrom(cls) ? FacilityType.FACTORY : FacilityType.DC, scenario.getProjectId())));
            }
        } else if (persistable instanceof TimePeriod) {
            // If no other period ends after the new date, this period is the last one and the
            // scenario's end moves to the start of that day. Example: periods ending on days 10
            // and 20; moving the second to day 25 moves the scenario end to day 25 at 00:00. The
            // return keeps the startDate code from running.
            if(propertyName.equals("endDate")) {
                LocalDate date = (LocalDate)newValue;
                // if last period fix scenario's date
                boolean last = true;
                TimePeriod period = (TimePeriod) persistable;
                // Periods are read from the period's own scenario, and the edited period is
                // skipped because its stored end date is still the old one.
                for(TimePeriod p : period.getScenario().getPeriods()) {
                    if(p != period && p.getEndDate().isAfter(date)) {
                        last = false;
                        break;
                    }
                }
                if(last) {
                    additionalCommands.add(commonManager.createSetCommand(scenario, "endDate", date.atStartOfDay()));
                }
                return;
            } else if(propertyName.equals("startDate")) {
                // Re-sorts the periods by start date, using the pending date for the edited one,
                // then sets each period's end to the day before the next one starts, so periods
                // stay back to back. Example: starts on days 1, 11 and 21 with the last moved to
                // day 16 give ends on days 10 and 15; the last period's end isn't touched.
                LocalDate date = (LocalDate)newValue;
                TimePeriod period = (TimePeriod)persistable;
                // The edited period's stored start date is still the old one, so the pending date
                // is used in its place for sorting and for the previous period's end.
                Function<TimePeriod, LocalDate> getDate = p -> p == period ? date : p.getStartDate();
                List<TimePeriod> allPeriods = scenario.getPeriods();
                // Sorts the list that scenario.getPeriods() returns, before any command runs.
                allPeriods.sort(Comparator.comparing(getDate));
                // fix dates between of periods
                for(int i = 0; i < allPeriods.size() - 1; i++) {
                    // Each end date goes through createSetCommand, so the last of them can in turn
                    // move the scenario's end date through the endDate branch.
                    additionalCommands.add(createSetCommand(scenario, allPeriods.get(i),
                            "endDate", getDate.apply(allPeriods.get(i + 1)).minusDays(1)));
                }
                // if this period is first fix scenario's date
                boolean first = true;
                // If no other period starts before the new date, this period is first and the
                // scenario's start moves to that day.
                for(TimePeriod p : period.getScenario().getPeriods()) {
                    if(p != period && p.getStartDate().isBefore(date)) {
                        first = false;
                        break;
                    }
                }
                if(first) {
                    additionalCommands.add(commonManager.createSetCommand(scenario, "startDate", date.atStartOfDay()));
                }
                return;
            }
        } else if (persistable instanceof LinearCustomConstraint lcc) {
            // Starts from the current values and swaps in the pending one, so the constraint type
            // below is derived from the state after the change.
            String assignedName = lcc.getAssignedName();
            LinearExpression lhs = lcc.getLhs();
            LinearExpression rhs = lcc.getRhs();
            // assignedName and lhs exclude each other: setting one clears the other. The clearing
            // uses createSimpleSetCommand, so it doesn't trigger this branch again.
            if(propertyName.equals("assignedName")) {
                assignedName = (String) newValue;
                lhs = null;
                // clear lhs
                additionalCommands.add(createSimpleSetCommand(scenario, lcc, "lhs", null));
            } else if(propertyName.equals("lhs")) {
                lhs = (LinearExpression) newValue;
                assignedName = null;
                // clear assignedName
                additionalCommands.add(createSimpleSetCommand(scenario, lcc, "assignedName", null));
            } else if(propertyName.equals("rhs")) {
                rhs = (LinearExpression) newValue;
            }

            // The type is rederived for any of the three properties: a non-empty assignedName
            // forces ASSIGN; otherwise an lhs turns ASSIGN or no type into EQ, and an rhs that
            // limits inputs or outputs forces GE, overriding EQ. Example: an lhs set on an ASSIGN
            // constraint whose rhs limits outputs gives GE. The type is set even when it is
            // unchanged.
            if(PropertyConstants.contains(propertyName, new String[]{"assignedName", "lhs", "rhs"})) {
                ConstraintType constraintType = lcc.getConstraintType();
                if(!StringUtilities.isEmpty(assignedName)) {
                    constraintType = ConstraintType.ASSIGN;
                } else {
                    // An lhs leaves LE, GE or EQ as they are; only ASSIGN or an unset type is
                    // replaced.
                    if(lhs != null && (constraintType == ConstraintType.ASSIGN || constraintType == null)) {
                        constraintType = ConstraintType.EQ;
                    }
                    if(rhs != null && (rhs.getRhsType() == RhsType.LIMIT_INPUTS || rhs.getRhsType() == RhsType.LIMIT_OUTPUTS)) {
                        constraintType = ConstraintType.GE;
                    }
                }
                additionalCommands.add(createSimpleSetCommand(scenario, lcc, "constraintType", constraintType));
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("sources")) {
            // The custom type is resolved first so that its instance can be read below.
            SourcingData sourcing = (SourcingData) persistable;
            if(!sourcing.isCustomTypeResolved()) {
                customTypeManager.resolveCustomType(sourcing.getCustomType());
            }
            // Only sourcing types that refer to sources react. The instance is asked for an
            // updated copy over the new sources flattened into single facilities; a null result
            // means no change and adds nothing.
            if(((ISourcingType) sourcing.getCustomTypeInstance()).hasSourceReference()) {
                ISourcingType stNew = ((ISourcingType) sourcing.getCustomTypeInstance())
                        .sourcesUpdated(PersistableUtilities.getFlatSourcesList((List<ISourceData>) newValue), 0);
                // The new instance is set with createSetCommand, so the customTypeInstance branch
                // below can migrate variation experiments as well.
                if(stNew != null) {
                    additionalCommands.add(createSetCommand(scenario, persistable, "customTypeInstance", stNew));
                }
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("customType")) {
            // Here the new type's own instance, not the current one, is updated over the current
            // sources, which are flattened into a set.
            CustomType<ISourcingType> ct = (CustomType<ISourcingType>) newValue;
            if(ct.getInstance().hasSourceReference()) {
                SourcingData sourcing = (SourcingData) persistable;
                List<ISourceData> sourcesRaw = sourcing.getSources();
                Set<ISourceData> flatSources = PersistableUtilities.getFlatSourcesSet(sourcesRaw);
                // Unlike the sources branch, the result isn't checked for null before being set.
                ISourcingType stNew = ((ISourcingType) ct.getInstance()).sourcesUpdated(flatSources, 1);
                additionalCommands.add(createSetCommand(scenario, persistable, "customTypeInstance", stNew));
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("customTypeInstance")) {
            // Runs only when both the current and the new instance are multiple-parametrized. Each
            // variation in every variation experiment, runs included, whose accessor targets this
            // very object is rebuilt as a SourcingSplitVariator and put back at its old index.
            if(((SourcingData) persistable).getCustomTypeInstance() instanceof AbstractSourcingTypeMultipleParametrized &&
                    newValue instanceof AbstractSourcingTypeMultipleParametrized stNew) {
                // find all experiments which includes this persistable with old sourcing inside
                List<VariationExperimentData> experiments = experimentManager.getRunConfigurationsIncludeRuns(scenario, ExperimentType.VARIATION).stream()
                        .map(experiment -> (VariationExperimentData) experiment).toList();
                experiments.forEach(e -> {
                    // Matching is by identity on the accessor's object, so an equal but distinct
                    // object doesn't count.
                    List<Variation<?>> toUpdate = e.getVariations().stream()
                            .filter(v -> v.getAccessor() instanceof AbstractPersistableAccessor)
                            .filter(v -> persistable == ((AbstractPersistableAccessor) v.getAccessor()).getObject())
                            .collect(Collectors.toList());

                    for (Variation variation : toUpdate) {
                        // The index is taken before any change, and the replacement command sets
                        // the element at that same position.
                        int index = e.getVariations().indexOf(variation);
                        // migrate overridden sourcing variation to new
                        SourcingSplitVariator variator = new SourcingSplitVariator();
                        Map<FacilityData, SourcingSplitVariatorEntry> newEntriesMap = new HashMap<>();
                        // may be overridden by old values
                        for (SiteNumberEntry entry : stNew.getEntries()) {
                            // Each new entry starts with min and max equal to its ratio and step
                            // 1. Example: new entries A 0.3 and B 0.7 give A 0.3..0.3 and B
                            // 0.7..0.7, both with step 1.
                            SourcingSplitVariatorEntry newEntry = new SourcingSplitVariatorEntry(
                                    entry.getSite(), entry.getRatio(), entry.getRatio(), 1);
                            variator.getEntries().add(newEntry);
                            newEntriesMap.put(newEntry.getSource(), newEntry);
                        }

                        // flow old configuration for entries from old to new (for some sources same as old some others old (different))
                        for (SourcingSplitVariatorEntry oldEntry : ((SourcingSplitVariator)variation.getVariator()).getEntries()) {
                            // Old settings carry over by source: if the old variator had A from
                            // 0.1 to 0.5 with step 0.1, A takes those values, while B keeps
                            // 0.7..0.7. Sources found only in the old variator are dropped. The
                            // old variator must be a SourcingSplitVariator, as the cast above
                            // throws otherwise.
                            SourcingSplitVariatorEntry newEntry = newEntriesMap.get(oldEntry.getSource());
                            if (newEntry != null) {
                                newEntry.setMin(oldEntry.getMin());
                                newEntry.setMax(oldEntry.getMax());
                                newEntry.setStep(oldEntry.getStep());
                            }
                        }

                        // The accessor is reused, so the new variation still targets the same
                        // sourcing object.
                        Variation<Double> newVariation = new Variation<>(variation.getAccessor(), (IVariator<Double>) variator);

                        // Each replaced variation is its own command on the experiment's
                        // "variations" list.
                        additionalCommands.add(
                                experimentManager.createSetElementCommand(e, "variations", newVariation, index));
                    }
                });
            }
        } else if(persistable instanceof FacilityGroup && (propertyName.equals("sites") || propertyName.equals("suppliers")) ) {
            // When a group's sites or suppliers change, each sourcing in the scenario or its
            // parents that refers to sources and lists this group directly loses the group and
            // gets its members instead.
            FacilityGroup group = (FacilityGroup)persistable;
            // find all sourcing backed by group
            for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                // Collects every group in the sourcing's sources; removing this group below tells
                // whether the sourcing uses it.
                Collection<IFacilityGroup> groups = PersistableUtilities.getAllFacilityGroups(d.getSources());
                // The instance is read without resolving the custom type first, unlike the sources
                // branch.
                if(((ISourcingType) d.getCustomTypeInstance()).hasSourceReference()) {
                    // The other groups are flattened into their members, direct non-group sources
                    // are kept, then the group's new list and its unchanged other list are added.
                    // Example: group G with sites S1, S2 and supplier P1, sites set to [S1, S3],
                    // gives S1, S3 and P1 in place of G.
                    if(groups.remove(group)) {
                        // migrate groups in sourcing to sites
                        Set<ISourceData> newSources = new HashSet<>(PersistableUtilities.getFlatSourcesList(groups));
                        for(ISourceData source : d.getSources()) {
                            if(!source.isGroup()) {
                                newSources.add(source);
                            }
                        }
                        // update sources
                        newSources.addAll((List<ISourceData>)newValue);
                        // The changed list comes from newValue because the group still holds the
                        // old one; the other list is read from the group.
                        newSources.addAll(propertyName.equals("sites") ? group.getSuppliers() : group.getSites());
                        // A HashSet is passed, so the order of the new sources isn't kept.
                        ISourcingType t = ((ISourcingType) d.getCustomTypeInstance()).sourcesUpdated(newSources, 0);
                        additionalCommands.add(createSetCommand(scenario, d, "customTypeInstance", t));
                    }
                }
            }
        }

    }

    /**
     * Same branches as the processSet above, for the path that carries commandUUID and tableId.
     * Latitude and longitude are parsed so that a null new value counts as 0.0, the location name
     * suffix is localized through localizedMessages, and nested commands use the caller's UUID and
     * table id. The icon and scenario date follow-ups still use the plain overloads.
     */
    @SuppressWarnings("unchecked")
    private void processSet(String commandUUID,
                            String tableId,
                            Scenario scenario,
                            IPersistable persistable,
                            String propertyName,
                            Object newValue,
                            List<ICommand> additionalCommands,
                            LocalizedMessages localizedMessages) {
        if (persistable instanceof Location location) {
            if(PropertyConstants.contains(propertyName, new String[]{"latitude", "longitude"})) {
                // A null new value becomes 0.0; any other value must be a Double.
                double newDouble = parseObjectToDouble(newValue);
                // getValue unboxes into a double, so the old value must not be null.
                double oldDouble = getValue(scenario, persistable, propertyName);

                // Same 1e-05 rule as above: a move of 2e-05 turns autoFindCoordinates off.
                if(Math.abs(newDouble - oldDouble) > 1e-05) {
                    // disable autofindcoordinates button
                    additionalCommands.add(createSimpleSetCommand(commandUUID, tableId, scenario, location, "autoFindCoordinates", false));
                }
            }
        } else if (persistable instanceof FacilityData<?> && propertyName.equals("name")) {
            // Same single-facility, generated-name rule as above, but the suffix is looked up in
            // the caller's locale.
            Location facilityLocation = getValue(scenario, persistable, PROPERTY_NAME_LOCATION);
            if(facilityLocation != null && facilityLocation.getFacilitiesCount() == 1) {
                String oldFacilityName = getValue(scenario, persistable, "name");
                String locationName = getValue(scenario, facilityLocation, "name");
                // The generated name is compared in the caller's locale, so a location named under
                // another locale doesn't match and isn't renamed.
                if(locationName.equals(oldFacilityName + " " + localizedMessages.getMessage(Messages.NameGenerator_location))) {
                    String newLocationName = newValue + " " + localizedMessages.getMessage(Messages.NameGenerator_location);
                    // The rename is tagged with the Location table's id, not tableId, so the
                    // change model points at the table that actually changes.
                    additionalCommands.add(createSetCommand(commandUUID, tableManager.getTableData(
                            scenario.getType(), Location.class).getId(),
                            scenario, facilityLocation, "name", newLocationName, localizedMessages));
                }
            }
        } else if (persistable instanceof SiteData && propertyName.equals("customType")) {
            // changing customType is changing IFactory.class/IDC.class
            Class<?> cls = ((CustomType<?>) newValue).getCls();
            SiteData data = (SiteData) persistable;
            if(cls == null) {
                // custom type not selected
                additionalCommands.add(createSetCommand(scenario, persistable, "icon", iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId())));
            } else if (!data.isCustomTypeResolved() ||
                    IFactory.class.isAssignableFrom(cls) != IFactory.class.isAssignableFrom(data.getCustomTypeClass())) {
                // changing IFactory/IDC condition, update icon
                additionalCommands.add(createSetCommand(scenario, persistable, "icon", iconManager
                        .getDefaultIcon(IFactory.class.isAssignableFrom(cls) ? FacilityType.FACTORY : FacilityType.DC, scenario.getProjectId())));
            }
        } else if (persistable instanceof TimePeriod) {
            if(propertyName.equals("endDate")) {
                LocalDate date = (LocalDate)newValue;
                // if last period fix scenario's date
                boolean last = true;
                TimePeriod period = (TimePeriod) persistable;
                for(TimePeriod p : period.getScenario().getPeriods()) {
                    if(p != period && p.getEndDate().isAfter(date)) {
                        last = false;
                        break;
                    }
                }
                if(last) {
                    additionalCommands.add(commonManager.createSetCommand(scenario, "endDate", date.atStartOfDay()));
                }
                return;
            } else if(propertyName.equals("startDate")) {
                LocalDate date = (LocalDate)newValue;
                TimePeriod period = (TimePeriod)persistable;
                // The pending start date is used for the edited period, as its stored value is
                // still the old one.
                Function<TimePeriod, LocalDate> getDate = p -> p == period ? date : p.getStartDate();
                List<TimePeriod> allPeriods = scenario.getPeriods();
                allPeriods.sort(Comparator.comparing(getDate));
                // fix dates between of periods
                for(int i = 0; i < allPeriods.size() - 1; i++) {
                    // Adjusted end dates are tagged with the caller's tableId, the period table in
                    // this case.
                    additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, allPeriods.get(i),
                            "endDate", getDate.apply(allPeriods.get(i + 1)).minusDays(1), localizedMessages));
                }
                // if this period is first fix scenario's date
                boolean first = true;
                for(TimePeriod p : period.getScenario().getPeriods()) {
                    if(p != period && p.getStartDate().isBefore(date)) {
                        first = false;
                        break;
                    }
                }
                if(first) {
                    additionalCommands.add(commonManager.createSetCommand(scenario, "startDate", date.atStartOfDay()));
                }
                return;
            }
        } else if (persistable instanceof LinearCustomConstraint lcc) {
            String assignedName = lcc.getAssignedName();
            LinearExpression lhs = lcc.getLhs();
            LinearExpression rhs = lcc.getRhs();
            if(propertyName.equals("assignedName")) {
                assignedName = (String) newValue;
                lhs = null;
                // clear lhs
                additionalCommands.add(createSimpleSetCommand(commandUUID, tableId, scenario, lcc, "lhs", null));
            } else if(propertyName.equals("lhs")) {
                lhs = (LinearExpression) newValue;
                assignedName = null;
                // clear assignedName
                additionalCommands.add(createSimpleSetCommand(commandUUID, tableId, scenario, lcc, "assignedName", null));
            } else if(propertyName.equals("rhs")) {
                rhs = (LinearExpression) newValue;
            }
            if(PropertyConstants.contains(propertyName, new String[]{"assignedName", "lhs", "rhs"})) {
                ConstraintType constraintType = lcc.getConstraintType();
                if(!StringUtilities.isEmpty(assignedName)) {
                    constraintType = ConstraintType.ASSIGN;
                } else {
                    if(lhs != null && (constraintType == ConstraintType.ASSIGN || constraintType == null)) {
                        constraintType = ConstraintType.EQ;
                    }
                    if(rhs != null && (rhs.getRhsType() == RhsType.LIMIT_INPUTS ||
                            rhs.getRhsType() == RhsType.LIMIT_OUTPUTS)) {
                        constraintType = ConstraintType.GE;
                    }
                }
                additionalCommands.add(createSimpleSetCommand(commandUUID, tableId, scenario, lcc, "constraintType", constraintType));
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("sources")) {
            SourcingData sourcing = (SourcingData) persistable;
            if(!sourcing.isCustomTypeResolved()) {
                customTypeManager.resolveCustomType(sourcing.getCustomType());
            }
            if(((ISourcingType) sourcing.getCustomTypeInstance()).hasSourceReference()) {
                ISourcingType stNew = ((ISourcingType) sourcing.getCustomTypeInstance())
                        .sourcesUpdated(PersistableUtilities.getFlatSourcesList((List<ISourceData>) newValue), 0);
                if(stNew != null) {
                    additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, persistable, "customTypeInstance", stNew, localizedMessages));
                }
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("customType")) {
            CustomType<ISourcingType> ct = (CustomType<ISourcingType>) newValue;
            if(ct.getInstance().hasSourceReference()) {
                SourcingData sourcing = (SourcingData) persistable;
                List<ISourceData> sourcesRaw = sourcing.getSources();
                Set<ISourceData> flatSources = PersistableUtilities.getFlatSourcesSet(sourcesRaw);
                ISourcingType stNew = ((ISourcingType) ct.getInstance()).sourcesUpdated(flatSources, 1);
                additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, persistable, "customTypeInstance", stNew, localizedMessages));
            }
        } else if(persistable instanceof SourcingData && propertyName.equals("customTypeInstance")) {
            if(((SourcingData) persistable).getCustomTypeInstance() instanceof AbstractSourcingTypeMultipleParametrized &&
                    newValue instanceof AbstractSourcingTypeMultipleParametrized stNew) {
                // find all experiments which includes this persistable with old sourcing inside
                List<VariationExperimentData> experiments = experimentManager.getRunConfigurationsIncludeRuns(scenario, ExperimentType.VARIATION).stream()
                        .map(experiment -> (VariationExperimentData) experiment).toList();
                experiments.forEach(e -> {
                    List<Variation<?>> toUpdate = e.getVariations().stream()
                            .filter(v -> v.getAccessor() instanceof AbstractPersistableAccessor)
                            .filter(v -> persistable == ((AbstractPersistableAccessor) v.getAccessor()).getObject())
                            .collect(Collectors.toList());

                    for (Variation variation : toUpdate) {
                        int index = e.getVariations().indexOf(variation);
                        // migrate overridden sourcing variation to new
                        SourcingSplitVariator variator = new SourcingSplitVariator();
                        Map<FacilityData, SourcingSplitVariatorEntry> newEntriesMap = new HashMap<>();
                        // may be overridden by old values
                        for (SiteNumberEntry entry : stNew.getEntries()) {
                            SourcingSplitVariatorEntry newEntry = new SourcingSplitVariatorEntry(
                                    entry.getSite(), entry.getRatio(), entry.getRatio(), 1);
                            variator.getEntries().add(newEntry);
                            newEntriesMap.put(newEntry.getSource(), newEntry);
                        }

                        // flow old configuration for entries from old to new (for some sources same as old some others old (different))
                        for (SourcingSplitVariatorEntry oldEntry : ((SourcingSplitVariator)variation.getVariator()).getEntries()) {
                            SourcingSplitVariatorEntry newEntry = newEntriesMap.get(oldEntry.getSource());
                            if (newEntry != null) {
                                newEntry.setMin(oldEntry.getMin());
                                newEntry.setMax(oldEntry.getMax());
                                newEntry.setStep(oldEntry.getStep());
                            }
                        }

                        Variation<Double> newVariation = new Variation<>(variation.getAccessor(), (IVariator<Double>) variator);

                        additionalCommands.add(
                                experimentManager.createSetElementCommand(e, "variations", newVariation, index));
                    }
                });
            }
        } else if(persistable instanceof FacilityGroup && (propertyName.equals("sites") || propertyName.equals("suppliers")) ) {
            FacilityGroup group = (FacilityGroup)persistable;
            // find all sourcing backed by group
            for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                Collection<IFacilityGroup> groups = PersistableUtilities.getAllFacilityGroups(d.getSources());
                if(((ISourcingType) d.getCustomTypeInstance()).hasSourceReference()) {
                    if(groups.remove(group)) {
                        // migrate groups in sourcing to sites
                        Set<ISourceData> newSources = new HashSet<>(PersistableUtilities.getFlatSourcesList(groups));
                        for(ISourceData source : d.getSources()) {
                            if(!source.isGroup()) {
                                newSources.add(source);
                            }
                        }
                        // update sources
                        newSources.addAll((List<ISourceData>)newValue);
                        newSources.addAll(propertyName.equals("sites") ? group.getSuppliers() : group.getSites());
                        ISourcingType t = ((ISourcingType) d.getCustomTypeInstance()).sourcesUpdated(newSources, 0);
                        additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, d, "customTypeInstance", t, localizedMessages));
                    }
                }
            }
        }

    }

    /**
     * Wraps the add in an AddPersistableCommand with a table change model when the class has table
     * metadata and a facility model for a Location, whose id may still be null for a new object.
     * Follow-ups from processAddPersistable run after the add inside one CompoundCommand; without
     * follow-ups the add is returned alone.
     */
    public <T extends IPersistable> ICommand createAddPersistableCommand(String commandUUID, Scenario scenario, T persistable,
                                                                         String tableId, LocalizedMessages localizedMessages) {
        AddPersistableCommand<T> addPersistableCommand = new AddPersistableCommand<>(commandUUID, scenario,
                persistable, this, scenarioManager, localizedMessages);

        // Unlike createSimpleSetCommand, a missing table entry is allowed here; it only leaves out
        // the table change model.
        PersistableTableData<T> tableData = tableManager.getTableData(scenario.getType(), persistable.getClass());

        // Adding a period changes the scenario's time layout, so the command flags a scenario
        // change.
        if(persistable instanceof ATimePeriod) {
            addPersistableCommand.setNeedNotifyScenarioChanged();
        }

        if(tableData != null) {
            addPersistableCommand.addChangeModel(
                    ChangeModel.builder()
                            .projectId(scenario.getProjectId())
                            .scenarioId(scenario.getId())
                            .tableId(tableData.getId())
                            .type("table-data")
                            .build());
        }

        if(persistable instanceof Location) {
            addPersistableCommand.addChangeModel(ChangeModel.builder()
                    .projectId(scenario.getProjectId())
                    .scenarioId(scenario.getId())
                    .facilityId(persistable.getId() != null ? persistable.getId() : null)
                    .type("facility")
                    .build());
        }

        // Follow-ups may mutate the new object before any command runs, as processAddPersistable
        // does for facilities.
        List<ICommand> additionalCommands = new LinkedList<>();
        processAddPersistable(commandUUID, scenario, persistable, additionalCommands, tableId, localizedMessages);

        if(additionalCommands.isEmpty()) {
            return addPersistableCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            command.addCommand(addPersistableCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * A new group gets a nested add for its group location. A new facility gets a fresh Location
     * at 0,0 named after it and the default icon for its facility type, both set on the object
     * now, before any command runs; the Location is added by a nested command. New sites and
     * suppliers also join the sources of sourcings that use the all-sites or all-suppliers group.
     */
    private <T extends IPersistable> void processAddPersistable(String commandUUID, Scenario scenario, T persistable,
                                                                List<ICommand> additionalCommands, String tableId, LocalizedMessages localizedMessages) {
        // The nested command goes through createAddPersistableCommand, so the group location gets
        // its own change models and follow-ups.
        if(persistable instanceof FacilityGroup) {
            // put default location for group
            additionalCommands.add(createAddPersistableCommand(commandUUID, scenario, ((FacilityGroup)persistable).getGroupLocation(), tableId, localizedMessages));
        }

        // Any location the facility already had is replaced here, unlike generateDefaultLocation,
        // which keeps it.
        if (persistable instanceof FacilityData<?> facilityData) {
            // put default location
            Location location = new Location(scenario);
            location.setLatitude(0);
            location.setLongitude(0);
            location.setName(facilityData.getName() + " " + localizedMessages.getMessage(Messages.NameGenerator_location));
            facilityData.setLocation(location);

            // initial facility icon by default
            facilityData.setIcon(iconManager.getDefaultIcon(facilityData.getFacilityType(), scenario.getProjectId()));

            // The location is added after the facility's add, as its command comes later in the
            // compound.
            additionalCommands.add(createAddPersistableCommand(commandUUID, scenario, location, tableId, localizedMessages));

            // Only sourcings that refer to sources and list the global group itself, not a group
            // containing it, get the new member.
            if(persistable instanceof SiteData) {
                // find all sourcing backed by group
                for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                    ISourcingType type = (ISourcingType) d.getCustomTypeInstance();
                    // contains checks the raw sources, while the update below uses the flat list
                    // with the new site appended.
                    if(type.hasSourceReference() && d.getSources().contains(scenario.getAllSitesGroup())) {
                        // The new site is added to the list that getFlatSources returns before
                        // that list is passed to sourcesUpdated.
                        List<ISourceData> sources = d.getFlatSources();
                        sources.add((SiteData)persistable);

                        additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, d, "customTypeInstance", type.sourcesUpdated(sources, 0), localizedMessages));
                    }
                }
            } else if(persistable instanceof SupplierData) {
                // find all sourcing backed by group
                for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                    ISourcingType type = (ISourcingType) d.getCustomTypeInstance();
                    if(type.hasSourceReference() && d.getSources().contains(scenario.getAllSuppliersGroup())) {
                        List<ISourceData> sources = d.getFlatSources();
                        sources.add((SupplierData)persistable);

                        additionalCommands.add(createSetCommand(commandUUID, tableId, scenario, d, "customTypeInstance", type.sourcesUpdated(sources, 0), localizedMessages));
                    }
                }
            }
        }
    }

    /**
     * Adds the group's location outside any command; used by addPersistables when
     * saveGroupLocation is set.
     */
    private void addGroupLocation(Scenario scenario, FacilityGroup persistable) {
        addPersistableImpl(scenario, persistable.getGroupLocation());
    }

    /**
     * Used by addPersistables outside any command. A facility without a location gets one at 0,0
     * named after the facility with the localized location suffix, linked to the facility and
     * added to the scenario, and saved when the scenario is stored. A facility that already has a
     * location is left unchanged.
     */
    private void generateDefaultLocation(Scenario scenario, FacilityData<?> facilityData, LocalizedMessages localizedMessages) {
        if(facilityData.getLocation() == null) {
            Location location = new Location(scenario);
            location.setLatitude(0);
            location.setLongitude(0);
            location.setName(facilityData.getName() + " " + localizedMessages.getMessage(Messages.NameGenerator_location));
            facilityData.setLocation(location);
            addPersistableImpl(scenario, location);
        }
    }

    /**
     * Removes directly, without commands or dependency fixes. Empty input returns at once;
     * otherwise each exact runtime class is handled separately. existingScenario decides whether
     * repository rows are deleted as well as in-memory entries.
     */
    public <T extends IPersistable> void removePersistables(Scenario scenario, Collection<T> persistables, boolean existingScenario, LocalizedMessages localizedMessages) {
        if(persistables.isEmpty()) {
            return;
        }

        // Grouping by class lets each call use a single repository and scenario list.
        persistables.stream().collect(Collectors.groupingBy(IPersistable::getClass)).values().forEach(
                persistablesOfOneClass ->
                        removePersistablesOfOneClass(scenario, existingScenario, persistablesOfOneClass, localizedMessages)
        );

    }

    /**
     * The first element's class picks the repository and list; removePersistables guarantees all
     * elements share it.
     */
    private <T extends IPersistable> void removePersistablesOfOneClass(Scenario scenario, boolean existingScenario, List<T> persistablesOfOneClass, LocalizedMessages localizedMessages) {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) persistablesOfOneClass.iterator().next().getClass();

        // Groups take their group locations with them: those are removed first by a recursive call
        // whose list holds GroupLocation objects only.
        if(cls.equals(FacilityGroup.class)) {
            List<GroupLocation> groups = new ArrayList<>();
            for(IPersistable persistable : persistablesOfOneClass) {
                groups.add(((FacilityGroup) persistable).getGroupLocation());
            }
            removePersistablesOfOneClass(scenario, existingScenario, groups, localizedMessages);
        }

        // With existingScenario false only the in-memory list changes, for scenarios that aren't
        // stored yet.
        if(existingScenario) {
            List<Long> idList = persistablesOfOneClass.stream().map(IModelObject::getId).collect(Collectors.toList());
            int idListSize = idList.size();

            PersistableRepository<T> repository = persistableRepositoryProvider.getRepository(cls);

            // Ids are deleted in slices of at most Short.MAX_VALUE, 32767. Example: 70000 ids give
            // three calls with 32767, 32767 and 4466 ids.
            final short batchSize = Short.MAX_VALUE;
            for (int i = 0; i < idListSize; i += batchSize) {
                repository.deleteWithIdInList(idList.subList(i, Math.min(i + batchSize, idListSize)));
            }
        }

        // Built after the deletes; null ids end up in the set as a single null, which the test
        // below never uses.
        Set<Long> ids = persistablesOfOneClass.stream().map(IModelObject::getId).collect(Collectors.toSet());

        // Matching is by id, so any other instance carrying a removed id is dropped as well. An
        // entry whose id is null is dropped only when it is one of the requested instances.
        getEditableList(scenario, cls).removeIf(p -> {
            Long id = p.getId();
            return null == id ? persistablesOfOneClass.stream().anyMatch(r -> r == p) : ids.contains(id);
        });
    }

    /**
     * Single-object form of removePersistables.
     */
    public <T extends IPersistable> void removePersistable(Scenario scenario, T persistable, boolean existingScenario, LocalizedMessages localizedMessages) {
        removePersistables(scenario, Collections.singleton(persistable), existingScenario, localizedMessages);
    }

    /**
     * Same as the overload below with no externalValueProducer.
     */
    public <T extends IPersistable> ICommand createRemovePersistablesCommand(String commandUUID, Scenario scenario, Collection<T> elements, LocalizedMessages localizedMessages) {
        return createRemovePersistablesCommand(commandUUID, scenario, elements, localizedMessages, null);
    }

    /**
     * Command to remove persistable
     *
     * @param commandUUID commandUUID
     * @param scenario the scenario that we delete it from direct
     * @param elements entities that we want to delete
     * @param externalValueProducer override getPersistables for private logic
     *                              used for getting persistables from other scenario with parents
     * @return command
     */
    public <T extends IPersistable> ICommand createRemovePersistablesCommand(String commandUUID, Scenario scenario, Collection<T> elements,
                                                                             LocalizedMessages localizedMessages, Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
        // Objects owned by scenario are removed for real, one RemovePersistablesCommand per exact
        // class; objects from other scenarios are only marked excluded here. Dependency fixes go
        // around them: before-commands at the front, after-commands at the end. Example: removing
        // an owned customer C and an inherited DC D gives before-commands, remove C, remove C's
        // demands, exclude D, then after-commands.
        CompoundCommand command = new CompoundCommand();

        // Ownership is decided by scenario id, with Objects.equals so that null ids compare
        // safely.
        List<T> removedElements = elements.stream()
                .filter(p -> Objects.equals(p.getScenario().getId(), scenario.getId()))
                .collect(Collectors.toList());
        if(!removedElements.isEmpty()) {
            // One removal command per exact runtime class, since the command and its table change
            // model work per class.
            Map<?, List<T>> collect = removedElements.stream().collect(Collectors.groupingBy(IPersistable::getClass));

            collect.values().forEach(
                    persistablesOfOneClass -> {
                        RemovePersistablesCommand<T> removePersistablesCommand = new RemovePersistablesCommand<>(commandUUID, scenario.getId(),
                                persistablesOfOneClass, this, scenarioManager, localizedMessages);

                        T removingElementType = persistablesOfOneClass.get(0);

                        // tableData may be null here; the change model then carries a null table
                        // id.
                        PersistableTableData<T> tableData = tableManager.getTableData(scenario.getType(), removingElementType.getClass());

                        removePersistablesCommand.addChangeModel(ChangeModel.builder()
                                .projectId(scenario.getProjectId())
                                .scenarioId(scenario.getId())
                                .tableId(tableData != null ? tableData.getId() : null)
                                .type("table-data")
                                .build());

                        // A removed Location gets a facility model without a facility id.
                        if(removingElementType instanceof Location) {
                            removePersistablesCommand.addChangeModel(ChangeModel.builder()
                                    .projectId(scenario.getProjectId())
                                    .scenarioId(scenario.getId())
                                    .type("facility")
                                    .build());
                        }

                        // A removed facility's model carries the facility's own id, while the set
                        // path uses its location's id.
                        if(removingElementType instanceof FacilityData<?>) {
                            removePersistablesCommand.addChangeModel(ChangeModel.builder()
                                    .projectId(scenario.getProjectId())
                                    .scenarioId(scenario.getId())
                                    .facilityId(removingElementType.getId())
                                    .type("facility")
                                    .build());
                        }

                        if(removingElementType instanceof ATimePeriod) {
                            removePersistablesCommand.setNeedNotifyScenarioChanged();
                        }

                        command.addCommand(removePersistablesCommand);

                        // Removing customers cascades to their demands: every DemandData in this
                        // scenario or its parents whose customerData id matches a removed customer
                        // is removed by a nested command with its own dependency fixes. Demands
                        // from a parent scenario are only marked excluded by that nested call.
                        if(removingElementType instanceof CustomerData) {
                            // Demands are compared by customer id, not identity, so a customer
                            // reached through another instance with the same id still matches.
                            List<DemandData> allDemandsInScenario = getPersistables(scenario, true, DemandData.class);
                            Set<DemandData> demandToDelete = new HashSet<>();

                            persistablesOfOneClass.forEach(p -> {
                                List<DemandData> demand = allDemandsInScenario.stream()
                                        .filter(d -> d.getCustomerData() != null)
                                        .filter(d -> Objects.equals(p.getId(), d.getCustomerData().getId()))
                                        .collect(Collectors.toList());

                                if (!demand.isEmpty()) {
                                    demandToDelete.addAll(demand);
                                }
                            });

                            if (!demandToDelete.isEmpty()) {
                                // The nested command is added right after the customer removal,
                                // before the exclusions and after-commands of this call.
                                ICommand demandCommand = createRemovePersistablesCommand(commandUUID, scenario, demandToDelete, localizedMessages);
                                command.addCommand(demandCommand);
                            }
                        }
                    }
            );
        }

        // Inherited objects stay in their own scenario; here they're marked Exclude with a simple
        // set, so no follow-ups are added for the exclusion itself.
        elements.stream()
                .filter(p -> !Objects.equals(p.getScenario().getId(), scenario.getId()))
                .forEach(
                        p -> command.addCommand(commonManager.createSimpleSetCommand(p, "inclusionType", InclusionType.Exclude))
                );

        // Dependency fixes come in two lists so that some can run before the removals and the rest
        // after.
        List<ICommand> beforeCommands = new LinkedList<>();
        List<ICommand> afterCommands = new LinkedList<>();

        // The fixes see every element, owned or inherited, so references in this scenario to an
        // excluded object are cleared as well.
        processRemovePersistable(commandUUID, scenario, elements, beforeCommands, afterCommands, localizedMessages, externalValueProducer);

        // Index 0 places the before-commands ahead of all removals; they hold the parameter
        // clean-ups from removePersistableDependencies.
        command.addCommands(0,beforeCommands);
        // After-commands run after every removal and exclusion above.
        command.addCommands(afterCommands);

        return command;
    }

    /**
     * Builds the commands that keep other objects valid after a removal: single references,
     * collection memberships, experiment variations and variator values, then fixes picked by the
     * removed type. Type-specific fixes are chosen by the first element alone, and an empty
     * collection gets none of them.
     */
    @SuppressWarnings("unchecked")
    private <T extends IPersistable> void processRemovePersistable(String commandUUID, Scenario scenario, Collection<T> persistables,
                                                                   List<ICommand> beforeCommands, List<ICommand> afterCommands, LocalizedMessages localizedMessages,
                                                                   Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
        // Single references and parameter entities are handled first; the oneToMany calls below
        // only strip collection members.
        removePersistableDependencies(scenario, persistables, beforeCommands, afterCommands, externalValueProducer);

        // Each oneToMany call removes the removed objects that fit the first class from the named
        // collection of every object of the second class in this scenario. Example: removing
        // customer C drops C from every FacilityGroup's customers list.
        oneToMany(CustomerData.class, FacilityGroup.class, "customers", scenario, persistables, afterCommands);
        oneToMany(FacilityGroup.class, FacilityGroup.class, "groups", scenario, persistables, afterCommands);

        oneToMany(SiteData.class, FacilityGroup.class, "sites", scenario, persistables, afterCommands);
        oneToMany(SupplierData.class, FacilityGroup.class, "suppliers", scenario, persistables, afterCommands);

        // Locations leave location lists, products leave product groups, and any product leaves
        // the vehicle types that list it.
        oneToMany(Location.class, LocationList.class, "list", scenario, persistables, afterCommands);

        oneToMany(Product.class, ProductGroup.class, "list", scenario, persistables, afterCommands);

        oneToMany(AProduct.class, VehicleType.class, "availableProducts", scenario, persistables, afterCommands);

        oneToMany(TimePeriod.class, TimePeriodGroup.class, "list", scenario, persistables, afterCommands);

        // Sources leave the raw sources lists here; sourcing instances are rebuilt separately in
        // the facility and group branches below.
        oneToMany(ISourceData.class, SourcingData.class, "sources", scenario, persistables, afterCommands);

        oneToMany(VehicleType.class, LinearFlowConstraint.class, "vehicleTypes", scenario, persistables, afterCommands);

        // Facilities leave accounts, products leave suppliers' product lists and destinations
        // leave shipping policies.
        oneToMany(AFacilityData.class, AccountData.class, "facilities", scenario, persistables, afterCommands);

        oneToMany(AProduct.class, SupplierData.class, "products", scenario, persistables, afterCommands);

        // Variation experiments are read once, runs included, and used by the three passes below.
        oneToMany(IDestinationData.class, ShippingPolicy.class, "destinations", scenario, persistables, afterCommands);


        // The cast assumes every VARIATION run configuration is a VariationExperimentData.
        List<VariationExperimentData> variationRCs = experimentManager.getRunConfigurationsIncludeRuns(scenario, ExperimentType.VARIATION)
                .stream().map(e -> (VariationExperimentData)e).collect(Collectors.toList());
        // variation accessor
        variationRCs.forEach(e -> {
            // A variation whose accessor targets a removed object is removed entirely from its
            // experiment.
            List<Variation<?>> toRemove = e.getVariations().stream()
                    .filter(v -> v.getAccessor() instanceof AbstractPersistableAccessor)
                    .filter(v -> persistables.contains(((AbstractPersistableAccessor) v.getAccessor()).getObject()))
                    .collect(Collectors.toList());

            if(!toRemove.isEmpty()) {
                afterCommands.add(new RemoveFromCollectionCommand(entityManager, e, "variations", toRemove));
            }
        });

        // variation variations
        variationRCs.stream().flatMap(e -> e.getVariations().stream()).map(Variation::getVariator)
                .filter(v -> v instanceof LinkListVariator).map(v -> (LinkListVariator)v).forEach(
                    v -> {
                        // Values of link-list variators that point at removed objects are removed
                        // from those variators, while the variation itself stays.
                        List<IPersistable> removed = v.getValues().stream().filter(persistables::contains).collect(Collectors.toList());
                        if(!removed.isEmpty()) {
                            afterCommands.add(new RemoveFromCollectionCommand(entityManager, v, "values", removed));
                        }
                    }
                );
        // Same clean-up for multiple link-list variators.
        variationRCs.stream().flatMap(e -> e.getVariations().stream()).map(Variation::getVariator)
                .filter(v -> v instanceof MultipleLinkListVariator).map(v -> (MultipleLinkListVariator)v).forEach(
                        v -> {
                            List<IPersistable> removed = v.getValues().stream().filter(persistables::contains).collect(Collectors.toList());
                            if(!removed.isEmpty()) {
                                afterCommands.add(new RemoveFromCollectionCommand(entityManager, v, "values", removed));
                            }
                        }
                );

        // The first element decides which of the type-specific blocks below run; empty input gives
        // null, which matches none of them.
        IPersistable persistable = persistables.iterator().hasNext() ? persistables.iterator().next() : null;

        // Removed destinations leave the destination lists of GFA and GFA_WITH_ROADS experiments,
        // runs included.
        if(persistable instanceof IDestinationData) {
            experimentManager.getRunConfigurationsIncludeRuns(scenario, ExperimentType.GFA)
                    .forEach(e -> {
                        List<IDestinationData> removed = ((GFAData) e).getDestinations().stream()
                                .filter(persistables::contains).collect(Collectors.toList());

                        if(!removed.isEmpty()) {
                            afterCommands.add(new RemoveFromCollectionCommand(entityManager, e, "destinations", removed));
                        }
                    });

            // This cast is to AGFAData rather than GFAData, so it accepts any GFA-with-roads
            // configuration of that base class.
            experimentManager.getRunConfigurationsIncludeRuns(scenario, ExperimentType.GFA_WITH_ROADS)
                    .forEach(e -> {
                        List<IDestinationData> removed = ((AGFAData) e).getDestinations().stream()
                                .filter(persistables::contains).collect(Collectors.toList());

                        if(!removed.isEmpty()) {
                            afterCommands.add(new RemoveFromCollectionCommand(entityManager, e, "destinations", removed));
                        }
                    });
        }

        // Removing groups also removes their group locations through a nested removal command with
        // its own fixes.
        if(persistable instanceof FacilityGroup) {
            afterCommands.add(createRemovePersistablesCommand(commandUUID, scenario,
                    persistables.stream().map(p -> ((FacilityGroup) p).getGroupLocation()).collect(Collectors.toList()), localizedMessages));

            // Sourcings in this scenario and its parents that refer to sources are rebuilt when
            // their raw sources list this group; the remaining sources are flattened first.
            for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                if(d.getCustomTypeInstance() != null && ((ISourcingType) d.getCustomTypeInstance()).hasSourceReference()) {
                    Set<ISourceData> newSources = new HashSet<>(d.getSources());
                    // remove tests the first element of the collection only.
                    if(newSources.remove(persistable)) {
                        ISourcingType t = ((ISourcingType) d.getCustomTypeInstance()).sourcesUpdated(PersistableUtilities.getFlatSourcesList(newSources), 0);
                        afterCommands.add(createSetCommand(scenario, d, "customTypeInstance", t));
                    }
                }
            }
        }

        // Facilities take their auto-named locations along: a location goes when it serves one
        // facility and its name equals that facility's name, a space and the localized location
        // suffix. Example: facility "A" with a location named "A" plus the suffix removes the
        // location too; a renamed or shared location stays.
        if (persistable instanceof FacilityData) {
            // getValue is used, so a location changed through a modification in this scenario is
            // the one checked.
            List<Location> locationsToRemove = persistables.stream()
                    .map(p -> (Location) getValue(scenario, p, PROPERTY_NAME_LOCATION))
                    .filter(l -> l != null && l.getFacilitiesCount() == 1)
                    .filter(l -> {
                        String oldFacilityName = getValue(scenario,
                                l.getFacilities().iterator().next(), "name");

                        String locationName = getValue(scenario, l, "name");
                        // The facility is taken from the location's own facility list, so the name
                        // is compared with whichever facility that list holds.
                        return locationName.equals(oldFacilityName + " " + localizedMessages.getMessage(Messages.NameGenerator_location));
                    }).collect(Collectors.toList());

            if(!locationsToRemove.isEmpty()) {
                afterCommands.add(createRemovePersistablesCommand(commandUUID, scenario, locationsToRemove, localizedMessages));
            }

            // Unlike the group branch, flat sources are compared, so a facility that a sourcing
            // reaches only through a group is removed from it too.
            for(SourcingData d : scenario.getPersistables(true, SourcingData.class)) {
                // Sourcings whose custom type isn't resolved are skipped, as their instance isn't
                // read.
                if (d.getCustomType().isResolved() && ((ISourcingType) d.getCustomTypeInstance()).hasSourceReference()) {
                    Set<ISourceData> newSources = new HashSet<>(d.getFlatSources());
                    if(newSources.removeAll(persistables)) {
                        ISourcingType t = ((ISourcingType) d.getCustomTypeInstance()).sourcesUpdated(newSources, 0);
                        afterCommands.add(createSetCommand(scenario, d, "customTypeInstance", t));
                    }
                }
            }

            // custom type shipping schedule
            for(ShippingPolicy policy : scenario.getPersistables(true, ShippingPolicy.class)) {
                // The schedule is copied row by row into a new instance, leaving the old one
                // untouched until the command runs. Rows whose destination was removed stay in
                // place with a null destination. Example: rows to F1 and to F2 with F1 removed
                // become a row to null and a row to F2.
                if(policy.getCustomTypeInstance() instanceof ShippingPolicySchedule) {
                    ShippingPolicySchedule schedule = (ShippingPolicySchedule)policy.getCustomTypeInstance();
                    // A new instance is set even though only some rows change, and only when at
                    // least one row matched.
                    ShippingPolicySchedule newSchedule = new ShippingPolicySchedule();
                    boolean found = false;
                    for (int i = 0; i < schedule.getScheduleRows().size(); i++) {
                        Schedule row = schedule.getScheduleRows().get(i);
                        Schedule newRow = new Schedule(row);
                        newSchedule.getScheduleRows().add(newRow);
                        // Each row is copied with Schedule's copy constructor before the
                        // destination is cleared on the copy.
                        if (persistables.contains(row.getDestination())) {
                            found = true;
                            newRow.setDestination(null);
                        }
                    }

                    if (found) {
                        afterCommands.add(createSetCommand(scenario, policy, "customTypeInstance", newSchedule));
                    }
                }
            }

            // Milk runs drop their destination entries that point at removed facilities; the
            // shortened list is set as a new list.
            for(MilkRunData milkRunData : scenario.getPersistables(true, MilkRunData.class)) {
                List<MilkRunDestination> toRemove = milkRunData.getMilkRunDestinations().stream()
                        .filter(c -> persistables.contains(c.getDestination()))
                        .toList();
                if(!toRemove.isEmpty()) {
                    List<MilkRunDestination> newList = new ArrayList<>(milkRunData.getMilkRunDestinations());
                    newList.removeAll(toRemove);
                    afterCommands.add(commonManager.createSetCommand(milkRunData, "milkRunDestinations", newList));
                }
            }
        }

        // Products are removed from initial shipments' product lines, BOM components and
        // sub-products, schedule rows, where the product is set to null, and factories' product
        // priorities.
        if (persistable instanceof Product) {
            // Initial shipments, BOMs and factories are read from this scenario only, while
            // schedules below are also searched in parent scenarios.
            for(InitialShipment sh : getPersistables(scenario, InitialShipment.class)) {
                List<ProductQuantityDate> toRemove = sh.getProducts().stream()
                        .filter(pqd -> persistables.contains(pqd.getProduct())).collect(Collectors.toList());
                if(!toRemove.isEmpty()) {
                    List<ProductQuantityDate> newList = new ArrayList<>(sh.getProducts());
                    newList.removeAll(toRemove);
                    afterCommands.add(commonManager.createSetCommand(sh, "products", newList));
                }
            }

            // Components and sub-products are handled separately, so one BOM can get two commands.
            for(BOM bom : getPersistables(scenario, BOM.class) ) {
                List<BOMString> toRemove = bom.getComponents().stream()
                        .filter(c -> persistables.contains(c.getProduct()))
                        .collect(Collectors.toList());
                if(!toRemove.isEmpty()) {
                    List<BOMString> newList = new ArrayList<>(bom.getComponents());
                    newList.removeAll(toRemove);
                    afterCommands.add(commonManager.createSetCommand(bom, "components", newList));
                }
                // Sub-products use the same product test as components.
                List<BOMString> subProductsToRemove = bom.getSubProducts().stream()
                        .filter(c -> persistables.contains(c.getProduct()))
                        .collect(Collectors.toList());
                if(!subProductsToRemove.isEmpty()) {
                    List<BOMString> newList = new ArrayList<>(bom.getSubProducts());
                    newList.removeAll(subProductsToRemove);
                    afterCommands.add(commonManager.createSetCommand(bom, "subProducts", newList));
                }
            }

            // custom type shipping schedule
            for(ShippingPolicy policy : scenario.getPersistables(true, ShippingPolicy.class)) {
                // Same row-copy approach as for destinations, with the product cleared and the row
                // kept.
                if(policy.getCustomTypeInstance() instanceof ShippingPolicySchedule) {
                    ShippingPolicySchedule schedule = (ShippingPolicySchedule)policy.getCustomTypeInstance();
                    ShippingPolicySchedule newSchedule = new ShippingPolicySchedule();
                    boolean found = false;
                    for (int i = 0; i < schedule.getScheduleRows().size(); i++) {
                        Schedule row = schedule.getScheduleRows().get(i);
                        Schedule newRow = new Schedule(row);
                        newSchedule.getScheduleRows().add(newRow);
                        if(persistables.contains(row.getProduct())) {
                            found = true;
                            newRow.setProduct(null);
                        }
                    }

                    if(found) {
                        afterCommands.add(createSetCommand(scenario, policy, "customTypeInstance", newSchedule));
                    }
                }
            }

            // Priorities are compared by identity with the first removed object, and a new list
            // without them is set.
            for (FactoryData factoryData : getPersistables(scenario, FactoryData.class)) {
                boolean isNeedToRemove = factoryData.getProductPriorities().stream().anyMatch(priority -> priority.getProduct() == persistable);

                if (isNeedToRemove) {
                    List<ProductPriority> newList = new ArrayList<>(factoryData.getProductPriorities());
                    newList.removeIf(priority -> priority.getProduct() == persistable);
                    afterCommands.add(commonManager.createSetCommand(factoryData, "productPriorities", newList));
                }
            }
        }

        // The remaining periods are sorted and linked again so that each ends the day before the
        // next one starts. Example: starts on days 1, 11 and 21 with the middle period removed;
        // the first period now ends on day 20. Run configurations that start or end in a removed
        // period lose that reference.
        if (persistable instanceof TimePeriod) {
            // The removed periods are dropped from the sorted list before the end dates are
            // recomputed.
            List<TimePeriod> allPeriods = scenario.getSortedPeriods();
            allPeriods.removeAll(persistables);
            // fix dates between of periods
            for(int i = 0; i < allPeriods.size() - 1; i++) {
                afterCommands.add(createSetCommand(scenario, allPeriods.get(i),
                        "endDate", allPeriods.get(i + 1).getStartDate().minusDays(1)));
            }
            // Run configurations are fetched with the flag set to true; matching start and end
            // periods are set to null with simple commands.
            experimentManager.getRunConfigurations(scenario, true)
                    .forEach(rc -> {
                        if(persistables.contains(rc.getStartPeriod())) {
                            afterCommands.add(commonManager.createSetCommand(rc, "startPeriod", null));
                        }
                        if(persistables.contains(rc.getEndPeriod())) {
                            afterCommands.add(commonManager.createSetCommand(rc, "endPeriod", null));
                        }
                    });
        }

        // Members whose variable was removed are dropped from linear expressions, keeping the rhs
        // type: the lhs and rhs of each constraint that isn't itself removed, and the expression
        // of every expression holder. A command is added only when at least one member was
        // dropped. Example: an lhs of 2·x + 3·y with y removed becomes 2·x.
        if(persistable instanceof IPossiblyLinearExpression) {
            // Constraints being removed are left out, as no fix is needed for them.
            List<LinearCustomConstraint> lccs = scenario.getPersistables(true, LinearCustomConstraint.class).stream()
                    .filter(p -> !persistables.contains(p))
                    .collect(Collectors.toList());
            // fix all linear constraints (lhs)
            for(LinearCustomConstraint lcc : lccs) {
                if(lcc.getLhs() != null) {
                    // The new list starts as a copy, and the loop removes matching members from
                    // the copy, not from the live expression.
                    List<LEMember> newMembers = new ArrayList<>(lcc.getLhs().getMembers());
                    for(LEMember m : lcc.getLhs().getMembers()) {
                        if(persistables.contains(m.getVar())) {
                            newMembers.remove(m);
                        }
                    }
                    // A shorter list means something matched; only then is a new LinearExpression
                    // built and set.
                    if(newMembers.size() < lcc.getLhs().getMembers().size()) {
                        LinearExpression le = new LinearExpression();
                        le.setRhsType(lcc.getLhs().getRhsType());
                        le.setMembers(newMembers);
                        afterCommands.add(createSetCommand(scenario, lcc, "lhs", le));
                    }
                }
                // The rhs is handled the same way, separately from the lhs.
                if(lcc.getRhs() != null) {
                    List<LEMember> newMembers = new ArrayList<>(lcc.getRhs().getMembers());
                    for(LEMember m : lcc.getRhs().getMembers()) {
                        if(persistables.contains(m.getVar())) {
                            newMembers.remove(m);
                        }
                    }
                    if(newMembers.size() < lcc.getRhs().getMembers().size()) {
                        LinearExpression le = new LinearExpression();
                        le.setRhsType(lcc.getRhs().getRhsType());
                        le.setMembers(newMembers);
                        afterCommands.add(createSetCommand(scenario, lcc, "rhs", le));
                    }
                }
            }
            // fix all linear ranges (unbounds option)
            List<IExpressionHolder> ranges = scenario.getPersistables(true, IExpressionHolder.class);
            // Expression holders aren't filtered against the removed objects, so a holder being
            // removed can get a fix as well.
            for(IExpressionHolder range : ranges) {
                if(range.getExpression() != null) {
                    List<LEMember> newMembers = new ArrayList<>(range.getExpression().getMembers());
                    for(LEMember m : range.getExpression().getMembers()) {
                        if(persistables.contains(m.getVar())) {
                            newMembers.remove(m);
                        }
                    }
                    if(newMembers.size() < range.getExpression().getMembers().size()) {
                        LinearExpression le = new LinearExpression();
                        le.setRhsType(range.getExpression().getRhsType());
                        le.setMembers(newMembers);
                        afterCommands.add(createSetCommand(scenario, range, "expression", le));
                    }
                }
            }
        }

        // Removed vehicle types leave the vehicle lists of routing and capacitated routing
        // experiments, vehicle selection priorities and facility gates.
        if(persistable instanceof VehicleType) {
            // Run configurations of both experiment types are streamed together, and the cast
            // assumes both extend ATransportOptimizationExperimentData.
            Stream.of(ExperimentType.VEHICLE_ROUTING_PROBLEM, ExperimentType.CAPACITATED_VEHICLE_ROUTING_PROBLEM)
                    .flatMap(t -> experimentManager.getRunConfigurationsIncludeRuns(scenario, t).stream())
                    .forEach(e -> {
                        List<VehicleType> removed = ((ATransportOptimizationExperimentData) e).getVehicleTypes().stream()
                                .filter(persistables::contains)
                                .collect(Collectors.toList());

                        if(!removed.isEmpty()) {
                            afterCommands.add(new RemoveFromCollectionCommand(entityManager, e, "vehicleTypes", removed));
                        }
                    });

            // Priorities are copied entry by entry; entries for a removed type stay in place with
            // a null vehicle type, as with schedule rows.
            for(PathSelectionMode mode : scenario.getPersistables(true, PathSelectionMode.class)) {
                if(mode.getCustomTypeInstance() instanceof VehicleSelectionPriority) {
                    VehicleSelectionPriority selection = (VehicleSelectionPriority)mode.getCustomTypeInstance();
                    VehicleSelectionPriority newSelection = new VehicleSelectionPriority();
                    boolean found = false;
                    for(int i = 0; i < selection.getPriorities().size(); i++) {
                        VehicleNumber vn = selection.getPriorities().get(i);
                        VehicleNumber newVN = new VehicleNumber(vn);
                        newSelection.getPriorities().add(newVN);
                        if(persistables.contains(vn.getVehicleType())) {
                            newVN.setVehicleType(null);
                            found = true;
                        }
                    }
                    if(found) {
                        afterCommands.add(createSetCommand(scenario, mode, "customTypeInstance", newSelection));
                    }
                }
            }

            // Facility gates are read from this scenario only and are checked against the first
            // removed object.
            for (FacilityGateData gateData : getPersistables(scenario, FacilityGateData.class)) {
                if (gateData.getVehicleTypes().contains(persistable)) {
                    List<VehicleType> newList = new ArrayList<>(gateData.getVehicleTypes());
                    newList.remove(persistable);
                    afterCommands.add(commonManager.createSetCommand(gateData, "vehicleTypes", newList));
                }
            }
        }

        // Removed changeover settings leave the production lines of this scenario that list them.
        if (persistable instanceof ChangeoverSetting) {
            for (ProductionLine productionLine : getPersistables(scenario, ProductionLine.class)) {
                if (productionLine.getChangeoverSettings().contains(persistable)) {
                    List<ChangeoverSetting> newList = new ArrayList<>(productionLine.getChangeoverSettings());
                    newList.remove(persistable);
                    afterCommands.add(commonManager.createSetCommand(productionLine, "changeoverSettings", newList));
                }
            }
        }
    }

    /**
     * For each removed object, every manyToOne line resets one single-valued reference: objects of
     * the second class whose property points at the object, provided the object fits the first
     * class. All of these go to afterCommands. After the loop, parameter entities pointing at
     * removed ids are cleaned in beforeCommands.
     */
    public <T extends IPersistable> void removePersistableDependencies(Scenario s, Collection<T> persistables, List<ICommand> beforeCommands,
                                                                       List<ICommand> afterCommands, Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
        // Objects are handled one at a time, so an object referencing two removed objects gets one
        // command per reference.
        persistables.forEach(p -> {

            // Example: removing product P resets the product of every ABatch in this scenario
            // whose product is P. The new value comes from manyToOne's default lookup.
            manyToOne(Product.class, ABatch.class, "product", s, p, afterCommands);
            manyToOne(ISourceData.class, ABatch.class, "source", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ABatch.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ABatch.class, "unit", s, p, afterCommands);
            manyToOne(ATimePeriod.class, ABatch.class, "period", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, ProductionBatch.class, "timeUnit", s, p, afterCommands);

            // A removed Location resets the location of the facilities that use it.
            manyToOne(Location.class, FacilityData.class, PROPERTY_NAME_LOCATION, s, p, afterCommands);

            manyToOne(MeasurementUnit.class, SiteData.class, "unit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, SiteData.class, "costsUnit", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, Product.class, "unit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, Product.class, "costUnit", s, p, afterCommands);

            // Groups referenced by asset constraints are reset the same way as single references,
            // under the "sites" property.
            manyToOne(IFacilityGroup.class, AssetsConstraint.class, "sites", s, p, afterCommands);
            manyToOne(ATimePeriod.class, AssetsConstraint.class, "timePeriod", s, p, afterCommands);

            manyToOne(Product.class, BOM.class, "endProduct", s, p, afterCommands);

            manyToOne(CustomerData.class, Event.class, "object", s, p, afterCommands);
            manyToOne(SiteData.class, Event.class, "object", s, p, afterCommands);
            // A removed event also clears it as the trigger of other events.
            manyToOne(Event.class, Event.class, "trigger", s, p, afterCommands);

            manyToOne(AFacilityData.class, AFacilityExpense.class, "facility", s, p, afterCommands);
            manyToOne(CustomerData.class, TimeWindow.class, "facility", s, p, afterCommands);
            manyToOne(SiteData.class, TimeWindow.class, "facility", s, p, afterCommands);
            manyToOne(SupplierData.class, TimeWindow.class, "facility", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, AFacilityExpense.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, AFacilityExpense.class, "timeUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, AFacilityExpense.class, "productUnit", s, p, afterCommands);

            manyToOne(ATimePeriod.class, AFacilityExpense.class, "timePeriod", s, p, afterCommands);

            manyToOne(AFacilityData.class, FacilityGateData.class, "facility", s, p, afterCommands);
            manyToOne(VehicleType.class, FacilityGateData.class, "vehicleType", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, FacilityGateData.class, "unit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, FacilityGateData.class, "timeUnit", s, p, afterCommands);

            manyToOne(ISourceData.class, LinearFlowConstraint.class, "source", s, p, afterCommands);

            // indicator constraint
            manyToOne(LinearRange.class, IndicatorConstraint.class, "ifRange", s, p, afterCommands);
            manyToOne(LinearRange.class, IndicatorConstraint.class, "thenRange", s, p, afterCommands);

            manyToOne(AProduct.class, LinearFlowConstraint.class, "products", s, p, afterCommands);
            manyToOne(IDestinationData.class, LinearFlowConstraint.class, "destination", s, p, afterCommands);
            manyToOne(ATimePeriod.class, LinearFlowConstraint.class, "timePeriod", s, p, afterCommands);

            manyToOne(ISourceData.class, LinearSiteConstraint.class, "site", s, p, afterCommands);
            manyToOne(AProduct.class, LinearSiteConstraint.class, "products", s, p, afterCommands);
            manyToOne(ATimePeriod.class, LinearSiteConstraint.class, "timePeriod", s, p, afterCommands);

            manyToOne(Product.class, MeasurementUnitsConversionRule.class, "product", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, MeasurementUnitsConversionRule.class, "unitTo", s, p, afterCommands);

            manyToOne(ISourceData.class, MilkRunData.class, "source", s, p, afterCommands);
            manyToOne(VehicleType.class, MilkRunData.class, "vehicleType", s, p, afterCommands);



            manyToOne(IDestinationData.class, OrderingRule.class, "destination", s, p, afterCommands);
            manyToOne(Product.class, OrderingRule.class, "product", s, p, afterCommands);

            manyToOne(ISourceData.class, PathSelectionMode.class, "from", s, p, afterCommands);
            manyToOne(IDestinationData.class, PathSelectionMode.class, "to", s, p, afterCommands);

            manyToOne(IFacilityData.class, ProcessingData.class, "facility", s, p, afterCommands);
            manyToOne(AProduct.class, ProcessingData.class, "product", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ProcessingData.class, "unit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ProcessingData.class, "valueUnit", s, p, afterCommands);

            manyToOne(ATimePeriod.class, ProcessingDataCost.class, "timePeriod", s, p, afterCommands);
            manyToOne(ATimePeriod.class, ProcessingDataCO2.class, "timePeriod", s, p, afterCommands);

            manyToOne(AFacilityData.class, SiteChangeState.class, "facilityData", s, p, afterCommands);
            manyToOne(TimePeriod.class, SiteChangeState.class, "period", s, p, afterCommands);

            manyToOne(IDestinationData.class, SourcingDataGFA.class, "destination", s, p, afterCommands);
            manyToOne(AProduct.class, SourcingDataGFA.class, "product", s, p, afterCommands);
            manyToOne(ISourceData.class, SourcingDataGFA.class, "source", s, p, afterCommands);
            manyToOne(ATimePeriod.class, SourcingDataGFA.class, "timePeriod", s, p, afterCommands);

            manyToOne(ISourceData.class, VehicleRestriction.class, "site", s, p, afterCommands);
            manyToOne(VehicleType.class, VehicleRestriction.class, "vehicleType", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, VehicleType.class, "capacityUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, VehicleType.class, "maxRoutingDistanceUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, VehicleType.class, "speedUnit", s, p, afterCommands);

            // Demand refers to its customer through any destination type, not only CustomerData.
            manyToOne(IDestinationData.class, DemandData.class, "customerData", s, p, afterCommands);
            manyToOne(AProduct.class, DemandData.class, "product", s, p, afterCommands);
            manyToOne(ATimePeriod.class, DemandData.class, "timePeriod", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, DemandData.class, "timeUnit", s, p, afterCommands);

            manyToOne(AFacilityData.class, DemandForecast.class, "facilityData", s, p, afterCommands);
            manyToOne(Product.class, DemandForecast.class, "product", s, p, afterCommands);
            manyToOne(ATimePeriod.class, DemandForecast.class, "timePeriod", s, p, afterCommands);

            manyToOne(ISourceData.class, InventoryPolicy.class, "site", s, p, afterCommands);
            manyToOne(AProduct.class, InventoryPolicy.class, "products", s, p, afterCommands);
            manyToOne(ATimePeriod.class, InventoryPolicy.class, "timePeriod", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, InventoryPolicy.class, "timeUnit", s, p, afterCommands);

            manyToOne(ALocation.class, PathData.class, "from", s, p, afterCommands);
            manyToOne(ALocation.class, PathData.class, "to", s, p, afterCommands);
            manyToOne(VehicleType.class, PathData.class, "vehicleType", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, PathData.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, PathData.class, "timeUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, PathData.class, "distanceUnit", s, p, afterCommands);
            manyToOne(ATimePeriod.class, PathData.class, "timePeriod", s, p, afterCommands);

            manyToOne(ALocation.class, Tariff.class, "from", s, p, afterCommands);
            manyToOne(ALocation.class, Tariff.class, "to", s, p, afterCommands);
            manyToOne(ATimePeriod.class, Tariff.class, "timePeriod", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, Tariff.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, Tariff.class, "productUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, DemandData.class, "costUnit", s, p, afterCommands);
            manyToOne(AProduct.class, Tariff.class, "product", s, p, afterCommands);

            manyToOne(ISourceData.class, ProductionPolicy.class, "site", s, p, afterCommands);
            manyToOne(Product.class, ProductionPolicy.class, "product", s, p, afterCommands);
            manyToOne(BOM.class, ProductionPolicy.class, "bom", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ProductionPolicy.class, "costUnit", s, p, afterCommands);
            manyToOne(ATimePeriod.class, ProductionPolicy.class, "timePeriod", s, p, afterCommands);

            manyToOne(IDestinationData.class, SourcingData.class, "destination", s, p, afterCommands);
            manyToOne(AProduct.class, SourcingData.class, "product", s, p, afterCommands);
            manyToOne(ATimePeriod.class, SourcingData.class, "timePeriod", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, LinearFlowConstraint.class, "productUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, LinearSiteConstraint.class, "productUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, LinearFlowConstraint.class, "distanceUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, LinearFlowConstraint.class, "timeUnit", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, AccountData.class, "cashUnit", s, p, afterCommands);

            manyToOne(ISourceData.class, CashFlow.class, "seller", s, p, afterCommands);
            manyToOne(IDestinationData.class, CashFlow.class, "buyer", s, p, afterCommands);
            manyToOne(AProduct.class, CashFlow.class, "product", s, p, afterCommands);
            manyToOne(ATimePeriod.class, CashFlow.class, "period", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, CashFlow.class, "timeUnit", s, p, afterCommands);

            manyToOne(AFacilityData.class, InitialOrder.class, "source", s, p, afterCommands);
            manyToOne(AFacilityData.class, InitialOrder.class, "destination", s, p, afterCommands);
            manyToOne(AProduct.class, InitialOrder.class, "product", s, p, afterCommands);

            manyToOne(AFacilityData.class, InitialShipment.class, "source", s, p, afterCommands);
            manyToOne(AFacilityData.class, InitialShipment.class, "destination", s, p, afterCommands);
            manyToOne(VehicleType.class, InitialShipment.class, "vehicleType", s, p, afterCommands);

            manyToOne(AFacilityData.class, InitialProduction.class, "factory", s, p, afterCommands);
            manyToOne(AProduct.class, InitialProduction.class, "product", s, p, afterCommands);

            manyToOne(AFacilityData.class, InitialStock.class, "site", s, p, afterCommands);
            manyToOne(AProduct.class, InitialStock.class, "product", s, p, afterCommands);

            // Initial events pointing at a removed event are reset as well.
            manyToOne(Event.class, InitialEvent.class, "event", s, p, afterCommands);

            manyToOne(AFacilityData.class, OperatingHours.class, "facility", s, p, afterCommands);

            manyToOne(ISourceData.class, ShippingPolicy.class, "source", s, p, afterCommands);
            manyToOne(VehicleType.class, ShippingPolicy.class, "vehicleType", s, p, afterCommands);
            manyToOne(ATimePeriod.class, ShippingPolicy.class, "timePeriod", s, p, afterCommands);
            manyToOne(AProduct.class, ShippingPolicy.class, "product", s, p, afterCommands);

            manyToOne(MeasurementUnit.class, VehicleRestriction.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, VehicleRestriction.class, "timeUnit", s, p, afterCommands);

            manyToOne(AFacilityData.class, ProductionLine.class, "factory", s, p, afterCommands);

            manyToOne(AProduct.class, ChangeoverSetting.class, "productFrom", s, p, afterCommands);
            manyToOne(AProduct.class, ChangeoverSetting.class, "productTo", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ChangeoverSetting.class, "costUnit", s, p, afterCommands);
            manyToOne(MeasurementUnit.class, ChangeoverSetting.class, "timeUnit", s, p, afterCommands);

            // RC statistics settings
            if(p instanceof MeasurementUnit) {
                // get all experiments configurations with this units and set defaults unit to appropriated field
                experimentManager.getRunConfigurations(s, true).stream()
                        .forEach(e -> {
                            // GFA settings
                            if(e instanceof AGFAData) {
                                // A removed measurement unit is also replaced in every run
                                // configuration that uses it, by the project's default unit of the
                                // matching type: Volume for product units, Distance, Currency and
                                // Time for distance, finance and time units, and Weight for the
                                // product unit of the last experiment kind. For GFA configurations
                                // the property is set on the configuration itself, and only the
                                // first matching unit is replaced.
                                if(e.getStatisticsSettings().getProductUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "productUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, s.getProjectId())));
                                } else if(e.getStatisticsSettings().getDistanceUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "distanceUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, s.getProjectId())));
                                }
                            }
                            // transport settings
                            else if(e instanceof ATransportOptimizationExperimentData) {
                                // Transport configurations can have both the distance and the
                                // finance unit reset, as the two checks are independent.
                                if(e.getStatisticsSettings().getDistanceUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "distanceUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, s.getProjectId())));
                                }
                                if(e.getStatisticsSettings().getFinancesUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "currencyUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, s.getProjectId())));
                                }
                            }
                            // veeroute settings
                            else if(e instanceof VeerouteExperimentData) {
                                // The route experiment settings hold their own units and are
                                // checked one by one, so several can be replaced at once.
                                if(((VeerouteExperimentData)e).getDistanceUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "distanceUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, s.getProjectId())));
                                }
                                if(((VeerouteExperimentData)e).getFinancesUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "currencyUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, s.getProjectId())));
                                }
                                if(((VeerouteExperimentData)e).getProductUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "productUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Weight, s.getProjectId())));
                                }
                                if(((VeerouteExperimentData)e).getTimeUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e, "timeUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, s.getProjectId())));
                                }
                            }

                            // statistics settings
                            if(e.getStatisticsSettings() != null) {
                                // The statistics settings are checked for every configuration that
                                // has them, after the kind-specific block; at most one unit is
                                // reset, the first match in the order product, distance, finances,
                                // time.
                                if(e.getStatisticsSettings().getProductUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e.getStatisticsSettings(), "productUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Volume, s.getProjectId())));
                                }
                                else if(e.getStatisticsSettings().getDistanceUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e.getStatisticsSettings(), "distanceUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Distance, s.getProjectId())));
                                }
                                else if(e.getStatisticsSettings().getFinancesUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e.getStatisticsSettings(), "financesUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Currency, s.getProjectId())));
                                }
                                else if(e.getStatisticsSettings().getTimeUnit() == p) {
                                    afterCommands.add(commonManager.createSetCommand(e.getStatisticsSettings(), "timeUnit",
                                            projectUnitManager.getDefaultUnit(MeasurementUnitType.Time, s.getProjectId())));
                                }
                            }
                        });
            }
        });

        // Removed objects are grouped by class, and for each class the linked parameter classes
        // are collected from the static map. Matching parameters are found by id and cleaned in
        // one of three ways: entries removed from site or vehicle lists, matching schedule fields
        // set to null, or the whole value set to null.
        persistables.stream()
                .collect(Collectors.groupingBy(p -> p.getClass()))
                .entrySet().stream()
                .flatMap(e -> {
                    Class<?> clazz = e.getKey();
                    List<ParameterClassWithProperty> classes = new ArrayList<>();
                    // Walks the class and its superclasses; at each level the direct interfaces
                    // are checked only when the class itself has no entry, and interfaces of
                    // interfaces aren't searched.
                    for(; null != clazz; clazz = clazz.getSuperclass()) {
                        if(persistableClassToParameterClassWithPropertyList.containsKey(clazz)) {
                            classes.addAll(persistableClassToParameterClassWithPropertyList.get(clazz));
                        } else {
                            // Example: for a class that has no entry of its own but implements an
                            // interface that does, the interface's links are used.
                            for(Class<?> interfaceClass : clazz.getInterfaces()) {
                                if(persistableClassToParameterClassWithPropertyList.containsKey(interfaceClass)) {
                                    classes.addAll(persistableClassToParameterClassWithPropertyList.get(interfaceClass));
                                }
                            }
                        }
                    }
                    // Classes with no linked parameter class add nothing.
                    if(classes.isEmpty()) {
                        return Stream.empty();
                    }
                    // Ids go to the query as a list and to the item filters as a set.
                    List<Long> ids = e.getValue().stream().map(IModelObject::getId).collect(Collectors.toList());
                    HashSet<Long> idsSet = new HashSet<>(ids);
                    return classes.stream()
                            .flatMap(
                                    entityClazz -> {
                                        // The query path is "value", then the item property if
                                        // there is one, then "id". Example:
                                        // ParameterSiteNumberEntries gives value.site.id, and a
                                        // direct persistable parameter gives value.id.
                                        String[] path = Stream
                                                .of("value", null != entityClazz.itemPropertyName ? entityClazz.itemPropertyName : null, "id")
                                                .filter(Objects::nonNull)
                                                .toArray(String[]::new);

                                        // Returns parameters whose value path points at one of the
                                        // ids; the per-item filtering below decides what to
                                        // change.
                                        List<? extends ParameterEntity<?>> parameters = parametersRepository.findParameters(entityClazz.clazz, ids, path);

                                        ArrayList<ICommand> commands = new ArrayList<>();
                                        for (ParameterEntity<?> parameter : parameters) {
                                            // Only the list entries whose site id is among the
                                            // removed ids are removed from the value list.
                                            if(parameter instanceof ParameterSiteNumberEntries siteParameter) {

                                                commands.add(new RemoveFromCollectionCommand(entityManager, parameter, "value",
                                                        siteParameter.getValue().stream().filter(item -> idsSet.contains(item.getSite().getId())).toList()));
                                            }
                                            else if (parameter instanceof ParameterVehicleNumberEntries vehicleParameter) {
                                                commands.add(new RemoveFromCollectionCommand(entityManager, parameter, "value",
                                                        vehicleParameter.getValue().stream().filter(item -> idsSet.contains(item.getVehicleType().getId())).toList()));
                                            } else if (parameter instanceof ParameterShipmentScheduleEntries shipmentParameter) {
                                                // A schedule row matches when its item property,
                                                // destination or product, is a model object with a
                                                // removed id; only that field is cleared.
                                                for(Schedule schedule : shipmentParameter.getValue()) {
                                                    if(PropertyUtil.getPropertyValue(schedule, entityClazz.itemPropertyName) instanceof IModelObject item
                                                            && idsSet.contains(item.getId())) {
                                                        commands.add(commonManager.createSimpleSetCommand(schedule, entityClazz.itemPropertyName, null));
                                                    }
                                                }
                                            } else {
                                                // Parameters without a list value lose their whole
                                                // value.
                                                commands.add(commonManager.createSimpleSetCommand(parameter, "value", null));
                                            }
                                        }
                                        return commands.stream();
                                    }
                            );
                })
                .forEach(beforeCommands::add);
    }

    /**
     * Picks the default from getDefaultValue, keeping it only when it fits
     * acceptablePersistableClass, and otherwise uses null, then resets the matching references.
     */
    private <T extends IPersistable> void manyToOne(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference, String referencePropertyName, Scenario scenario, T persistable, List<ICommand> additionalCommands) {
        T defaultValue = getDefaultValue(classWithReference, referencePropertyName);
        // The default must fit the same class as the removed object, or null is used instead.
        if(defaultValue != null && !acceptablePersistableClass.isAssignableFrom(defaultValue.getClass())) {
            defaultValue = null;
        }
        manyToOneImpl(acceptablePersistableClass, classWithReference, referencePropertyName, scenario, persistable, additionalCommands, defaultValue);
    }

    /**
     * Used by processReplace to point references at the new object instead of clearing them.
     */
    private <T extends IPersistable> void manyToOne(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference, String referencePropertyName, Scenario scenario, T persistable, List<ICommand> additionalCommands, T customNewValue) {
        // A replacement that doesn't fit acceptablePersistableClass falls back to the default
        // path, so that reference is reset rather than pointed at an unfitting object.
        if(customNewValue != null && !acceptablePersistableClass.isAssignableFrom(customNewValue.getClass())) {
            manyToOne(acceptablePersistableClass, classWithReference, referencePropertyName, scenario, persistable, additionalCommands);
        } else {
            manyToOneImpl(acceptablePersistableClass, classWithReference, referencePropertyName, scenario, persistable, additionalCommands, customNewValue);
        }
    }

    /**
     * Does nothing unless the removed object fits acceptablePersistableClass. Searches only this
     * scenario's own objects of classWithReference, compares the value seen through getValue by
     * identity, and emits a full createSetCommand per match, so processSet follow-ups are
     * included.
     */
    private <T extends IPersistable> void manyToOneImpl(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference, String referencePropertyName, Scenario scenario, T persistable, List<ICommand> additionalCommands, T newValue) {
        if(acceptablePersistableClass.isAssignableFrom(persistable.getClass())) {
            // getValue is used, so a reference overridden by a modification is matched by its
            // overridden value.
            getPersistables(scenario, classWithReference).stream()
                    .filter(p -> (T) getValue(scenario, p, referencePropertyName) == persistable)
                    .forEach(p -> additionalCommands.add(createSetCommand(scenario, p, referencePropertyName, newValue)));
        }
    }

    private <T extends IPersistable> T getDefaultValue(Class<? extends IPersistable> classWithReference, String referencePropertyName) {
        T result = null;

        return result;
    }

    /**
     * Keeps only the removed objects that fit acceptablePersistableClass. Then, for each object of
     * classWithReference in this scenario, the collection read through getValue loses the matching
     * members in one RemoveFromCollectionCommand. The property must hold a Collection; a null
     * value throws NullPointerException.
     */
    private <T extends IPersistable> void oneToMany(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference,
                                                    String referencePropertyName, Scenario scenario, Collection<T> persistables,
                                                    List<ICommand> additionalCommands) {
        // An empty filtered list returns before the scenario is scanned.
        List<T> suitablePersistables = persistables.stream().filter(p -> acceptablePersistableClass.isAssignableFrom(p.getClass()))
                .collect(Collectors.toList());
        if(suitablePersistables.isEmpty()) {
            return;
        }
        // Only this scenario's own holders are searched; holders in parent scenarios aren't
        // changed.
        getPersistables(scenario, classWithReference).forEach(p -> {
            // Membership uses contains on the filtered list, so it follows the objects' equals.
            List<T> removed = ((Collection<T>) getValue(scenario, p, referencePropertyName)).stream()
                    .filter(suitablePersistables::contains).collect(Collectors.toList());
            if(!removed.isEmpty()) {
                additionalCommands.add(new RemoveFromCollectionCommand(entityManager, p, referencePropertyName, removed));
            }
        });
    }

    /**
     * Replacement form used by processReplace: each holder whose collection contains the old
     * object gets a removal followed by an add of newValue. An unfitting newValue falls back to
     * plain removal.
     */
    private <T extends IPersistable> void oneToMany(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference,
                                                    String referencePropertyName, Scenario scenario, Collection<T> persistables,
                                                    List<ICommand> additionalCommands, T newValue) {
        if(newValue != null && !acceptablePersistableClass.isAssignableFrom(newValue.getClass())) {
            oneToMany(acceptablePersistableClass, classWithReference, referencePropertyName, scenario, persistables, additionalCommands);
        } else {
            // Only the first element decides whether the objects fit; processReplace passes a
            // single one.
            T persistable = persistables.iterator().next();
            if(acceptablePersistableClass.isAssignableFrom(persistable.getClass())) {
                getPersistables(scenario).stream()
                        .filter(p -> classWithReference.isAssignableFrom(p.getClass()))
                        .forEach(p -> {
                            // Holders are all the scenario's own objects whose class is assignable
                            // to classWithReference.
                            List<T> removed = ((Collection<T>) getValue(scenario, p, referencePropertyName))
                                    .stream()
                                    .filter(persistables::contains)
                                    .collect(Collectors.toList());
                            if(!removed.isEmpty()) {
                                additionalCommands.add(new RemoveFromCollectionCommand(entityManager, p, referencePropertyName, removed));
                                // The add runs after the removal, so a holder that listed the old
                                // object lists the new one instead.
                                additionalCommands.add(new AddToCollectionCommand(entityManager, p, referencePropertyName, newValue));
                            }
                        });
            }
        }
    }

    /**
     * Geocodes the location through the provider. Returns null when no coordinates are found;
     * otherwise a compound that sets latitude, then longitude. Simple sets skip processSet, so
     * autoFindCoordinates isn't switched off by these changes.
     */
    public ICommand fillCoordinates(Location location) {
        CompoundCommand command = null;

        // Callers must handle the null result when no coordinates come back.
        GisPoint coordinates = alxLocationProvider.getLocationCoordinates(location);

        if(coordinates != null) {
            command = new CompoundCommand();

            command.addCommand(createSimpleSetCommand(location.getScenario(), location, "latitude", coordinates.getLatitude()));
            command.addCommand(createSimpleSetCommand(location.getScenario(), location, "longitude", coordinates.getLongitude()));
        }

        return command;
    }

    /**
     * Uses the location's own scenario, so for a local location this is a direct property change.
     */
    @NotNull
    public ICommand toggleOffAutofillButton(Location location) {
        return createSimpleSetCommand(location.getScenario(), location, "autoFindCoordinates", false);
    }

    /**
     * Always generates a name when defaults are filled.
     */
    public <T extends IPersistable> T createPersistable(Class<T> cls, Scenario scenario, boolean fillFieldsWithDefaultValues, LocalizedMessages localizedMessages) {
        return createPersistable(cls, scenario, true, fillFieldsWithDefaultValues, localizedMessages);
    }

    /**
     * Instantiates through the class's constructor that takes a Scenario. When filling, each table
     * column gets either a generated name, if generateName is set, or its default value builder's
     * result. Without table metadata the bare object is returned, skipping custom type
     * initialisation. Reflection failures are logged and give null.
     */
    public <T extends IPersistable> T createPersistable(Class<T> cls, Scenario scenario, boolean generateName, boolean fillFieldsWithDefaultValues, LocalizedMessages localizedMessages) {
        try {
            // The class must have a public constructor taking a Scenario, or NoSuchMethodException
            // leads to the null return.
            T persistable = cls.getConstructor(Scenario.class).newInstance(scenario);
            if(fillFieldsWithDefaultValues)
            {
                // Table metadata is looked up only when filling defaults.
                PersistableTableData<T> tableData = tableManager.getTableData(scenario.getType(), cls);
                if(tableData != null) {
                    for (PersistableColumnData<T> columnData : tableData.getProperties()) {
                        if (columnData.isNameColumn()) {
                            if (generateName) {
                                PropertyUtil.setPropertyValue(persistable, columnData.getPropertyName(), NameGenerator.getName(persistable, localizedMessages));
                            }
                        } else {
                            if (columnData.getDefaultValueBuilder() != null) {
                                // Default project units are set up before defaults are built for
                                // production policies and facility expenses, whose builders run
                                // right after.
                                if (persistable instanceof ProductionPolicy || persistable instanceof AFacilityExpense) {
                                    scenarioManager.initDefaultProjectUnits(scenario);
                                }
                                PropertyUtil.setPropertyValue(persistable, columnData.getPropertyName(),
                                        columnData.getDefaultValueBuilder().getDefaultValue(scenario, persistable));
                            }
                        }
                    }
                } else {
                    // This return skips initDefaultCustomTypeParameters, unlike the path without
                    // filling.
                    LOGGER.debug("missing table meta data {}", cls);
                    return persistable;
                }
            }
            // custom type initialization
            customTypeManager.initDefaultCustomTypeParameters(persistable);
            // Reached both with and without default filling when table metadata exists.
            return persistable;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            // Reflection errors are logged and the method goes on to return null.
            LOGGER.warn("Exception", e);
        }
        return null;
    }

    /**
     * Like createPersistable, but the initial state is linked before anything else, custom type
     * parameters are never initialised, default CustomType values get scenario defaults applied,
     * and project units are set up before every default is built. Returns the unfilled object when
     * filling is off or table metadata is missing; null on reflection failure.
     */
    public <T extends IInitialObject> T createInitialObject(Class<T> cls, Scenario scenario, InitialState state,
                                                            boolean generateName, boolean fillFieldsWithDefaultValues, LocalizedMessages localizedMessages) {
        try {
            T persistable = cls.getConstructor(Scenario.class).newInstance(scenario);
            // The state is set first, so default value builders below can read it.
            persistable.setInitialState(state);
            if(!fillFieldsWithDefaultValues)
                return persistable;

            PersistableTableData<T> tableData = tableManager.getTableData(scenario.getType(), cls);

            if(tableData != null) {
                for (PersistableColumnData<T> columnData : tableData.getProperties()) {
                    if(columnData.isNameColumn()) {
                        if(generateName) {
                            PropertyUtil.setPropertyValue(persistable, columnData.getPropertyName(), NameGenerator.getName(persistable, localizedMessages));
                        }
                    }
                    else {
                        if(columnData.getDefaultValueBuilder() != null) {
                            // init project units for scenario
                            scenarioManager.initDefaultProjectUnits(scenario);
                            // Built per column, after the project units are set up for the
                            // scenario.
                            Object defaultValue = columnData.getDefaultValueBuilder().getDefaultValue(scenario, persistable);
                            // A CustomType default is completed with the scenario's defaults
                            // before it is stored on the object.
                            if(defaultValue instanceof CustomType<?>) {
                                customTypeManager.setDefaultValues((CustomType<?>)defaultValue, scenario);
                            }

                            PropertyUtil.setPropertyValue(persistable, columnData.getPropertyName(), defaultValue);
                        }
                    }
                }
                return persistable;
            }
            else {
                LOGGER.debug("missing table meta data {}", cls);
                return persistable;
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            LOGGER.warn("Exception", e);
        }
        return null;
    }

    /**
     * Clones into the source object's own scenario.
     */
    public <T extends IPersistable> T clone(T persistable, LocalizedMessages localizedMessages) {
        Scenario scenario = persistable.getScenario();
        return cloneToScenario(persistable, scenario, localizedMessages);
    }

    /**
     * Clones into a given scenario; the clone keeps references to the source's persistables.
     */
    public <T extends IPersistable> T clone(T persistable, Scenario scenario, LocalizedMessages localizedMessages) {
        return cloneToScenario(persistable, scenario, localizedMessages);
    }

    /**
     * Creates a new object of the same class with a generated name and no defaults, then copies
     * each reflected field except id, the scenario and null values. The clone isn't added to any
     * scenario here.
     */
    @SuppressWarnings("unchecked")
    private <T extends IPersistable> T cloneToScenario(T persistable, Scenario scenario, LocalizedMessages localizedMessages) {
        Class<T> cls = (Class<T>) persistable.getClass();
        // Defaults are off, so every field not copied below keeps what the constructor set.
        T newPersistable = createPersistable(cls, scenario, true, false, localizedMessages);

        for(Field field : ReflectionUtil.getFields(cls)) {
            String fieldName = field.getName();
            Object oldValue = PropertyUtil.getPropertyValue(persistable, fieldName);

            // Skipping id leaves the clone unsaved; skipping the scenario keeps the one it was
            // created with.
            if(oldValue != null && !(oldValue instanceof Scenario) && !fieldName.equals("id")) {
                Object newValue = null;
                // Referenced persistables are shared, not copied. Lists and sets of persistables
                // become new collections holding the same elements, so adding to the clone's list
                // doesn't change the source's.
                if(oldValue instanceof IPersistable) {
                    newValue = oldValue;
                }
                else if (ReflectionUtil.isClassExtends(field.getType(), List.class) &&
                    ReflectionUtil.isGenericClassExtends(field, IPersistable.class)) {
                    // collection of IPersistable is linking to other entities, so use link instead of copy
                    newValue = new ArrayList<>((List<IPersistable>)oldValue);
                }
                else if (ReflectionUtil.isClassExtends(field.getType(), Set.class) &&
                        ReflectionUtil.isGenericClassExtends(field, IPersistable.class)) {
                    // collection of IPersistable is linking to other entities, so use link instead of copy
                    newValue = new HashSet<>((Set<IPersistable>)oldValue);
                }
                else if(oldValue instanceof CustomType) {
                    // Custom types are copied in depth and given the clone as owner.
                    CustomType<?> clone = ((CustomType<?>)oldValue).copy();
                    // Assumes the class holding a CustomType implements
                    // IGenericMultiCustomizedObject; otherwise this cast throws
                    // ClassCastException.
                    clone.setOwner((IGenericMultiCustomizedObject)newPersistable);
                    newValue = clone;
                }
                else {
                    // Any other value goes through commonManager.cloneSimpleValue; a null result
                    // leaves the field as created.
                    newValue = commonManager.cloneSimpleValue(newPersistable, field, oldValue);
                }

                if(newValue != null) {
                    PropertyUtil.setPropertyValue(newPersistable, fieldName, newValue);
                }
            }
        }

        return newPersistable;
    }

    /**
     * Reads the scenario field that ReflectionUtil maps to the class. Callers add to and remove
     * from this list directly, and that is how in-memory adds and removals reach the scenario.
     */
    public <T extends IPersistable> List<T> getEditableList(Scenario scenario, Class<T> cls) {
        @SuppressWarnings("unchecked")
        List<T> list = (List<T>) PropertyUtil.getPropertyValue(scenario, ReflectionUtil.getScenarioEditableListField(cls).getName());
        return list;
    }

    /**
     * This scenario's objects of every class, without parents and without global groups.
     */
    @Deprecated
    public List<IPersistable> getPersistables(Scenario scenario) {
        return getPersistables(scenario, false, IPersistable.class);
    }

    /**
     * This scenario's objects of one class, without parents.
     */
    @Deprecated
    public <T extends IPersistable> PersistableList<T> getPersistables(Scenario scenario, Class<T> clazz) {
        return getPersistables(scenario, false, clazz);
    }

    /**
     * Every class, with parents when includeParent is set.
     */
    @Deprecated
    public PersistableList<IPersistable> getPersistables(Scenario scenario, boolean includeParent) {
        return getPersistables(scenario, includeParent, IPersistable.class);
    }

    /**
     * Delegates to the scenario, which leaves out the global groups.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public <T extends IPersistable> PersistableList<T> getPersistables(Scenario scenario, boolean includeParent, Class<T> clazz) {
        return scenario.getPersistablesWithoutGlobalGroups(includeParent, clazz);
    }

    /**
     * Same, letting the caller supply the lists for each class through externalValueProducer.
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public <T extends IPersistable> PersistableList<T> getPersistables(Scenario scenario, boolean includeParent, Class<T> clazz, Function<Class<? extends IPersistable>, List<T>> externalValueProducer) {
        return scenario.getPersistablesWithoutGlobalGroups(includeParent, clazz, externalValueProducer);
    }

    /**
     * Searches this scenario only and returns any match or null. An object with a null name throws
     * NullPointerException.
     */
    public <T extends IPersistable> T getPersistableByName(Scenario scenario, Class<T> clazz, String name) {
        return (T) getPersistables(scenario, clazz).stream().filter(p -> p.getName().equals(name)).findAny().orElse(null);
    }

    /**
     * The comparison unboxes each object's Long id against the primitive id, so an object with a
     * null id throws NullPointerException.
     */
    public <T extends IPersistable> T getPersistableByID(Scenario scenario, Class<T> clazz, long id) {
        return (T) getPersistables(scenario, clazz).stream().filter(p -> p.getId() == id).findAny().orElse(null);
    }

    /**
     * Includes parent scenarios and drops objects whose inclusion type, as seen from scenario, is
     * Exclude.
     */
    @Deprecated
    public <T extends IPersistable> PersistableList<T> getPersistablesWithParentFilterExcluded(Scenario scenario, Class<T> clazz) {
        PersistableList<T> list = scenario.getPersistablesWithoutGlobalGroups(true, clazz);
        list.removeIf(p -> isExcluded(scenario, p));
        return list;
    }

    private ICommand createUpdateLocationCommand(String commandUUID, PersistableRepositoryProvider persistableRepositoryProvider, FacilityData data) {
        LocationChangeCommand locationChangeCommand = new LocationChangeCommand<IModelObject>(
                commandUUID,
                persistableRepositoryProvider,
                ((FacilityData) data).getLocation(),
                ((FacilityData) data).getLocation().getLatitude(),
                ((FacilityData) data).getLocation().getLongitude());

        locationChangeCommand.addChangeModel(
                ChangeModel.builder()
                        .projectId(data.getScenario().getProjectId())
                        .scenarioId(data.getScenario().getId())
                        .facilityId(data.getId())
                        .type("facility")
                        .build());

        locationChangeCommand.addChangeModel(
                ChangeModel.builder()
                        .projectId(data.getScenario().getProjectId())
                        .scenarioId(data.getScenario().getId())
                        .tableId(tableManager.getTableData(data.getScenario().getType(), data.getClass()).getId())
                        .type("table-data")
                        .build());

        return locationChangeCommand;
    }

    /**
     * A DC is returned as it is. Otherwise a new DCData with defaults and a generated name gets
     * the old inclusion type and the DC icon; from a factory it also takes the opening flag,
     * capacity, unit, order reserving priority and order aggregation. processReplace then copies
     * the name, repoints references and executes the whole change at once.
     */
    public FacilityData<IDC> convertToDC(String commandUUID, FacilityData data, Scenario scenario, LocalizedMessages localizedMessages, String requestedUsername) {
        if(data instanceof DCData) {
            return data;
        }

        // Defaults are filled so the new DC is complete before any field is copied onto it.
        DCData convertedData = createPersistable(DCData.class, scenario, true, true, localizedMessages);
        // factory-dc common data
        convertedData.setCustomTypeClass(DC.class);
        convertedData.setInclusionType(data.getInclusionType());
        convertedData.setIcon(iconManager.getDefaultIcon(FacilityType.DC, scenario.getProjectId()));

        // Only factory data carries these site fields over; other kinds keep the defaults.
        if(data instanceof FactoryData) {
            FactoryData oldFactoryData = (FactoryData)data;
            // direct
            convertedData.setInitiallyOpened(oldFactoryData.isInitiallyOpened());
            convertedData.setCapacity(oldFactoryData.getCapacity());
            convertedData.setUnit(oldFactoryData.getUnit());
            convertedData.setOrderReservingPriority(oldFactoryData.getOrderReservingPriority());
            convertedData.setAggregateCustomerOrdersByLocation(oldFactoryData.isAggregateCustomerOrdersByLocation());
        }

        processReplace(commandUUID, data, scenario, convertedData, localizedMessages, requestedUsername);

        return convertedData;
    }

    /**
     * Mirror of convertToDC: a factory is returned as it is, and site fields are copied only from
     * DC data.
     */
    public FacilityData<IDC> convertToFactory(String commandUUID, FacilityData data, Scenario scenario, LocalizedMessages localizedMessages, String requestedUsername) {
        if(data instanceof FactoryData) {
            return data;
        }
        FactoryData convertedData = createPersistable(FactoryData.class, scenario, true, true, localizedMessages);

        // factory-dc common data
        convertedData.setCustomTypeClass(Factory.class);
        convertedData.setInclusionType(data.getInclusionType());
        convertedData.setIcon(iconManager.getDefaultIcon(FacilityType.FACTORY, scenario.getProjectId()));

        if(data instanceof DCData) {
            DCData oldDcData = (DCData)data;
            // direct
            convertedData.setInitiallyOpened(oldDcData.isInitiallyOpened());
            convertedData.setCapacity(oldDcData.getCapacity());
            convertedData.setUnit(oldDcData.getUnit());
            convertedData.setOrderReservingPriority(oldDcData.getOrderReservingPriority());
            convertedData.setAggregateCustomerOrdersByLocation(oldDcData.isAggregateCustomerOrdersByLocation());
        }

        processReplace(commandUUID, data, scenario, convertedData, localizedMessages, requestedUsername);

        return (FacilityData) convertedData;
    }

    /**
     * Built with the constructor directly, not createPersistable, so it gets no table defaults or
     * generated name; processReplace still copies the name.
     */
    public FacilityData<ISupplier> convertToSupplier(String commandUUID, FacilityData data, Scenario scenario, LocalizedMessages localizedMessages, String requestedUsername) {
        if(data instanceof SupplierData) {
            return data;
        }
        // The Supplier class passed here becomes the custom type class of the new data.
        SupplierData convertedData = new SupplierData(Supplier.class, scenario);
        convertedData.setIcon(iconManager.getDefaultIcon(FacilityType.SUPPLIER, scenario.getProjectId()));
        // Consider becomes Include; any other inclusion type carries over. Example: Consider
        // becomes Include, Exclude stays Exclude.
        convertedData.setInclusionType(data.getInclusionType() == InclusionType.Consider ? InclusionType.Include : data.getInclusionType());
        processReplace(commandUUID, data, scenario, convertedData, localizedMessages, requestedUsername);

        return convertedData;
    }

    /**
     * Same as convertToSupplier, with the customer class and icon.
     */
    public FacilityData<ICustomer> convertToCustomer(String commandUUID, FacilityData data, Scenario scenario, LocalizedMessages localizedMessages, String requestedUsername) {
        if(data instanceof CustomerData) {
            return data;
        }
        CustomerData convertedData = new CustomerData(Customer.class, scenario);
        convertedData.setIcon(iconManager.getDefaultIcon(FacilityType.CUSTOMER, scenario.getProjectId()));
        convertedData.setInclusionType(data.getInclusionType() == InclusionType.Consider ? InclusionType.Include : data.getInclusionType());
        processReplace(commandUUID, data, scenario, convertedData, localizedMessages, requestedUsername);

        return convertedData;
    }

    /**
     * Adds the new object, executes one compound for requestedUsername and removes or excludes the
     * old object. The compound holds the add, the location set and every repointed reference,
     * running in that order, with the old object's removal or exclusion last. References of a kind
     * that doesn't fit the new object are reset instead of repointed.
     */
    public void processReplace(String commandUUID, FacilityData<?> oldObject, Scenario scenario, FacilityData<?> newObject,
                               LocalizedMessages localizedMessages, String requestedUsername) {
        newObject.setName(oldObject.getName());

        // Added right away, outside the undo stack, with createDefaultLocation off since the
        // location is set from the old object next.
        addPersistableForReplace(scenario, newObject, localizedMessages);

        CompoundCommand command = new CompoundCommand();

        // The add command is flagged for map object replacement and tagged with the new object's
        // table id.
        AddPersistableCommand addPersistableCommand = new AddPersistableCommand<IPersistable>(commandUUID, scenario, newObject, this, scenarioManager, localizedMessages);
        // Marks the add as a replacement of map objects.
        addPersistableCommand.setMapObjectsReplace(true);
        addPersistableCommand.addChangeModel(ChangeModel.builder()
                .projectId(scenario.getProjectId())
                .scenarioId(scenario.getId())
                .tableId(tableManager.getTableData(scenario.getType(), newObject.getClass()).getId())
                .type("table-data")
                .build());
        command.addCommand(addPersistableCommand);

        // location
        command.addCommand(createSetCommand(scenario, newObject, "location", oldObject.getLocation()));

        List<ICommand> additionalCommands = new LinkedList<>();
        // model objects
        manyToOne(ISourceData.class, ABatch.class, "source", scenario, oldObject, additionalCommands, newObject);
        // Each line points one kind of reference at the new object when both objects fit the
        // class; otherwise the reference is reset.
        manyToOne(FacilityData.class, TimeWindow.class, "facility", scenario, oldObject, additionalCommands, newObject);
        manyToOne(CustomerData.class, Event.class, "object", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, Event.class, "object", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, FacilityExpense.class, "facility", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, FacilityGateData.class, "facility", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, LinearFlowConstraint.class, "source", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, LinearFlowConstraint.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, LinearSiteConstraint.class, "site", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, MilkRunData.class, "source", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, OrderingRule.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, PathSelectionMode.class, "from", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, PathSelectionMode.class, "to", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, ProcessingData.class, "facility", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, SiteChangeState.class, "facilityData", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, SourcingDataGFA.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, SourcingDataGFA.class, "source", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, VehicleRestriction.class, "site", scenario, oldObject, additionalCommands, newObject);
        manyToOne(CustomerData.class, DemandData.class, "customerData", scenario, oldObject, additionalCommands, newObject);
        manyToOne(FacilityData.class, DemandForecast.class, "facilityData", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, InventoryPolicy.class, "site", scenario, oldObject, additionalCommands, newObject);
        manyToOne(SiteData.class, ProductionPolicy.class, "site", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, SourcingData.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, InitialOrder.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(IDestinationData.class, InitialShipment.class, "destination", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, InitialOrder.class, "source", scenario, oldObject, additionalCommands, newObject);
        manyToOne(ISourceData.class, InitialShipment.class, "source", scenario, oldObject, additionalCommands, newObject);


        // Group, milk run and sourcing lists swap the old object for the new one.
        oneToMany(CustomerData.class, FacilityGroup.class, "customers", scenario, Collections.singleton(oldObject), additionalCommands, newObject);
        oneToMany(SiteData.class, FacilityGroup.class, "sites", scenario, Collections.singleton(oldObject), additionalCommands, newObject);
        oneToMany(SupplierData.class, FacilityGroup.class, "suppliers", scenario, Collections.singleton(oldObject), additionalCommands, newObject);
        oneToMany(IDestinationData.class, MilkRunData.class, "destinations", scenario, Collections.singleton(oldObject), additionalCommands, newObject);
        oneToMany(ISourceData.class, SourcingData.class, "sources", scenario, Collections.singleton(oldObject), additionalCommands, newObject);

        // Reference fixes run after the add and the location set, before the old object is
        // removed.
        command.addCommands(additionalCommands);

        // if remove from current scenario condition
        if(Objects.equals(oldObject.getScenario(), scenario)) {
            // An object owned by scenario is removed; one from another scenario is marked Exclude,
            // as in createRemovePersistablesCommand.
            RemovePersistablesCommand removePersistableCommand = new RemovePersistablesCommand(commandUUID, scenario.getId(), Collections.singleton(oldObject), this, scenarioManager, localizedMessages);

            removePersistableCommand.addChangeModel(ChangeModel.builder()
                    .projectId(scenario.getProjectId())
                    .scenarioId(scenario.getId())
                    .tableId(tableManager.getTableData(scenario.getType(), oldObject.getClass()).getId())
                    .type("table-data")
                    .build());

            command.addCommand(removePersistableCommand);
        } else {
            // Exclusion goes through createSetCommand and so records a modification in scenario.
            command.addCommand(createSetCommand(scenario, oldObject, "inclusionType", InclusionType.Exclude));
        }

        // Executed at once for requestedUsername, so the conversion is one step in the command
        // history.
        commonManager.execute(command, requestedUsername);
    }

    /**
     * Reads through getValue, so an Exclude recorded as a modification in scenario or its parents
     * counts.
     */
    public boolean isExcluded(Scenario scenario, IPersistable persistable) {
        return getValue(scenario, persistable, "inclusionType") == InclusionType.Exclude;
    }

    /**
     * Delegates to commonManager with no change of its own.
     */
    public ICommand createSetCustomTypeCommand(IGenericMultiCustomizedObject element, String propertyName, CustomType newValue, Class<?> ctClass) {
        return commonManager.createSetCustomTypeCommand(element, propertyName, newValue, ctClass);
    }

    /**
     * For every multi-customized object in the table's scenario and each of its custom type
     * classes, parameters whose value equals the table's name are collected. A fresh instance gets
     * those parameter fields set to null and becomes the new custom type. All changes run as one
     * compound for requestedUsername.
     */
    public void removeExternalTableLinks(ExternalTableData data, String requestedUsername) {
        CompoundCommand c = new CompoundCommand();

        // Objects are read from the table's own scenario, without parents.
        getPersistables(data.getScenario(), IPersistableMultiCustomizedObject.class).stream()
                .forEach(persistable -> {
                    for(Class<?> cls : persistable.getCTClasses()) {

                        // Matching is by equals against the table name; parameters with a null
                        // value are skipped.
                        List<ParameterEntity<?>> parameters = ((List<ParameterEntity<?>>) persistable.getCustomTypeParameters(cls))
                                .stream().filter(par -> par.getValue() != null && par.getValue().equals(data.getName()))
                                .collect(Collectors.toList());
                        if(!parameters.isEmpty()) {
                            // A new instance is built per class and only touched for matching
                            // parameters.
                            Object newInstance = persistable.getCustomTypeNewInstance(cls);
                            for(ParameterEntity entity : parameters) {
                                // Each matching parameter writes null into its field on the new
                                // instance.
                                entity.setValueToField(newInstance, null);
                            }
                            c.addCommand(createSetCustomTypeCommand(persistable, "customType",
                                    new CustomType<>(newInstance, persistable), cls));
                        }
                    }
                });
        // The compound runs even when no parameter matched.
        commonManager.execute(c, requestedUsername);
    }

    @SuppressWarnings("unchecked")
    private List<Class<IPersistable>> getPersistableClasses() {
        return Stream.concat(
        ReflectionUtil.getFields(Scenario.class).stream()
                .filter(f -> f.getType() == List.class)
                .filter(f -> ReflectionUtil.isGenericClassExtends(f, IPersistable.class))
                .map(f -> (Class<IPersistable>) ReflectionUtil.getGenericClass(f)),
        ReflectionUtil.getFields(Scenario.class).stream()
                .filter(f -> ReflectionUtil.isClassExtends(f.getType(), IPersistable.class))
                .map(f -> (Class<IPersistable>) f.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Repository lookup by ids, independent of any scenario.
     */
    public <T extends IPersistable> List<T> getPersistables(Class<T> cls, List<Long> idList) {
        return persistableRepositoryProvider.getRepository(cls).findAllById(idList);
    }

    /**
     * Repository query by id range; the bounds are passed to findByBetweenId unchanged.
     */
    public <T extends IPersistable> List<T> getPersistablesBetweenId(Class<T> cls, Long idFrom, Long idTo) {
        return persistableRepositoryProvider.getRepository(cls).findByBetweenId(idFrom, idTo);
    }

    /**
     * Throws ElementNotFoundException with the id when nothing matches.
     */
    public <T extends IPersistable> T getPersistable(Class<T> cls, Long id) {
        return persistableRepositoryProvider.getRepository(cls)
                .findById(id)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException(id));
    }

    /**
     * from and limit are passed to the repository query unchanged.
     */
    public <T extends IPersistable> List<T> getScenarioPersistables(Class<T> cls, Long scenarioId, Integer from, Integer limit) {
        return persistableRepositoryProvider.getRepository(cls).findByScenarioId(scenarioId, from, limit);
    }

    /**
     * Runs one database search per class, merges the results, sorts them with comparator and then
     * pages. Example: skip 20 and take 10 return items 21 to 30 of the merged sorted list. Every
     * match is loaded before paging.
     */
    @SafeVarargs
    public final List<IPersistable> searchPersistables(Scenario scenario, String nameFilter, int skip, int take, Locale locale, Comparator<IPersistable> comparator, Class<? extends IPersistable>... classes) {
        // Sorting needs the merged list, so paging can't be pushed to the database.
        return Arrays.stream(classes)
                .flatMap(cls -> searchPersistables(scenario, nameFilter, locale, cls).stream())
                .sorted(comparator)
                .skip(skip)
                .limit(take)
                .collect(Collectors.toList());
    }

    /**
     * Unpaged form: every match of every class, sorted with comparator.
     */
    @SafeVarargs
    public final List<IPersistable> searchPersistables(Scenario scenario, String nameFilter, Locale locale, Comparator<IPersistable> comparator, Class<? extends IPersistable>... classes) {
        return Arrays.stream(classes)
                .flatMap(cls -> searchPersistables(scenario, nameFilter, locale, cls).stream())
                .sorted(comparator)
                .collect(Collectors.toList());
    }

    /**
     * Uses natural order, so the class must be Comparable or sorting throws ClassCastException.
     */
    public final <T extends IPersistable> List<T> searchPersistables(Scenario scenario, String nameFilter, int skip, int take, Locale locale, Class<T> cls) {
        List<T> persistables = searchPersistables(scenario, nameFilter, locale, cls);

        return persistables.stream()
                .sorted()
                .skip(skip)
                .limit(take)
                .collect(Collectors.toList());
    }

    /**
     * Combines the name filter with a scenario id test, so only the scenario's own rows match, not
     * its parents'.
     */
    public final <T extends IPersistable> List<T> searchPersistables(Scenario scenario, String nameFilter, Locale locale, Class<T> cls) {
        // Both parts go into one specification, so a single repository query applies both.
        Specification<T> spec = nameContains(nameFilter, cls, locale)
                .and(scenarioIdIs(scenario.getId()));

        return persistableRepositoryProvider.getRepository(cls).findAll(spec);
    }

    /**
     * Sums the per-class counts.
     */
    @SafeVarargs
    public final Long searchPersistablesCount(Scenario scenario, String nameFilter, Locale locale, Class<? extends IPersistable>... classes) {
        return Arrays.stream(classes)
                .mapToLong(cls -> searchPersistablesCount(scenario, nameFilter, locale, cls))
                .sum();
    }

    /**
     * Uses the same specification as the search, so count and results agree.
     */
    public final <T extends IPersistable> long searchPersistablesCount(Scenario scenario, String nameFilter, Locale locale, Class<T> cls) {
        Specification<T> spec = nameContains(nameFilter, cls, locale)
                .and(scenarioIdIs(scenario.getId()));

        return persistableRepositoryProvider.getRepository(cls).count(spec);
    }

    /**
     * Deletes repository rows by scenario id for each distinct class among the scenario's own
     * objects; in-memory lists are left as they are.
     */
    public void removePersistables(Scenario scenario) {
        List<Class<? extends IPersistable>> classes = tableManager.getTableDatas(scenario.getType()).stream()
                .map(t -> t.getDataClass())
                .collect(Collectors.toList());

        // One delete per class, even when several objects share it.
        scenario.getPersistables(false, IPersistable.class).stream()
                .map(p -> p.getClass())
                .distinct()
                .forEach(cls -> persistableRepositoryProvider.getRepository(cls).deleteByScenarioId(scenario.getId()));
    }

    /**
     * The cast to an intersection with Serializable makes the lambda serializable.
     */
    private <T extends IPersistable> Specification<T> scenarioIdIs(long scenarioId) {
        return (Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get("scenario").get("id"), scenarioId);
    }

    /**
     * Messages are localized in the given locale; the message lookup and
     * universeValuesManager.getDynamicName are passed to OptionSearchSpecification.
     */
    private <T extends IPersistable> Specification<T> nameContains(String nameFilter, Class<T> cls, Locale locale) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        return new OptionSearchSpecification<>(cls, nameFilter, localizedMessages::getMessage, universeValuesManager::getDynamicName);
    }

    /**
     * Gives unit removal the same dependency fixes as createRemovePersistablesCommand, writing
     * into the caller's before and after lists without building a removal command.
     */
    public <T extends IPersistable> void createRemovingUnitsAdditionalCommands(String commandUUID, Scenario scenario, Collection<T> unitsToRemove,
                                                                               List<ICommand> beforeCommands, List<ICommand> afterCommands,
                                                                               LocalizedMessages localizedMessages) {
        processRemovePersistable(commandUUID, scenario, unitsToRemove, beforeCommands, afterCommands, localizedMessages, null);
    }


    /**
     * Uses the same search as manyToOneImpl but only reports a "table-data" model per referencing
     * object, skipping classes without table metadata. Several objects of the same class give
     * several identical models.
     */
    private <T extends IPersistable> Stream<ChangeModel> createChangeModelStream(Class<?> acceptablePersistableClass, Class<? extends IPersistable> classWithReference, String referencePropertyName, Scenario scenario, T persistable) {
        if(acceptablePersistableClass.isAssignableFrom(persistable.getClass())) {
            return getPersistables(scenario, classWithReference).stream()
                    .filter(p -> (T) getValue(scenario, p, referencePropertyName) == persistable)
                    .map(p -> {
                        // Metadata is looked up once per match, not once per class.
                        PersistableTableData<? extends IPersistable> data = tableManager.getTableData(scenario.getType(), classWithReference);
                        return null != data ? ChangeModel.builder()
                                .projectId(scenario.getProjectId())
                                .scenarioId(scenario.getId())
                                .tableId(data.getId())
                                .type("table-data")
                                .build() : null;
                    }).filter(Objects::nonNull);
        }

        return Stream.empty();
    }

    /**
     * Lists a change model for each object whose unit reference is the given unit, across the
     * listed class and property pairs. Example: two products with costUnit U and one path with
     * timeUnit U give three models, two of them for the product table.
     */
    public List<ChangeModel> getProjectUnitChangeAffectingChangeModels(Scenario scenario, ProjectUnit unit) {
        // Streams are joined with reduce over Stream::concat; an empty result yields an empty
        // list.
        return Stream.of(
                createChangeModelStream(MeasurementUnit.class, ABatch.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ABatch.class, "unit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ProductionBatch.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, SiteData.class, "unit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, SiteData.class, "costsUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, Product.class, "unit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, Product.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, AFacilityExpense.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, AFacilityExpense.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, AFacilityExpense.class, "productUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, FacilityGateData.class, "unit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, FacilityGateData.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, MeasurementUnitsConversionRule.class, "unitTo", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ProcessingData.class, "unit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ProcessingData.class, "valueUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, VehicleType.class, "capacityUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, VehicleType.class, "maxRoutingDistanceUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, VehicleType.class, "speedUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, DemandData.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, InventoryPolicy.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, PathData.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, PathData.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, PathData.class, "distanceUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, Tariff.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, Tariff.class, "productUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, DemandData.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ProductionPolicy.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, LinearFlowConstraint.class, "productUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, LinearSiteConstraint.class, "productUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, LinearFlowConstraint.class, "distanceUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, LinearFlowConstraint.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, AccountData.class, "cashUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, CashFlow.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, VehicleRestriction.class, "costUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, VehicleRestriction.class, "timeUnit", scenario, unit),
                createChangeModelStream(MeasurementUnit.class, ProcessingDataCost.class, "valueUnit", scenario, unit)
        ).reduce(Stream::concat).orElseGet(Stream::empty).collect(Collectors.toList());
    }

    /**
     * A null value gives 0.0; any other value must be a Double, as the cast unboxes it, so an
     * Integer throws ClassCastException.
     */
    private static double parseObjectToDouble(Object value) {
        Optional<Double> result = value == null ? Optional.empty() : Optional.of((double) value);

        return result.orElse(0.0);
    }
}
