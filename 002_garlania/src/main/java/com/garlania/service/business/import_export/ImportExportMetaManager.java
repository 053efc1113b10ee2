/*
 * Builds and keeps, for each scenario type, the metadata that describes how domain objects are
 * written to and read from tabular import/export pages. Each page records its columns, getters,
 * setters and value types, and the import rules. The constructor prepares only the
 * scenario-settings page. `init` must run for a scenario type before any lookup by that type,
 * because every page reaches the registry through `add`. `add` stores the page by string ID and
 * files it into one of the persistable, initial-state or experiment lists. Initial-state pages are
 * registered by a separate `initInitialStatesMetadata` call. `generateReferenceID` gives each
 * exported object a text ID that stays the same for the life of the manager, so rows on one page
 * can point at rows on another. Two caches are static and shared by every instance: list element
 * classes and the reverse lookup from translated statistics names back to their constants.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.IParameterizedType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.veeroute.VeerouteExperimentData;
import com.garlania.data.import_export.ExportAnnotation;
import com.garlania.data.import_export.ExportSettings;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataType;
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
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.period.SiteChangeState;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.batch.ABatch;
import com.garlania.data.simulation.batch.OrderingRule;
import com.garlania.data.simulation.cash.CashFlow;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.path.Tariff;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.util.MutablePair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.ValidationUtil;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.meta.table.TableCategory;
import com.garlania.service.meta.table.TableLook;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garlania.data.import_export.metadata.ImportExportTableMetadataID.generateTableNameForCustomTypeList;
import static com.garlania.data.util.ReflectionUtil.getField;
import static com.garlania.data.util.ReflectionUtil.getFields;
import static com.garlania.data.util.ReflectionUtil.getFieldsWithAnnotation;
import static com.garlania.data.util.ReflectionUtil.getPropertyType;
import static com.garlania.data.util.ReflectionUtil.isClassExtends;

/** Class that manages import and export tables and objects.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class ImportExportMetaManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportExportMetaManager.class);

    /**
     * Header of the reference column that `createPersistableMetaTable` and
     * `createInitialStateTableMetadata` add with index argument 0. It is also passed as the ID
     * column name for custom-type list pages, so list rows can name their owning object.
     */
    public static final String CUSTOM_TYPE_LIST_REFERENCE_ID = "ID";
    /**
     * These two values are passed through `localizedMessages.getMessage`, so they act as message
     * keys and also as the text written for the left- and right-hand side columns of custom
     * constraints.
     */
    public static final String LEFT_HAND_SIDE_COLUMN_NAME = "Left-Hand Side";
    public static final String RIGHT_HAND_SIDE_COLUMN_NAME = "Right-Hand Side";
    /**
     * Most headers below are looked up through `localizedMessages.getMessage` before they become
     * column names. A few pages (project units, icons, sites) write some of these texts literally
     * as headers.
     */
    public static final String ID_HEADER = "ID";
    public static final String CONTENTS_HEADER = "Contents";
    public static final String NAME_HEADER = "Name";
    public static final String DATE_TIME_HEADER = "Date Time";
    public static final String DESCRIPTION_HEADER = "Description";
    public static final String PRODUCT_HEADER = "Product";
    public static final String QUANTITY_HEADER = "Quantity";
    public static final String INITIAL_STATE_HEADER = "Initial state";
    public static final String TYPE_HEADER = "Type";
    public static final String CAPACITY_HEADER = "Capacity";
    public static final String CAPACITY_UNIT_HEADER = "Capacity Unit";
    public static final String ICON_HEADER = "Icon";
    public static final String LOCATION_HEADER = "Location";
    public static final String INITIALLY_OPENED_HEADER = "Initially Opened";
    public static final String AGGREGATE_CUSTOMER_ORDERS_BY_LOCATION_HEADER = "Aggregate Orders by Location";
    public static final String INCLUSION_TYPE_HEADER = "Inclusion Type";
    public static final String CREATION_DATE_HEADER = "Creation date";
    public static final String SCENARIO_VERSION_HEADER = "Scenario Version";
    public static final String DISTANCE_UNIT_PARAMETER = "Distance Unit";
    public static final String FINANCES_UNIT_PARAMETER = "Finances Unit";
    public static final String PRODUCT_UNIT_PARAMETER = "Product Unit";
    public static final String TIME_UNIT_PARAMETER = "Time Unit";
    public static final String ENABLED_UNITS_PARAMETER = "Enabled Units";
    public static final String UNIT_TYPE_PARAMETER = "Unit Type";
    public static final String FACILITY_TYPE_PARAMETER = "Facility Type";
    /**
     * Header texts for the three colour columns of the icons page built in `initIconsPage`.
     */
    public static final String RED_ICON_COLUMN_NAME = "Red";
    public static final String GREEN_ICON_COLUMN_NAME = "Green";
    public static final String BLUE_ICON_COLUMN_NAME = "Blue";
    /**
     * `String.format` templates used by `generateReferenceID`, filled with the per-class running
     * number. For example, the third chart referenced gets "Chart 3" from this template.
     */
    public static final String LINEAR_EXPRESSION_ID_PREFIX = "Linear Expression %d";
    public static final String VARIATION_ID_PREFIX = "Variation %d";
    public static final String CHART_ID_PREFIX = "Chart %d";
    public static final String CONSTRAINT_ID_PREFIX = "Constraint %d";
    public static final String ASSET_CONSTRAINT_ID_PREFIX = "Asset Constraint %d";
    public static final String FACILITY_CO_2_ID_PREFIX = "Facility CO2 %d";
    public static final String PROCESSING_ID_PREFIX = "Processing %d";
    public static final String FACILITY_EXPENSE_ID_PREFIX = "Facility Expense %d";
    public static final String INDICATOR_CONSTRAINT_ID_PREFIX = "Indicator Constraint %d";
    public static final String BATCH_ID_PREFIX = "Batch %d";
    public static final String SITE_CHANGE_STATE_ID_PREFIX = "Site Change State %d";
    public static final String TARIFF_ID_PREFIX = "Tariff %d";
    public static final String CASH_FLOW_ID_PREFIX = "Cash Flow %d";
    public static final String ORDERING_RULE_ID_PREFIX = "Ordering Rule %d";
    public static final String ORDER_ID_PREFIX = "Order %d";
    public static final String INITIAL_STOCK_ID_PREFIX = "Initial Stock %d";
    public static final String OCCURED_EVENT_ID_PREFIX = "Occured Event %d";
    public static final String INITIAL_ORDER_ID_PREFIX = "Initial Order %d";
    public static final String INITIAL_PRODUCTION_ID_PREFIX = "Initial Production %d";
    public static final String TIME_WINDOW_ID_PREFIX = "Time Window %d";
    public static final String SOURCING_ID_PREFIX = "Sourcing %d";
    public static final String VEHICLE_RESTRICTION_ID_PREFIX = "Fleets %d";    
    /**
     * Used by `getSpecialPostfix` to name the list page of the facility-gates table instead of
     * using the list column's own text.
     */
    public static final String FACILITY_GATES_TABLE_NAME_POSTFIX = "VT";
    /**
     * Used by `getSpecialPostfix` to name the list page of the factories table instead of using
     * the list column's own text.
     */
    public static final String PRODUCT_PRODUCTION_PRIORITY_TABLE_NAME_POSTFIX = "PPP";
    public static final String MEASUREMENT_UNITS_CONVERSION_RULE_ID_PREFIX = "Conversion Rule %d";
    /**
     * Printed with the object's `toString()` when `generateReferenceID` finds no name or prefix,
     * just before it falls back to the object's numeric ID.
     */
    public static final String NO_ID_CAN_BE_DEFINED_FOR_OBJECT_ERROR_MESSAGE = "No ID can be defined for object ";
    
    /**
     * Filled only by `add`, which picks this list when the page's data class is an `IPersistable`
     * and its original class is not an initial-state class.
     */
    private final List<ImportExportTableMetadata<?>> persistableMetaTables;
    /**
     * Filled by `add` for pages whose original class is an `IInitialObject` or `InitialState`.
     * These pages come mainly from `initInitialStatesMetadata`.
     */
    private final List<ImportExportTableMetadata<?>> initialStateMetaTables;
    /**
     * Filled by `add` for pages that are neither initial-state nor persistable but whose original
     * class is an `IExperimentData`.
     */
    private final List<ImportExportTableMetadata<?>> experimentMetaTables;    
    /**
     * Maps each reference class to its object-to-ID map. Lookups use the objects'
     * `equals`/`hashCode`. Entries are only ever added, so an object keeps its first ID, and the
     * size of each inner map sets the next number handed out for that class.
     */
    private final Map<Class<?>, HashMap<Object, String>> objectReferenceIDsMap = new HashMap<>();
    private final TableManager tableManager;
    private final CustomTypeManager customTypeManager;
    private final InitialStateManager initialStateManager;
    private final PersistableManager persistableManager;
    private final ExperimentManager experimentManager;
    private final LocalizedMessages localizedMessages;
    private final BusinessConfiguration businessConfiguration;
    /**
     * Built once in the constructor and returned by `getScenarioMetadata`. It is never passed to
     * `add`, so no per-type lookup finds it.
     */
    private ImportExportTableMetadata<Scenario> scenarioTableData;

    /**
     * Stores the collaborators and creates the three empty lists. `localizedMessages` is assigned
     * before `initScenarioSettingsMetadata` runs, which matters because that method translates
     * every header. The per-type registry stays empty until `init` is called.
     */
    public ImportExportMetaManager(TableManager tableManager,
                                   CustomTypeManager customTypeManager,
                                   InitialStateManager initialStateManager,
                                   PersistableManager persistableManager,
                                   ExperimentManager experimentManager,
                                   LocalizedMessages localizedMessages,
                                   BusinessConfiguration businessConfiguration) {
        
        this.localizedMessages = localizedMessages;
        this.businessConfiguration = businessConfiguration;
        this.persistableMetaTables = new ArrayList<>();
        this.initialStateMetaTables = new ArrayList<>();
        this.experimentMetaTables = new ArrayList<>();
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.persistableManager = persistableManager;
        this.experimentManager = experimentManager;
        initScenarioSettingsMetadata();
    }

    /**
     * Holds scenario type → page string ID → page metadata. The inner map is created on the first
     * `add` for a type. `getById`, `getMetaTableByTableName`, `getTableMetadataByIdMap` and
     * `getAllTables` read it without creating it, so they need `init` to have run for that type
     * first.
     */
    private final Map<ScenarioType, Map<String, ImportExportTableMetadata<?>>> tableMetadataByTypeAndId = new HashMap<>();
    /**
     * Static cache shared by every instance: owning class → list field name → element class of
     * that list. It is filled lazily by `getGenericClassByTypeAndFieldName` in a plain `HashMap`.
     */
    private static final Map<Class<?>, Map<String, Class<?>>> genericClassByPersistableField = new HashMap<>();
    /**
     * Set by `initIconsPage` during `init` and replaced by each later `init` call. It is null
     * until then.
     */
    private ImportExportTableMetadata<Icon> iconsTableMetadata;
    /**
     * Set at the start of `init`. `addExperimentUnitProperty` reads it while the experiment pages
     * are built, which is why `init` assigns it before anything else.
     */
    private ScenarioVersion scenarioVersion;
    /**
     * Static map from locale to (translated statistics name → `StatisticsNames` constant value).
     * `init` fills it once per locale, and `setSimplePropertyValue` uses it to turn imported
     * translated names back into constants.
     */
    private static final Map<Locale, Map<String, String>> constantByTranslationMap = new HashMap<>();

    /**
     * Initialize meta tables for ImportExport feature.
     */
    public void init(ScenarioType scenarioType, ScenarioVersion scenarioVersion) {
        // Assigned first because `initExperimentsMetadata` → `addExperimentUnitProperty` chooses
        // column names by scenario version.
        this.scenarioVersion = scenarioVersion;
        
        // persistable tables meta-data:
        initSimplePersistablePropertiesMetadata(scenarioType);
        // Builds a list page for every list property of every table in all categories. This runs
        // before `initCustomTypeListsMetadata`, whose duplicate check reads this type's registry
        // entry and therefore needs at least one earlier `add` for the type.
        autoListCreation(scenarioType, TableCategory.ALL);
        // Custom-type list pages are skipped when a page is already registered under the element
        // class's simple name, so what the two earlier steps registered affects what this step
        // adds.
        initCustomTypeListsMetadata(scenarioType);
        initExperimentsMetadata(scenarioType);
        initProjectUnitsPages(scenarioType);
        initIconsPage(scenarioType);
        initDcsAndFactoriesPage(scenarioType);
        
        // The reverse statistics lookup is built only once per locale, because the map is static.
        // Later instances with the same locale reuse it.
        if (!constantByTranslationMap.containsKey(getLocalizedMessages().getLocale())) {
            Map<String, String> statisticsMap = new HashMap<>();
            // Reads each declared field of `StatisticsNames` as a static value through
            // `get(null)`, translates it, and stores translation → constant. For example, a
            // constant "A" translated as "B" gives the entry B → A. If two constants share a
            // translation, the later field read wins.
            Arrays.stream(StatisticsNames.class.getDeclaredFields())
                .forEach(field -> {
                    try {
                        String fieldValue = field.get(null).toString();
                        String translation = localizedMessages.getMessage(fieldValue);
                        statisticsMap.put(translation, fieldValue);
                    } catch (IllegalAccessException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                });
            constantByTranslationMap.put(getLocalizedMessages().getLocale(), statisticsMap);
        }
    }

    /**
     * Only tables with the FULL look get pages. The class checks are ordered, so a class matching
     * both the constraint check and the expression-holder check takes the constraint branch with
     * its six pages.
     */
    private void initSimplePersistablePropertiesMetadata(ScenarioType scenariotype) {
        ScenarioType scenarioType = scenariotype;

        tableManager.getTableDatas(scenarioType).
                stream().filter((PersistableTableData<?> td) -> td.getLook() == TableLook.FULL).
                forEach(td -> {
                    // `LinearCustomConstraint` subclasses get the main page plus variable, member,
                    // limiter, step-function and piecewise pages from
                    // `generateCustomConstraintsMetaTables`.
                    if (isClassExtends(td.getDataClass(), LinearCustomConstraint.class)) {
                        List<ImportExportTableMetadata<?>> tablesList = generateCustomConstraintsMetaTables(td);
                        tablesList.forEach(d -> add(d, scenarioType));
                    } else if (isClassExtends(td.getDataClass(), IExpressionHolder.class)) {
                        // Expression holders get their ordinary page plus one page of
                        // linear-expression members.
                        List<ImportExportTableMetadata<?>> tablesList = generateIExpressionHolderMetaTables(td);
                        tablesList.forEach(d -> add(d, scenarioType));
                    } else {
                        ImportExportTableMetadata<?> etd = createPersistableMetaTable(td);
                        add(etd, scenarioType);
                    }
                });
    }
    
    /**
     * Builds the standard page for a persistable table. Scalar columns come from properties that
     * are neither excluded from export nor lists, with a localized header, the column's own getter
     * and setter, and the field type found by reflection. An ID column filled by
     * `generateReferenceID` is then added with index argument 0. List properties are kept apart,
     * whatever their exclusion flag, as list property metadata.
     */
    private <T extends IPersistable> ImportExportTableMetadata<T> createPersistableMetaTable(PersistableTableData<T> td) {
        List<ImportExportPropertyMetadata<T>> propertyMetadatas = td.getProperties().stream().
                filter((PersistableColumnData<T> cd) -> !cd.isExcludeFromExport() && !cd.isListProperty()).
                map((PersistableColumnData<T> cd) -> new ImportExportPropertyMetadata<T>(localizedMessages.getMessage(cd.getPropertyText()), cd.getPropertyName()).
                        setGetter(cd.getGetter()).setSetter(cd.getSetter()).setType(getPropertyType(cd.getPropertyName(), td.getDataClass()))).
                collect(Collectors.toList());
        
        String tableDisplayName = localizedMessages.getMessage(td.getTableDisplayName());
        ImportExportTableMetadata<T> etd = ImportExportTableMetadata.create(td.getDataClass(),
                tableDisplayName,
                ImportExportTableMetadataType.PERSISTABLE).
                setPropertyMetadatas(propertyMetadatas);
        // The reference column's getter is `generateReferenceID`, so a row exports the same text
        // ID that list pages and constraint pages use to refer to this object.
        etd.
                addProperty(CUSTOM_TYPE_LIST_REFERENCE_ID, "id", 0).
                setGetter(this::generateReferenceID).setType(String.class);
        etd.setListPropertyMetadatas(td.getProperties().stream().
                filter(PersistableColumnData::isListProperty).
                map((PersistableColumnData<T> cd) -> new ImportExportPropertyMetadata<T>(localizedMessages.getMessage(cd.getPropertyText()), cd.getPropertyName()).
                        setGetter(cd.getGetter()).
                        setSetter(cd.getSetter()).
                        setType(getPropertyType(cd.getPropertyName(), td.getDataClass()))).
                collect(Collectors.toList()));
        
        return etd;
    }

    /**
     * Builds six pages for custom linear constraints. The main page is always typed as
     * `LinearCustomConstraint` and takes only the display name from `td`. The other five pages
     * describe the named variables, expression members, limiters, step functions and piecewise
     * functions that the constraints refer to by reference ID.
     */
    private List<ImportExportTableMetadata<?>> generateCustomConstraintsMetaTables(PersistableTableData<?> td) {
        List<ImportExportTableMetadata<?>> metaTables = new ArrayList<>();
        
        String tableDisplayName = localizedMessages.getMessage(td.getTableDisplayName());
        // main meta-table:
        ImportExportTableMetadata<LinearCustomConstraint> linearCustomConstraintTableMetadata
                = ImportExportTableMetadata.create(LinearCustomConstraint.class,
                        tableDisplayName,
                        ImportExportTableMetadataType.PERSISTABLE);
        // For ASSIGN constraints the left side is the assigned name. Otherwise it is the reference
        // ID of the left-hand expression, or an empty string when there is none.
        linearCustomConstraintTableMetadata.addProperty(localizedMessages.getMessage(LEFT_HAND_SIDE_COLUMN_NAME), "lhs").
                setGetter((LinearCustomConstraint lcc) -> lcc.getConstraintType() == ConstraintType.ASSIGN
                        ? lcc.getAssignedName()
                        : lcc.getLhs() == null ? "" : generateReferenceID(lcc.getLhs())).setType(String.class);
        // A missing constraint type is exported as an empty string instead of its text.
        linearCustomConstraintTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Type), "constraintType").
                setGetter(lcc -> lcc.getConstraintType() != null ? lcc.getConstraintType().getText() : "").
                setType(String.class);
        // The right-hand side is exported as the reference ID of the right-hand expression. The
        // expression's contents are written on the other pages created below.
        linearCustomConstraintTableMetadata.addProperty(localizedMessages.getMessage(RIGHT_HAND_SIDE_COLUMN_NAME), "rhs").
                setGetter(rcc -> generateReferenceID(rcc.getRhs())).setType(String.class);
        linearCustomConstraintTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_InclusionType), "inclusionType").
                setGetter(LinearCustomConstraint::getInclusionType).setType(String.class);
        
        // linear variables expression meta-table:
        ImportExportTableMetadataID variablesTableMetadataId =
                new ImportExportTableMetadataID(LinearCustomConstraint.class,"namedExpression");
        String lccLinearVariablesPageName = localizedMessages.getMessage("Linear Expression Variables");
        ImportExportTableMetadata<LinearCustomConstraint> variablesTableMetadata =
                ImportExportTableMetadata.create(variablesTableMetadataId ,
                        lccLinearVariablesPageName,
                        ImportExportTableMetadataType.PERSISTABLE);
        variablesTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Name), "assignedName").setType(String.class);
        variablesTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Type), "rhsType").
                setGetter(lcc -> lcc.getRhs().getRhsType().readableText()).setType(String.class);
        // Finite bounds are exported as numbers. Infinite bounds are exported as the text
        // `Double.toString` gives, "Infinity" or "-Infinity", chosen by sign. A NaN bound is not
        // finite and not greater than 0, so it takes the "-Infinity" text.
        variablesTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_LowerBound), "lowerBound").
                setGetter(lcc -> {
                    // support infinite values in export:
                    if (Double.isFinite(lcc.getRhs().getLowerBound())) {
                        return lcc.getRhs().getLowerBound();
                    } else {
                        return lcc.getRhs().getLowerBound() > 0
                                ? Double.toString(Double.POSITIVE_INFINITY)
                                : Double.toString(Double.NEGATIVE_INFINITY);
                    }
                }).
                setType(String.class);
        // Same rule as the lower bound: positive infinity becomes the text "Infinity" and every
        // other non-finite value becomes "-Infinity".
        variablesTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_UpperBound), "upperBound").
                setGetter(lcc -> {
                    // support infinite values in export:
                    if (Double.isFinite(lcc.getRhs().getUpperBound())) {
                        return lcc.getRhs().getUpperBound();
                    } else {
                        return lcc.getRhs().getUpperBound() > 0
                                ? Double.toString(Double.POSITIVE_INFINITY)
                                : Double.toString(Double.NEGATIVE_INFINITY);
                    }
                }).
                setType(String.class);
        variablesTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_InclusionType), "inclusionType").setType(String.class);        
        
        // linear expression meta-table:
        ImportExportTableMetadataID linearExpressionsTableMetadataId =
                new ImportExportTableMetadataID(LEMember.class, LinearExpression.class, "members");
        String lccLinearExpressionsPageName = localizedMessages.getMessage("Linear Expressions");
        ImportExportTableMetadata<MutablePair<String, MutablePair<String, LEMember>>> linearExpressionsTableMetadata =
                ImportExportTableMetadata.create(linearExpressionsTableMetadataId,
                        lccLinearExpressionsPageName,
                        ImportExportTableMetadataType.PERSISTABLE);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage("id"), "id").
                setGetter(MutablePair::getFirst).setSetter((MutablePair<String, ?> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Type), "type").
                setGetter(p -> p.getSecond().getFirst()).setType(String.class);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Coefficient), "coeff").
                setGetter(cc -> cc.getSecond().getSecond().getCoeff()).setType(String.class);
        // A member without a variable exports an empty variable name instead of failing on null.
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Variable), "var").
                setGetter(cc -> cc.getSecond().getSecond().getVar() != null ? cc.getSecond().getSecond().getVar().getAssignedName() : "").setType(String.class);

        // limiter expressions meta-table:
        ImportExportTableMetadataID limiterExpressionsTableMetadataId =
                new ImportExportTableMetadataID(LEMember.class, LinearExpression.class, "limiters");
        String lccLimiterExpressionsPageName = localizedMessages.getMessage("Limiter Expressions");
        ImportExportTableMetadata<MutablePair<String, LinearExpression>> limiterExpressionsTableMetadata =
                ImportExportTableMetadata.create(limiterExpressionsTableMetadataId,
                        lccLimiterExpressionsPageName,
                        ImportExportTableMetadataType.PERSISTABLE);
        limiterExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_LimiterID), "id").
                setGetter(MutablePair::getFirst).setSetter((MutablePair<String, ?> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        limiterExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Type), "type").
                setGetter(lcc -> lcc.getSecond().getRhsType().readableText()).setType(String.class);
        limiterExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_ObjectID), "limitSite").
                setGetter(lcc -> lcc.getSecond().getLimitSite()).setType(String.class);
        
        // step-function expressions meta-table:
        ImportExportTableMetadataID stepFunctionExpressionsTableMetadataId =
                new ImportExportTableMetadataID(PiecewiseEntry.class, LinearExpression.class, "stepFunction");
        String lccStepFunctionsPageName = localizedMessages.getMessage("Step Functions");
        ImportExportTableMetadata<MutablePair<String, MutablePair<String, PiecewiseEntry>>> stepFunctionExpressionsTableMetadata =
                ImportExportTableMetadata.create(stepFunctionExpressionsTableMetadataId,
                        lccStepFunctionsPageName,
                        ImportExportTableMetadataType.PERSISTABLE);
        stepFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage("id"), "id").
                setGetter(MutablePair::getFirst).setSetter((MutablePair<String, ?> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        stepFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Expression), "expression").
                setGetter(pair -> pair.getSecond().getFirst()).setType(String.class);
        stepFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Quantity), "quantity").
                setGetter(cc -> cc.getSecond().getSecond().getQuantity()).setType(String.class);
        stepFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Value), "value").
                setGetter(cc -> cc.getSecond().getSecond().getValue()).setType(String.class);

        // piecewise-function expressions meta-table:
        ImportExportTableMetadataID piecewiseFunctionExpressionsTableMetadataId =
                new ImportExportTableMetadataID(PiecewiseEntry.class, LinearExpression.class, "piecewiseFunction");
        String lccPiecewiseFunctionsPageName = localizedMessages.getMessage("Piecewise Functions");
        ImportExportTableMetadata<MutablePair<String, MutablePair<String, PiecewiseEntry>>> piecewiseFunctionExpressionsTableMetadata =
                ImportExportTableMetadata.create(piecewiseFunctionExpressionsTableMetadataId,
                        lccPiecewiseFunctionsPageName,
                        ImportExportTableMetadataType.PERSISTABLE);
        piecewiseFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage("id"), "id").
                setGetter(MutablePair::getFirst).setSetter((MutablePair<String, ?> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        piecewiseFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Expression), "expression").
                setGetter(pair -> pair.getSecond().getFirst()).setType(String.class);
        piecewiseFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Quantity), "quantity").
                setGetter(cc -> cc.getSecond().getSecond().getQuantity()).setType(String.class);
        piecewiseFunctionExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Value), "value").
                setGetter(cc -> cc.getSecond().getSecond().getValue()).setType(String.class);
        
        // The pages are returned in this order and the caller passes them to `add` in the same
        // order.
        metaTables.add(linearCustomConstraintTableMetadata);
        metaTables.add(variablesTableMetadata);
        metaTables.add(linearExpressionsTableMetadata);
        metaTables.add(limiterExpressionsTableMetadata);
        metaTables.add(stepFunctionExpressionsTableMetadata);
        metaTables.add(piecewiseFunctionExpressionsTableMetadata);
        
        return metaTables;
    }
    
    /**
     * Builds the ordinary page for the holder through `createPersistableMetaTable`, plus a member
     * page named after the holder table, for example "<table name> Expressions" with both parts
     * localized. Unlike the constraint version, this member page's ID header is the literal "id"
     * and is not translated.
     */
    private List<ImportExportTableMetadata<?>> generateIExpressionHolderMetaTables(PersistableTableData<?> td) {
        List<ImportExportTableMetadata<?>> metaTables = new ArrayList<>();        
        
        // main meta-table:
        ImportExportTableMetadata<?> tableMetadata = createPersistableMetaTable(td);
        
        // linear expression meta-table:
        ImportExportTableMetadataID linearExpressionsTableMetadataId =
                new ImportExportTableMetadataID(LEMember.class, td.getDataClass(), "members");
        String tableName = localizedMessages.getMessage(td.getTableDisplayName()) + " " +
                localizedMessages.getMessage("Expressions");
        ImportExportTableMetadata<MutablePair<String, MutablePair<String, LEMember>>> linearExpressionsTableMetadata =
                ImportExportTableMetadata.create(linearExpressionsTableMetadataId,
                        tableName,
                        ImportExportTableMetadataType.PERSISTABLE);
        linearExpressionsTableMetadata.addProperty("id", "id").
                setGetter(MutablePair::getFirst).setSetter((MutablePair<String, ?> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Type), "type").
                setGetter(p -> p.getSecond().getFirst()).setType(String.class);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Coefficient), "coeff").
                setGetter(cc -> cc.getSecond().getSecond().getCoeff()).setType(String.class);
        linearExpressionsTableMetadata.addProperty(localizedMessages.getMessage(Messages.TableManager_Variable), "var").
                setGetter(cc -> cc.getSecond().getSecond().getVar() != null ? cc.getSecond().getSecond().getVar().getAssignedName() : "").setType(String.class);

        metaTables.add(tableMetadata);
        metaTables.add(linearExpressionsTableMetadata);        
        
        return metaTables;
    }    

    /**
     * For every list property of every table in the category, builds a page of (owner reference
     * ID, element) rows. Columns are chosen by element class, checked in this order: source or
     * destination data, then any `IPersistable`, then enums, then classes with `ExportAnnotation`
     * fields. Each branch registers its page and returns, so only one column scheme applies.
     */
    private void autoListCreation(ScenarioType scenariotype, TableCategory tableCategory) {
        ScenarioType scenarioType = scenariotype;
        tableManager.getTableDatas(scenariotype, tableCategory)
                .forEach(table -> table.getProperties().stream().filter(PersistableColumnData::isListProperty).forEach(listColumnData -> {
                    String propertyName = listColumnData.getPropertyName();
                    ImportExportTableMetadata<MutablePair<String, Object>> tableMetadata =
                            createListObjectsTableMetadata(table, propertyName, tableCategory == TableCategory.INITIAL_STATE ? ImportExportTableMetadataType.INITIAL_STATE : ImportExportTableMetadataType.PERSISTABLE);
                    // The element class comes from the declared generic parameter of the list
                    // field, so it follows the field declaration and not the runtime contents.
                    Class<Object> genericClass = ReflectionUtil.getGenericClass(ReflectionUtil.getField(propertyName, table.getDataClass()));
                    if (isClassExtends(genericClass, IDestinationData.class) || isClassExtends(genericClass, ISourceData.class)) {
                        // Source and destination elements export only a single Contents column
                        // read from the `FacilityData` name property.
                        addListObjectColumnToTableMetadata(tableMetadata, FacilityData.class, CONTENTS_HEADER, "name");
                        add(tableMetadata, scenarioType);
                        return;
                    }
                    if (isClassExtends(genericClass, IPersistable.class)) {
                        addListObjectColumnToTableMetadata(tableMetadata, genericClass, CONTENTS_HEADER, "name");
                        add(tableMetadata, scenarioType);
                        return;
                    }
                    // Enum elements get one Name column bound to the list property's name.
                    if (isClassExtends(genericClass, Enum.class)) {
                        tableMetadata.addProperty(NAME_HEADER).
                                setPropertyName(tableMetadata.getId().getPropertyName()).
                                setGetter(p -> ((DayOfWeek)p.getSecond()).name()).setSetter((p, v) -> p.getSecond()).setType(genericClass);
                        add(tableMetadata, scenarioType);
                        return;
                    }
                    // Any other element class gets one column per field annotated with
                    // `ExportAnnotation`, with the annotation's export name as the header. With no
                    // such fields, the page has only the owner reference column.
                    ReflectionUtil.getFieldsWithAnnotation(genericClass, ExportAnnotation.class).forEach(field -> {
                        String displayName = field.getAnnotation(ExportAnnotation.class).exportName();
                        addListObjectColumnToTableMetadata(tableMetadata, genericClass, displayName, field.getName());
                    });
                    add(tableMetadata, scenarioType);
                }));
    }

    /**
     * For each registered custom type class, looks at collection fields annotated as `Parameter`
     * (searched down to `IParameterizedType`). For every persistable class that uses the custom
     * type, it builds an ID column plus one column per `Parameter` field of the collection's
     * element class.
     */
    private void initCustomTypeListsMetadata(ScenarioType scenarioType) {
        Map<Class<?>, List<Class<?>>> customTypes = customTypeManager.getCustomTypes();
        customTypes.values().forEach(classList ->
                classList.forEach(customTypeClass -> {
                    List<Field> collectionFieldsWithParameterAnnotation = getFieldsWithAnnotation(customTypeClass,
                            IParameterizedType.class, Parameter.class).stream()
                            .filter(f -> Collection.class.isAssignableFrom(f.getType()))
                            .collect(Collectors.toList());
                    collectionFieldsWithParameterAnnotation.forEach(field -> {
                        // Shared by all usage classes of this field. Once the first class has
                        // added a parameter column, the non-empty check passes for later classes
                        // too, so it only tells whether the element class has any `Parameter`
                        // fields.
                        List<ImportExportPropertyMetadata> tableProperties = new ArrayList<>();
                        Class<Object> genericClass = ReflectionUtil.getGenericClass(field);
                        // Skips the field when a page is already registered for this scenario type
                        // under the element class's simple name. This lookup needs `add` to have
                        // run earlier for the type.
                        if (tableMetadataByTypeAndId.get(scenarioType).get(genericClass.getSimpleName()) == null) {
                            Set<Class<?>> customTypeUsagePersistableClasses = getCustomTypeUsageClasses(customTypeClass);
                            customTypeUsagePersistableClasses.forEach(persistableClassUsingCustomTypeClass -> {
                                ImportExportTableMetadata tempETM =
                                        createCustomTypeListParameterTableMetadata(persistableClassUsingCustomTypeClass,
                                                customTypeClass, field.getName(), CUSTOM_TYPE_LIST_REFERENCE_ID);
                                getFields(genericClass)
                                        .stream()
                                        .filter(f -> f.getAnnotation(Parameter.class) != null)
                                        .forEach(f -> {
                                            Parameter annotation = f.getAnnotation(Parameter.class);
                                            String parameterName = localizedMessages.getMessage(annotation.name());
                                            tableProperties.add(new ImportExportPropertyMetadata(parameterName, f.getName()));
                                            addListObjectColumnToTableMetadata(tempETM, genericClass, parameterName, f.getName());
                                        });

                                // A page is registered only when the element class has at least
                                // one `Parameter` field. Otherwise it would hold nothing but the
                                // ID column.
                                if (!tableProperties.isEmpty()) {
                                    tempETM.setDataClass(genericClass);
                                    add(tempETM, scenarioType);
                                }
                            });
                        }
                    });
                }));
    }

    /**
     * Copies the classes that use the custom type into a `HashSet`, so duplicates are dropped and
     * iteration order is not kept.
     */
    private Set<Class<?>> getCustomTypeUsageClasses(Class<?> customTypeClass) {
        List<Class<? extends IPersistableMultiCustomizedObject>> classUsingInterface =
                CustomTypeManager.getClassUsingInterface(customTypeClass);
        Set<Class<?>> customTypeUsageClasses = new HashSet<>(classUsingInterface);
        return customTypeUsageClasses;
    }

    /** Inits initial states meta-tables.
     */
    public void initInitialStatesMetadata(ScenarioType scenarioType) {
        // Builds the InitialState page and the initial-state object pages. It runs separately from
        // `init`, so a caller that needs these pages must call it.
        String initialStatesPageName = localizedMessages.getMessage("Initial States");
        ImportExportTableMetadata<InitialState> initialStatesData = ImportExportTableMetadata.create(InitialState.class,
                initialStatesPageName,
                ImportExportTableMetadataType.INITIAL_STATE).
            withObjectCreator((s, t) -> {InitialState state = new InitialState(s); return state;}).
            withObjectSaver((data, object) -> {
                // Saves an imported state only when the scenario has no initial state with the
                // same name. Name matching is case-sensitive, and a duplicate name is silently
                // ignored.
                if (initialStateManager.getInitialStates(object.getScenario()).stream().noneMatch(is -> is.getName().equals(object.getName()))) {
                    initialStateManager.addInternal(object, false);
                }
            }).
            withPropertyMetadata(new ImportExportPropertyMetadata<InitialState>(localizedMessages.getMessage(ID_HEADER), "id").setType(String.class)).
            withPropertyMetadata(new ImportExportPropertyMetadata<InitialState>(localizedMessages.getMessage(NAME_HEADER), "name").setType(String.class).setDefaultSetter()).
            withPropertyMetadata(new ImportExportPropertyMetadata<InitialState>(localizedMessages.getMessage(DATE_TIME_HEADER), "dateTime").setType(LocalDateTime.class).setDefaultSetter()).
            withPropertyMetadata(new ImportExportPropertyMetadata<InitialState>(localizedMessages.getMessage(DESCRIPTION_HEADER), "description").setType(String.class).setDefaultSetter());

        add(initialStatesData, scenarioType);

        // Always reads the SIM initial-state tables, whatever type is passed, but registers the
        // pages under the given type. Sorting uses the raw display-name keys before translation,
        // so the page order does not depend on the locale.
        List<PersistableTableData<?>> initialStateTables = tableManager.getTableDatas(ScenarioType.SIM, TableCategory.INITIAL_STATE);
        initialStateTables
                .stream()
                .sorted(Comparator.comparing(PersistableTableData::getTableDisplayName))
                .forEach(td -> createInitialStateTableMetadata((PersistableTableData<IInitialObject>) td, scenarioType));
        // The shipment products page below needs an `InitialShipment` table among these;
        // `orElse(null)` leaves nothing to build it from otherwise.
        PersistableTableData<?> initialShipmentTable = initialStateTables.stream()
                .filter(td -> td.getDataClass() == InitialShipment.class)
                .findFirst().orElse(null);
        ImportExportTableMetadata<MutablePair<String, ProductQuantityDate>> initialShipmentOrders =
                createListObjectsTableMetadata(initialShipmentTable, "products", ImportExportTableMetadataType.INITIAL_STATE);
        // Each imported product row starts as ("", empty `ProductQuantityDate`). The reference
        // column fills the first element and the three columns added below fill the second.
        initialShipmentOrders.withObjectCreator((s, t) -> new MutablePair<String, ProductQuantityDate>("", new ProductQuantityDate()));
        // Resolves the owning shipment from the row's reference ID. If no owner matches, the row
        // is logged as a warning and dropped. Otherwise the product entry is appended to the
        // owner's list field, found by reflection. Any failure while appending is logged at debug
        // level and the row is skipped.
        initialShipmentOrders.withObjectSaver((data, object) -> {
            Class<?> ownerClass = initialShipmentOrders.getId().getOriginalClass();
            Object owner = data.getObject(ownerClass, object.getFirst());
            if (owner == null) {
                LOGGER.warn("Object not found: {} of {}", object.getFirst(), ownerClass.getSimpleName());
                return;
            }
            String propertyName = initialShipmentOrders.getId().getPropertyName();
            Object ownerFieldValue = ReflectionUtil.getFieldValue(ReflectionUtil.getField(propertyName, ownerClass), owner);
            try {
                ((List) ownerFieldValue).add(object.getSecond());
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
        });
        addListObjectColumnToTableMetadata(initialShipmentOrders, ProductQuantityDate.class, PRODUCT_HEADER, "product");
        addListObjectColumnToTableMetadata(initialShipmentOrders, ProductQuantityDate.class, QUANTITY_HEADER, "quantity");
        addListObjectColumnToTableMetadata(initialShipmentOrders, ProductQuantityDate.class, DATE_TIME_HEADER, "dateTime");
        add(initialShipmentOrders, scenarioType);
    }

    /**
     * Builds a page for one initial-state object class. Scalar columns use default setters instead
     * of the column setters, and rows are created and saved through `persistableManager`. The
     * table data's look is set to FULL while its columns are read and put back at the end.
     */
    private <T extends IInitialObject> void createInitialStateTableMetadata(PersistableTableData<T> td, ScenarioType scenarioType) {
        TableLook tableLook = td.getLook();
        td.setLook(TableLook.FULL);
        
        List<ImportExportPropertyMetadata<T>> properties = td.getProperties().stream().
                filter((PersistableColumnData<T> cd) -> !cd.isExcludeFromExport() && !cd.isListProperty()).
                map((PersistableColumnData<T> cd) -> new ImportExportPropertyMetadata<>(localizedMessages.getMessage(cd.getPropertyText()), cd.getPropertyName()).
                        setGetter(cd.getGetter()).setDefaultSetter().setType(getPropertyType(cd.getPropertyName(), td.getDataClass()))).
                collect(Collectors.toList());
                
        String tableDisplayName = localizedMessages.getMessage(td.getTableDisplayName());
        ImportExportTableMetadata<T> etd = ImportExportTableMetadata.create(td.getDataClass(),
                tableDisplayName, ImportExportTableMetadataType.INITIAL_STATE).
                withObjectCreator((s, t) -> {IInitialObject obj = persistableManager.createInitialObject(td.getDataClass(), s, null, false, false, null); return obj;}).
                withObjectSaver((data, object) -> persistableManager.addPersistable(data.getScenario(), object, localizedMessages)).
                setPropertyMetadatas(properties);
        // Both the reference ID column and the Initial state column are added with index argument
        // 0. The Initial state column's type is `InitialState`, so each row can name the state it
        // belongs to.
        etd.addProperty(CUSTOM_TYPE_LIST_REFERENCE_ID, "id", 0).setGetter(this::generateReferenceID).setType(String.class);
        etd.addProperty(INITIAL_STATE_HEADER, "initialState", 0).setType(InitialState.class).setDefaultSetter();
        etd.setListPropertyMetadatas(td.getProperties().stream().
                filter(PersistableColumnData::isListProperty).
                map((PersistableColumnData<T> cd) -> new ImportExportPropertyMetadata<T>(localizedMessages.getMessage(cd.getPropertyText()), cd.getPropertyName()).
                        setGetter(cd.getGetter()).
                        setSetter(cd.getSetter()).
                        setType(getPropertyType(cd.getPropertyName(), td.getDataClass()))).
                collect(Collectors.toList()));
        add(etd, scenarioType);
        
        td.setLook(tableLook);
    }

    /**
     * The scenario page is key-value shaped with five fixed rows: name, type, description,
     * creation date and scenario version. The headers are translated once, here in the
     * constructor.
     */
    private void initScenarioSettingsMetadata() {
        String scenarioSettingsPageName = localizedMessages.getMessage("Scenario settings");
        scenarioTableData = ImportExportTableMetadata.create(Scenario.class,
                scenarioSettingsPageName,
                ImportExportTableMetadataType.SCENARIO).
            setPropertyMetadatas(new ArrayList<ImportExportPropertyMetadata<Scenario>>() {
                { add(new ImportExportPropertyMetadata<>(localizedMessages.getMessage(NAME_HEADER), "name")); }
                { add(new ImportExportPropertyMetadata<>(localizedMessages.getMessage(TYPE_HEADER), "type")); }
                { add(new ImportExportPropertyMetadata<>(localizedMessages.getMessage(DESCRIPTION_HEADER), "description")); }
                { add(new ImportExportPropertyMetadata<>(localizedMessages.getMessage(CREATION_DATE_HEADER), "creationDate")); }
                { add(new ImportExportPropertyMetadata<>(localizedMessages.getMessage(SCENARIO_VERSION_HEADER), "scenarioVersion")); }
            }).setKeyValue(true);
    }
    
    /**
     * Builds one experiment page per `ExperimentType`, each typed by that experiment type's
     * run-configuration class.
     */
    private void initExperimentsMetadata(ScenarioType scenarioType) {
        Stream.of(ExperimentType.values()).forEach(type -> createExperimentTableMetadata(type, type.getRcClass(), scenarioType));
    }
    
    private <T extends IExperimentData> void createExperimentTableMetadata(ExperimentType type,
                                                                           Class<T> experimentClass,
                                                                           ScenarioType scenarioType) {
        // All experiment pages share the localized page name "Experiments". The additional key
        // property set below tells their rows apart by the experiment type's short name.
        String experimentsSheetName = localizedMessages.getMessage("Experiments");

        ImportExportTableMetadata<T> etd = ImportExportTableMetadata.create(experimentClass,
                experimentsSheetName,
                ImportExportTableMetadataType.EXPERIMENT).
                setKeyValue(true).withObjectCreator((s, t) -> {
                    // On import, the row's first additional key is matched against each type's
                    // localized short name, and `experimentManager` is asked for that run
                    // configuration. When nothing matches, the type passed is null.
                    ExperimentType experimentType = Arrays.stream(ExperimentType.values()).
                            filter(et -> getLocalizedMessages().getMessage(et.getShortName()).equals(t.getAdditionalKeys().get(0))).findAny().orElse(null);
                    return experimentManager.getRunConfiguration(s, experimentType);
                });

        // Columns come from the exportable fields of the run-configuration class. Getter and
        // setter both pass the localized display name to `PropertyUtil` as the property name. A
        // field is nullable only when its `ExportSettings` says so.
        etd.setPropertyMetadatas(ExportUtil.getExportableFieldsForClass(experimentClass).stream().map(f -> {
            String displayName = localizedMessages.getMessage(f.getName());
            ImportExportPropertyMetadata<T> propertyMetadata = new ImportExportPropertyMetadata<>(displayName, f.getName()).
                    setGetter(p -> PropertyUtil.getPropertyValue(p, displayName)).
                    setType(f.getType());
            // Imported values go through `setSimplePropertyValue` so that translated statistics
            // names can be turned back into constants.
            propertyMetadata.setSetter((p, v) -> setSimplePropertyValue(displayName, p, v));
            ExportSettings exportSettingsAnnotation = f.getAnnotation(ExportSettings.class);
            propertyMetadata.setNullable(exportSettingsAnnotation != null && exportSettingsAnnotation.isNullable());
            return propertyMetadata;
        }).collect(Collectors.toList()));

        // The key property has an empty header and always writes the experiment type's short name.
        // The same instance is reused as the key of every separate page for this experiment type.
        ImportExportPropertyMetadata<?> tableKeyProperty = new ImportExportPropertyMetadata<>("", "name")
                .setGetter(p -> type.getShortName()).setType(String.class);
        etd.setTableAdditionalKeyProperty(tableKeyProperty);
        
        // Four unit columns read and write the units on the experiment's statistics settings, not
        // on the experiment itself.
        addExperimentUnitProperty(etd, "distanceUnit", DISTANCE_UNIT_PARAMETER, scenarioType);
        addExperimentUnitProperty(etd, "financesUnit", FINANCES_UNIT_PARAMETER, scenarioType);
        addExperimentUnitProperty(etd, "productUnit", PRODUCT_UNIT_PARAMETER, scenarioType);
        addExperimentUnitProperty(etd, "timeUnit", TIME_UNIT_PARAMETER, scenarioType);
        
        add(etd, scenarioType);

        // Fields whose `ExportSettings` request a separate page get their own page. The key-value
        // mode and column white-list come from the same annotation, and a null result (see
        // `createExperimentAdditionalPageTableMetadata`) registers nothing.
        ReflectionUtil.getFields(experimentClass).stream().
                filter(field -> {
                    ExportSettings exportSettingsAnnotation = field.getAnnotation(ExportSettings.class);
                    return exportSettingsAnnotation != null && exportSettingsAnnotation.isSeparatePage();
                }).
                forEach(field -> {
                    ExportSettings exportSettingsAnnotation = field.getAnnotation(ExportSettings.class);
                    ImportExportTableMetadata<?> tableMetadata = createExperimentAdditionalPageTableMetadata(experimentClass,
                            type,
                            field,
                            exportSettingsAnnotation.isKeyValue(),
                            exportSettingsAnnotation.whiteListProperties());

                    if (tableMetadata != null) {
                        tableMetadata.setTableAdditionalKeyProperty(tableKeyProperty);
                        add(tableMetadata, scenarioType);
                    }
                });
    }

    /**
     * For risk-analysis experiments and the "targetStatName" property, an imported translated
     * statistics name is replaced with its constant for the current locale. For example, with the
     * entry "B" → "A", the text "B" is stored as "A". Text with no entry is kept as its
     * `toString()` value. This needs `init` to have filled the map for the locale.
     */
    private void setSimplePropertyValue(String displayName, Object p, Object v) {
        if (p instanceof RiskAnalysisExperimentData) {
            if (displayName.equals("targetStatName")) {
                v = constantByTranslationMap.get(getLocalizedMessages().getLocale()).
                        getOrDefault(v.toString(), v.toString());
            }
        }
        PropertyUtil.setPropertyValue(p, displayName, v);
    }
    
    /**
     * Builds one separate page for an experiment field. The page ID combines the experiment class,
     * the element class found for the field and the field name. A `CustomType` field becomes a
     * single column holding the object itself. Otherwise the columns are the element class's
     * exportable fields, limited to the white-list when one is given, and record keys are set up
     * by field name.
     */
    private ImportExportTableMetadata<?> createExperimentAdditionalPageTableMetadata(Class<?> experimentClass,
                                                                                     ExperimentType experimentType,
                                                                                     Field field,
                                                                                     boolean isKeyValue,
                                                                                     String[] whiteListProperties) {
        Class<?> exportingObjectClass = ExportUtil.getExperimentDataClassByField(field);
        ImportExportTableMetadataID tableMetadataID =
                new ImportExportTableMetadataID(experimentClass, exportingObjectClass, field.getName());
        String experimentPageNameByFieldName = localizedMessages.getMessage(ExportUtil.getExperimentPageNameByFieldName(field.getName()));
        ImportExportTableMetadata tableMetadata = ImportExportTableMetadata.create(tableMetadataID,
                experimentPageNameByFieldName,
                ImportExportTableMetadataType.EXPERIMENT).setKeyValue(isKeyValue);
        // Variation pages belong only to VARIATION experiments. For any other type, null is
        // returned and the metadata created above is dropped.
        if (exportingObjectClass == Variation.class && experimentType != ExperimentType.VARIATION) {
            return null;
        }
        if (isClassExtends(field.getType(), CustomType.class)) {
            tableMetadata.addProperty(new ImportExportPropertyMetadata<>(
                    localizedMessages.getMessage(field.getName()),
                    field.getName()).
                    setGetter(p -> p).
                    setType(field.getType()));
            return tableMetadata;
        }
        // A null or empty white-list keeps every exportable field. Otherwise only fields whose
        // names appear in it become columns.
        tableMetadata.setPropertyMetadatas(ExportUtil.getExportableFieldsForClass(exportingObjectClass).stream().
                filter(f -> (null == whiteListProperties || 0 == whiteListProperties.length) ||
                        Arrays.stream(whiteListProperties).anyMatch(w -> w.equals(f.getName()))).
                map(f -> {
                    String displayName = localizedMessages.getMessage(f.getName());
                    ExportSettings exportSettingsAnnotation = f.getAnnotation(ExportSettings.class);
                    boolean isNullable = exportSettingsAnnotation != null && exportSettingsAnnotation.isNullable();
                    return new ImportExportPropertyMetadata<>(displayName, f.getName()).
                            setGetter(p -> PropertyUtil.getPropertyValue(p, displayName)).
                            setSetter((p, v) -> PropertyUtil.setPropertyValue(p, displayName, v)).setNullable(isNullable).
                            setType(f.getType());
                    }).collect(Collectors.toList()));
        initAdditionalRecordKeysFunction(tableMetadata,
                field.getName());        
        return tableMetadata;
    }

    /** Inits additional record keys function for a table metadata.
     */
    public void initAdditionalRecordKeysFunction(ImportExportTableMetadata<?> tableMetadata,
                                                 String fieldName) {
        // Chooses, by field name, a function that gives the extra key values written with each
        // record, and how many there are. The size must match the length of the list the function
        // returns. Field names not listed here get a null function and size 0.
        Function<Object, List<String>> recordAdditionalKeysFunction = null;
        int recordAdditionalKeysSize = 0;
        switch (fieldName) {
            case "statisticsSettings": {
                recordAdditionalKeysFunction = o -> {
                    ArrayList<String> keys = new ArrayList<>();
                    // Statistics settings are keyed by the localized name of their statistics
                    // object.
                    IStatistics statistics = ((StatisticsConfiguration) o).getStatistics();
                    keys.add(localizedMessages.getMessage(statistics.getName()));
                    return keys;
                };
                recordAdditionalKeysSize = 1;
                break;
            }
            case "metrics": {
                recordAdditionalKeysFunction = o -> {
                    ArrayList<String> keys = new ArrayList<>();
                    // Metric records are keyed by their own `String.valueOf` text.
                    keys.add(String.valueOf(o));
                    return keys;
                };
                recordAdditionalKeysSize = 1;
                break;
            }
            case "dashboardData": {
                // Dashboard records are (page name, chart) pairs keyed by page name, chart name
                // and chart reference ID. For example, ("Main", chart "Sales") gives ["Main",
                // "Sales", "Chart 1"] when that chart is the first one referenced. A null chart
                // gives two empty strings after the page name.
                recordAdditionalKeysFunction = o -> {
                    ArrayList<String> keys = new ArrayList<>();
                    MutablePair<String, ChartData> pair = (MutablePair<String, ChartData>)o;
                    String pageName = pair.getFirst();
                    ChartData chartData = pair.getSecond();

                    keys.add(pageName);
                    keys.add(chartData != null ? chartData.getName() : "");
                    keys.add(chartData != null ? generateReferenceID(chartData) : "");
                    return keys;
                };
                recordAdditionalKeysSize = 3;
                break;
            }
            case "variations": {
                // Variation records are keyed by their variator's reference ID. All variator
                // classes share one counter, so the IDs run "Variation 1", "Variation 2" and so on
                // across every variator type.
                recordAdditionalKeysFunction = o -> {
                    ArrayList<String> keys = new ArrayList<>();
                    keys.add(generateReferenceID(((Variation) o).getVariator()));
                    return keys;
                };
                recordAdditionalKeysSize = 1;
                break;
            }
            default:
                // nothing to implement
                break;
        }
        tableMetadata.setRecordAdditionalKeysFunction(recordAdditionalKeysFunction);
        tableMetadata.setRecordsAdditionalKeySize(recordAdditionalKeysSize);
    }
    
    /**
     * Column names depend on the scenario. For GFA or TO scenarios older than the 3.0 alpha
     * version, the raw field name is used (for example "distanceUnit"). Otherwise the display
     * constant is used (for example "Distance Unit"). Both the getter and setter cast the row to
     * `ExperimentData` and work on its statistics settings.
     */
    private void addExperimentUnitProperty(ImportExportTableMetadata<?> etd,
                                           String unitFieldName,
                                           String unitColumnName,
                                           ScenarioType scenarioType) {
        String importingColumnName = scenarioVersion.compareTo(ScenarioVersion.SCENARIO_VERSION_3_0_ALPHA) < 0 &&
                (scenarioType == ScenarioType.GFA || scenarioType == ScenarioType.TO) ? unitFieldName : unitColumnName;
        etd.addProperty(importingColumnName, unitFieldName).
                setGetter((Object p) -> experimentUnitGetterFunction(p, unitFieldName)).
                setSetter((Object p, Object v) -> experimentUnitSetterFunction(p, unitFieldName, v)).
                setType(MeasurementUnit.class);
    }

    /**
     * Reads the unit through `PropertyUtil` from the statistics settings of the experiment, so the
     * row must be an `ExperimentData`.
     */
    private Object experimentUnitGetterFunction(Object p, String unit) {
        return PropertyUtil.getPropertyValue(((ExperimentData) p).getStatisticsSettings(), unit);
    }

    /**
     * Writes the unit into the statistics settings of the experiment row. The experiment's own
     * fields are left unchanged.
     */
    private void experimentUnitSetterFunction(Object p, String unit, Object value) {
        PropertyUtil.setPropertyValue(((ExperimentData) p).getStatisticsSettings(), unit, value);
    }
    
    /**
     * Builds two project-unit pages keyed by `ProjectUnitManager` fields. The visible-units page
     * has Enabled Units, with the unit itself as the value, and Unit Type columns. The conversion
     * page has one column per exportable field of `MeasurementUnitsConversionRuleGlobal`, using
     * the raw field name as the header. These headers are not translated.
     */
    private void initProjectUnitsPages(ScenarioType scenarioType) {
        ImportExportTableMetadataID unitsTableMetadataID =
                new ImportExportTableMetadataID(ProjectUnitManager.class, "visibleUnitsMap");
        String experimentPageName_VISIBLE_UNITS_MAP = localizedMessages.
                getMessage(ExportUtil.getExperimentPageNameByFieldName("visibleUnitsMap"));
        ImportExportTableMetadata<?> unitsTableMetadata =
                ImportExportTableMetadata.create(unitsTableMetadataID,
                        experimentPageName_VISIBLE_UNITS_MAP,
                        ImportExportTableMetadataType.PROJECT_UNIT);
        unitsTableMetadata.addProperty("Enabled Units").setPropertyName("name").setGetter(unit -> unit);
        unitsTableMetadata.addProperty("Unit Type").setPropertyName("unitType");
        Class unitGenericClass = ProjectUnit.class;
        unitsTableMetadata.setDataClass(unitGenericClass);
        add(unitsTableMetadata, scenarioType);
        
        ImportExportTableMetadataID unitConversionsTableMetadataID =
                new ImportExportTableMetadataID(ProjectUnitManager.class, "conversionRulesMap");
        String experimentPageName_CONVERSION_RULES_MAP = localizedMessages.
                getMessage(ExportUtil.getExperimentPageNameByFieldName("conversionRulesMap"));
        ImportExportTableMetadata<?> unitConversionsTableMetadata =
                ImportExportTableMetadata.create(unitConversionsTableMetadataID,
                        experimentPageName_CONVERSION_RULES_MAP,
                        ImportExportTableMetadataType.PROJECT_UNIT_CONVERSION);
        ExportUtil.getExportableFieldsForClass(MeasurementUnitsConversionRuleGlobal.class).
                forEach(field -> unitConversionsTableMetadata.addProperty(field.getName(), field.getName()));
        Class conversionGenericClass = MeasurementUnitsConversionRuleGlobal.class;
        unitConversionsTableMetadata.setDataClass(conversionGenericClass);
        add(unitConversionsTableMetadata, scenarioType);
    }

    /**
     * Builds the icons page with ID, facility type and red, green and blue columns. The page is
     * kept in `iconsTableMetadata` as well as registered.
     */
    private void initIconsPage(ScenarioType scenarioType) {
        ImportExportTableMetadataID iconsTableMetadataID =
                new ImportExportTableMetadataID(IconManager.class, "iconsByType");
        String iconsPageName = localizedMessages.
                getMessage(ExportUtil.getExperimentPageNameByFieldName("iconsByType"));
        iconsTableMetadata = ImportExportTableMetadata.create(iconsTableMetadataID,
                        iconsPageName, ImportExportTableMetadataType.ICON);
        iconsTableMetadata.addProperty("id","id");
        iconsTableMetadata.addProperty(FACILITY_TYPE_PARAMETER, "type");
        iconsTableMetadata.addProperty(RED_ICON_COLUMN_NAME,"red");
        iconsTableMetadata.addProperty(GREEN_ICON_COLUMN_NAME, "green");
        iconsTableMetadata.addProperty(BLUE_ICON_COLUMN_NAME,"blue");
        iconsTableMetadata.setDataClass(Icon.class);        
        add(iconsTableMetadata, scenarioType);
    }
    
    /**
     * Builds a site page whose columns depend on the scenario type. All types get ID, Name, Type,
     * Location, Inclusion Type and Icon. SIM and NO add Initially Opened, and SIM also adds
     * Capacity, Capacity Unit and Aggregate Orders by Location. That gives 10 columns for SIM, 7
     * for NO and 6 for any other type.
     */
    private void initDcsAndFactoriesPage(ScenarioType scenarioType) {
        String tableName = localizedMessages.
                getMessage(ExportUtil.getExperimentPageNameByFieldName("oldDcsAndFactoriesTableName"));
        // The ID has a null property name, so the page is identified by `SiteData` alone.
        ImportExportTableMetadataID tableID = new ImportExportTableMetadataID(SiteData.class, null);
        ImportExportTableMetadata<SiteData> metadata =
                ImportExportTableMetadata.create(tableID, tableName, ImportExportTableMetadataType.PERSISTABLE);
        metadata.addProperty("ID", "id").setType(String.class);
        metadata.addProperty("Name", "name").setType(String.class);
        metadata.addProperty("Type", "type").setType(CustomType.class);
        metadata.addProperty("Location", "location").setType(Location.class);
        metadata.addProperty("Inclusion Type", "inclusionType").setType(InclusionType.class);
        metadata.addProperty("Icon", "icon").setType(Icon.class);

        if (scenarioType.isOneOf(ScenarioType.SIM, ScenarioType.NO)) {
            metadata.addProperty("Initially Opened", "initiallyOpened").setType(boolean.class);
        }

        if (scenarioType.isOneOf(ScenarioType.SIM)) {
            metadata.addProperty("Capacity", "capacity").setType(double.class);
            metadata.addProperty("Capacity Unit", "capacityUnit").setType(MeasurementUnit.class);
            metadata.addProperty("Aggregate Orders by Location", "aggregateCustomerOrdersByLocation").setType(boolean.class);
        }

        metadata.setDataClass(SiteData.class);
        add(metadata, scenarioType);         
    }    

    /**
     * Registers a page in three steps. First it sets the import permission: milk runs, indicator
     * constraints, linear ranges, custom constraints, path selection modes, demand forecasts,
     * Veeroute, GFA-with-roads and safety-stock experiments are allowed when `isNotPLE`, and every
     * other page when `isPLE`. The permission is a method reference, so it is evaluated at import
     * time. Second it files the page into at most one list. Third it stores the page by string ID.
     */
    private void add(ImportExportTableMetadata<?> d, ScenarioType scenarioType) {
        if (isClassExtends(d.getDataClass(), MilkRunData.class) || isClassExtends(d.getId()
                .getOriginalClass(), MilkRunData.class)) {
            d.setIsAllowedForImport(businessConfiguration::isNotPLE);
        } else if (isClassExtends(d.getDataClass(), IndicatorConstraint.class)
                || isClassExtends(d.getDataClass(), LinearRange.class)
                || isClassExtends(d.getDataClass(), LinearCustomConstraint.class)
                || isClassExtends(d.getDataClass(), PathSelectionMode.class)
                || isClassExtends(d.getDataClass(), DemandForecast.class) || isClassExtends(d.getId()
                .getOriginalClass(), DemandForecast.class)) {
            d.setIsAllowedForImport(businessConfiguration::isNotPLE);
        } else if (isClassExtends(d.getDataClass(), VeerouteExperimentData.class) || isClassExtends(d.getDataClass(),
                GFAWithRoadsData.class)) {
            d.setIsAllowedForImport(businessConfiguration::isNotPLE);
        } else if (isClassExtends(d.getDataClass(), SafetyStockExperimentData.class)) {
            d.setIsAllowedForImport(businessConfiguration::isNotPLE);
        } else {
            d.setIsAllowedForImport(businessConfiguration::isPLE);
        }

        // The original class is checked before the data class, so initial-state pages go only to
        // their own list even when their data class is persistable.
        if (isClassExtends(d.getId().getOriginalClass(), IInitialObject.class)
                || isClassExtends(d.getId().getOriginalClass(), InitialState.class)) {
            initialStateMetaTables.add(d);
        } else {
            // Pages matching no list, such as icons, project units or non-persistable list
            // elements, are reachable only through the per-type map.
            if (isClassExtends(d.getDataClass(), IPersistable.class)) {
                persistableMetaTables.add(d);
            } else if (isClassExtends(d.getId().getOriginalClass(), IExperimentData.class)) {
                experimentMetaTables.add(d);
            }
        }

        // A later page with the same string ID replaces the earlier one in this map for the
        // scenario type.
        tableMetadataByTypeAndId.computeIfAbsent(scenarioType, s -> new HashMap<>())
                .put(d.getStringId(), d);
    }

    /**
     * Builds the base page for a custom-type parameter list. The ID combines the using class, the
     * custom type and the list property. The page name comes from
     * `generateTableNameForCustomTypeList` and is localized. Its single ID column copies the
     * pair's first element, and its data class is the list's element class taken from the cache.
     */
    private ImportExportTableMetadata<MutablePair<String, ?>>
        createCustomTypeListParameterTableMetadata(Class<?> persistableClassUsingCustomTypeClass,
            Class<?> customTypeClass, String persistableListPropertyName, String listIdColumnName) {
        ImportExportTableMetadataID id =
                new ImportExportTableMetadataID(persistableClassUsingCustomTypeClass, customTypeClass,
                        persistableListPropertyName);

        String tableName = localizedMessages.getMessage(generateTableNameForCustomTypeList(id));
        ImportExportTableMetadata<MutablePair<String, ?>> d =
                ImportExportTableMetadata.create(id, tableName, ImportExportTableMetadataType.PERSISTABLE);

        d.addProperty(listIdColumnName).setGetter(p -> p.getFirst()).setSetter((p, v) -> p.setFirst((String) v)).setType(String.class);
        Class genericClass = getGenericClassByTypeAndFieldName(customTypeClass, persistableListPropertyName);
        d.setDataClass(genericClass);
        return d;
    }

    /**
     * Builds the base page for a list property, with rows as (owner reference ID, element) pairs.
     * The page name is "<localized table name> <localized postfix>" and the reference column is
     * "<localized table name> <localized ID>". For example, a table shown as "Sites" with a list
     * column "Products" gives the page "Sites Products" and the column "Sites ID".
     */
    private <T, P> ImportExportTableMetadata<MutablePair<String, T>> createListObjectsTableMetadata(
            PersistableTableData<?> tableData, String persistableListPropertyName, ImportExportTableMetadataType metatableType) {
        ImportExportTableMetadataID id =
                new ImportExportTableMetadataID(tableData.getDataClass(), persistableListPropertyName);

        // The postfix is the list column's text, except for the two tables that
        // `getSpecialPostfix` names by fixed postfixes.
        String columnName = getSpecialPostfix(tableData, persistableListPropertyName);

        String translatedTableName = localizedMessages.getMessage(tableData.getTableDisplayName());
        String newTableName =  translatedTableName + " " + localizedMessages.getMessage(columnName);
        ImportExportTableMetadata<MutablePair<String, T>> d =
                ImportExportTableMetadata.create(id, newTableName, metatableType);

        String referenceColumnName = translatedTableName + " " + localizedMessages.getMessage("ID");
        d.addProperty(referenceColumnName).setGetter(p -> p.getFirst()).setSetter((MutablePair<String, T> p, Object v) -> p.setFirst((String) v)).setType(String.class);
        Class genericClass = getGenericClassByTypeAndFieldName(tableData.getDataClass(), persistableListPropertyName);
        d.setDataClass(genericClass);
        return d;
    }

    /**
     * Returns the element class of a list field, first from the static cache and otherwise by
     * reading the field's generic parameter through reflection and storing it. The inner map for a
     * class is created the first time that class is seen.
     */
    private Class<?> getGenericClassByTypeAndFieldName(Class<?> customTypeClass, String persistableListPropertyName) {
        Class<?> genericClass = null;
        if (genericClassByPersistableField.containsKey(customTypeClass)) {
            if (genericClassByPersistableField.get(customTypeClass).containsKey(persistableListPropertyName)) {
                genericClass = genericClassByPersistableField.get(customTypeClass).get(persistableListPropertyName);
            }
        } else {
            genericClassByPersistableField.put(customTypeClass, new HashMap<>());
        }
        if (genericClass == null) {
            Field listField = getField(persistableListPropertyName, customTypeClass);
            genericClass = ReflectionUtil.getGenericClass(listField);
            genericClassByPersistableField.get(customTypeClass).put(persistableListPropertyName, genericClass);
        }
        return genericClass;
    }

    /**
     * Adds one column to a list page and returns it. The header is localized. The property name is
     * set to the page's list property, while the getter and setter reach into the pair's second
     * element through `PropertyUtil` using the element's property name. The value type is read
     * from `cls`.
     */
    private <T> ImportExportPropertyMetadata<MutablePair<String, T>> addListObjectColumnToTableMetadata(ImportExportTableMetadata<MutablePair<String, T>> tableMetadata,
                                                                                                        Class<? extends T> cls,
                                                                                                        String columnName,
                                                                                                        String propertyName) {
        ImportExportPropertyMetadata<MutablePair<String, T>> property =
                tableMetadata.addProperty(localizedMessages.getMessage(columnName));
        property.setPropertyName(tableMetadata.getId().getPropertyName()).
                setGetter((MutablePair<String, T> p) -> PropertyUtil.getPropertyValue(p.getSecond(), propertyName)).
                setSetter((MutablePair<String, T> p, Object v) -> PropertyUtil.setPropertyValue(p.getSecond(), propertyName, v)).
                setType(getPropertyType(propertyName, cls));
        return property;
    }

    /**
     * Returns null when the ID is unknown for the type. The per-type map must already exist, which
     * `init` ensures through `add`.
     */
    public ImportExportTableMetadata<Object> getById(String id, ScenarioType scenarioType) {
        return (ImportExportTableMetadata<Object>) tableMetadataByTypeAndId.get(scenarioType).get(id);
    }

    /**
     * Returns the first page whose display name matches. Several experiment pages share the name
     * "Experiments" and the map is a `HashMap`, so which of them is returned is not fixed.
     */
    public ImportExportTableMetadata<Object> getMetaTableByTableName(String tableName, ScenarioType scenarioType) {
        return (ImportExportTableMetadata<Object>) tableMetadataByTypeAndId.get(scenarioType)
                .values().stream().
                filter(v -> v.getTableName().equals(tableName)).
                findFirst().orElse(null);
    }

    /**
     * Returns every page in the given map whose display name, or whose name as `ExportUtil` builds
     * it for export, equals the requested name. It is used where several pages share one page
     * name.
     */
    public List<ImportExportTableMetadata<?>>
        getAllMetaTablesByTableName(String tableName, Map<String, ImportExportTableMetadata<?>> tableMetadataById) {
        List<ImportExportTableMetadata<?>> tablesList = tableMetadataById
                .values().stream().
                filter(v -> {
                    String exportName = ExportUtil.getExportableExcelTableName(v.getTableName(), v.getId());
                    return v.getTableName().equals(tableName) || exportName.equals(tableName);
                }).
                collect(Collectors.toList());
        return tablesList;
    }
    
    /**
     * Returns the registry map of the type itself, so changes made through it affect later
     * lookups. It is null if `init` has not run for the type.
     */
    public Map<String, ImportExportTableMetadata<?>> getTableMetadataByIdMap(ScenarioType scenarioType) {
        return tableMetadataByTypeAndId.get(scenarioType);
    }

    public ImportExportTableMetadata<Scenario> getScenarioMetadata() {
        return scenarioTableData;
    }

    /**
     * Copies the registered pages of the type into a new list, so changes to the returned list do
     * not touch the registry.
     */
    public List<ImportExportTableMetadata> getAllTables(ScenarioType scenarioType) {
        List<ImportExportTableMetadata> allTables = new ArrayList<>(tableMetadataByTypeAndId.get(scenarioType).values());
        return allTables;
    }

    /**
     * All `IVariator` implementations share one counter bucket in `objectReferenceIDsMap`. Every
     * other object is bucketed by its exact runtime class, so subclasses count on their own.
     */
    private Class<?> getObjectReferenceClass(Object o) {
        Class<?> originalClass = o.getClass();
        if (isClassExtends(originalClass, IVariator.class)) {
            return IVariator.class;
        }
        return originalClass;
    }

    /**
     * Turns a localized plural table name into a prefix for IDs. A name ending in "ies" becomes
     * "y" (for example "Facilities" becomes "Facility"), a trailing "s" is dropped (for example
     * "Sites" becomes "Site"), and other names stay as they are. "ies" is checked first so the "s"
     * rule does not cut such names short.
     */
    private String getPrefixName(@NotNull PersistableTableData<?> table) {
        String tableDisplayName = localizedMessages.getMessage(table.getTableDisplayName());
        String prefixName = tableDisplayName;
        if (tableDisplayName.endsWith("ies")) {
            prefixName = tableDisplayName.substring(0, tableDisplayName.length() - 3) + "y";
        } else if (tableDisplayName.endsWith("s")) {
            prefixName = tableDisplayName.substring(0, tableDisplayName.length() - 1);
        }
        return prefixName;
    }

    /**
     * Compares the raw display-name key, before translation, against the two special tables. For
     * any other table, it returns the list column's own property text untranslated, and the caller
     * translates it.
     */
    private String getSpecialPostfix(@NotNull PersistableTableData<?> table, String propertyName) {
        String tableDisplayName = table.getTableDisplayName();
        if (Messages.TableManager_FacilityGates.equals(tableDisplayName)) {
            return localizedMessages.getMessage(FACILITY_GATES_TABLE_NAME_POSTFIX);
        }
        if (Messages.TableManager_FactoriesTableName.equals(tableDisplayName)) {
            return localizedMessages.getMessage(PRODUCT_PRODUCTION_PRIORITY_TABLE_NAME_POSTFIX);
        }
        return table.getColumn(propertyName).getPropertyText();
    }
    
    /**
     * Returns a cached text ID for the object, or creates and caches one. Undefined values give an
     * empty string and are not cached. The first time an object is seen, its number is the size of
     * its class bucket plus one, so named objects in the same bucket also use up numbers. The
     * chosen ID is cached, so renaming the object later does not change it.
     */
    public String generateReferenceID(Object o) {
        if (ValidationUtil.isUndefinedValue(o)) {
            return "";
        }
        HashMap<Object, String> objectIdMap =
                objectReferenceIDsMap.computeIfAbsent(getObjectReferenceClass(o), key -> new HashMap<>());
        String reference = objectIdMap.get(o);
        if (reference != null) {
            return reference;
        }
        // The number counts every object already referenced in this bucket. For example, after two
        // linear expressions the next one is "Linear Expression 3".
        int idNum = objectIdMap.size() + 1;
        // Customized objects and milk runs get the singular localized table name plus the number,
        // for example "Vehicle 3" for a table shown as "Vehicles". The class's simple name is used
        // when the scenario has no table for the class. These objects must be `IPersistable` with
        // a scenario.
        if (isClassExtends(o.getClass(), IGenericReducedCustomizedObject.class)
                || isClassExtends(o.getClass(), MilkRunData.class)) {
            Class cls = o.getClass();
            PersistableTableData table = tableManager.getTableData(((IPersistable) o).getScenario().getType(), cls);
            String prefixName;
            if (table == null) {
                prefixName = cls.getSimpleName();
            } else {
                prefixName = getPrefixName(table);
            }
            reference = String.format("%s %d", prefixName, idNum);
        } else if (isClassExtends(o.getClass(), LinearExpression.class)) {
            reference = String.format(LINEAR_EXPRESSION_ID_PREFIX, idNum);
        } else if (isClassExtends(o.getClass(), IVariator.class)) {
            reference = String.format(VARIATION_ID_PREFIX, idNum);
        } else if (isClassExtends(o.getClass(), ChartData.class)) {
            reference = String.format(CHART_ID_PREFIX, idNum);
        } else if (isClassExtends(o.getClass(), InitialState.class)) {
            // Initial states always use their name, with no number. An empty name falls through to
            // the numeric-ID fallback below.
            reference = ((InitialState) o).getName();
        } else if (isClassExtends(o.getClass(), IPersistable.class)) {
            // Other persistables use their own name. Only a null or empty name leads to the typed
            // prefixes below, which are checked in order.
            reference = ((IPersistable) o).getName();
            if (reference == null || reference.isEmpty()) {
                // Unnamed expressions use their assigned name when it is set, and otherwise
                // "Constraint n".
                if (isClassExtends(o.getClass(), IPossiblyLinearExpression.class)) {
                    if (((IPossiblyLinearExpression) o).getAssignedName() != null
                            && !((IPossiblyLinearExpression) o).getAssignedName().isEmpty()) {
                        reference = ((IPossiblyLinearExpression) o).getAssignedName();
                    } else {
                        reference = String.format(CONSTRAINT_ID_PREFIX, idNum);
                    }
                } else if (isClassExtends(o.getClass(), AssetsConstraint.class)) {
                    reference = String.format(ASSET_CONSTRAINT_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), FacilityCO2.class)) {
                    reference = String.format(FACILITY_CO_2_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), ProcessingData.class)) {
                    reference = String.format(PROCESSING_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), FacilityExpense.class)) {
                    reference = String.format(FACILITY_EXPENSE_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), IndicatorConstraint.class)) {
                    reference = String.format(INDICATOR_CONSTRAINT_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), ABatch.class)) {
                    reference = String.format(BATCH_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), SiteChangeState.class)) {
                    reference = String.format(SITE_CHANGE_STATE_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), Tariff.class)) {
                    reference = String.format(TARIFF_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), CashFlow.class)) {
                    reference = String.format(CASH_FLOW_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), OrderingRule.class)) {
                    reference = String.format(ORDERING_RULE_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), InitialShipment.class)) {
                    reference = String.format(ORDER_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), InitialStock.class)) {
                    reference = String.format(INITIAL_STOCK_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), InitialEvent.class)) {
                    reference = String.format(OCCURED_EVENT_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), InitialOrder.class)) {
                    reference = String.format(INITIAL_ORDER_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), InitialProduction.class)) {
                    reference = String.format(INITIAL_PRODUCTION_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), OperatingHours.class)) {
                    reference = String.format(TIME_WINDOW_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), TimeWindow.class)) {
                    reference = String.format(TIME_WINDOW_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), SourcingDataGFA.class)) {
                    reference = String.format(SOURCING_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), VehicleRestriction.class)) {
                    reference = String.format(VEHICLE_RESTRICTION_ID_PREFIX, idNum);
                } else if (isClassExtends(o.getClass(), MeasurementUnitsConversionRule.class)) {
                    reference = String.format(MEASUREMENT_UNITS_CONVERSION_RULE_ID_PREFIX, idNum);
                }
            }
        }
        // When no rule produced text, including unnamed persistables of types not listed above,
        // the message is printed and the object's ID is used as text. This step casts to
        // `IPersistable`.
        if (reference == null || reference.isEmpty()) {
            System.err.println(NO_ID_CAN_BE_DEFINED_FOR_OBJECT_ERROR_MESSAGE + o.toString());
            reference = String.valueOf(((IPersistable) o).getId());
        }
        // Caching here is what keeps an object's ID the same on every later call from any page of
        // this manager.
        objectIdMap.put(o, reference);
        return reference;
    }

    public List<ImportExportTableMetadata<?>> getPersistableMetaTables() {
        // Returns the list field itself. Callers see pages added later, and their changes reach
        // the manager.
        return persistableMetaTables;
    }

    public List<ImportExportTableMetadata<?>> getInitialStateMetaTables() {
        // Returns the live list of initial-state pages, which stays empty until
        // `initInitialStatesMetadata` or a matching `add` runs.
        return initialStateMetaTables;
    }

    public List<ImportExportTableMetadata<?>> getExperimentMetaTables() {
        // Returns the live list of experiment pages that `add` has filed for this manager.
        return experimentMetaTables;
    }

    public ImportExportTableMetadata<Icon> getIconsTableMetadata() {
        // Returns the icons page built by the last `init` call, or null before `init`.
        return iconsTableMetadata;
    }

    public LocalizedMessages getLocalizedMessages() {
        // Exposes the translator used for every header and page name, including lookups made
        // inside the stored lambdas.
        return localizedMessages;
    }
}
