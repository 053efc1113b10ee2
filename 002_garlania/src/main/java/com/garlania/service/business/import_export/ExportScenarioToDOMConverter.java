/*
 * Converts one scenario into an in-memory export Document made of tables: the scenario's object
 * tables, a one-row scenario settings table, experiment tables, project units, unit conversions
 * and icons. buildDOM drives the whole run and creates the Document and the metadata manager that
 * every other method reads. Each table goes through buildTable, which sorts the rows, builds one
 * Record per object via buildRecord, buildValue, buildValueImpl and createSimpleValue, and then
 * sizes the columns. Icons met while values are built are gathered in a shared set, so the icons
 * table has to be built last. The cancel supplier is polled between and inside steps, and a
 * cancelled run returns a result carrying only the CANCEL status.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableWrapper;
import com.garlania.data.auth.User;
import com.garlania.data.basic.demand.DemandEntry;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.units.MeasurementUnitGraph;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.custom_type.IParameterizedType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariatorEntry;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.CustomTypeValue;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.path.MilkRunDestination;
import com.garlania.data.simulation.production.ProductPriority;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.util.MutablePair;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.TableCategory;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one export run: the Document and metadata manager are created by buildDOM,
 * and the icon set fills up as values are converted, so the private table builders only work after
 * buildDOM has started.
 */
public class ExportScenarioToDOMConverter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportScenarioToDOMConverter.class);
    
    private final PersistableManager persistableManager;
    private final TableManager tableManager;
    private final CustomTypeManager customTypeManager;
    private final InitialStateManager initialStateManager;
    private final ExperimentManager experimentManager;
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager projectUnitsConversionManager;
    private final LocalizedMessages localizedMessages;
    private final Scenario scenario;
    /**
     * Assigned in buildDOM rather than in the constructor; every table builder reads it, so
     * generateScenarioTable, which is protected, relies on buildDOM having set it first.
     */
    private ImportExportMetaManager metaExportManager;
    private final AExportSettings exportSettings;
    /**
     * May be null, in which case updateMessage neither forwards nor logs the message.
     */
    private final Consumer<String> messageUpdater;
    /**
     * May be null, in which case the export can never be cancelled.
     */
    private final BooleanSupplier isCancelledFunction;
    /**
     * Filled by buildValueImpl whenever a converted value is an Icon and read by buildDOM to build
     * the icons table; nothing clears it, so it keeps growing for as long as this instance is
     * used.
     */
    private final HashSet<Icon> exportingIconsSet = new HashSet<>();
    private final BusinessConfiguration businessConfiguration;
    
    /**
     * Created in buildDOM and handed to every Table constructor, so tables are bound to the
     * document of the current run.
     */
    private Document dom;

    /**
     * Only stores its collaborators; no data is read until buildDOM is called.
     */
    public ExportScenarioToDOMConverter(PersistableManager persistableManager, TableManager tableManager, CustomTypeManager customTypeManager,
                                        InitialStateManager initialStateManager, ExperimentManager experimentManager, ProjectUnitManager projectUnitManager,
                                        ProjectUnitsConversionManager projectUnitsConversionManager,
                                        LocalizedMessages localizedMessages, Scenario scenario, AExportSettings exportSettings,
                                        Consumer<String> messageUpdater, BooleanSupplier isCancelled, BusinessConfiguration businessConfiguration) {
        
        this.persistableManager = persistableManager;
        this.tableManager = tableManager;
        this.customTypeManager = customTypeManager;
        this.initialStateManager = initialStateManager;
        this.experimentManager = experimentManager;
        this.projectUnitManager = projectUnitManager;
        this.projectUnitsConversionManager = projectUnitsConversionManager;
        this.localizedMessages = localizedMessages;
        this.scenario = scenario;
        this.exportSettings = exportSettings;
        this.messageUpdater = messageUpdater;
        this.isCancelledFunction = isCancelled;
        this.businessConfiguration = businessConfiguration;
    }
    
    /**
     * Progress text goes both to the caller's consumer and to the log, but only when a consumer
     * was supplied.
     */
    private void updateMessage(String message) {
        if (messageUpdater == null) {
            return;
        }
        messageUpdater.accept(message);
        LOGGER.info(message);
    }
    
    /**
     * Polled at many points so a long export can stop early; each caller decides what partial work
     * to drop.
     */
    private boolean isCancelled() {
        if (isCancelledFunction == null) {
            return false;
        }
        return isCancelledFunction.getAsBoolean();
    }
    
    /**
     * Builds the whole document in a fixed order: scenario object tables, scenario table,
     * experiments, project units, unit conversions and finally icons. Icons come last because the
     * icon set is filled while the earlier tables convert their values. A cancellation seen at any
     * check returns a new result with only the CANCEL status, and the partly built document is
     * dropped.
     */
    public ExportResult buildDOM() {
        // The document type comes from the scenario held by the export settings, while all
        // exported data comes from the scenario field.
        dom = new Document(getExportSettings().getScenario().getType());
        
        ExportResult result = new ExportResult();
        result.setDocument(dom);
              
        updateMessage("Preparing data for export");
        // The metadata manager must exist and be initialised for this scenario's type and version
        // before any table is built, because every buildTable call looks up its metadata here.
        metaExportManager = new ImportExportMetaManager(tableManager, customTypeManager, initialStateManager, persistableManager, experimentManager, localizedMessages, businessConfiguration);
        ScenarioType scenarioType = scenario.getType();
        metaExportManager.init(scenarioType, scenario.getScenarioVersion());
        
        // One table or table group is produced for each persistable class the table manager knows
        // for this scenario type.
        Set<Class<? extends IPersistable>> persistableClasses = tableManager.getClasses(scenarioType);
        updateMessage("Export scenario objects");
        dom.addPersistableTables(generateTablesForPersistables(persistableClasses));
        
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }

        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }
        generateScenarioTable();
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }

        dom.addExperimentTables(buildExperiments());
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }

        // Called before the unit and conversion tables are built from the project unit graph.
        scenario.initUnitConverter();

        // The project units table metadata is keyed by the unit manager class plus the name
        // "visibleUnitsMap", not by the ProjectUnit class.
        ImportExportTableMetadataID projectUnitsMetatableID = new ImportExportTableMetadataID(ProjectUnitManager.class,
                "visibleUnitsMap");
        ImportExportTableMetadata<Object> projectUnitsMetatable = metaExportManager.getById(projectUnitsMetatableID.getStringID(), scenarioType);
        updateMessage("Export project units and conversions");
        // Only units the scenario actually uses are included, and the list below further drops
        // system units; conversions come from the same reduced graph, so both tables agree.
        MeasurementUnitGraph projectUnitGraph = projectUnitManager.getProjectUnitGraphWithUsedUnitsOnly(scenario);
        List<Object> projectUnitsMetatableData = new ArrayList<>(projectUnitGraph.getAllNonSystemProjectUnits());
        dom.setProjectUnitsTable(buildTable(projectUnitsMetatable, projectUnitsMetatableData));

        ImportExportTableMetadataID projectUnitConversionsMetatableID = new ImportExportTableMetadataID(
                ProjectUnitManager.class, "conversionRulesMap");
        ImportExportTableMetadata<Object> projectUnitConversionsMetatable = metaExportManager.getById(projectUnitConversionsMetatableID.getStringID(),
                scenarioType);
        List<Object> projectUnitConversionsMetatableData = new ArrayList<>(projectUnitGraph.getAllConversions());
        dom.setProjectUnitsConversionsTable(buildTable(projectUnitConversionsMetatable, projectUnitConversionsMetatableData));

        updateMessage("Export icons");
        // Rows are the icons collected in exportingIconsSet while the earlier tables were
        // converted; an icon that no exported value refers to is not written.
        ImportExportTableMetadataID iconsMetatableID = new ImportExportTableMetadataID(IconManager.class, "iconsByType");
        ImportExportTableMetadata<Object> iconsMetatable = metaExportManager.getById(iconsMetatableID.getStringID(), scenarioType);
        List<Object> iconsMetatableData = new ArrayList<>(exportingIconsSet);
        dom.setIconsTable(buildTable(iconsMetatable, iconsMetatableData));

        // Unless the settings ask for empty sheets, tables with no records are removed; this is
        // why the constraint and experiment builders may add empty tables freely.
        if (!exportSettings.isExportEmptySheetsEnabled()) {
            dom.removeEmptyTables();
        }

        // A last check, so a cancellation that arrives while the final tables are built still
        // yields a CANCEL result.
        if (isCancelled()) {
            return new ExportResult(ImportExportResultStatus.CANCEL);
        }
        return result;
    }

    /**
     * Builds a one-row table from the scenario itself. When the settings carry a non-empty target
     * name, the cell under the column of the "name" property is replaced with that name as a plain
     * STRING value without localisation; a null or empty target name leaves the scenario's own
     * name.
     */
    protected void generateScenarioTable() {
        updateMessage("Export scenario settings");
        ImportExportTableMetadata<Scenario> scenarioMetatable = metaExportManager.getScenarioMetadata();
        List<Scenario> scenarioData = new ArrayList<>();
        scenarioData.add(scenario);
        var scenarioTable = buildTable(scenarioMetatable, scenarioData);
        if (this.exportSettings.getTargetScenarioName() != null && !this.exportSettings.getTargetScenarioName().isEmpty()) {
            String nameProperty = scenarioMetatable.getPropertyByPropertyName("name").getColumnName();
            scenarioTable.getRecords().get(0)
                    .setValueByKey(nameProperty, new SimpleValue(CellType.STRING, this.exportSettings.getTargetScenarioName()));
        }
        dom.setScenarioTable(scenarioTable);
    }

    /**
     * Builds the initial state list table at index 0, followed by the tables for every persistable
     * class registered in the INITIAL_STATE category for the SIM scenario type, whatever the type
     * of the current scenario.
     */
    private List<Table> generateTablesForInitialStates(ScenarioType scenarioType) {
        List<Table> tables = new ArrayList<>();
        ImportExportTableMetadataID initialStatesMetatableID = new ImportExportTableMetadataID(InitialState.class);
        ImportExportTableMetadata<Object> initialStatesMetatable = metaExportManager.getById(initialStatesMetatableID.getStringID(), scenarioType);
        List<Object> initialStates = new ArrayList<>(initialStateManager.getInitialStates(scenario));
        tables.add(0, buildTable(initialStatesMetatable, initialStates));

        tables.addAll(generateTablesForPersistables(tableManager.getClasses(ScenarioType.SIM, TableCategory.INITIAL_STATE)));
        return tables;
    }
    
    /**
     * Classes are handled in order of their localised display names, so table order is stable
     * between runs. Each class takes one of three paths: linear custom constraints get six related
     * tables, expression holders get a main table plus an expressions table, and all others get a
     * main table, one child table per list property and tables for lists inside custom type
     * values. A cancellation only returns from the current lambda, so later classes are skipped
     * one by one at this same check.
     */
    private List<Table> generateTablesForPersistables(Set<Class<? extends IPersistable>> persistableClasses) {
        List<Table> tables = new ArrayList<>();
        persistableClasses.stream().sorted((c1, c2) -> tableManager.getTableData(scenario.getType(), c1).getTableDisplayName()
                .compareTo(tableManager.getTableData(scenario.getType(), c2).getTableDisplayName())).forEach(persistableClass -> {
                    
            if (isCancelled()) {
                return;
            }
            // Copied into a new list because buildTable sorts and may hand the list on.
            List<Object> data = new ArrayList<>(persistableManager.getPersistables(scenario, persistableClass));
            
            // Metadata for a persistable class is looked up by its simple class name.
            ImportExportTableMetadata<Object> td = metaExportManager.getById(persistableClass.getSimpleName(), scenario.getType());
            if (td == null) {
                //TODO Double call is strange
                td = metaExportManager.getById(persistableClass.getSimpleName(), scenario.getType());
            }
            // The constraint check comes first, so a class matching both checks takes the
            // constraint path.
            if (ReflectionUtil.isClassExtends(persistableClass, LinearCustomConstraint.class)) {
                tables.addAll(processCustomConstraintsObjects(td, data));
            } else if (ReflectionUtil.isClassExtends(persistableClass, IExpressionHolder.class)) {
                tables.addAll(processIExpressionHolderObjects(td, data));
            } else {
                tables.add(buildTable(td, data));
                // For each list property a child table with the ID "Class.property" is built whose
                // rows are pairs of the owner's reference ID and one list element; for example an
                // owner with a two-element list gives two rows sharing the same reference ID. The
                // persistables are fetched again here rather than reusing data.
                td.getListPropertyMetadatas().forEach(pn -> {
                    List<Object> data2 = new ArrayList<>();
                    persistableManager.getPersistables(scenario, persistableClass).forEach(p -> {
                        Collection<?> collection = PropertyUtil.getPropertyValue(p, pn.getPropertyName());
                        String ref = metaExportManager.generateReferenceID(p);
                        data2.addAll(collection.stream().map(o -> new MutablePair<>(ref, o)).collect(Collectors.toList()));
                    });

                    ImportExportTableMetadata<Object> td2 = metaExportManager.getById(persistableClass.getSimpleName() + "." + pn.getPropertyName(),
                            scenario.getType());
                    tables.add(buildTable(td2, data2));
                });
                buildCustomTypeLists(tables, persistableClass);
            }
        });
        return tables;
    }

    /**
     * Returns two tables: the holders themselves, and a table named after the main table plus "
     * Expressions". Each row of the second table is a pair of the expression's reference ID and an
     * inner pair of the EXPRESSION label and one expression member; holders with no expression add
     * no rows. The reference ID matches the one buildValueImpl writes for a LinearExpression cell,
     * which ties the two tables together.
     */
    private List<Table> processIExpressionHolderObjects(ImportExportTableMetadata<Object> td,
            List<Object> data) {
        List<Table> tables = new ArrayList<>();
        tables.add(buildTable(td, data));
        List<Object> linearExpressionsPairList = new ArrayList<>();
        for (Object d : data) {
            IExpressionHolder lcc = (IExpressionHolder) d;
            if (lcc.getExpression() != null) {
                linearExpressionsPairList.addAll(lcc.getExpression().getMembers().stream().map(
                        member -> MutablePair.of(metaExportManager.generateReferenceID(lcc.getExpression()), MutablePair.of(RhsType.EXPRESSION.readableText(), member)))
                        .collect(Collectors.toList()));
            }
        }
        // The expressions table is found by display name, so that name must match the metadata
        // registered for it.
        String tableName = td.getTableName() + " Expressions";
        Table table = buildTable(metaExportManager.getMetaTableByTableName(tableName, this.scenario.getType()), linearExpressionsPairList);
        tables.add(table);
        return tables;

    }

    /**
     * Splits constraints into six tables returned in a fixed order: the constraints, Linear
     * Expression Variables, Linear Expressions, Limiter Expressions, Step Functions and Piecewise
     * Functions. All six are returned even when empty. Every left-hand side member becomes a
     * Linear Expressions row tagged EXPRESSION; the right-hand side is routed by its rhs type, and
     * a constraint without a right-hand side goes straight to the main table.
     */
    private List<Table> processCustomConstraintsObjects(ImportExportTableMetadata<Object> td, List<Object> data) {
        List<Table> tables = new ArrayList<>();
        List<Object> lccList = new ArrayList<>();
        List<Object> namedVariablesList = new ArrayList<>();
        List<Object> linearExpressionsPairList = new ArrayList<>();
        List<Object> limiterExpressionsPairList = new ArrayList<>();
        List<Object> stepFunctionObjectsPairList = new ArrayList<>();
        List<Object> piecewiseFunctionObjectsPairList = new ArrayList<>();
        for (Object d : data) {
            LinearCustomConstraint lcc = (LinearCustomConstraint) d;
            // The left-hand side reference ID differs from the right-hand side one, so both sides
            // of one constraint can share the Linear Expressions table without mixing.
            if (lcc.getLhs() != null) {
                linearExpressionsPairList.addAll(lcc.getLhs().getMembers().stream()
                        .map(member -> MutablePair.of(metaExportManager.generateReferenceID(lcc.getLhs()), MutablePair.of(
                                RhsType.EXPRESSION.readableText(), member)))
                        .collect(Collectors.toList()));
            }
            if (lcc.getRhs() != null) {
                // An rhs type not named in this switch adds the constraint to none of the lists,
                // so it appears in no table.
                switch (lcc.getRhsType()) {
                // expression
                case MAX:
                case MIN:
                case EXPRESSION:
                    lccList.add(lcc);
                    // Right-hand side rows carry the constraint's own rhs type label (MAX, MIN or
                    // EXPRESSION), while left-hand side rows always carry EXPRESSION.
                    linearExpressionsPairList.addAll(lcc.getRhs().getMembers().stream()
                            .map(member -> MutablePair.of(metaExportManager.generateReferenceID(lcc.getRhs()),
                                    MutablePair.of(lcc.getRhsType().readableText(), member)))
                            .collect(Collectors.toList()));
                    break;

                // in/out limiters
                case LIMIT_INPUTS:
                case LIMIT_OUTPUTS:
                    lccList.add(lcc);
                    // A limiter constraint gives a single row holding its whole right-hand side
                    // expression rather than one row per member.
                    limiterExpressionsPairList
                            .add(MutablePair.of(metaExportManager.generateReferenceID(lcc.getRhs()), lcc.getRhs()));
                    break;

                // function
                case PIECEWISE:
                    lccList.add(lcc);
                    // One row per entry, in the order given by getSortedPiecewiseEntries; each row
                    // pairs the function's reference ID with the assigned name of the first
                    // member's variable and the entry, so the right-hand side needs at least one
                    // member.
                    List<MutablePair<String, MutablePair<String, PiecewiseEntry>>> lccPiecewisePairs = lcc.getRhs()
                            .getSortedPiecewiseEntries().stream().map(entry -> {
                                String piecewiseFunctionObjectId = lcc.getRhs().getMembers().get(0).getVar()
                                        .getAssignedName();
                                return MutablePair.of(metaExportManager.generateReferenceID(lcc.getRhs()),
                                        MutablePair.of(piecewiseFunctionObjectId, entry));
                            }).collect(Collectors.toList());
                    piecewiseFunctionObjectsPairList.addAll(lccPiecewisePairs);
                    break;
                // Same row shape as the piecewise case but collected into the Step Functions list.
                case STEP:
                    lccList.add(lcc);
                    List<MutablePair<String, MutablePair<String, PiecewiseEntry>>> lccStepPairs = lcc.getRhs()
                            .getSortedPiecewiseEntries().stream().map(entry -> {
                                String stepFunctionObjectId = lcc.getRhs().getMembers().get(0).getVar()
                                        .getAssignedName();
                                return MutablePair.of(metaExportManager.generateReferenceID(lcc.getRhs()),
                                        MutablePair.of(stepFunctionObjectId, entry));
                            }).collect(Collectors.toList());
                    stepFunctionObjectsPairList.addAll(lccStepPairs);
                    break;

                // These constraints define a variable through their left-hand side only; they go
                // to the variables table and are left out of the main constraints table.
                case CONT_VAR:
                case INT_VAR:
                case BOOL_VAR:
                case SEMI_CONT_VAR:
                    // cannot have a Named rhs. only LHS
                    namedVariablesList.add(lcc);
                    break;

                }
            } else {
                lccList.add(lcc);
            }
        }
        // The main table receives only constraints routed into lccList by the checks above.
        tables.add(buildTable(td, lccList));
        ScenarioType scenarioType = scenario.getType();
        tables.add(buildTable(metaExportManager.getMetaTableByTableName("Linear Expression Variables", scenarioType),
                namedVariablesList));
        tables.add(buildTable(metaExportManager.getMetaTableByTableName("Linear Expressions", scenarioType),
                linearExpressionsPairList));
        tables.add(buildTable(metaExportManager.getMetaTableByTableName("Limiter Expressions", scenarioType),
                limiterExpressionsPairList));
        tables.add(buildTable(metaExportManager.getMetaTableByTableName("Step Functions", scenarioType),
                stepFunctionObjectsPairList));
        tables.add(buildTable(metaExportManager.getMetaTableByTableName("Piecewise Functions", scenarioType),
                piecewiseFunctionObjectsPairList));
        return tables;
    }
    
    /**
     * Among the fields ReflectionUtil.getFields returns for class c and IParameterizedType, takes
     * those whose type is a CustomType. For each persistable it resolves the stored custom type
     * and gathers every non-empty collection field of the custom type's class under the table ID
     * "Class.CustomTypeClass.field", then per persistable. One table is built per ID with rows
     * pairing the persistable's reference ID and one element. Tables follow HashMap order, but
     * rows inside a table are sorted later in buildTable.
     */
    private void buildCustomTypeLists(List<Table> tables, Class<? extends IPersistable> c) {
        ReflectionUtil.getFields(c, IParameterizedType.class).stream()
                .filter(f -> CustomType.class.isAssignableFrom(f.getType()))
                .forEach(customTypeField -> {
            Map<String, Map<IPersistable, List<Object>>> listsByCustomType = new HashMap<>();
            persistableManager.getPersistables(scenario, c).forEach(new Consumer<IPersistable>() {
                
                @Override
                public void accept(IPersistable p) {
                    CustomType customTypeValue = customTypeManager.resolveCustomType(
                            PropertyUtil.getPropertyValue(p, customTypeField.getName()));
                    // Persistables with no custom type value or no class behind it contribute
                    // nothing.
                    if (customTypeValue == null || customTypeValue.getCls() == null) {
                        return;
                    }
                    ReflectionUtil.getFields(customTypeValue.getCls(), IParameterizedType.class).forEach(field -> {
                        if (Collection.class.isAssignableFrom(field.getType())) {
                            Collection<?> listData = (Collection) ReflectionUtil.getFieldValue(field,
                                    customTypeValue.getInstance());
                            // Null or empty collections are skipped, so a custom type whose lists
                            // are all empty produces no table at all.
                            if (listData != null && listData.size() > 0) {
                                String customTypeListTableID = MessageFormat.format("{0}.{1}.{2}", c.getSimpleName(),
                                        customTypeValue.getClsSimpleName(), field.getName());
                                // Groups by table ID first and by persistable second, so several
                                // persistables with the same custom type class share one table.
                                listsByCustomType.computeIfAbsent(customTypeListTableID, k -> new HashMap<>());
                                listsByCustomType.get(customTypeListTableID).put(p, new ArrayList<>(listData));
                            }
                        }
                    });
                }
            });
            listsByCustomType.forEach((customTypeListTableId, persistableValuesMap) -> {
                List<Object> data2 = new ArrayList<>();
                persistableValuesMap.forEach((key, rows) -> {
                    String ref = metaExportManager.generateReferenceID(key);
                    data2.addAll(rows.stream().map(o -> MutablePair.of(ref, o)).collect(Collectors.toList()));
                });
                ImportExportTableMetadata<Object> td2 = metaExportManager.getById(customTypeListTableId, scenario.getType());
                Table customTypeListTable = buildTable(td2, data2);
                tables.add(customTypeListTable);
            });
        });
    }
        
    /**
     * Returns an empty list when experiment export is switched off. For each run configuration
     * except CUSTOM ones it adds a one-row settings table, then statistics settings, dashboards,
     * KPI metrics, variations for VARIATION experiments, three exclusion tables for last mile
     * optimisation and the post processor table. Every non-CUSTOM configuration is cast to
     * ExperimentData for its metrics.
     */
    private List<Table> buildExperiments() {
        List<Table> tables = new ArrayList<>();
        if (exportSettings.isExportExperimentsEnabled()) {
            if (isCancelled()) {
                return tables;
            }
            experimentManager.getRunConfigurations(scenario, false).forEach(rc -> {
                if (isCancelled()) {
                    return;
                }
                if (rc.getType() == ExperimentType.CUSTOM) {
                    return;
                }
                
                ImportExportTableMetadata<Object> metaTable = metaExportManager.getById(rc.getClass().getSimpleName(), scenario.getType());
                List<Object> runConfigurationList = new ArrayList<>();
                runConfigurationList.add(rc);
                Table experimentTable = buildTable(metaTable, runConfigurationList);
                tables.add(experimentTable);
                // Experiment Settings Tables
                Table experimentStatisticsPageTable = createExperimentAdditionalPageTable(rc, "statisticsSettings", rc.getStatisticsSettings().getStatisticsConfigurations());
                tables.add(experimentStatisticsPageTable);
                List<Object> dataForDashboardTable = new ArrayList<>();
                // Each page yields pairs of page name and chart, sorted by chart name with
                // StringUtils.compare, where a null name sorts first. A page with no charts still
                // yields one pair with a null chart, so the page keeps a row that carries only its
                // page key.
                rc.getDashboardData().getPages().forEach(page -> {
                    String pageName = page.getPageName();
                    if (page.getCharts().isEmpty()) {
                        dataForDashboardTable.add(MutablePair.of(pageName, null));
                    } else {
                        dataForDashboardTable.addAll(page.getCharts().stream().sorted((c1, c2) -> StringUtils.compare(c1.getName(), c2.getName())).map(chart -> MutablePair.of(pageName, chart)).collect(Collectors.toList()));
                    }
                });
                Table experimentDashboardPageTable = createExperimentAdditionalPageTable(rc, "dashboardData", dataForDashboardTable);
                tables.add(experimentDashboardPageTable);
                
                Table kpiMetricsTable = createExperimentAdditionalPageTable(rc, "metrics", ((ExperimentData)rc).getMetrics());
                tables.add(kpiMetricsTable);
                
                if (rc.getType() == ExperimentType.VARIATION) {
                    Table experimentVariationsPageTable = createExperimentAdditionalPageTable(rc, "variations", ((VariationExperimentData)rc).getVariations());
                    tables.add(experimentVariationsPageTable);
                }
                
                if (rc.getType() == ExperimentType.LAST_MILE_OPTIMIZATION) {
                    LastMileOptimizationData lmoRc = (LastMileOptimizationData)rc;
                    tables.add(createExperimentAdditionalPageTable(rc, "sitesExcluded", lmoRc.getSitesExcluded()));
                    tables.add(createExperimentAdditionalPageTable(rc, "vehicleTypesExcluded", lmoRc.getVehicleTypesExcluded()));
                    tables.add(createExperimentAdditionalPageTable(rc, "productsExcluded", lmoRc.getProductsExcluded()));
                    
                }
                
                List<Object> experimentProcessorsData = new ArrayList<>();
                // Wrapped in a one-element list even when the value is null; sortExportingData
                // turns an all-null list into an empty one, so a missing processor gives a table
                // with no rows.
                experimentProcessorsData.add(rc.getCustomTypeInstance("postProcessor"));
                Table experimentProcessorsPageTable = createExperimentAdditionalPageTable(rc, "postProcessor", experimentProcessorsData);
                tables.add(experimentProcessorsPageTable);
            });
        
            return tables;
        }
        return tables;
    }

    /**
     * Finds the metadata through an ID made of the run configuration class, the data class
     * ExportUtil derives from the named field, and the field name itself. That field name is also
     * what generateRecordsForTable later checks to choose a special record builder.
     */
    private Table createExperimentAdditionalPageTable(IExperimentData rc, String fieldName,
            List<?> dataList) {
        Class<?> experimentDataClass = ExportUtil.getExperimentDataClassByField(ReflectionUtil.getField(fieldName, rc.getClass()));
        ImportExportTableMetadataID tableMetadataID = new ImportExportTableMetadataID(rc.getClass(), (Class) experimentDataClass, fieldName);
        ImportExportTableMetadata<Object> metaTable = metaExportManager.getById(tableMetadataID.getStringID(), scenario.getType());
        List<Object> dataForTable = new ArrayList<>();
        dataForTable.addAll(dataList);
        Table table = buildTable(metaTable, dataForTable);
        return table;
    }

    /**
     * Creates the table in the current document and sorts the rows, except for the "Experiment
     * Dashboards" table, whose rows keep their page order and may hold null charts. A cancellation
     * at this point returns a table with no properties or records. Experiment tables also get a
     * table-level key: the getter of the additional key property is applied to the whole sorted
     * list and the result is localised. Properties are set before records, and column widths are
     * computed last because they read the records.
     */
    private <T> Table buildTable(ImportExportTableMetadata<T> td, List<T> data) {
        Table table = new Table(dom, td);

        List<T> sortedData = table.getName().equals("Experiment Dashboards") ? data : sortExportingData(data);

        updateMessage(String.format("Building %s table data", table.getName()));
        LOGGER.info(String.format("Building %s table data for type %s", table.getName(), table.getDataClass().getSimpleName()));

        if (isCancelled()) {
            return table;
        }
        
        List<String> additionalTableKeys = new ArrayList<>();
        if (objectNeedsToExportReference(td)) {
            additionalTableKeys.add(localizedMessages
                    .getMessage(td.getTableAdditionalKeyProperty().getGetter().apply(sortedData).toString()));
            table.setAdditionalKeys(additionalTableKeys);
        }
        
        // One property per property metadata, in metadata order, with the column name as ID and
        // the cell type that ExportUtil derives from the table and property metadata.
        table.setProperties(td.getPropertyMetadatas().stream().map(cd -> {
            Property property = new Property();
            property.setId(cd.getColumnName());
            property.setValueType(ExportUtil.calcPropertyType(td, cd));
            return property;
        }).collect(Collectors.toList()));
        
        generateRecordsForTable(td, sortedData, table);
        calculateTablePropertiesWidths(table);

        return table;
    }

    /**
     * Picks a sort key from the type of the first element, so a list is assumed to hold one kind
     * of object, and always returns a new list. Model objects sort by ID; pairs sort by the string
     * of their first element, then by a key taken from the second; statistics configurations,
     * variations, global conversion rules and icons sort by their reflective "id" field; KPI
     * metrics sort by order. A list that is all nulls becomes empty, and anything else is sorted
     * by toString after a warning.
     */
    private <T> List<T> sortExportingData(List<T> data) {
        List<T> sortedData = new ArrayList<>();

        if (data.isEmpty()) {
            return sortedData;
        }

        if (data.get(0) instanceof IModelObject) {
            sortedData = data.stream().sorted(Comparator.comparing(o -> ((IModelObject)o).getId()))
                    .collect(Collectors.toList());
        } else if (data.get(0) instanceof MutablePair) {
            // Pair rows are grouped by owner reference first; ties are broken by the second
            // element, for example milk run destinations by value index and days of the week by
            // their 1 to 7 value. Stream sorting is stable, so rows with equal keys keep their
            // input order.
            sortedData = data.stream().sorted(Comparator.comparing(o -> {
                return ((MutablePair<String, ?>) o).getFirst().toString();
            }).thenComparing(o -> {
                Object second = ((MutablePair<String, ?>) o).getSecond();
                if (second instanceof MilkRunDestination) {
                    MilkRunDestination destination = (MilkRunDestination) second;
                    return Long.valueOf(destination.getValueIndex());
                }
                
                if (second instanceof ProductPriority) {
                    ProductPriority productPriority = (ProductPriority) second;
                    return Long.valueOf(productPriority.getNumber());
                }
                
                if (second instanceof IModelObject) {
                    IModelObject modelObject = (IModelObject) second;
                    return modelObject.getId();
                }
                if (second instanceof DayOfWeek) {
                    DayOfWeek dayOfWeek = (DayOfWeek) second;
                    return Long.valueOf(dayOfWeek.getValue());
                }
                if (second instanceof StatisticsConfiguration || second instanceof ChartData) {
                    Object fieldValue = ReflectionUtil.getFieldValue(
                            ReflectionUtil.getField("id", second.getClass()), second);
                    if (fieldValue == null) {
                        // Statistics configurations and charts must carry an ID here; a null ID
                        // stops the whole export with an exception.
                        throw new UnsupportedOperationException("Cannot sort object with NULL ID: " + second);
                    }
                    return (Long)fieldValue;
                }
                // Nested pairs come from the expression and function tables: expression members
                // sort by their reflective ID, and piecewise or step entries sort by quantity
                // converted to long and scaled by 1000, so a quantity of 3 gives the key 3000.
                if (second instanceof MutablePair) {
                    Object innerObject = ((MutablePair)second).getSecond();
                    if (innerObject instanceof LEMember) {
                        Object fieldValue = ReflectionUtil.getFieldValue(
                                ReflectionUtil.getField("id", innerObject.getClass()), innerObject);
                        if (fieldValue == null) {
                            throw new UnsupportedOperationException("Cannot sort object with NULL ID: " + second);
                        }
                        return (Long)fieldValue;
                    }
                    if (innerObject instanceof PiecewiseEntry) {
                        return ((long) ((PiecewiseEntry)innerObject).getQuantity()) * 1000L;
                    }
                    // A second element of a type not listed above makes sorting, and with it the
                    // export, fail.
                    throw new UnsupportedOperationException("Cannot sort object: " + innerObject.toString());
                }
                throw new UnsupportedOperationException("Cannot sort object: " + second.toString());
            }))
                    .collect(Collectors.toList());
        } else if (data.get(0) instanceof StatisticsConfiguration
                || data.get(0) instanceof Variation
                || data.get(0) instanceof MeasurementUnitsConversionRuleGlobal
                || data.get(0) instanceof Icon) {
            sortedData = data.stream().sorted(Comparator.comparing(o -> {
                Object fieldValue = ReflectionUtil.getFieldValue(
                        ReflectionUtil.getField("id", o.getClass()), o);
                if (fieldValue == null) {
                    throw new UnsupportedOperationException("Cannot sort object with NULL ID: " + o);
                }
                return (Long)fieldValue;
            }))
                .collect(Collectors.toList());
        } else if (data.get(0) instanceof KpiMetric) {
            sortedData = data.stream().sorted(Comparator.comparing(o -> {
                // Metrics without an order get Integer.MAX_VALUE and so sort after every ordered
                // metric.
                return ((KpiMetric) o).getOrder() != null ? ((KpiMetric) o).getOrder() : Integer.MAX_VALUE;
            })).collect(Collectors.toList());
        } else if (data.stream().filter(Objects::isNull).count() == data.size()) {
            sortedData = new ArrayList<>();
        } else {
            LOGGER.warn("Unprocessed data for sorting: " + data);
            sortedData = data.stream().sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList());
        }

        return sortedData;
    }

    /**
     * Sets each column's width in cells. When ExportUtil reports a fixed count of multi-value
     * columns for the property, that count is used; otherwise the widest value over all records is
     * used, a missing value counting as 1 and a table with no records giving 1. For example values
     * spanning 1, 3 and 2 columns give width 3. The destination column of "Experiment Metrics" is
     * always forced to width 1.
     */
    private void calculateTablePropertiesWidths(Table table) {
        if (isCancelled()) {
            return;
        }
        table.getProperties().forEach(property -> {
            int customMultiValueColumnsAmount = ExportUtil.getMultiValueColumnsAmount(table, property);

            int maxPropertySize = 0;
            if (customMultiValueColumnsAmount > 0) {
                maxPropertySize = customMultiValueColumnsAmount;
            } else {
                maxPropertySize = table.getRecords().stream().mapToInt(record -> {
                    // The table and record are registered in ImportTableRecordContext before the
                    // value is read, so code that depends on that context sees the current record.
                    ImportTableRecordContext.setTableRecord(table, record);
                    IValue valueByKey = record.getValueByKey(property.getId());
                    return valueByKey == null ? 1 : valueByKey.getActualColumnsSize();
                }).max().orElse(1);
            }
            if (table.getName().equals("Experiment Metrics") && property.getId().equals("destination")) {
                table.setPropertyWidth(property, 1);
            } else {
                table.setPropertyWidth(property, maxPropertySize);
            }
        });
    }

    /**
     * Always sets a record list, an empty one when there is no data. The four experiment page
     * tables are recognised by the property name in their metadata ID and get their own record
     * builders; all other tables build one record per object and drop empty records, which also
     * drops null objects. A cancellation stops the loop and keeps the records built so far.
     */
    private <T> void generateRecordsForTable(ImportExportTableMetadata<T> td, List<T> data, Table table) {
        List<Record> records = new ArrayList<>();

        if (data.isEmpty()) {
            table.setRecords(records);
            return;
        }
        if ("statisticsSettings".equals(td.getId().getPropertyName())) {
            records = generateRecordsForExperimentStatisticsSettings(td, data);
        } else if ("dashboardData".equals(td.getId().getPropertyName())) {
            records = generateRecordsForExperimentDashboard(td, data);
        } else if ("variations".equals(td.getId().getPropertyName())) {
            records = generateRecordsForExperimentVariations(td, data);
        } else if ("metrics".equals(td.getId().getPropertyName())) {
            records = generateRecordsForMetrics(td, data);
        } else {
            for (T o : data) {
                if (isCancelled()) {
                    break;
                }
                Record record = buildRecord(td, o);
                if (!record.isEmpty()) {
                    records.add(record);
                }
            }
        }
        table.setRecords(records);
    }

    /**
     * Records are built without localisation and keep their position: the additional keys come
     * from the metadata by index, and empty records are not filtered out, so index i in data
     * matches index i in the keys.
     */
    private <T> List<Record> generateRecordsForMetrics(ImportExportTableMetadata<T> td, List<T> data) {
        List<Record> records = IntStream.range(0, data.size()).mapToObj(i -> {
            T o = data.get(i);
            Record record = buildRecord(td, o, false, null);
            record.setAdditionalKeys(td.getRecordAdditionalKeys(i));
            return record;
        }).collect(Collectors.toList());
        return records;
    }

    private <T> List<Record> generateRecordsForExperimentStatisticsSettings(ImportExportTableMetadata<T> td,
            List<T> data) {
        // Only configurations whose statistics are visible become records; hidden ones are left
        // out entirely.
        List<Record> records = data.stream().filter(o -> ((StatisticsConfiguration)o).getStatistics().isVisible()).map(o -> {
            Record record = buildRecord(td, o);
            record.setAdditionalKeys(td.getRecordAdditionalKeys(o));
            return record;
        }).collect(Collectors.toList());
        
        return records;
    }
    
    private <T> List<Record> generateRecordsForExperimentDashboard(ImportExportTableMetadata<T> td,
            List<T> data) {
        // Removes the name property from td itself before records are built, so no record carries
        // a name value; the table's property list was already created from td in buildTable.
        td.removePropertyMetadataByPropertyName("name");
        List<Record> records = data.stream().map(o -> {
            MutablePair<String, ChartData> pair = (MutablePair<String, ChartData>)o;
            String pageName = pair.getFirst();
            ChartData chartData = pair.getSecond();
            // For a page with no charts the chart is null and buildRecord returns an empty record,
            // which still receives the page's additional keys from the pair.
            Record record = buildRecord(td, (T) chartData);
            record.setAdditionalKeys(td.getRecordAdditionalKeys(pair));
            return record;
        }).collect(Collectors.toList());
        return records;
    }
    
    private <T> List<Record> generateRecordsForExperimentVariations(ImportExportTableMetadata<T> td,
            List<T> data) {
        List<Record> records = data.stream().map(v -> {
            Variation variation = (Variation)v;
            
            Record record = buildRecord(td, (T) variation);
            record.setAdditionalKeys(td.getRecordAdditionalKeys(variation));
            return record;
        }).collect(Collectors.toList());

        return records;
    }

    /**
     * The default record build localises string values and exports every property.
     */
    private <T> Record buildRecord(ImportExportTableMetadata<T> td, T o) {
        return buildRecord(td, o, true, null);
    }
    
    /**
     * Returns an empty record when cancelled or when o is null. Otherwise the record maps each
     * column name accepted by the optional filter to its converted value. Collectors.toMap throws
     * when two property metadatas share a column name, and the error is logged before it is
     * rethrown.
     */
    private <T> Record buildRecord(ImportExportTableMetadata<T> td, T o, boolean localize,
            Function<ImportExportPropertyMetadata<T>, Boolean> metaDataFilter) {
        Record record = new Record();
        
        if (isCancelled()) {
            return record;
        }
        
        if (o == null) {
            return record;
        }
        try {
            record.setValues(td.getPropertyMetadatas().stream()
                    .filter(m -> null == metaDataFilter || metaDataFilter.apply(m)).collect(Collectors
                    .toMap(ImportExportPropertyMetadata::getColumnName, cd -> buildValue(td, cd, o, localize))));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw e;
        }
        return record;
    }

    /**
     * Only tables whose data class extends ExperimentData get a table-level additional key in
     * buildTable.
     */
    private <T> boolean objectNeedsToExportReference(ImportExportTableMetadata<T> tableMetadata) {
        return ReflectionUtil.isClassExtends(tableMetadata.getDataClass(), ExperimentData.class);
    }
    
    /**
     * An explicit getter in the property metadata wins; without one the value is read by property
     * name through PropertyUtil.
     */
    private <T> IValue buildValue(ImportExportTableMetadata<T> td, ImportExportPropertyMetadata<T> cd, T o,
            boolean localize) {
        return buildValueImpl(td, cd,
                cd.getGetter() != null ? cd.getGetter().apply(o) : PropertyUtil.getPropertyValue(o, cd.getPropertyName()), localize);
    }

    /**
     * Converts one property value into a cell by checking types from top to bottom, so an object
     * matching several checks takes the first matching branch. Plain values become simple cells,
     * structured values become multi-cell values, and references such as persistables, scenarios,
     * users and linear expressions become their name or reference ID. The later branches test the
     * table's data class rather than the value's type. A value that matches no branch, including a
     * Variation whose variator is not a ScenarioVariator, ends in the final exception.
     */
    private <T> IValue buildValueImpl(ImportExportTableMetadata<T> td, ImportExportPropertyMetadata<T> cd,
            Object omValue, boolean localize) {
        if ((omValue == null)
                || (omValue instanceof String)
                || (omValue instanceof Integer)
                || (omValue instanceof Long)
                || (omValue instanceof Double)
                || (omValue instanceof Boolean)) {
            return createSimpleValue(omValue, localize);
        } else if (omValue instanceof CustomType) {
            @SuppressWarnings("unchecked")
            CustomType<?> ct = this.customTypeManager.resolveCustomType((CustomType<?>) omValue);
            CustomTypeValue v = new CustomTypeValue();
            v.setClsValue(createSimpleValue(ct.getClsSimpleName()));
            List<Pair<SimpleValue, IValue>> parValues = new ArrayList<>();
            ct.getParameters().forEach(par -> {
                IValue parValue = buildValueImpl(td, cd, par.getValue(), true);
                if (parValue != null) {
                    parValues.add(new Pair<>(createSimpleValue(par.getName()), parValue));
                }
            });
            v.setParameterValues(parValues);
            return v;
        } else if (omValue instanceof IPersistable) {
            return createSimpleValue(omValue);
        } else if (omValue instanceof InitialState) {
            return createSimpleValue(omValue);
        } else if (omValue instanceof BOMString) {
            // A bill of materials entry takes two cells: the product name and the quantity.
            MultiValue v = new MultiValue();
            BOMString bomString = (BOMString)omValue;
            v.addValue(createSimpleValue(bomString.getProduct().getName()));
            v.addValue(createSimpleValue(bomString.getQuantity()));
            return v;
        } else if (omValue instanceof Icon) {
            // Recording the icon here is what makes it appear in the icons table built at the end
            // of buildDOM; the cell itself holds only the icon ID.
            exportingIconsSet.add((Icon) omValue);
            return createSimpleValue(((Icon) omValue).getId());
        } else if (omValue instanceof Enum) {
            return createSimpleValue(((Enum<?>) omValue).name());
        } else if (omValue instanceof LinearExpression) {
            // The cell holds the same reference ID used as the first column of the expression
            // tables, which links a constraint row to its expression rows.
            return createSimpleValue(metaExportManager.generateReferenceID(omValue));
        } else if (omValue instanceof DatePair) {
            MultiValue v = new MultiValue();
            v.addValue(createSimpleValue(((DatePair)omValue).getStart()));
            v.addValue(createSimpleValue(((DatePair)omValue).getEnd()));
            v.setObjectType(omValue.getClass());
            return v;
        } else if (omValue instanceof DBConnectionProperties) {
            throw new UnsupportedOperationException();
        } else if (omValue instanceof DistributionValueGenerator) {
            DistributionValueGenerator dvg = (DistributionValueGenerator)omValue;
            MultiValue v = new MultiValue();
            v.addValue(createSimpleValue(dvg.getName()));
            // A distribution becomes its name, one cell with its localised parameter names joined
            // by spaces, then one cell per parameter value; for example two parameters give four
            // cells in all.
            v.addValue(createSimpleValue(dvg.getParameterNames().stream().map(localizedMessages::getMessage).collect(Collectors.joining(" "))));
            Arrays.stream(dvg.getParams()).forEach(pv -> {
                v.addValue(createSimpleValue(pv));
            });
            v.setObjectType(omValue.getClass());
            return v;
        } else if ((omValue instanceof LocalDate)
                || (omValue instanceof LocalDateTime)
                || (omValue instanceof LocalTime)
                || (omValue instanceof OffsetDateTime)) {
            // Date and time values in the Event table are wrapped in a one-cell multi-value
            // carrying the value's class; everywhere else they are plain date cells.
            if (td.getDataClass() == Event.class) {
                MultiValue v = new MultiValue();
                v.addValue(createSimpleValue(omValue));
                v.setObjectType(omValue.getClass());
                return v;
            }
            return createSimpleValue(omValue);
        } else if (omValue instanceof DemandEntry) {
            MultiValue v = new MultiValue();
            v.addValue(createSimpleValue(((DemandEntry)omValue).getDate()));
            v.addValue(createSimpleValue(((DemandEntry)omValue).getQuantity()));
            return v;
        } else if (omValue instanceof Scenario) {
            // A referenced scenario is written by name and a user by username, not as full
            // objects.
            return createSimpleValue(((Scenario)omValue).getName());
        } else if (omValue instanceof User) {
            return createSimpleValue(((User)omValue).getUsername());
        } else if (omValue instanceof Variation) {
            IVariator variator = ((Variation)omValue).getVariator();
            if (variator instanceof ScenarioVariator) {
                MultiValue v = new MultiValue();
                ((ScenarioVariator)variator).getValues().forEach(s -> {
                    v.addValue(createSimpleValue(s.getName()));
                });
                return v;
            }
        } else if (omValue instanceof KpiMetric) {
            MultiValue v = new MultiValue();
            // KPI metrics become field name and value pairs for every exportable field that is not
            // null, so an unset field leaves no cells at all.
            for (Field field : ExportUtil.getExportableFieldsForClass(omValue.getClass())) {
                Object fieldValue = ReflectionUtil.getFieldValue(field, omValue);
                if (fieldValue == null) {
                    continue;
                }
                v.addValue(new SimpleValue(CellType.STRING, field.getName()));
                v.addValue(createSimpleValue(fieldValue));
            }
            return v;
        } else if (ReflectionUtil.isClassExtends(td.getDataClass(), ExperimentData.class)) {
            return buildExperimentDataComplexValue(cd, omValue);
        } else if (ReflectionUtil.isClassExtends(td.getDataClass(), Icon.class)) {
            if (omValue instanceof byte[]) {
                return createSimpleValue(omValue);
            }
        } else if (ReflectionUtil.isClassExtends(omValue.getClass(), ScenarioVersion.class)) {
            // Any ScenarioVersion value is written as the last export version rather than the
            // version it holds.
            return createSimpleValue(ScenarioVersion.getLastExportVersion().toString());
        } else if (omValue instanceof List) {
            // A list-valued property whose metadata type is CustomType converts to null; any other
            // list is logged and rejected.
            if (cd.getType() == CustomType.class) {
                return null;
            }
            LOGGER.error(String.format(" - UnsupportedOperationException. List unprocessed for value %s of Property %s for table %s", omValue, cd.getPropertyName(), td.getTableName()));
            throw new UnsupportedOperationException(String.format(" - UnsupportedOperationException. List unprocessed for value %s of Property %s for table %s", omValue, cd.getPropertyName(), td.getTableName()));
        } 
        
        throw new UnsupportedOperationException(String.format(" - UnsupportedOperationException. List unprocessed for value %s of Property %s for table %s", omValue, cd.getPropertyName(), td.getTableName()));
    }
    
    /**
     * Builds a multi-cell value for experiment settings, choosing the layout by property name.
     * Most layouts are label and value pairs, for example the layout data is always eight cells:
     * four labels each followed by an integer. A property name not listed here whose type is not a
     * List makes the export fail.
     */
    private <T> IValue buildExperimentDataComplexValue(ImportExportPropertyMetadata<T> cd,
            Object omValue) {
        MultiValue v = new MultiValue();
        if ("details".equals(cd.getPropertyName())) {
            Set<StatisticsKeys> keys = (Set<StatisticsKeys>)omValue;
            for (StatisticsKeys key : keys) {
                v.addValue(new SimpleValue(CellType.STRING, key.name()));
            }
        } else if ("filters".equals(cd.getPropertyName())) {
            ((List<Filter>)omValue).forEach(filter -> {
                String filterName = filter.getKey().getName();
                filter.getValues().forEach(filterValue -> {
                    v.addValue(new SimpleValue(CellType.STRING, filterName));
                    v.addValue(new SimpleValue(CellType.STRING, filterValue));
                });
            });
        } else if ("statistics".equals(cd.getPropertyName())) {
            ((List<?>)omValue).forEach(statistics -> {
                v.addValue(new SimpleValue(CellType.STRING, localizedMessages.getMessage(((IStatistics)statistics).getName())));
            });
        } else if ("layoutData".equals(cd.getPropertyName())) {
            v.addValue(new SimpleValue(CellType.STRING, "Start column"));
            v.addValue(new SimpleValue(CellType.INTEGER, ((LayoutData)omValue).getStartCol()));
            v.addValue(new SimpleValue(CellType.STRING, "Start row"));
            v.addValue(new SimpleValue(CellType.INTEGER, ((LayoutData)omValue).getStartRow()));
            v.addValue(new SimpleValue(CellType.STRING, "Height"));
            v.addValue(new SimpleValue(CellType.INTEGER, ((LayoutData)omValue).getHeight()));
            v.addValue(new SimpleValue(CellType.STRING, "Width"));
            v.addValue(new SimpleValue(CellType.INTEGER, ((LayoutData)omValue).getWidth()));
        } else if ("detailKeys".equals(cd.getPropertyName())) {
            ((List<StatisticsKey>)omValue).forEach(d -> {
                v.addValue(new SimpleValue(CellType.STRING, d.getName()));
            });
        } else if ("accessor".equals(cd.getPropertyName())) {
            IAccessor accessor = (IAccessor)omValue;
            v.addValue(new SimpleValue(CellType.STRING, "Type"));
            // The accessor is described by the localised display name of its object's table, the
            // object's reference ID and the accessed field name.
            String tableName = tableManager.getTableData(scenario.getType(), accessor.getObject().getClass()).getTableDisplayName();
            v.addValue(new SimpleValue(CellType.STRING, localizedMessages.getMessage(tableName)));
            
            v.addValue(new SimpleValue(CellType.STRING, "Object"));
            v.addValue(new SimpleValue(CellType.STRING, metaExportManager.generateReferenceID(accessor.getObject())));
            
            v.addValue(new SimpleValue(CellType.STRING, "Parameter"));
            v.addValue(new SimpleValue(CellType.STRING, accessor.getFieldName()));
        } else if ("variator".equals(cd.getPropertyName())) {
            v.addValue(new SimpleValue(CellType.STRING, "Variation Type"));
            v.addValue(new SimpleValue(CellType.STRING, omValue.getClass().getSimpleName()));
            ExportUtil.getExportableFieldsForClass(omValue.getClass()).forEach(field -> {
                Object fieldValue = ReflectionUtil.getFieldValue(field, omValue);
                // Collection fields add cells per element only for PersistableWrapper elements,
                // written as field name and persistable name, and for sourcing split entries,
                // written as name and value for each exportable field of the entry class; elements
                // of any other type add nothing.
                if (fieldValue instanceof Collection) {
                    Class genericFieldClass = ReflectionUtil.getGenericClass(field);
                    ((Collection)fieldValue).forEach(fieldValueItem -> {
                        if (genericFieldClass == PersistableWrapper.class) {
                            v.addValue(new SimpleValue(CellType.STRING, field.getName()));
                            v.addValue(createSimpleValue(((PersistableWrapper)fieldValueItem).getPersistable()));
                        } else if (genericFieldClass == SourcingSplitVariatorEntry.class) {
                            ExportUtil.getExportableFieldsForClass(genericFieldClass).forEach(genericClassField -> {
                                v.addValue(new SimpleValue(CellType.STRING, genericClassField.getName()));
                                Object sourcingSplitFieldValue = ReflectionUtil.getFieldValue(genericClassField,
                                        fieldValueItem);
                                v.addValue(createSimpleValue(sourcingSplitFieldValue));
                            });
                        }
                    });
                } else {
                    v.addValue(new SimpleValue(CellType.STRING, field.getName()));
                    v.addValue(createSimpleValue(fieldValue));
                }
            });
        } else if ("postProcessor".equals(cd.getPropertyName()) || "preProcessor".equals(cd.getPropertyName())) {
            v.addValue(new SimpleValue(CellType.STRING, "Type"));
            v.addValue(createSimpleValue(omValue.getClass().getSimpleName()));
            // The parameter list is built for the processor class so each field can be exported
            // under its parameter name rather than its Java field name.
            List<ParameterEntity<?>> customTypeParameters = CustomType.initParameters((Class<? extends CustomType<?>>) omValue.getClass(), scenario);
            for (Field field : ExportUtil.getExportableFieldsForClass(omValue.getClass())) {
                Object fieldValue = ReflectionUtil.getFieldValue(field, omValue);
                if (fieldValue == null) {
                    continue;
                }
                // A database connection field is flattened into name and value pairs of its own
                // non-null fields instead of being exported as one value.
                if (ReflectionUtil.isClassExtends(field.getType(), DBConnectionProperties.class)) {
                    for (Field dbPropertyField : ReflectionUtil.getFields(field.getType())) {
                        Object dbPropertyValue = ReflectionUtil.getFieldValue(dbPropertyField, fieldValue);
                        if (dbPropertyValue != null) {
                            v.addValue(new SimpleValue(CellType.STRING, dbPropertyField.getName()));
                            v.addValue(createSimpleValue(dbPropertyValue));
                        }
                    }
                } else {
                    ParameterEntity<?> parameterEntity = customTypeParameters.stream().filter(p -> p.getFieldName().equals(field.getName())).findFirst().orElse(null);
                    // A field with no matching parameter entity is logged and skipped, so the rest
                    // of the processor is still exported.
                    if (parameterEntity == null) {
                        LOGGER.error(String.format("No parameter entity found for field: %s.%s ", omValue.getClass().getSimpleName(), field.getName()));
                        continue;
                    }
                    String exportName = parameterEntity.getName();
                    v.addValue(new SimpleValue(CellType.STRING, exportName));
                    v.addValue(createSimpleValue(fieldValue));
                }
            }
        } else if ("kpiSettings".equals(cd.getPropertyName())) {
            for (Field field : ExportUtil.getExportableFieldsForClass(omValue.getClass())) {
                Object fieldValue = ReflectionUtil.getFieldValue(field, omValue);
                if (fieldValue == null) {
                    continue;
                }
                v.addValue(new SimpleValue(CellType.STRING, field.getName()));
                v.addValue(createSimpleValue(fieldValue));
            }
        } else if (ReflectionUtil.isClassExtends(cd.getType(), List.class)) {
            ((List<?>)omValue).forEach(l -> v.addValue(createSimpleValue(l)));
        } else {
            throw new UnsupportedOperationException("Cannot process property " + cd.getPropertyName());
        }
        return v;
    }
    
    private SimpleValue createSimpleValue(Object omValue) {
        return createSimpleValue(omValue, true);
    }
    
    /**
     * Maps a value to a single typed cell. A null becomes a NULL cell, and strings are passed
     * through the message lookup when localize is set. Persistables use their name, or toString
     * when the name is null or empty, and are always localised. Enums are written by name through
     * the one-argument overload, so they are localised whatever localize says. Byte arrays and
     * unlisted types are rejected with an exception.
     */
    private SimpleValue createSimpleValue(Object omValue, boolean localize) {
        if (omValue == null) {
            return new SimpleValue(CellType.NULL, null);
        } else if (omValue instanceof String) {
            return new SimpleValue(CellType.STRING, localize ? localizedMessages.getMessage(omValue.toString()) : omValue.toString());
        } else if (omValue instanceof Integer) {
            return new SimpleValue(CellType.INTEGER, omValue);
        } else if (omValue instanceof Long) {
            return new SimpleValue(CellType.LONG, omValue);
        } else if (omValue instanceof Double) {
            return new SimpleValue(CellType.DOUBLE, omValue);
        } else if (omValue instanceof Boolean) {
            return new SimpleValue(CellType.BOOLEAN, omValue);
        } else if ((omValue instanceof LocalDate)
                || (omValue instanceof LocalDateTime)
                || (omValue instanceof LocalTime)
                || (omValue instanceof OffsetDateTime)) {
            return new SimpleValue(CellType.DATE, omValue);
        } else if (omValue instanceof ProjectUnit) {
            ProjectUnit projectUnit = (ProjectUnit) omValue;
            // Unit names are localised; speed units get their name from ExportUtil, and when the
            // settings ask for it the superscript three is swapped for ExportUtil's replacement,
            // for example in cubic metres.
            String unitName = localizedMessages.getMessage(projectUnit.getName());
            if (projectUnit.getUnitType() == MeasurementUnitType.Speed) {
                unitName = ExportUtil.getSpeedUnitLocalizedName(unitName, localizedMessages);
            }
            if (getExportSettings().isCubicSymbolReplaceNeeded()) {
                if (unitName.contains("³")) {
                    unitName = unitName.replace("³", ExportUtil.CUBIC_REPLACEMENT_UPPER_INDEX);
                }
            }
            return new SimpleValue(CellType.STRING, unitName);
        } else if (omValue instanceof IPersistable) {
            String persistableName = ((IPersistable)omValue).getName() != null
                    && !((IPersistable)omValue).getName().isEmpty() ? ((IPersistable)omValue).getName()
                            : omValue.toString();
            return new SimpleValue(CellType.STRING, localizedMessages.getMessage(persistableName));
        } else if (omValue instanceof InitialState) {
            return new SimpleValue(CellType.STRING, ((InitialState)omValue).getName());
        } else if (omValue instanceof PersistableWrapper) {
            // Wrappers are unwrapped and converted like the persistable they hold.
            return createSimpleValue(((PersistableWrapper)omValue).getPersistable());
        } else if (omValue instanceof Enum) {
            return createSimpleValue(((Enum<?>) omValue).name());
        } else if (omValue instanceof byte[]) {
            throw new UnsupportedOperationException("Image export is not supported");
        }
        
        throw new UnsupportedOperationException();
    }
    
    public AExportSettings getExportSettings() {
        return exportSettings;
    }

    /**
     * Returns the project's visible units except speed units.
     */
    public List<ProjectUnit> getAllUsedUnits(Scenario scenario) {
        Collection<ProjectUnit> visibleUnits = projectUnitManager.getVisibleUnits(scenario.getProjectId());
        return visibleUnits.stream().filter(unit -> unit.getUnitType() != MeasurementUnitType.Speed).collect(Collectors.toList());
    }

    /**
     * Keeps global conversion rules that involve no speed unit on either side and that are either
     * not system rules or have a currency source unit. For example a system rule from one currency
     * to another is kept, while a system rule between two length units is dropped.
     */
    public List<MeasurementUnitsConversionRuleGlobal> getExportableConversionRules(Scenario scenario) {
        Collection<MeasurementUnitsConversionRuleGlobal> conversionRules = projectUnitsConversionManager.getVisibleConversionRules(scenario.getProjectId());
        return conversionRules.stream()
                .filter(rule -> rule.getUnitFrom().getUnitType() != MeasurementUnitType.Speed && rule.getUnitTo().getUnitType() != MeasurementUnitType.Speed)
                .filter(rule -> rule.getUnitFrom().getUnitType() == MeasurementUnitType.Currency || !rule.isSystem())
                .collect(Collectors.toList());
    }
}
