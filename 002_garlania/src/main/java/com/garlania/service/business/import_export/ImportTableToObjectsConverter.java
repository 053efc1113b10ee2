/*
 * Turns parsed import tables (Table, Record, MultiValue and SimpleValue cells) into domain objects
 * for the scenario being imported. These include simple persistables, child lists attached to
 * parent persistables, custom constraints and linear expressions, project units and conversion
 * rules, and experiment settings such as dashboards, statistics, metrics and variations. Each
 * record is matched to column metadata, and every cell is converted to the target type by
 * getPropertyValue and the SimpleValue parsers, then written through a field, a setter or a
 * metadata setter. References that cannot be resolved yet are queued as skipped FieldEntry or
 * PropertyEntry items so a later pass can retry them once more objects exist. Scenario access,
 * object and icon lookups, localized messages and the cancellation flag all come from the shared
 * ImportDomToScenarioConverter, while warnings and information messages pile up in lists held by
 * this instance.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.basic.demand.DemandEntry;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableReducedCustomizedObject;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.accessor.CustomTypeParameterAccessor;
import com.garlania.data.experiment.variation.accessor.FieldAccessor;
import com.garlania.data.experiment.variation.accessor.ScenarioAccessor;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.NumberRangeVariator;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariator;
import com.garlania.data.experiment.variation.variator.SourcingSplitVariatorEntry;
import com.garlania.data.external_table.DBType;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.FieldEntry;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.import_export.metadata.PropertyEntry;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricLoadStatus;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.no.constraint.ConstraintType;
import com.garlania.data.no.constraint.CostType;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.inventory.InventoryPolicyMRP;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.CustomStatisticsKey;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.util.MutablePair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.PersistableTableData;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances carry state across calls: the warning lists, the skipped-entry queues, the conflicting
 * conversion rules and the "Advanced TO" flag are filled table after table and are never cleared
 * in this class. One instance therefore gathers the results of every table converted through it.
 */
public class ImportTableToObjectsConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImportTableToObjectsConverter.class);

	/**
	 * Label cells used inside accessor MultiValues, which alternate label and value.
	 * getPropertyValueFromMultiValue scans the even positions for these labels and reads the value
	 * from the cell that follows.
	 */
	public static final String TYPE_HEADER = "Type";
	public static final String OBJECT_HEADER = "Object";
	public static final String PARAMETER_HEADER = "Parameter";
	/**
	 * Label whose following cell names the variator kind. Every other label in a variator cell
	 * list is collected as a named parameter.
	 */
	public static final String VARIATION_TYPE_HEADER = "Variation Type";
	/**
	 * Labels for the chart layout pairs. Labels not among these four are ignored, and missing ones
	 * keep the defaults of column 0, row 0, width 1 and height 1.
	 */
	public static final String LAYOUT_START_COLUMN = "Start column";
	public static final String LAYOUT_START_ROW = "Start row";
	public static final String LAYOUT_HEIGHT = "Height";
	public static final String LAYOUT_WIDTH = "Width";

	/**
	 * Shared import context: it supplies the current scenario, import settings, localized
	 * messages, the cancellation flag, and the maps used to look up and register imported objects
	 * by ID or name.
	 */
	private final ImportDomToScenarioConverter domToScenarioConverter;
	/**
	 * References that could not be resolved when a record was read. Each entry keeps the target
	 * object, the field, an optional write method and the raw cell value, so a later pass can
	 * resolve the value and set it.
	 */
	private final List<FieldEntry> skippedObjectsFieldEntries = new ArrayList<>();
	/**
	 * Values that converted to null when written through a metadata setter.
	 * processSkippedObjectsPropertyEntries retries them and drops the ones that succeed.
	 */
	private final List<PropertyEntry> skippedObjectsPropertyEntries = new ArrayList<>();
	/**
	 * Messages about data that was cut or replaced because the PLE configuration is active, such
	 * as record limits, database types and inventory policies.
	 */
	private final List<String> pleRestrictionsWarningsList;
	private final List<String> importWarningsList;
	private final List<String> importInformationList;
	/**
	 * Imported conversion rules whose coefficient ratio differs from an existing project rule for
	 * the same unit pair. They are written over the existing rules only when the import settings
	 * confirm overriding.
	 */
	private final List<MeasurementUnitsConversionRuleGlobal> overridingConversionRules;
	/**
	 * Makes sure the notice about skipped "Advanced TO" experiments is added at most once per
	 * instance, even when several tables name that experiment type.
	 */
	private boolean ATO_PROCESSED = false;

	/**
	 * Column names that produce no "no property found" warning when the importing scenario version
	 * is older than 3.0 alpha. See generateObjectFromRecord.
	 */
	private static final List<String> EXCLUDED_FIELD_NAMES_FROM_ALX_2 = List.of("Distance Unit", "Finances Unit", "Product Unit", "Time Unit", "hasDefaultSettings");

	private final TableManager tableManager;
	private final CustomTypeManager customTypeManager;
	private final PersistableManager persistableManager;
	private final ExperimentManager experimentManager;
	private final ProjectUnitManager projectUnitManager;
	private final ProjectUnitsConversionManager projectUnitsConversionManager;
	private final ScenarioManager scenarioManager;
	private final StatisticsManager statisticsManager;
	private final BusinessConfiguration businessConfiguration;
	/**
	 * Used only for KPI metrics, to remove metrics that are already managed before the imported
	 * ones replace them.
	 */
	private final EntityManager entityManager;

	/**
	 * Only stores the collaborators and creates empty accumulator lists. No table work happens
	 * until one of the generate methods is called.
	 */
	public ImportTableToObjectsConverter(ImportDomToScenarioConverter domToScenarioConverter, TableManager tableManager, CustomTypeManager customTypeManager, PersistableManager persistableManager,
			ExperimentManager experimentManager, ProjectUnitManager projectUnitManager, ProjectUnitsConversionManager projectUnitsConversionManager, ScenarioManager scenarioManager, StatisticsManager statisticsManager,
			BusinessConfiguration businessConfiguration, EntityManager entityManager) {
		this.tableManager = tableManager;
		this.customTypeManager = customTypeManager;
		this.persistableManager = persistableManager;
		this.experimentManager = experimentManager;
		this.projectUnitManager = projectUnitManager;
		this.projectUnitsConversionManager = projectUnitsConversionManager;
		this.scenarioManager = scenarioManager;
		this.domToScenarioConverter = domToScenarioConverter;
		this.statisticsManager = statisticsManager;
		this.businessConfiguration = businessConfiguration;
		this.entityManager = entityManager;
		this.pleRestrictionsWarningsList = new ArrayList<>();
		this.importWarningsList = new ArrayList<>();
		this.importInformationList = new ArrayList<>();
		this.overridingConversionRules = new ArrayList<>();
	}

	/**
	 * Entry point for non-experiment tables: it picks between building standalone objects and
	 * filling child collections of existing parent objects. A null table, or a table without
	 * records, gives back an empty list without any checks or warnings.
	 */
	public List<Object> generateObjectsFromTable(AImportSettings importSettings, Table table, Long projectId) {
		List<Object> generatedObjects = new ArrayList<>();

		if (table == null || table.getRecords().isEmpty()) {
			return generatedObjects;
		}
		LOGGER.debug("Parsing {} table to objects", table.getName());

		// warn about columns without a matching property
		checkTableColumns(table);

		// Standalone path: simple-object tables, custom-constraint and linear-expression tables,
		// and project unit tables whose metadata ID names ProjectUnitManager as its original
		// class. Any other table is taken as a list of child values to attach to parents already
		// imported.
		if (table.isSimpleObjectsTable() || (table.getDataClass() == LinearCustomConstraint.class) || (table.getDataClass() == LEMember.class) || (table.getSingleMetadata().getId().getCustomTypeClass() == LinearExpression.class)
				|| (table.getSingleMetadata().getId().getOriginalClass() == ProjectUnitManager.class)) {
			generatedObjects = generateSimplePersistablesFromTable(importSettings, table, projectId);
		} else {
			// The complex path sets the child collections directly on the parent objects found
			// through the shared converter.
			generatedObjects.addAll(fillPersistableAdditionalComplexValueFromTable(table));
		}

		return generatedObjects;
	}

	/**
	 * Compares the column names of the table against its metadata and adds one localized warning
	 * per unmatched column. It only inspects the first record's keys, so a column that appears
	 * only in later records is not reported here.
	 */
	private void checkTableColumns(Table table) {

		if (table.getRecords().isEmpty()) {
			return;
		}

		// The first record is registered as the current record before the metadata lookups,
		// because column lookups may depend on it.
		Record record = table.getRecords().get(0);

		// allow getting a property by table record using ImportExportPropertyMetadata
		ImportTableRecordContext.setTableRecord(table, record);

		ImportExportTableMetadata<?> tableMetadata = table.getSingleMetadata();
		for (String columnName : record.getValues().keySet()) {
			ImportExportPropertyMetadata<?> columnProperty = tableMetadata.getPropertyByColumnName(columnName);
			if (columnProperty == null) {
				String warningMessage = getLocalizedMessages().getMessage("i18n-no_property_with_name_found_for_table", columnName, tableMetadata.getTableName());
				importWarningsList.add(warningMessage);
				LOGGER.debug(warningMessage);
			}
		}
	}

	/**
	 * For each record it builds one object, which is a custom constraint, a conversion rule or a
	 * persistable created from metadata. It then post-processes that object by kind and collects
	 * the new persistables, which are handed to the persistable manager in a single call after the
	 * loop. Conflicting conversion rules are applied at the end, and only if the settings allow
	 * it. The returned list holds the objects for the caller, which are not always the same set
	 * that gets persisted.
	 */
	public List<Object> generateSimplePersistablesFromTable(AImportSettings importSettings, Table table, Long projectId) {
		List<Object> generatedObjects = new ArrayList<>();
		List<IPersistable> generatedPersistables = new ArrayList<>();

		// Becomes true as soon as any imported conversion rule clashes with an existing project
		// rule. It gates the override step after the loop.
		boolean askUser = false;

		for (int recordNum = 0; recordNum < table.getRecords().size(); recordNum++) {
			Record record = table.getRecords().get(recordNum);
			// Set again for every record, because the metadata resolves values against the current
			// record.
			ImportTableRecordContext.setTableRecord(table, record);
			// On cancellation the method returns before addPersistables runs, so nothing from this
			// table reaches the scenario through this call.
			if (domToScenarioConverter.isCancelled()) {
				return generatedObjects;
			}
			// PLE caps are checked against the number of persistables already accepted from this
			// table, before the current record is read. Example: with 15 DCData records, records 0
			// to 9 are accepted. At record 10 the count is 10, so the warning reports limit 10 of
			// 15 and the loop breaks. The 10 accepted objects are still persisted after the loop.
			if (businessConfiguration.isPLE()) {
				boolean exceeds = false;
				int limit = 0;
				if (ReflectionUtil.isClassExtends(table.getDataClass(), CustomerData.class) && generatedPersistables.size() >= 100) {
					exceeds = true;
					limit = 100;
				}
				if (ReflectionUtil.isClassExtends(table.getDataClass(), DCData.class) && generatedPersistables.size() >= 10) {
					exceeds = true;
					limit = 10;
				}
				if (ReflectionUtil.isClassExtends(table.getDataClass(), FactoryData.class) && generatedPersistables.size() >= 3) {
					exceeds = true;
					limit = 3;
				}
				if (ReflectionUtil.isClassExtends(table.getDataClass(), Product.class) && generatedPersistables.size() >= 10) {
					exceeds = true;
					limit = 10;
				}
				if (ReflectionUtil.isClassExtends(table.getDataClass(), SupplierData.class) && generatedPersistables.size() >= 3) {
					exceeds = true;
					limit = 3;
				}
				if (exceeds) {
					// The message gets three arguments: the table name, the limit that was hit and
					// the total number of records in the table.
					pleRestrictionsWarningsList.add(String.format(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_Max_number_of_limited_objects_PLE_warning), table.getName(), limit, table.getRecords().size()));
					break;
				}
			}

			Object object;
			// Constraint tables delegate to generateCustomConstraintFromRecord. It returns null
			// for member, step and piecewise rows, because those only change expressions that are
			// already registered.
			if ((table.getSingleMetadata().getDataClass() == LinearCustomConstraint.class) || (table.getSingleMetadata().getDataClass() == LEMember.class) || (table.getSingleMetadata().getId().getCustomTypeClass() == LinearExpression.class)) {
				object = generateCustomConstraintFromRecord(table.getSingleMetadata(), record);
			} else if (table.getSingleMetadata().getDataClass() == MeasurementUnitsConversionRuleGlobal.class) {
				object = new MeasurementUnitsConversionRuleGlobal();

				for (String columnName : record.getValues().keySet()) {
					MultiValue value = (MultiValue) record.getValueByKey(columnName);
					ImportExportPropertyMetadata<?> columnProperty = table.getSingleMetadata().getPropertyByColumnName(columnName);

					if (columnProperty == null) {
						continue;
					}
					Field field = ReflectionUtil.getField(columnProperty.getPropertyName(), table.getSingleMetadata().getDataClass());

					Object actualValue = getPropertyValue(getScenario(), object, field.getType(), value);

					if (actualValue != null) {
						ExportUtil.setValueToField(field, object, actualValue);
					}
				}
			} else {
				// Every other table goes through the generic metadata-driven builder. That builder
				// also handles the lookup and creation of project units.
				object = generatePersistableFromRecord(table.getSingleMetadata(), record, projectId);
			}
			// Null comes back for empty records, for member-style constraint rows, and for units
			// that could not be found or created. Such records add nothing.
			if (object == null) {
				continue;
			}
			// For project unit tables, the unit is only handled through the project unit manager.
			// A hidden matching unit (not Speed) is made visible again, and the object is not
			// added to either result list.
			if (table.getSingleMetadata().getId().getOriginalClass() == ProjectUnitManager.class && table.getSingleMetadata().getDataClass() == ProjectUnit.class) {
				MeasurementUnit unit = (MeasurementUnit) object;
				if (unit.getUnitType() != MeasurementUnitType.Speed) {
					ProjectUnit unitForDatasourceAndType = projectUnitManager.getUnit(unit.getUnitType(), unit.getName(), projectId);
					if (!projectUnitManager.isUnitVisible(unit, projectId) && unitForDatasourceAndType != null) {
						// show the hidden unit
						projectUnitManager.setUnitEnabled(unitForDatasourceAndType, true);
					}
				}
			} else if (table.getSingleMetadata().getDataClass() == MeasurementUnitsConversionRuleGlobal.class) {
				ProjectUnitsConversionManager conversionManager = this.projectUnitsConversionManager;
				MeasurementUnitsConversionRuleGlobal conversionRuleGlobal = (MeasurementUnitsConversionRuleGlobal) object;
				if (conversionRuleGlobal.getUnitFrom() == null || conversionRuleGlobal.getUnitTo() == null) {
					importWarningsList.add(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_At_least_one_of_units_in_conversion_rule_is_missing_in_the_units_list) + ": " + record.getValues().toString());
				} else {
					MeasurementUnitsConversionRuleGlobal existingRule = conversionManager.getConversionRule(conversionRuleGlobal.getUnitFrom(), conversionRuleGlobal.getUnitTo());
					if (existingRule != null) {
						// Ratios are compared, not raw coefficients. Example: an existing rule of
						// 1000/1 and an imported rule of 100/0.1 both give 1000, so nothing is
						// queued. An imported 1/1 differs by more than 1e-8 and is queued.
						double existingRatio = existingRule.getCoefficientFrom() / existingRule.getCoefficientTo();
						double conversionRuleGlobalRatio = conversionRuleGlobal.getCoefficientFrom() / conversionRuleGlobal.getCoefficientTo();
						if (Math.abs(existingRatio - conversionRuleGlobalRatio) > 1e-8) {
							overridingConversionRules.add(conversionRuleGlobal);
							askUser = true;
						}
					} else {
						conversionRuleGlobal.setProjectId(projectId);
						conversionManager.addConversionRule(conversionRuleGlobal);
					}
					// Accepted rules are returned whether they were newly added or only queued as
					// overrides.
					generatedObjects.add(object);
				}
			} else if (ReflectionUtil.isClassExtends(object.getClass(), MeasurementUnit.class)) {
				// we do not want to overwrite any of project units
				MeasurementUnit unit = (MeasurementUnit) object;
				// A unit whose type and name match an existing project unit is not persisted. The
				// existing unit is enabled instead, and the imported object is still returned to
				// the caller.
				ProjectUnit existingUnit = projectUnitManager.getUnit(unit.getUnitType(), unit.getName(), projectId);
				if (existingUnit != null) {
					importWarningsList.add(String.format(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_Scenario_contains_unit_which_duplicates_project_unit_will_be_skipped), unit.getName()));
					projectUnitManager.setUnitEnabled(existingUnit, true);
				} else {
					generatedPersistables.add((IPersistable) object);
				}
				generatedObjects.add(object);

			} else if (ReflectionUtil.isClassExtends(object.getClass(), IPersistable.class)) {
				generatedPersistables.add((IPersistable) object);
				generatedObjects.add(object);
			}
		}
		// All persistables accepted from this table are added in one call after the loop. This
		// also happens after a PLE break, but not after a cancellation.
		persistableManager.addPersistables(this.getScenario(), generatedPersistables, false, true, getLocalizedMessages());

		// Overrides only apply to project-level conversion rule tables that had at least one
		// conflict. The queued list is not cleared here, so rules queued in earlier calls are part
		// of the iteration too.
		if (askUser && table.getSingleMetadata().getId().getOriginalClass() == ProjectUnitManager.class && table.getSingleMetadata().getDataClass() == MeasurementUnitsConversionRuleGlobal.class) {
			String overridingConversionsWarning = overridingConversionRules.stream().map(cr -> " - " + cr.toString()).collect(Collectors.joining("\n"));
			boolean isOverrideConversionRulesConfirmed = importSettings.isOverrideExistingProjectConversionRules();
			if (isOverrideConversionRulesConfirmed) {
				// Each queued rule's units and coefficients are written onto the existing rule,
				// which is looked up again by its unit pair to get its ID.
				overridingConversionRules.forEach(rule -> projectUnitsConversionManager.updateConversionRule(projectUnitsConversionManager.getConversionRule(rule.getUnitFrom(), rule.getUnitTo()).getId(), rule.getUnitFrom().getId(),
						rule.getCoefficientFrom(), rule.getUnitTo().getId(), rule.getCoefficientTo()));
			}
		}
		return generatedObjects;
	}

	/**
	 * Works in two phases. The first phase groups child values from each record into lists keyed
	 * by parent ID. The second phase writes each list into the parent's field, or into the
	 * matching custom type instance of the parent. Records can hold links to persistables, enum
	 * constants, or plain objects built through a no-argument constructor.
	 */
	private List<IPersistable> fillPersistableAdditionalComplexValueFromTable(Table table) {
		if (table.getRecords().isEmpty()) {
			return new ArrayList<>();
		}
		ImportExportTableMetadataID metadataID = table.getSingleMetadata().getId();
		List<IPersistable> generatedObjects = new ArrayList<>();

		// Maps a parent ID to its child entries in record order. Because it is a HashMap, the
		// order in which parents are processed in the second phase is unspecified.
		Map<String, List<Object>> entriesByID = new HashMap<>();
		for (Record record : table.getRecords()) {
			if (domToScenarioConverter.isCancelled()) {
				return generatedObjects;
			}
			ImportTableRecordContext.setTableRecord(table, record);

			Class<?> parentClass = metadataID.getOriginalClass();
			// Link rows: one column names the linked child persistable, and the other non-empty
			// columns name the parent.
			if (IPersistable.class.isAssignableFrom(table.getDataClass())) {
				String listFieldName = metadataID.getPropertyName();
				// Without a list property name in the metadata ID there is no target field, so
				// every record of such a table is skipped.
				if ((listFieldName == null) || listFieldName.isEmpty()) {
					continue;
				}
				Field parentListField = ReflectionUtil.getFieldIgnoreCase(listFieldName, parentClass);
				Method parentListMethod = ReflectionUtil.getWriteMethod(listFieldName, parentClass);

				String parentID = null;
				IPersistable persistable = null;
				MultiValue propertyValue = null;
				String propertyStringValue = null;
				String propertyName = null;
				// These locals are declared outside the loop and are only replaced when a column
				// yields something new. A column with no value therefore reuses the text read from
				// the previous column.
				for (Property property : table.getProperties()) {
					IValue valueByKey = record.getValueByKey(property.getId());
					if (valueByKey instanceof MultiValue) {
						propertyValue = (MultiValue) record.getValueByKey(property.getId());
					}

					ImportExportPropertyMetadata<?> propertyByColumnName = table.getSingleMetadata().getPropertyByColumnName(property.getId());
					if (propertyByColumnName != null) {
						propertyName = propertyByColumnName.getPropertyName();
					}

					if (propertyValue != null && !propertyValue.getValues().isEmpty()) {
						propertyStringValue = ((SimpleValue) propertyValue.getValues().get(0)).toString();
					}

					// The column mapped to the list field is resolved to the child persistable.
					// Any other column with text becomes the parent ID and gets an empty list if
					// it has none yet.
					if ((propertyName != null) && propertyName.equalsIgnoreCase(listFieldName)) {
						persistable = domToScenarioConverter.getPersistable(table.getDataClass(), propertyStringValue);

					} else {
						if (propertyStringValue != null) {
							parentID = propertyStringValue;
							if (!entriesByID.containsKey(parentID)) {
								entriesByID.put(parentID, new ArrayList<>());
							}
						}
					}
				}

				if (persistable == null) { // linked object wasn't found, keep the link to resolve it later
					// A warning is added only when the parent itself cannot be found. The
					// unresolved link is queued either way, so a later pass can retry it.
					IPersistable parentPersistable = domToScenarioConverter.getPersistable(metadataID.getOriginalClass(), parentID);
					if ((parentID == null) || (parentPersistable == null)) { // parent persistable is missing
						String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_NoObjectFound", propertyValue.getSingleObjectValue().toString(), table.getName());
						importWarningsList.add(warningMessage);
						LOGGER.warn(warningMessage);
					}
					addObjectSkippedFieldValue(parentPersistable, parentListField, parentListMethod, propertyValue);
					continue;
				}

				// Duplicate children under the same parent are reported with their row and
				// skipped, so each parent list holds every linked object at most once. The list
				// contains check uses equals.
				List<Object> parentListContents = entriesByID.get(parentID);
				if (parentListContents.contains(persistable)) {
					String warningMessage = getLocalizedMessages().getMessage("i18n-found_duplicated_object_will_be_skipped", persistable.getName(), parentID, table.getName(), propertyValue != null ? propertyValue.getRow() : "");
					importWarningsList.add(warningMessage);
					LOGGER.warn(warningMessage);
				} else {
					parentListContents.add(persistable);
				}
			} else if (Enum.class.isAssignableFrom(table.getDataClass())) {
				String parentID = "";
				for (Property property : table.getProperties()) {
					MultiValue propertyValue = (MultiValue) record.getValueByKey(property.getId());
					ImportExportPropertyMetadata meta = table.getSingleMetadata().getPropertyByColumnName(property.getId());
					if (meta.getPropertyName() == null) {
						parentID = ((SimpleValue) propertyValue.getValues().get(0)).toString();
						if (!entriesByID.containsKey(parentID)) {
							entriesByID.put(parentID, new ArrayList<>());
						}
					} else {
						Object generatedPropertyValue = getPropertyValueFromSimpleValue(table.getDataClass(), (SimpleValue) propertyValue.getValues().get(0));
						entriesByID.get(parentID).add(generatedPropertyValue);
					}
				}
			} else { // any other personalized class
				Object recordObject = null;
				try {
					// Plain classes need a public no-argument constructor. If construction fails,
					// the error is logged and the record is skipped.
					recordObject = table.getDataClass().getConstructor().newInstance();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					continue;
				}

				for (Property property : table.getProperties()) {
					ImportExportPropertyMetadata meta = table.getSingleMetadata().getPropertyByColumnName(property.getId());
					MultiValue propertyValue = (MultiValue) record.getValueByKey(property.getId());

					// An empty or missing cell adds a warning with its row and column, or "?" when
					// the cell is missing, and the column is skipped.
					if ((propertyValue == null) || propertyValue.isEmpty()) {
						importWarningsList.add(getLocalizedMessages().getMessage("i18n-null_or_empty_value_for_object_in_table",
								table.getName(), property.getId(),
								(propertyValue != null ? String.valueOf(propertyValue.getRow()) : "?"),
								(propertyValue != null ? String.valueOf(propertyValue.getColumn()) : "?")));
						continue;
					}

					// The ID column adds the object to its parent's list right away. Later columns
					// still fill the same instance, so the column order does not matter for the
					// final values.
					if (meta.getPropertyName() == null) {
						String parentID = ((SimpleValue) propertyValue.getValues().get(0)).toString();
						if (!entriesByID.containsKey(parentID)) {
							entriesByID.put(parentID, new ArrayList<>());
						}
						entriesByID.get(parentID).add(recordObject);
					} else {
						// With a typed metadata entry, the value goes through the metadata setter,
						// keyed with an empty name. A null conversion is queued against the field
						// and write method found by the column name.
						if (meta.getType() != null) {
							Object generatedPropertyValue = getPropertyValue(getScenario(), recordObject, meta.getType(), propertyValue);

							if (generatedPropertyValue != null) {
								meta.getSetter().accept(MutablePair.of("", recordObject), generatedPropertyValue);
							} else {
								Field field = ReflectionUtil.getFieldForImport(property.getId(), recordObject.getClass());
								Method method = ReflectionUtil.getWriteMethod(property.getId(), recordObject.getClass());
								addObjectSkippedFieldValue(recordObject, field, method, propertyValue);
							}
						} else {
							// Without a metadata type, a field named like the column (case
							// ignored) is used, and the converted value is written even when it is
							// null. If no such field exists, a warning is added.
							Field recordObjectField = ReflectionUtil.getFieldIgnoreCase(property.getId(), table.getDataClass());
							if (recordObjectField != null) {
								Object generatedPropertyValue = getPropertyValue(getScenario(), recordObject, recordObjectField.getType(), propertyValue);
								ExportUtil.setValueToField(recordObjectField, recordObject, generatedPropertyValue);
							} else {
								String warningMessage = getLocalizedMessages().getMessage("i18n-no_property_with_name_found_for_table", property.getId(), table.getDataClass().getSimpleName());
								importWarningsList.add(warningMessage);
								LOGGER.warn(warningMessage);
							}
						}
					}
				}
			}
		}
		for (String parentID : entriesByID.keySet()) {
			// Second phase: each collected list replaces the parent's field as a whole. Unknown
			// parents give a warning that includes the entries that could not be placed.
			IPersistable parentPersistable = domToScenarioConverter.getPersistable(metadataID.getOriginalClass(), parentID, false);
			if (parentPersistable == null) {
				String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_NoParentObjectOrGroupFound", parentID, entriesByID.get(parentID), table.getName());
				importWarningsList.add(warningMessage);
				LOGGER.warn(warningMessage);
				continue;
			}
			try {
				List<Object> entries = entriesByID.get(parentID);

				// Demand entries may come in any order, so they are sorted with the HistoricDemand
				// comparator. If the comparator throws NullPointerException, a warning is added
				// and the import continues.
				if (entries.size() > 1) {
					if (entries.get(0) instanceof DemandEntry) {
						try {
							// import possibly unsorted demand entries
							entries.sort(HistoricDemand.getComparator());
						} catch (NullPointerException e) {
							importWarningsList.add(getLocalizedMessages().getMessage("i18n-ImportExportIssues_CannotSortDemands", table.getName()));
						}
					}
				}

				// For custom-type tables, the list is written into the parent's custom type
				// instance. A new instance is created if the parent has none, and it is set back
				// on the parent afterwards.
				if (metadataID.getCustomTypeClass() != null) {
					Object customTypeInstance = ((IPersistableReducedCustomizedObject) parentPersistable).getCustomTypeInstance(metadataID.getCustomTypeClass());
					if (customTypeInstance == null) {
						customTypeInstance = ((IPersistableReducedCustomizedObject) parentPersistable).getCustomTypeNewInstance(metadataID.getCustomTypeClass());
					}

					Field persistableListField = ReflectionUtil.getFieldIgnoreCase(metadataID.getPropertyName(), metadataID.getCustomTypeClass());
					ExportUtil.setValueToField(persistableListField, customTypeInstance, entries);
					((IPersistableMultiCustomizedObject) parentPersistable).setCustomTypeInstance(customTypeInstance, metadataID.getCustomTypeClass());
				} else {
					Field persistableListField = ReflectionUtil.getFieldIgnoreCase(metadataID.getPropertyName(), metadataID.getOriginalClass());

					// EnumSet fields are rebuilt as a new EnumSet of the field's generic enum
					// class, converting each entry through its text with Enum.valueOf.
					if (ReflectionUtil.isClassExtends(persistableListField.getType(), EnumSet.class)) {
						Class enumClass = ReflectionUtil.getGenericClass(persistableListField);
						ExportUtil.setValueToField(persistableListField, parentPersistable,
								entries.stream().map(e -> Enum.valueOf(enumClass, e.toString())).collect(Collectors.toCollection(() -> EnumSet.noneOf(enumClass))));
					} else {
						ExportUtil.setValueToField(persistableListField, parentPersistable, entries);
					}
				}
			} catch (SecurityException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return generatedObjects;
	}

	/**
	 * Queues an unresolved value for a later pass. Null values, and values whose single object is
	 * null, are never queued, so empty cells are not retried.
	 */
	private void addObjectSkippedFieldValue(Object parentPersistable, Field parentListField, Method method, IValue propertyValue) {
		if ((propertyValue == null) || (propertyValue.getSingleObjectValue() == null)) {
			return;
		}
		FieldEntry fieldEntry = new FieldEntry(parentPersistable, parentListField, method, propertyValue);
		skippedObjectsFieldEntries.add(fieldEntry);
	}

	/**
	 * Empty records give null. In simple tables each record becomes a whole
	 * LinearCustomConstraint, registered under its assigned name. In complex tables a record
	 * either builds a named expression or adds one piece (a member, a step entry or a piecewise
	 * entry) to a shared expression, and in that case null is returned.
	 */
	private IPersistable generateCustomConstraintFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record) {
		if (record.isEmpty()) {
			return null;
		}

		if (tableMetaData.isSimpleObjectsTable()) {
			LinearCustomConstraint customConstraint = generateLinearCustomConstraintObject(tableMetaData, record);
			domToScenarioConverter.addScenarioObjectToMap(customConstraint, customConstraint.getAssignedName());
			return customConstraint;
		} else { // complex custom constraints
			// The constant is compared first, so a missing property name does not fail this first
			// check.
			if ("namedExpression".equals(tableMetaData.getId().getPropertyName())) {
				LinearCustomConstraint namedExpression = generateNamedExpressionFromRecord(tableMetaData, record);
				domToScenarioConverter.addScenarioObjectToMap(namedExpression, namedExpression.getAssignedName());
				return namedExpression;
			} else if (tableMetaData.getId().getOriginalClass() == LEMember.class) {
				generateLinearExpressionMemberFromRecord(tableMetaData, record);
			} else if (tableMetaData.getId().getPropertyName().equals("piecewiseFunction")) {
				generatePiecewiseFunctionExpressionFromRecord(tableMetaData, record);
			} else if (tableMetaData.getId().getPropertyName().equals("stepFunction")) {
				generateStepFunctionExpressionFromRecord(tableMetaData, record);
			}
		}
		return null;
	}

	/**
	 * Creates the constraint and reads its type, left side, right side and inclusion type from the
	 * columns named by the metadata. The lhs and rhs cells must convert to text, because toString
	 * on a null result throws. Expressions not registered yet are queued as skipped fields with no
	 * write method, so a later pass sets the field directly.
	 */
	private LinearCustomConstraint generateLinearCustomConstraintObject(ImportExportTableMetadata<?> tableMetaData, Record record) {
		LinearCustomConstraint linearCustomConstraint = persistableManager.createPersistable(LinearCustomConstraint.class, this.getScenario(), false, false, getLocalizedMessages());

		ImportExportPropertyMetadata<?> typeProperty = tableMetaData.getPropertyByPropertyName("constraintType");
		MultiValue typeMultiValue = (MultiValue) record.getValueByKey(typeProperty.getColumnName());
		// The constraint type comes from the text of the first cell in the type column.
		ConstraintType constraintType = ConstraintType.fromText(((SimpleValue) typeMultiValue.getValues().get(0)).toString());

		ImportExportPropertyMetadata<?> lhsProperty = tableMetaData.getPropertyByPropertyName("lhs");
		ImportExportPropertyMetadata<?> rhsProperty = tableMetaData.getPropertyByPropertyName("rhs");
		ImportExportPropertyMetadata<?> inclusionTypeProperty = tableMetaData.getPropertyByPropertyName("inclusionType");

		IValue lhsMultiValue = record.getValueByKey(lhsProperty.getColumnName());
		IValue rhsMultiValue = record.getValueByKey(rhsProperty.getColumnName());

		String lhsPropertyValue = getPropertyValue(getScenario(), linearCustomConstraint, String.class, lhsMultiValue).toString();
		String rhsPropertyValue = getPropertyValue(getScenario(), linearCustomConstraint, String.class, rhsMultiValue).toString();

		InclusionType inclusionTypePropertyValue = (InclusionType) getPropertyValue(getScenario(), linearCustomConstraint, InclusionType.class, record.getValueByKey(inclusionTypeProperty.getColumnName()));

		linearCustomConstraint.setInclusionType(inclusionTypePropertyValue);
		linearCustomConstraint.setConstraintType(constraintType);

		Field lhsField = ReflectionUtil.getField(lhsProperty.getPropertyName(), tableMetaData.getDataClass());
		Field rhsField = ReflectionUtil.getField(rhsProperty.getPropertyName(), tableMetaData.getDataClass());

		// For ASSIGN constraints the left side is the name being assigned, not an expression, so
		// it is stored as the assigned name. That name is also the key the caller registers the
		// constraint under.
		if (constraintType == ConstraintType.ASSIGN) {
			linearCustomConstraint.setAssignedName(lhsPropertyValue);
		} else {
			Object existingLhsExpression = domToScenarioConverter.getObject(lhsProperty.getType(), lhsPropertyValue);
			if (existingLhsExpression == null) {
				FieldEntry fieldEntry = new FieldEntry(linearCustomConstraint, lhsField, null, lhsMultiValue);
				skippedObjectsFieldEntries.add(fieldEntry);
			} else {
				ExportUtil.setValueToField(lhsField, linearCustomConstraint, existingLhsExpression);
			}
		}

		Object existingRhsExpression = domToScenarioConverter.getObject(rhsProperty.getType(), rhsPropertyValue);

		if (existingRhsExpression == null) {
			FieldEntry fieldEntry = new FieldEntry(linearCustomConstraint, rhsField, null, rhsMultiValue);
			skippedObjectsFieldEntries.add(fieldEntry);
		} else {
			ExportUtil.setValueToField(rhsField, linearCustomConstraint, existingRhsExpression);
		}

		return linearCustomConstraint;
	}

	/**
	 * Builds an ASSIGN constraint whose right side is a new LinearExpression. It is registered
	 * under the name from the assignedName column, and the caller registers it again under the
	 * same assigned name.
	 */
	private LinearCustomConstraint generateNamedExpressionFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record) {
		LinearCustomConstraint namedExpression = persistableManager.createPersistable(LinearCustomConstraint.class, this.getScenario(), false, false, getLocalizedMessages());

		ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("assignedName");
		ImportExportPropertyMetadata<?> typeProperty = tableMetaData.getPropertyByPropertyName("rhsType");
		ImportExportPropertyMetadata<?> inclusionTypeProperty = tableMetaData.getPropertyByPropertyName("inclusionType");

		IValue nameMultiValue = record.getValueByKey(nameProperty.getColumnName());
		IValue typeMultiValue = record.getValueByKey(typeProperty.getColumnName());

		String namePropertyValue = getPropertyValue(getScenario(), namedExpression, String.class, nameMultiValue).toString();
		String typePropertyValue = getPropertyValue(getScenario(), namedExpression, String.class, typeMultiValue).toString();

		InclusionType inclusionTypePropertyValue = (InclusionType) getPropertyValue(getScenario(), namedExpression, InclusionType.class, record.getValueByKey(inclusionTypeProperty.getColumnName()));

		LinearExpression rhs = new LinearExpression();
		// The rhs type text can be either the localized readable text or the localized enum text.
		// If neither matches, rhsType stays null.
		RhsType rhsType = Arrays.stream(RhsType.values()).filter(rt -> getLocalizedMessages().getMessage(rt.readableText()).equals(typePropertyValue) || getLocalizedMessages().getMessage(rt.toString()).equals(typePropertyValue)).findAny().orElse(null);

		// Every type except BOOL_VAR needs bounds, and a null rhsType counts as such a type here.
		// Both bounds are parsed with Double.parseDouble, which does not retry with a swapped
		// decimal separator the way parseDoubleValue does.
		if (rhsType != RhsType.BOOL_VAR) {
			ImportExportPropertyMetadata<?> lowerBProperty = tableMetaData.getPropertyByPropertyName("lowerBound");
			ImportExportPropertyMetadata<?> upperBProperty = tableMetaData.getPropertyByPropertyName("upperBound");

			IValue lbMultiValue = record.getValueByKey(lowerBProperty.getColumnName());
			IValue ubMultiValue = record.getValueByKey(upperBProperty.getColumnName());

			String lbPropertyValue = getPropertyValue(getScenario(), namedExpression, String.class, lbMultiValue).toString();
			String ubPropertyValue = getPropertyValue(getScenario(), namedExpression, String.class, ubMultiValue).toString();

			rhs.setLowerBound(Double.parseDouble(lbPropertyValue));
			rhs.setUpperBound(Double.parseDouble(ubPropertyValue));
		}
		rhs.setRhsType(rhsType);
		namedExpression.setInclusionType(inclusionTypePropertyValue);
		namedExpression.setConstraintType(ConstraintType.ASSIGN);

		namedExpression.setAssignedName(namePropertyValue);
		namedExpression.setRhs(rhs);

		domToScenarioConverter.addScenarioObjectToMap(namedExpression, namePropertyValue);

		return namedExpression;
	}

	/**
	 * Each record adds to the LinearExpression named in its id column. The first record for an ID
	 * creates the expression, sets its type from the type column and registers it, and later
	 * records reuse the registered object. Limit types take a limit site from the record. All
	 * other types append one member made of a variable and a coefficient.
	 */
	private void generateLinearExpressionMemberFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record) {
		ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("id");
		IValue nameMultiValue = record.getValueByKey(nameProperty.getColumnName());
		String expressionID = getPropertyValue(getScenario(), null, String.class, nameMultiValue).toString();
		LinearExpression expression = (LinearExpression) domToScenarioConverter.getObject(LinearExpression.class, expressionID);
		if (expression == null) {
			expression = new LinearExpression();

			ImportExportPropertyMetadata<?> typeProperty = tableMetaData.getPropertyByPropertyName("type");
			IValue typeMultiValue = record.getValueByKey(typeProperty.getColumnName());
			String typePropertyValue = getPropertyValue(getScenario(), expression, String.class, typeMultiValue).toString();
			RhsType rhsType = Arrays.stream(RhsType.values()).filter(rt -> getLocalizedMessages().getMessage(rt.readableText()).equals(typePropertyValue) || getLocalizedMessages().getMessage(rt.toString()).equals(typePropertyValue)).findAny().orElse(null);
			expression.setRhsType(rhsType);
			domToScenarioConverter.addScenarioObjectToMap(expression, expressionID);
		}
		// For LIMIT_INPUTS and LIMIT_OUTPUTS the record carries the limit site. If the site cannot
		// be resolved yet, it is queued on the expression's field for a later pass.
		if ((expression.getRhsType() == RhsType.LIMIT_INPUTS) || (expression.getRhsType() == RhsType.LIMIT_OUTPUTS)) {
			ImportExportPropertyMetadata<?> siteProperty = tableMetaData.getPropertyByPropertyName("limitSite");
			IValue siteMultiValue = record.getValueByKey(siteProperty.getColumnName());

			AFacilityData limitSitePropertyValue = (AFacilityData) getPropertyValue(getScenario(), expression, FacilityData.class, siteMultiValue);
			if (null != limitSitePropertyValue) {
				expression.setLimitSite(limitSitePropertyValue);
			} else {
				Field siteField = ReflectionUtil.getField(siteProperty.getPropertyName(), expression.getClass());
				FieldEntry fieldEntry = new FieldEntry(expression, siteField, null, siteMultiValue);
				skippedObjectsFieldEntries.add(fieldEntry);
			}
		} else { // members list
			ImportExportPropertyMetadata<?> varProperty = tableMetaData.getPropertyByPropertyName("var");
			IValue varMultiValue = record.getValueByKey(varProperty.getColumnName());
			Field siteField = ReflectionUtil.getField(varProperty.getPropertyName(), LEMember.class);

			// The member's variable is resolved by name, or its field is queued on the member when
			// the name is unknown.
			LEMember member = generateLEMemberFromMultiValue(varMultiValue, siteField);

			ImportExportPropertyMetadata<?> coefProperty = tableMetaData.getPropertyByPropertyName("coeff");
			IValue coefMultiValue = record.getValueByKey(coefProperty.getColumnName());

			Double coefPropertyValue = (Double) getPropertyValue(getScenario(), expression, Double.class, coefMultiValue);
			// A member without a coefficient is not added to the expression. A warning is added
			// instead, naming the expression ID and the cell position.
			if (null != coefPropertyValue) {
				member.setCoeff(coefPropertyValue);
				expression.getMembers().add(member);
			} else {
				importWarningsList.add(getLocalizedMessages().getMessage("i18n-null_or_empty_value_for_object_in_table",
						tableMetaData.getTableName(), expressionID,
						(coefMultiValue != null ? String.valueOf(coefMultiValue.getRow()) : "?"),
						(coefMultiValue != null ? String.valueOf(coefMultiValue.getColumn()) : "?")));
			}
		}
	}

	/**
	 * Records sharing a parent ID make up one step function. The first record creates the
	 * expression with type STEP and a single member taken from the expression column. Every record
	 * then appends a PiecewiseEntry in record order. Example: rows (E1, quantity 0, value 5) and
	 * (E1, quantity 10, value 3) give E1 the entries [(0, 5), (10, 3)].
	 */
	private void generateStepFunctionExpressionFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record) {
		ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("id");
		IValue nameMultiValue = record.getValueByKey(nameProperty.getColumnName());
		String parentExpressionID = getPropertyValue(getScenario(), null, String.class, nameMultiValue).toString();
		LinearExpression stepFunctionExpression = (LinearExpression) domToScenarioConverter.getObject(LinearExpression.class, parentExpressionID);
		if (stepFunctionExpression == null) {
			stepFunctionExpression = new LinearExpression();
			stepFunctionExpression.setRhsType(RhsType.STEP);
			ImportExportPropertyMetadata<?> expressionProperty = tableMetaData.getPropertyByPropertyName("expression");
			IValue expressionMultiValue = record.getValueByKey(expressionProperty.getColumnName());

			Field expressionField = ReflectionUtil.getField("var", LEMember.class);

			LEMember member = generateLEMemberFromMultiValue(expressionMultiValue, expressionField);

			stepFunctionExpression.setMembers(Collections.singletonList(member));
			domToScenarioConverter.addScenarioObjectToMap(stepFunctionExpression, parentExpressionID);
		}

		PiecewiseEntry piecewiseEntry = new PiecewiseEntry();

		ImportExportPropertyMetadata<?> quantityProperty = tableMetaData.getPropertyByPropertyName("quantity");
		IValue quantityMultiValue = record.getValueByKey(quantityProperty.getColumnName());
		// A quantity or value that does not convert is stored as null in the entry.
		Double quantityPropertyValue = (Double) getPropertyValue(getScenario(), stepFunctionExpression, Double.class, quantityMultiValue);

		piecewiseEntry.setQuantity(quantityPropertyValue);

		ImportExportPropertyMetadata<?> valueProperty = tableMetaData.getPropertyByPropertyName("value");
		IValue valueMultiValue = record.getValueByKey(valueProperty.getColumnName());
		Double valuePropertyValue = (Double) getPropertyValue(getScenario(), stepFunctionExpression, Double.class, valueMultiValue);
		piecewiseEntry.setValue(valuePropertyValue);

		stepFunctionExpression.getPiecewiseEntries().add(piecewiseEntry);
	}

	/**
	 * Works the same way as the step function builder but marks the expression PIECEWISE. The
	 * expression column is read only from the first record of each ID, and every record appends
	 * one quantity/value entry.
	 */
	private void generatePiecewiseFunctionExpressionFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record) {
		ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("id");
		IValue nameMultiValue = record.getValueByKey(nameProperty.getColumnName());
		String parentExpressionID = getPropertyValue(getScenario(), null, String.class, nameMultiValue).toString();
		LinearExpression stepFunctionExpression = (LinearExpression) domToScenarioConverter.getObject(LinearExpression.class, parentExpressionID);
		if (stepFunctionExpression == null) {
			stepFunctionExpression = new LinearExpression();
			stepFunctionExpression.setRhsType(RhsType.PIECEWISE);
			ImportExportPropertyMetadata<?> expressionProperty = tableMetaData.getPropertyByPropertyName("expression");
			IValue expressionMultiValue = record.getValueByKey(expressionProperty.getColumnName());
			Field expressionField = ReflectionUtil.getField("var", LEMember.class);

			LEMember member = generateLEMemberFromMultiValue(expressionMultiValue, expressionField);

			stepFunctionExpression.setMembers(Collections.singletonList(member));
			domToScenarioConverter.addScenarioObjectToMap(stepFunctionExpression, parentExpressionID);
		}

		PiecewiseEntry piecewiseEntry = new PiecewiseEntry();

		ImportExportPropertyMetadata<?> quantityProperty = tableMetaData.getPropertyByPropertyName("quantity");
		IValue quantityMultiValue = record.getValueByKey(quantityProperty.getColumnName());
		Double quantityPropertyValue = (Double) getPropertyValue(getScenario(), stepFunctionExpression, Double.class, quantityMultiValue);

		piecewiseEntry.setQuantity(quantityPropertyValue);

		ImportExportPropertyMetadata<?> valueProperty = tableMetaData.getPropertyByPropertyName("value");
		IValue valueMultiValue = record.getValueByKey(valueProperty.getColumnName());
		Double valuePropertyValue = (Double) getPropertyValue(getScenario(), stepFunctionExpression, Double.class, valueMultiValue);

		piecewiseEntry.setValue(valuePropertyValue);

		stepFunctionExpression.getPiecewiseEntries().add(piecewiseEntry);
	}

	/**
	 * Resolves a member variable from the text of a cell. An empty ID gives a member with no
	 * variable and nothing queued. Otherwise it tries a registered expression first, then a
	 * default cost of the scenario. If neither resolves, the member's field is queued for a later
	 * pass.
	 */
	private LEMember generateLEMemberFromMultiValue(IValue expressionMultiValue, Field expressionField) {
		LEMember member = new LEMember();
		String expressionID = getPropertyValue(getScenario(), null, String.class, expressionMultiValue).toString();
		if (expressionID.isEmpty()) {
			return member;
		}
		IPossiblyLinearExpression stepExpression = (IPossiblyLinearExpression) domToScenarioConverter.getObject(IPossiblyLinearExpression.class, expressionID);

		if (stepExpression == null) { // maybe it's costs expression
			// The cost type is matched by the localized text or the localized cost name of each
			// CostType.
			CostType costType = Arrays.stream(CostType.values())
					.filter(ct -> getLocalizedMessages().getMessage(ct.getText()).equals(expressionID)
							|| getLocalizedMessages().getMessage(ct.getCostName()).equals(expressionID))
					.findAny()
					.orElse(null);
			DefaultCost cost = getScenario().getDefaultCost(costType);
			if (cost != null) {
				member.setVar(cost);
			} else {
				addObjectSkippedFieldValue(member, expressionField, null, expressionMultiValue);
			}
		} else {
			member.setVar(stepExpression);
		}
		return member;
	}

	/**
	 * Builds a persistable from one record. For ProjectUnit classes it first looks for an existing
	 * unit by name, and if none is found it tries to add a project unit from the name and type
	 * columns. For any other class it creates a new persistable, sets each mapped column, and
	 * registers the result under its ID.
	 */
	private IPersistable generatePersistableFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record, Long projectId) {
		IPersistable persistable = null;
		if (record.isEmpty()) {
			return persistable;
		}
		Class<? extends IPersistable> cls = (Class<? extends IPersistable>) tableMetaData.getDataClass();

		if (ReflectionUtil.isClassExtends(cls, ProjectUnit.class)) {
			// try to find a project or master unit with this name
			ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("name");
			if (nameProperty != null) {
				// Goes through the IPersistable branch of the conversion, so it resolves the name
				// to an object that is already known. Results that are not ProjectUnits are
				// discarded.
				persistable = (IPersistable) this.getPropertyValue(this.getScenario(), persistable, cls, record.getValueByKey(nameProperty.getColumnName()));
				if (persistable != null && !ReflectionUtil.isClassExtends(persistable.getClass(), ProjectUnit.class)) {
					persistable = null;
				}
			}
		}

		if (persistable != null) {
			return persistable;
		}

		// no master or existing project unit found
		if (ReflectionUtil.isClassExtends(cls, ProjectUnit.class)) {
			// try to add a project unit with this name
			ImportExportPropertyMetadata<?> nameProperty = tableMetaData.getPropertyByPropertyName("name");
			ImportExportPropertyMetadata<?> typeProperty = tableMetaData.getPropertyByPropertyName("unitType");
			IValue nameValue = record.getValueByKey(nameProperty.getColumnName());
			IValue typeValue = record.getValueByKey(typeProperty.getColumnName());
			// The unit type cell has to equal the localized text of a MeasurementUnitType. If
			// nothing matches, the unit is not created.
			MeasurementUnitType unitType = Arrays.stream(MeasurementUnitType.values()).filter(mut -> getLocalizedMessages().getMessage(mut.toString()).equals(typeValue.getSingleObjectValue().toString())).findAny().orElse(null);
			String unitStringName = nameValue.getSingleObjectValue().toString();
			if (null != unitType) {
				// Speed units are never created from the table. Adding a Distance unit also
				// registers its speed unit under the localized speed unit name, so later
				// references to that name resolve.
				if (unitType != MeasurementUnitType.Speed) {
					persistable = projectUnitManager.addUnit(unitType, unitStringName, projectId);
					String newUnitAddedMessage = String.format(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_New_unit_was_added_to_project_units), persistable.getName());
					domToScenarioConverter.addScenarioObjectToMap(persistable, unitStringName);

					if (unitType == MeasurementUnitType.Distance) {
						ProjectUnit speedUnit = projectUnitManager.getSpeedUnit((ProjectUnit) persistable, projectId);
						domToScenarioConverter.addScenarioObjectToMap(speedUnit, ExportUtil.getSpeedUnitLocalizedName(speedUnit.getName(), getLocalizedMessages()));
					}
					importInformationList.add(newUnitAddedMessage);
					LOGGER.info(newUnitAddedMessage);
				} else {
					LOGGER.warn("Trying to add Speed unit manually: " + unitStringName);
				}
			} else {
				String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_UnitTypeIsMissing", unitStringName);
				this.importWarningsList.add(warningMessage);
				LOGGER.warn(warningMessage);
			}
			// Returns null when the type is missing or the unit is Speed. Callers skip null
			// results.
			return persistable;
		}

		persistable = persistableManager.createPersistable(cls, this.getScenario(), false, false, getLocalizedMessages());

		String persistableID = null;
		for (String columnName : record.getValues().keySet()) {
			@SuppressWarnings("rawtypes") MultiValue value = (MultiValue) record.getValueByKey(columnName);

			// Empty cells are skipped and not queued. The new persistable keeps its defaults for
			// those fields.
			if (value.isEmpty()) {
				continue;
			}
			ImportExportPropertyMetadata<?> columnProperty = tableMetaData.getPropertyByColumnName(columnName);
			if (columnProperty == null) {
				continue;
			}
			// Properties without a backing field must have both a read and a write method.
			// Otherwise requireNonNull throws and the record is not finished.
			Field field = ReflectionUtil.getField(columnProperty.getPropertyName(), tableMetaData.getDataClass());
			Method method = ReflectionUtil.getWriteMethod(columnProperty.getPropertyName(), tableMetaData.getDataClass());
			Method getter = null;
			Method setter = null;
			if (field == null) {
				getter = Objects.requireNonNull(ReflectionUtil.getReadMethod(columnProperty.getPropertyName(), tableMetaData.getDataClass()));
				setter = Objects.requireNonNull(ReflectionUtil.getWriteMethod(columnProperty.getPropertyName(), tableMetaData.getDataClass()));
			}

			// The id column is not written to the object. It only provides the key used to
			// register the object. assignedName acts as the key for expression classes, but only
			// if no ID has been read from an earlier column.
			if (columnProperty.getPropertyName().equals("id")) {
				persistableID = getPropertyValueFromSimpleValue(String.class, (SimpleValue) value.getValues().get(0));

			} else if (columnProperty.getPropertyName().equals("assignedName") && ReflectionUtil.isClassExtends(tableMetaData.getDataClass(), IPossiblyLinearExpression.class) && ((persistableID == null) || persistableID.isEmpty())) {
				persistableID = getPropertyValueFromSimpleValue(String.class, (SimpleValue) value.getValues().get(0));

			} else {
				Class<? extends Object> type = (field == null) ? getter.getReturnType() : field.getType();
				Object actualValue = getPropertyValue(getScenario(), persistable, type, value);
				if (actualValue == null) {
					// A value that converts to null is queued with its field and write method, so
					// it can be set once the referenced object exists.
					addObjectSkippedFieldValue(persistable, field, method, value);
				} else {
					if (field != null) {
						ExportUtil.setValueToField(field, persistable, actualValue);
					} else {
						try {
							setter.invoke(persistable, actualValue);
						} catch (IllegalAccessException | InvocationTargetException e) {
							LOGGER.warn("Could not set value", e);
						}
					}
				}
			}
		}
		// The object is registered under the ID read from the record, and that ID may still be
		// null here.
		domToScenarioConverter.addScenarioObjectToMap(persistable, persistableID);
		return persistable;
	}

	/**
	 * Same conversion with checkIsNullable set to false, so blank numeric cells go to the parsers
	 * instead of becoming null.
	 */
	public Object getPropertyValue(Scenario scenario, Object object, Class fieldType, IValue domValue) {
		return getPropertyValue(scenario, object, fieldType, false, domValue);
	}

	/**
	 * Converts a cell to fieldType. A SimpleValue is parsed directly. A MultiValue is reduced to
	 * its first cell for primitive types, gives an empty immutable list (for List types) or null
	 * when it has no cells, and otherwise goes through getPropertyValueFromMultiValue with a
	 * cursor starting at 0. Any exception turns into a logged warning and a null result, and
	 * callers treat null as "queue and retry later".
	 */
	public Object getPropertyValue(Scenario scenario, Object object, Class fieldType, Boolean checkIsNullable, IValue domValue) {
		if (domValue == null) {
			return null;
		}
		Object value;
		try {
			if (domValue instanceof SimpleValue) {
				value = getPropertyValueFromSimpleValue(fieldType, (SimpleValue) domValue);
			} else { // is MultiValue
				if (fieldType.isPrimitive()) {
					value = getPropertyValueFromSimpleValue(fieldType, (SimpleValue) ((MultiValue) domValue).getValues().get(0));
				} else {
					MultiValue domMultiValue = (MultiValue) domValue;
					if (domMultiValue.getValues().size() == 0) {
						return ReflectionUtil.isClassExtends(fieldType, List.class) ? List.of() : null;
					}
					MutableInt index = new MutableInt(0);
					value = getPropertyValueFromMultiValue(scenario, object, fieldType, checkIsNullable, domMultiValue, index);
				}
			}
		} catch (Exception e) {
			String warningMessage = getLocalizedMessages().getMessage("i18n-cannot_parse_value_to_object_to_type", domValue.toString(), object != null ? object.toString() : "", fieldType.getSimpleName());
			LOGGER.warn(warningMessage);
			return null;
		}
		return value;
	}

	@SuppressWarnings("rawtypes")
	private Object getPropertyValueFromMultiValue(Scenario scenario, Object object, Class fieldType, Boolean isNullable, MultiValue domValue, MutableInt index) {
		Object value = null;
		if (ReflectionUtil.isClassExtends(fieldType, String.class)) {
			value = getPropertyValueFromSimpleValue(fieldType, (SimpleValue) domValue.getValues().get(0));
		} else if (ReflectionUtil.isClassExtends(fieldType, CustomType.class)) {
			value = geCustomTypeObjectFromMultiValue(scenario, object, fieldType, (MultiValue) domValue, index);
		} else if (ReflectionUtil.isClassExtends(fieldType, DistributionValueGenerator.class)) {
			value = getDistributionValueGeneratorFromMultiValue(domValue, index);
		} else if ((fieldType == Serializable.class) && (object instanceof Event)) {
			// generate serializable object for demand event
			if (((Event) object).getOccurrenceType() == null) {
				return null;
			}
			switch (((Event) object).getOccurrenceType()) {
				case Date:
					value = getPropertyValueFromSimpleValue(LocalDateTime.class, (SimpleValue) domValue.getValues().get(index.intValue()));
					index.increment();
					break;
				case Delay:
					value = getDistributionValueGeneratorFromMultiValue(domValue, index);
					break;
				case Random:
					value = getDatePairFromMultiValue(domValue, index);
					break;
			}
		} else if (ReflectionUtil.isClassExtends(fieldType, Variation.class) && (object instanceof ComparisonExperimentData)) {
			ScenarioVariator variator = new ScenarioVariator();
			domValue.getValues().forEach(scenarioNameSimpleValue -> {
				Scenario variableScenario = getPropertyValueFromSimpleValue(Scenario.class, scenarioNameSimpleValue);
				if ((variableScenario != null) && (variator.getValues().stream().noneMatch(s -> s.getId().equals(variableScenario.getId())))) {
					variator.addValue(variableScenario);
				}
			});
			Scenario currentScenario = this.getScenario();
			if (variator.getValues().stream().noneMatch(s -> s.getId().equals(currentScenario.getId()))) {
				variator.addValue(currentScenario);
			}
			value = new Variation(new ScenarioAccessor((ComparisonExperimentData) object), variator);
		} else if (ReflectionUtil.isClassExtends(fieldType, IAccessor.class)) {
			// Cells alternate label and value, and a label that is missing leaves its position at
			// 0. Example: [Type, t, Object, o, Parameter, p] gives the indexes 0, 2 and 4, so t, o
			// and p are read from cells 1, 3 and 5.
			int typeIndex = 0, objectIndex = 0, parameterIndex = 0;
			for (int i = 0; i < domValue.getValues().size(); i += 2) {
				switch (getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(i))) {
					case TYPE_HEADER:
						typeIndex = i;
						break;
					case OBJECT_HEADER:
						objectIndex = i;
						break;
					case PARAMETER_HEADER:
						parameterIndex = i;
						break;
				}
			}
			String tableName = getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(typeIndex + 1));
			@SuppressWarnings("unchecked")
			PersistableTableData<?> tableData = tableManager.getTableDatas(this.getScenario().getType()).stream().filter(td -> getLocalizedMessages().getMessage(td.getTableDisplayName()).equals(tableName)).findFirst().orElse(null);
			if (tableData == null) {
				LOGGER.warn("No table found with name " + tableName);
				return null;
			}
			Class tableClass = tableData.getDataClass();

			IPersistable objectValue = (IPersistable) domToScenarioConverter.getObject(tableClass, getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(objectIndex + 1)));
			String parameterValue = getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(parameterIndex + 1));
			Field field = ReflectionUtil.getField(parameterValue, tableClass);
			if (objectValue != null) {
				IAccessor accessor = null;
				// A field declared on the table class, or on one of its superclasses, gives a
				// FieldAccessor. Otherwise customizable objects get a parameter accessor keyed by
				// the same text. If the object itself cannot be resolved, the accessor stays null.
				if ((field != null) && (field.getDeclaringClass().isAssignableFrom(tableClass))) {
					accessor = new FieldAccessor(objectValue, field.getName());
				} else if (objectValue instanceof IPersistableReducedCustomizedObject) {
					accessor = new CustomTypeParameterAccessor((IPersistableReducedCustomizedObject) objectValue, parameterValue);
				} else if (field == null) {
					String warningMessage = getLocalizedMessages().getComplexMessage("i18n-cannot_process_value: " + "Object: " + tableData.getTableDisplayName() + ", Field: " + parameterValue);
					importWarningsList.add(warningMessage);
					LOGGER.warn(warningMessage);
				}
				value = accessor;
			}
		} else if (ReflectionUtil.isClassExtends(fieldType, IVariator.class)) {
			int variationTypeIndex = 0;
			Map<String, List<SimpleValue>> parameterValues = new HashMap<>();
			// The cell after VARIATION_TYPE_HEADER holds the variator kind. Other labels are
			// grouped into lists in order of appearance, so repeated labels such as source, min
			// and max build parallel lists.
			for (int i = 0; i < domValue.getValues().size(); i += 2) {
				String parameter = getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(i));
				switch (parameter) {
					case VARIATION_TYPE_HEADER:
						variationTypeIndex = i + 1;
						break;
					default:
						parameterValues.computeIfAbsent(parameter, p -> new ArrayList<>()).add((SimpleValue) domValue.getValues().get(i + 1));
						break;
				}
			}

			String variationTypeName = getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(variationTypeIndex));
			IVariator variator = null;
			switch (variationTypeName) {
				// Needs the min, max and step labels. If one is missing, get(0) fails, and
				// getPropertyValue turns that failure into a null result.
				case "NumberRangeVariator":
					variator = new NumberRangeVariator();
					((NumberRangeVariator) variator).setMin(getPropertyValueFromSimpleValue(Double.class, parameterValues.get("min").get(0)));
					((NumberRangeVariator) variator).setMax(getPropertyValueFromSimpleValue(Double.class, parameterValues.get("max").get(0)));
					((NumberRangeVariator) variator).setStep(getPropertyValueFromSimpleValue(Double.class, parameterValues.get("step").get(0)));
					break;
				case "LinkListVariator":
					variator = new LinkListVariator();
					// Each values cell is resolved as a persistable by its text, so unknown names
					// become null elements in the list.
					List<IPersistable> valuesLinkList = parameterValues.get("values").stream().map(v -> (IPersistable) getPropertyValueFromSimpleValue(IPersistable.class, v)).collect(Collectors.toList());
					((LinkListVariator) variator).setValues(valuesLinkList);
					break;
				case "MultipleLinkListVariator":
					variator = new MultipleLinkListVariator();
					List<IPersistable> valuesMultipleLinkList = parameterValues.get("values").stream().map(v -> (IPersistable) getPropertyValueFromSimpleValue(IPersistable.class, v)).collect(Collectors.toList());
					((MultipleLinkListVariator) variator).setValues(valuesMultipleLinkList);
					((MultipleLinkListVariator) variator).setMinValues(getPropertyValueFromSimpleValue(Integer.class, parameterValues.get("minValues").get(0)));
					((MultipleLinkListVariator) variator).setMaxValues(getPropertyValueFromSimpleValue(Integer.class, parameterValues.get("maxValues").get(0)));
					break;
				case "SourcingSplitVariator":
					variator = new SourcingSplitVariator();
					List<SimpleValue> minValues = parameterValues.get("min");
					List<SimpleValue> maxValues = parameterValues.get("max");
					List<SimpleValue> stepValues = parameterValues.get("step");
					AtomicInteger parameterIndex = new AtomicInteger();
					// The n-th source takes the n-th min, max and step values where they exist,
					// and values that do not parse keep the entry's defaults. Example: sources
					// [S1, S2], min [0, 10], max [100] give S1 the values min 0 and max 100, and
					// give S2 min 10 with max unset.
					List<SourcingSplitVariatorEntry> sourcingSplitVariatorEntries = parameterValues.get("source").stream().map(v -> {
						SourcingSplitVariatorEntry entry = new SourcingSplitVariatorEntry();
						entry.setSource((FacilityData) getPropertyValueFromSimpleValue(IPersistable.class, v));

						int valueIndex = parameterIndex.get();

						if (minValues.size() >= valueIndex + 1) {
							Double min = parseDoubleValue(minValues.get(valueIndex).getObject().toString());

							if (min != null) {
								entry.setMin(min);
							}
						}
						if (maxValues.size() >= valueIndex + 1) {
							Double max = parseDoubleValue(maxValues.get(valueIndex).getObject().toString());

							if (max != null) {
								entry.setMax(max);
							}
						}
						if (stepValues.size() >= valueIndex + 1) {
							Double step = parseDoubleValue(stepValues.get(valueIndex).getObject().toString());

							if (step != null) {
								entry.setStep(step);
							}
						}
						parameterIndex.getAndIncrement();
						return entry;
					}).collect(Collectors.toList());
					((SourcingSplitVariator) variator).setEntries(sourcingSplitVariatorEntries);
					break;
			}
			value = variator;
		} else if (ReflectionUtil.isClassExtends(fieldType, LayoutData.class)) {
			int startCol = 0, startRow = 0, width = 1, height = 1;
			for (int i = 0; i < domValue.getValues().size(); i += 2) {
				// The value is parsed before the label is checked, so every pair needs an integer
				// value. One that does not parse fails on unboxing, and the whole layout cell
				// converts to null.
				int intValue = getPropertyValueFromSimpleValue(Integer.class, (SimpleValue) domValue.getValues().get(i + 1));
				switch (getPropertyValueFromSimpleValue(String.class, (SimpleValue) domValue.getValues().get(i))) {
					case LAYOUT_START_COLUMN:
						startCol = intValue;
						break;
					case LAYOUT_START_ROW:
						startRow = intValue;
						break;
					case LAYOUT_HEIGHT:
						height = intValue;
						break;
					case LAYOUT_WIDTH:
						width = intValue;
						break;
				}
			}
			LayoutData layoutData = new LayoutData(startCol, startRow, width, height);
			value = layoutData;
		} else if (ReflectionUtil.isClassExtends(fieldType, KpiSettings.class)) {
			// Builds KPI settings from field-name/value pairs, with the status forced to
			// NOT_COLLECTED. When the owner is an ExperimentData, the settings are attached to it,
			// or merged into the settings it already has.
			KpiSettings kpiSettings = new KpiSettings();
			kpiSettings.setStatus(KpiMetricStatus.NOT_COLLECTED);
			List<SimpleValue> values = domValue.getValues();
			for (int i = 0; i < values.size(); i += 2) {
				String fieldName = getPropertyValueFromSimpleValue(String.class, values.get(i));
				Field field = ReflectionUtil.getField(fieldName, KpiSettings.class);
				Object fieldValue = getPropertyValueFromSimpleValue(field.getType(), values.get(i + 1));
				ReflectionUtil.setFieldValue(field, kpiSettings, fieldValue);
			}
			value = kpiSettings;

			// Set or update KpiSettings inside the corresponding ExperimentData
			if (object instanceof ExperimentData rc) {
				if (null == rc.getKpiSettings()) {
					// set new KpiSettings to the ExperimentData
					rc.setKpiSettings(kpiSettings);
					kpiSettings.setRc(rc);
				} else {
					// update existing KpiSettings with new values
					rc.getKpiSettings().updateExportableFieldsFrom(kpiSettings);
				}
			}
		} else if ((fieldType == List.class) || fieldType.isArray()) {
			List<String> listValues = new ArrayList<>();
			domValue.getValues().forEach(dv -> listValues.add(getPropertyValueFromSimpleValue(String.class, dv)));
			value = listValues;
		} else if (fieldType == Set.class) {
			Set<String> setValues = new HashSet<>();
			domValue.getValues().forEach(dv -> setValues.add(getPropertyValueFromSimpleValue(String.class, dv)));
			value = setValues;
		} else if (ReflectionUtil.isClassExtends(fieldType, Icon.class) && !domValue.getValues().isEmpty()) {
			String stringValue = ((SimpleValue) domValue.getValues().get(0)).toString();
			long iconID = !stringValue.isEmpty() ? UserAwareFormatters.parseLong(stringValue) : -1L;
			Icon resolvedIcon = domToScenarioConverter.getIcon(iconID);

			// Validate that the icon's FacilityType matches the facility's expected type
			if (resolvedIcon != null && object instanceof FacilityData<?> facilityData) {
				FacilityType expectedType = facilityData.getFacilityType();
				if (null != expectedType && resolvedIcon.getType() != expectedType) {
					LocalizedMessages localizedMessages = this.getLocalizedMessages();
					String iconTypeName = resolvedIcon.getType() != null
							? localizedMessages.getMessage(resolvedIcon.getType().getI18nKey())
							: "unknown";
					String expectedTypeName = localizedMessages.getMessage(expectedType.getI18nKey());
					String warningMessage = MessageFormat.format(
							localizedMessages.getMessage("i18n-icon_facility_type_mismatch_reset_to_default"),
							expectedTypeName, facilityData.getName(), iconID, iconTypeName, expectedTypeName);
					importWarningsList.add(warningMessage);
					LOGGER.warn(warningMessage);
					// Use facility-type-specific default icon instead of leaving null
					if (scenario != null) {
						resolvedIcon = domToScenarioConverter.getDefaultIcon(expectedType, scenario.getProjectId());
					}
				}
			}
			value = resolvedIcon;
		} else {
			// Every remaining type must span exactly one column. Anything else throws, which the
			// outer getPropertyValue turns into null.
			if (domValue.getActualColumnsSize() != 1) {
				throw new RuntimeException("Unexpected value:  " + domValue);
			}
			value = getPropertyValueFromSimpleValue(fieldType, isNullable, (SimpleValue) domValue.getValues().get(0));
		}
		return value;
	}

	/**
	 * Accepts either a single cell holding "start,end" or two consecutive cells at the cursor. In
	 * the second form the cursor moves forward by two.
	 */
	protected DatePair getDatePairFromMultiValue(MultiValue propertyValue, MutableInt index) {
		if (propertyValue.getValues().size() == 1) {
			String[] split = propertyValue.getSingleObjectValue().toString().split(",");
			if (split.length == 2) {
				LocalDate start = getPropertyValueFromSimpleValue(LocalDate.class, new SimpleValue(CellType.STRING, split[0]));
				LocalDate end = getPropertyValueFromSimpleValue(LocalDate.class, new SimpleValue(CellType.STRING, split[1]));
				return new DatePair(start, end);
			}
		}
		LocalDate start = getPropertyValueFromSimpleValue(LocalDate.class, (SimpleValue) propertyValue.getValues().get(index.getValue()));
		index.increment();
		LocalDate end = getPropertyValueFromSimpleValue(LocalDate.class, (SimpleValue) propertyValue.getValues().get(index.getValue()));
		index.increment();
		return new DatePair(start, end);
	}

	/**
	 * Reads a distribution at the cursor. If the first cell alone parses as a full distribution,
	 * the cursor is not moved. Otherwise the layout is a type cell, a cell of space-separated
	 * argument names, and one numeric cell per name, with at least one numeric cell. Example:
	 * starting at index 3 with names "a b", numbers are read from cells 5 and 6, and the cursor
	 * ends at 7.
	 */
	protected DistributionValueGenerator getDistributionValueGeneratorFromMultiValue(MultiValue propertyValue, MutableInt index) {
		String distributionType = getPropertyValueFromSimpleValue(String.class, (SimpleValue) propertyValue.getValues().get(index.getValue()));
		DistributionValueGenerator parsedValue = DistributionValueGenerator.parse(distributionType);
		if (parsedValue != null) {
			return parsedValue;
		}

		index.increment();
		String argumentsStr = propertyValue.getValues().get(index.getValue()).toString();
		index.increment();
		String[] parameters = argumentsStr.isEmpty() ? new String[0] : argumentsStr.split(" ");

		int paramsNumber = Math.max(1, parameters.length);
		double[] params = new double[paramsNumber];
		for (int curParamIndex = 0; curParamIndex < paramsNumber; curParamIndex++) {
			Double value = getPropertyValueFromSimpleValue(Double.class, (SimpleValue) propertyValue.getValues().get(index.getValue()));
			// A number that does not parse is null, and assigning it to the double array fails on
			// unboxing. The caller's getPropertyValue turns that into a null result.
			params[curParamIndex] = value;
			index.increment();
		}
		return DistributionValueGenerator.build(distributionType, params);
	}

	/**
	 * The non-nullable version: blank numeric text is passed to the parsers, which log it and
	 * return null.
	 */
	private <T> T getPropertyValueFromSimpleValue(Class<T> fieldType, SimpleValue simpleValue) {
		return getPropertyValueFromSimpleValue(fieldType, false, simpleValue);
	}

	/**
	 * Converts the text of one cell to the requested type. A null cell, or null text, throws.
	 * Types not listed here give null. Lookups of persistables, icons, initial states, expressions
	 * and scenarios all go through the shared converter or the scenario manager.
	 */
	private <T> T getPropertyValueFromSimpleValue(Class<T> fieldType, Boolean isNullable, SimpleValue simpleValue) {
		if ((simpleValue == null) || (simpleValue.toString() == null)) {
			throw new RuntimeException("No string value found for field type " + fieldType.getSimpleName());
		}
		String stringValue = simpleValue.toString();

		T value = null;
		if (ReflectionUtil.isClassExtends(fieldType, String.class)) {
			value = (T) stringValue;
		} else if (ReflectionUtil.isClassExtends(fieldType, Double.class) || ReflectionUtil.isClassExtends(fieldType, double.class)) {
			value = (T) parseValueFromSimple(stringValue, isNullable, this::parseDoubleValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, Integer.class) || ReflectionUtil.isClassExtends(fieldType, int.class)) {
			value = (T) parseValueFromSimple(stringValue, isNullable, ImportTableToObjectsConverter::parseInteger);
		} else if (ReflectionUtil.isClassExtends(fieldType, Long.class) || ReflectionUtil.isClassExtends(fieldType, long.class)) {
			value = (T) parseValueFromSimple(stringValue, isNullable, ImportTableToObjectsConverter::parseLong);
		} else if (ReflectionUtil.isClassExtends(fieldType, Boolean.class) || ReflectionUtil.isClassExtends(fieldType, boolean.class)) {
			value = (T) parseBoolean(stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, Enum.class)) {
			// Enum text must equal a constant's name() or toString() exactly. If none matches, the
			// result is null.
			for (int i = 0; i < fieldType.getEnumConstants().length; i++) {
				if (((Enum) fieldType.getEnumConstants()[i]).name().equals(stringValue) || ((Enum) fieldType.getEnumConstants()[i]).toString().equals(stringValue)) {
					value = (T) fieldType.getEnumConstants()[i];
					// Under PLE, any database type other than sqlite is replaced by sqlite and a
					// restriction warning is recorded.
					if (businessConfiguration.isPLE() && ReflectionUtil.isClassExtends(fieldType, DBType.class) && (value != DBType.sqlite)) {
						pleRestrictionsWarningsList.add(String.format("Custom database type (%s) is not supported in PLE version. Default (%s) will be used", ((DBType) value).name, DBType.sqlite.name));
						value = (T) DBType.sqlite;
					}
					break;
				}
			}
		} else if (ReflectionUtil.isClassExtends(fieldType, Icon.class)) {
			long iconID = !stringValue.isEmpty() ? UserAwareFormatters.parseLong(stringValue) : -1L;
			value = (T) domToScenarioConverter.getIcon(iconID);
		} else if (ReflectionUtil.isClassExtends(fieldType, IPersistable.class)) {
			value = (T) domToScenarioConverter.getPersistable((Class<IPersistable>) fieldType, stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, InitialState.class)) {
			value = (T) domToScenarioConverter.getImportAdditionalData().getObject(InitialState.class, stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, LocalDate.class)) {
			// Dates have to use the full date-time format of ExportUtil. An empty or unparseable
			// text makes toLocalDate fail on null.
			value = (T) parseDateFromString(stringValue).toLocalDate();
		} else if (ReflectionUtil.isClassExtends(fieldType, LocalDateTime.class)) {
			value = (T) parseDateFromString(stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, LocalTime.class)) {
			value = (T) parseTimeFromString(stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, LinearExpression.class)) {
			value = (T) domToScenarioConverter.getObject(fieldType, stringValue);
		} else if (ReflectionUtil.isClassExtends(fieldType, Scenario.class)) {
			Scenario currentScenario = this.getScenario();
			// Scenario names are looked up only within the current scenario's project. Without a
			// current scenario the result is null.
			value = (null != currentScenario ? (T) scenarioManager.getScenarioByProjectIdAndName(currentScenario.getProjectId(), stringValue) : null);
		}
		return value;
	}

	/**
	 * With isNullable set, blank text gives null without calling the parser. Otherwise the parser
	 * decides, and every parser in this class returns null on failure.
	 */
	private <T> T parseValueFromSimple(String stringValue, boolean isNullable, Function<String, T> parser) {
		if (isNullable && StringUtils.isBlank(stringValue)) {
			return null;
		}
		return parser.apply(stringValue);
	}

	/**
	 * Returns null for empty text or a parse failure, and logs only the failure.
	 */
	private LocalDateTime parseDateFromString(String value) {
		if ((value == null) || value.isEmpty()) {
			return null;
		}
		LocalDateTime result = null;
		try {
			result = LocalDateTime.parse(value, ExportUtil.DATE_TIME_FORMATTER);
		} catch (Exception e) {
			LOGGER.warn(String.format("Cannot parse date time value from string \"%s\"", value));
		}
		return result;
	}

	/**
	 * Unlike the date parser there is no catch here, so malformed text throws
	 * DateTimeParseException to the caller.
	 */
	private LocalTime parseTimeFromString(String value) {
		if ((value == null) || value.isEmpty()) {
			return null;
		}
		LocalTime localTime = LocalTime.parse(value, ExportUtil.LOCAL_TIME_FORMATTER);
		return localTime;
	}

	/**
	 * Tries a plain parse first. If that fails and the text has exactly one dot, the dot is
	 * replaced with a comma and parsed again. If it has exactly one comma, the comma is replaced
	 * with a dot, so "2,75" gives 2.75. Texts that still fail give null with an info log.
	 */
	private Double parseDoubleValue(String strValue) {
		Double value = null;
		try {
			value = Double.parseDouble(strValue);
		} catch (Exception e1) {
			try {
				if (strValue.contains(".") && (strValue.lastIndexOf(".") == strValue.indexOf("."))) {
					value = Double.parseDouble(strValue.replace(".", ","));
				} else if (strValue.contains(",") && (strValue.lastIndexOf(",") == strValue.indexOf(","))) {
					value = Double.parseDouble(strValue.replace(",", "."));
				} else {
					LOGGER.info(String.format("Cannot parse double value from string \"%s\"", strValue));
				}
			} catch (Exception e2) {
				LOGGER.info(String.format("Cannot parse double value from string \"%s\"", strValue));
			}
		}
		return value;
	}

	private Boolean parseBoolean(String stringValue) {
		// The commons-lang parser accepts words such as true/false, yes/no and on/off. Other text
		// falls back to an integer check where any non-zero number means true, so "0" gives false
		// and "abc" gives null.
		Boolean value = BooleanUtils.toBooleanObject(stringValue);

		if (value == null) {
			try {
				value = Integer.parseInt(stringValue) != 0;
			} catch (Exception e) {
				LOGGER.warn(String.format("Cannot parse boolean value from string \"%s\"", stringValue));
			}
		}
		return value;
	}

	/**
	 * Parses as a double and truncates toward zero: "3.9" gives 3 and "-2.5" gives -2. Values
	 * beyond the int range saturate at Integer.MIN_VALUE or MAX_VALUE through the narrowing
	 * conversion.
	 */
	private static Integer parseInteger(String stringValue) {
		Integer value = null;
		try {
			Double doubleValue = Double.parseDouble(stringValue);
			value = doubleValue.intValue();
		} catch (NumberFormatException e) {
			LOGGER.info(String.format("Cannot parse integer value from string \"%s\"", stringValue));
		}
		return value;
	}

	/**
	 * Same truncating approach as parseInteger, but narrowing to long.
	 */
	private static Long parseLong(String stringValue) {
		Long value = null;
		try {
			Double doubleValue = Double.parseDouble(stringValue);
			value = doubleValue.longValue();
		} catch (NumberFormatException e) {
			LOGGER.info(String.format("Cannot parse long value from string \"%s\"", stringValue));
		}
		return value;
	}

	/**
	 * The current scenario always comes from the shared converter, so it reflects whatever
	 * scenario that converter holds at the time of the call.
	 */
	private Scenario getScenario() {
		return domToScenarioConverter.getScenario();
	}

	/**
	 * Returns the internal queue itself, so callers that resolve entries can change it directly.
	 */
	public List<FieldEntry> getSkippedObjectsFieldEntries() {
		return skippedObjectsFieldEntries;
	}

	public List<PropertyEntry> getSkippedObjectsPropertyEntries() {
		return skippedObjectsPropertyEntries;
	}

	/**
	 * Scans the cells for the first text that names a known custom type class and moves the cursor
	 * just past it. If no class is found, it returns a placeholder CustomType named after the last
	 * scanned text, or after the first cell when that text is empty. It warns unless the name is
	 * empty, and uses a PLE restriction message for MRP inventory policies.
	 */
	private Object geCustomTypeObjectFromMultiValue(Scenario scenario, Object parentObject, Class objectClazz, MultiValue propertyValue, MutableInt index) {
		List<SimpleValue> customTypeValues = propertyValue.getValues();
		Class<?> customTypeClass = null;
		String customTypeName = null;
		for (SimpleValue simpleValue : customTypeValues) {
			customTypeName = simpleValue.toString();
			customTypeClass = customTypeManager.getClassBySimpleName(customTypeName);
			if (customTypeClass != null) {
				index.setValue(customTypeValues.indexOf(simpleValue) + 1);
				break;
			}
		}
		if (customTypeClass == null) { // CustomType wasn't found, create it using the saved strings
			if (businessConfiguration.isPLE() && customTypeName.equals(InventoryPolicyMRP.class.getSimpleName())) {
				pleRestrictionsWarningsList.add(String.format(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_MRP_Inventory_Policy_is_not_available_for_PLE_version_and_cannot_be_imported)));
			} else if (!customTypeName.isEmpty()) {
				importWarningsList.add(getLocalizedMessages().getMessage(Messages.ImportTableToObjectsConverter_Extension_not_found, customTypeValues.toString()));
				LOGGER.warn("Custom type not found: " + customTypeName);
			}

			if (customTypeName.isEmpty()) {
				return new CustomType(customTypeValues.get(0).toString(), (IGenericMultiCustomizedObject) parentObject);
			} else {
				return new CustomType(customTypeName, (IGenericMultiCustomizedObject) parentObject);
			}
		}
		// The parameters start with the defaults for the scenario. For each one, the label cell is
		// found by its localized name or field name, and the value is read from the cells after
		// it. Parameters without a label keep their defaults.
		List<ParameterEntity<?>> customTypeParameters = CustomType.initParameters(customTypeClass, scenario);
		for (ParameterEntity parameterEntity : customTypeParameters) {
			SimpleValue fieldNameSimpleValue = (SimpleValue) propertyValue.getValues().stream().filter(sv -> (sv.getObject() != null)
					&& (getLocalizedMessages().getMessage(parameterEntity.getName()).equals(sv.getObject().toString()) || parameterEntity.getFieldName().equals(sv.getObject().toString()))).findFirst().orElse(null);
			if (fieldNameSimpleValue == null) {
				continue;
			}
			int fieldNameIndex = propertyValue.getValues().indexOf(fieldNameSimpleValue);
			index.setValue(fieldNameIndex + 1);
			Object parameterValue = getCustomTypeParameterFromMultiValue(customTypeClass, parameterEntity, (MultiValue) propertyValue, index);
			// When a parameter fails to convert: combo parameters are cleared, list parameters
			// keep their defaults, and any other parameter has its value cell queued against the
			// parameter's value field.
			if (parameterValue == null) {
				if (parameterEntity.getEditorType() == EditorType.StringCombo) { // maybe there is no value in combo required by current setup
					parameterEntity.setValue(null);
				} else if (ReflectionUtil.isClassExtends(parameterEntity.getField().getType(), List.class)) {
					// nothing to do for list parameters
				} else {
					SimpleValue notFoundValue = (SimpleValue) propertyValue.getValues().get(index.getValue());
					addObjectSkippedFieldValue(parameterEntity, ReflectionUtil.getField("value", parameterEntity.getClass()), ReflectionUtil.getWriteMethod("value", parameterEntity.getClass()), notFoundValue);
				}
			} else {
				parameterEntity.setValue(parameterValue);
			}
		}
		CustomType customType = new CustomType((Class) customTypeClass, customTypeParameters, (IGenericMultiCustomizedObject) parentObject);
		return customType;
	}

	/**
	 * Reads one parameter value. Distributions consume cells starting at the cursor. Connection
	 * properties find each exportable field name anywhere in the cells and read the cell after it,
	 * moving the cursor to the furthest label found. Any other parameter reads the single cell at
	 * the cursor.
	 */
	private <T> T getCustomTypeParameterFromMultiValue(Class<?> customTypeClass, ParameterEntity parameterEntity, MultiValue propertyValue, MutableInt index) {
		T value = null;
		if (ReflectionUtil.isClassExtends(parameterEntity.getField().getType(), DistributionValueGenerator.class)) {
			value = (T) getDistributionValueGeneratorFromMultiValue(propertyValue, index);
		} else if (ReflectionUtil.isClassExtends(parameterEntity.getField().getType(), DBConnectionProperties.class)) {
			DBConnectionProperties connectionProperties = new DBConnectionProperties();
			int startIndex = propertyValue.getValues().size();
			for (Field field : ExportUtil.getExportableFieldsForClass(DBConnectionProperties.class)) {
				SimpleValue fieldNameSimpleValue = (SimpleValue) propertyValue.getValues().stream().filter(pv -> pv.getObject().toString().equals(field.getName())).findFirst().orElse(null);
				if (fieldNameSimpleValue == null) {
					continue;
				}
				int fieldIndex = propertyValue.getValues().indexOf(fieldNameSimpleValue);
				SimpleValue fieldSimpleValue = (SimpleValue) propertyValue.getValues().get(fieldIndex + 1);
				Object fieldValue = getPropertyValueFromSimpleValue(field.getType(), fieldSimpleValue);
				ExportUtil.setValueToField(field, connectionProperties, fieldValue);
				startIndex = Math.min(startIndex, fieldIndex);
				index.setValue(Math.max(fieldIndex, index.getValue()));
			}
			value = (T) connectionProperties;
		} else {
			SimpleValue propertySimpleValue = (SimpleValue) propertyValue.getValues().get(index.getValue());
			if (parameterEntity.getEditorType() == EditorType.StringCombo) {
				// Combo values are mapped back to their allowed constant, and that constant is
				// written into the cell so the later parse, and any retry, sees the constant.
				String comboConstantValue = resolveStringComboValue(customTypeClass, parameterEntity, propertySimpleValue);
				if (comboConstantValue == null) {
					return null;
				}
				propertySimpleValue.setObject(comboConstantValue);
			}
			value = getPropertyValueFromSimpleValue((Class<T>) parameterEntity.getField().getType(), propertySimpleValue);
		}
		return value;
	}

	/**
	 * Blank text is returned unchanged so it can convert normally. Other text must equal an
	 * allowed combo constant or its localized text. If it matches neither, a warning lists the
	 * localized allowed values and null is returned.
	 */
	private String resolveStringComboValue(Class<?> customTypeClass, ParameterEntity parameterEntity, SimpleValue propertySimpleValue) {
		Object rawValue = propertySimpleValue.getSingleObjectValue();
		String comboValue = null != rawValue ? rawValue.toString() : "";
		if (StringUtils.isBlank(comboValue)) {
			return comboValue;
		}

		LocalizedMessages localizedMessages = this.getLocalizedMessages();
		Parameter parameterAnnotation = parameterEntity.getField().getAnnotation(Parameter.class);
		String resolvedValue = Arrays.stream(parameterAnnotation.comboboxValues())
				.filter(allowedValue -> allowedValue.equals(comboValue) || localizedMessages.getMessage(allowedValue).equals(comboValue))
				.findFirst()
				.orElse(null);
		if (null != resolvedValue) {
			return resolvedValue;
		}

		String allowedValues = Arrays.stream(parameterAnnotation.comboboxValues()).map(localizedMessages::getMessage).collect(Collectors.joining(", "));
		String warningMessage = localizedMessages.getMessage(Messages.ImportTableToObjectsConverter_Cannot_import_value_for_combo_parameter,
				comboValue,
				localizedMessages.getMessage(parameterEntity.getName()),
				customTypeClass.getSimpleName(),
				allowedValues);
		importWarningsList.add(warningMessage);
		LOGGER.warn(warningMessage);
		return null;
	}

	/**
	 * Builds one object per record through its table metadata and returns the objects that are not
	 * null. Tables of custom experiments give an empty list, and a cancellation returns the
	 * objects built so far.
	 */
	public List<Object> generateObjectsFromTableNew(AImportSettings importSettings, Table table) {
		LOGGER.debug(table.getName());

		ImportExportTableMetadata<?> tableMetadata = table.getSingleMetadata();
		List<Object> generatedObjects = new ArrayList<>();
		if (tableMetadata.getDataClass() == CustomExperimentData.class) {
			return generatedObjects;
		}
		for (Record record : table.getRecords()) {
			if (domToScenarioConverter.isCancelled()) {
				return generatedObjects;
			}
			ImportTableRecordContext.setTableRecord(table, record);

			Object newObject = generateObjectFromRecord(tableMetadata, record, table);
			if (newObject != null) {
				generatedObjects.add(newObject);
			}
		}
		return generatedObjects;
	}

	/**
	 * Shared exit for tables whose data class maps to no experiment type: it adds a warning and
	 * returns an empty result.
	 */
	private ImportResult getNoExperimentFoundResult(Table table) {
		String className = table.getSingleMetadata().getDataClass().getSimpleName();
		String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_NoExperimentTypeForClassFound", className, table.getName());
		importWarningsList.add(warningMessage);
		LOGGER.warn(warningMessage);
		return new ImportResult();
	}

	/**
	 * Imports one experiment table into the scenario's run configuration for its type. The type
	 * comes from the first additional key (compared with localized short names), or else from the
	 * table's data class. Each record is then handled according to the property named in the
	 * metadata ID: the run configuration itself, dashboard charts, statistics settings, KPI
	 * metrics, variations, processors, or exclusion lists. Every path returns an empty
	 * ImportResult, except a cancellation, which returns CANCEL.
	 */
	public ImportResult generateExperimentsFromTable(AImportSettings importSettings, Table table) {

		String experimentTypeName;
		ExperimentType experimentType;
		if (table.getAdditionalKeys().size() > 0) {
			experimentTypeName = table.getAdditionalKeys().get(0);
			experimentType = Arrays.stream(ExperimentType.values()).filter(et -> getLocalizedMessages().getMessage(et.getShortName()).equals(experimentTypeName)).findAny().orElse(null);
			if (null == experimentType) {
				LOGGER.warn("No experiment found with name " + experimentTypeName);

				// The "Advanced TO" notice is added only once per instance, while the general
				// warning for an unknown type is added for every table.
				if (experimentTypeName.equals("Advanced TO") && !ATO_PROCESSED) {
					importWarningsList.add("i18n-ImportExportIssues_AdvancedTOSkipped");
					ATO_PROCESSED = true;
				}
				String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_NoExperimentTypeFound", experimentTypeName, table.getName());
				importWarningsList.add(warningMessage);
				LOGGER.warn(warningMessage);
				return new ImportResult();
			}
		} else if (IExperimentData.class.isAssignableFrom(table.getSingleMetadata().getDataClass())) {
			experimentType = ExperimentType.getTypeByClass(table.getSingleMetadata().getDataClass());
			if (null == experimentType) {
				return getNoExperimentFoundResult(table);
			}
			experimentTypeName = this.getLocalizedMessages().getMessage(experimentType.getShortName());
		} else {
			return getNoExperimentFoundResult(table);
		}

		// Custom experiments are not imported from tables, and the table is ignored.
		if (experimentType == ExperimentType.CUSTOM) {
			return new ImportResult();
		}

		IExperimentData runConfiguration = experimentManager.getRunConfiguration(this.getScenario(), experimentType);
		// The first table that touches an unchanged configuration replaces its dashboard with an
		// empty one and marks it changed. Later tables for the same experiment then add to that
		// dashboard instead of resetting it again.
		if (!runConfiguration.isChanged()) {
			runConfiguration.setDashboardData(new DashboardData());
			runConfiguration.setChanged(true);
		}

		// Several metadatas can share one table, so the one whose data class is the run
		// configuration's exact class is chosen.
		ImportExportTableMetadata<?> tableMetadata = table.getMetadatas().stream().filter(tm -> tm.getDataClass() == runConfiguration.getClass()).findFirst().orElse(null);
		if (tableMetadata == null) {
			LOGGER.warn("No table metadata found for " + runConfiguration.getClass().getSimpleName() + " in table " + table.getName());
			return new ImportResult();
		}

		// The main LMO table clears the existing scenario's exclusion lists. The exclusion rows
		// below only queue their names, and those names are filled in when the skipped entries are
		// resolved.
		if ((runConfiguration instanceof LastMileOptimizationData) && tableMetadata.getTableName().equals("Experiments")) {
			Scenario existingScenario = importSettings.getExistingScenario();
			if (existingScenario != null) {
				LastMileOptimizationData existingLMORC = existingScenario.getLastMileOptimizationRunConfiguration();
				existingLMORC.setProductsExcluded(null);
				existingLMORC.setSitesExcluded(null);
				existingLMORC.setVehicleTypesExcluded(null);
			}
		}

		LOGGER.info("generate " + tableMetadata.getStringId());

		// Maps chart IDs to charts within this table, so several records with the same chart ID
		// add details to a single chart.
		Map<String, Object> objectsById = new HashMap<>();
		for (Record record : table.getRecords()) {
			if (domToScenarioConverter.isCancelled()) {
				return new ImportResult(ImportExportResultStatus.CANCEL);
			}
			ImportTableRecordContext.setTableRecord(table, record);
			// Without a property name, the record describes the run configuration's own fields.
			if (tableMetadata.getId().getPropertyName() == null) {
				generateObjectFromRecord(tableMetadata, record, table);
			} else if ("dashboardData".equals(tableMetadata.getId().getPropertyName())) {
				// find dashboard page or create a new one
				DashboardData dashboardData = runConfiguration.getDashboardData();

				// Additional keys are positional: page name, chart name and chart ID, in that
				// order. Pages are created on first use.
				String pageName = record.getAdditionalKeys().get(0);
				String chartName = record.getAdditionalKeys().get(1);
				String chartId = record.getAdditionalKeys().get(2);
				DashboardPage page = dashboardData.getPage(pageName);
				if (page == null) {
					page = dashboardData.addPage(pageName);
				}

				ChartData chartData = null;
				if (objectsById.get(chartId) != null) {
					chartData = (ChartData) objectsById.get(chartId);
				}

				// A record with an empty chart name creates no chart and fills nothing.
				if ((chartData == null) && !chartName.isEmpty()) { // create a new chart
					chartData = new ChartData(ChartType.LINE);
					chartData.setName(chartName);
					page.addChart(chartData);
					objectsById.put(chartId, chartData);
				}
				if (chartData != null && !chartName.isEmpty()) { // add details and statistics to the chart
					fillExperimentComplexObjectFromRecord(tableMetadata, record, chartData);
				}
			} else if ("statisticsSettings".equals(tableMetadata.getId().getPropertyName())) {
				String statisticsName = record.getAdditionalKeys().get(0);
				IStatistics statistics = statisticsManager.getStatisticsOrTemplate(statisticsName, experimentType, getLocalizedMessages());
				// Only statistics that already have a configuration are imported. Their details
				// are cleared first, so a record without a details value leaves the configuration
				// with no details.
				StatisticsConfiguration statisticsConfiguration = runConfiguration.getStatisticsSettings().getConfiguration(statistics);
				if (statisticsConfiguration == null) {
					continue;
				}
				statisticsConfiguration.setDetails(Collections.emptySet());
				fillExperimentComplexObjectFromRecord(tableMetadata, record, statisticsConfiguration);
			} else if ("metrics".equals(tableMetadata.getId().getPropertyName())) {
				ExperimentData rc = (ExperimentData) runConfiguration;
				List<KpiMetric> metrics = rc.getMetrics();
				if (null != metrics) {
					// need to make sure that all metrics are cleared from EntityManager before
					// adding new ones to avoid persisting deleted metrics
					if (metrics.stream().anyMatch(entityManager::contains)) {
						// Managed metrics are removed from the EntityManager, and the list is
						// rebuilt from the unmanaged ones. After that, the check finds no managed
						// metric for the later records of this table.
						ArrayList<KpiMetric> newMetrics = new ArrayList<>();
						metrics.forEach(m -> {
							if (entityManager.contains(m)) {
								entityManager.remove(m);
							} else {
								newMetrics.add(m);
							}
						});
						rc.setMetrics(newMetrics);
						metrics = newMetrics;
					}
				} else {
					metrics = new ArrayList<>();
					rc.setMetrics(metrics);
				}

				KpiMetric metric = new KpiMetric();
				metric.setLoadStatus(KpiMetricLoadStatus.LOADED);
				fillExperimentComplexObjectFromRecord(tableMetadata, record, metric);
				metric.setTemplateMetric(true);
				// A metric is added only if no existing metric has the same type and result type.
				// A duplicate gives a warning naming both.
				if (metrics.stream().noneMatch(m -> StringUtils.equals(m.getType(), metric.getType()) && m.getResultType() == metric.getResultType())) {
					metrics.add(metric);
					metric.setRc(rc);
				} else {
					importWarningsList.add(getLocalizedMessages().getMessage("i18n-ImportExportIssues_DuplicateMetric", metric.getType(), metric.getResultType().name()));
				}
			} else if ("variations".equals(tableMetadata.getId().getPropertyName())) {
				IValue accessorMultiValue = record.getValueByKey("accessor");
				// Accessor and variator are read from the columns with those fixed names, and the
				// variation is added only when both resolve.
				IAccessor accessor = (IAccessor) getPropertyValue(getScenario(), null, tableMetadata.getPropertyByColumnName("accessor").getType(), accessorMultiValue);
				IValue variatorMultiValue = record.getValueByKey("variator");
				IVariator variator = (IVariator) getPropertyValue(getScenario(), null, tableMetadata.getPropertyByColumnName("variator").getType(), variatorMultiValue);
				Variation variation = new Variation(accessor, variator);
				if ((accessor != null) && (variator != null)) {
					getScenario().getVariationRunConfiguration().addVariation(variation);
				}
			} else if ("preProcessor".equals(tableMetadata.getId().getPropertyName()) || "postProcessor".equals(tableMetadata.getId().getPropertyName())) {
				// if custom processor doesn't exist in a database, it will be created using first column text from a table
				for (String key : record.getValues().keySet()) {
					ImportExportTableMetadata<?> processorMetadata = table.getMetadatas().stream().filter(tm -> tm.getDataClass() == runConfiguration.getClass() && tm.getId().getPropertyName().equals(key)).findFirst().orElse(null);
					@SuppressWarnings("rawtypes") MultiValue valueByKey = (MultiValue) record.getValueByKey(key);
					if (valueByKey.getValues().size() == 0) {
						return new ImportResult();
					}
					valueByKey.getValues().remove(0); // first value is a name of preprocessor
					CustomType processor = (CustomType) getPropertyValue(getScenario(), runConfiguration, CustomType.class, valueByKey);
					// A processor that converts is still not assigned. Only a warning saying the
					// pre- or post-processor was skipped is recorded.
					if (processor != null) {
						if ("preProcessor".equals(processorMetadata.getId().getPropertyName())) {
							String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_PreProcessorSkipped", experimentTypeName, table.getName());
							importWarningsList.add(warningMessage);
							LOGGER.warn(warningMessage);
						} else if ("postProcessor".equals(processorMetadata.getId().getPropertyName())) {
							String warningMessage = getLocalizedMessages().getMessage("i18n-ImportExportIssues_PostProcessorSkipped", experimentTypeName, table.getName());
							importWarningsList.add(warningMessage);
							LOGGER.warn(warningMessage);
						}
					}
				}
			} else if (StringUtils.equalsAny(tableMetadata.getId().getPropertyName(), "productsExcluded", "sitesExcluded", "vehicleTypesExcluded")) {
				// Exclusion entries are queued against the run configuration's field with no write
				// method, using the name cell, and are resolved in a later pass.
				this.addObjectSkippedFieldValue(runConfiguration, ReflectionUtil.getField(tableMetadata.getId().getPropertyName(), tableMetadata.getDataClass()), null, record.getValueByKey("name"));
			}
		}

		// older scenarios have no chart layout, arrange the charts in a grid
		if ((importSettings.getImportingScenarioVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_3_0_ALPHA) < 0) && "dashboardData".equals(tableMetadata.getId().getPropertyName())) {
			runConfiguration.getDashboardData().getPages().forEach(page -> {
				for (int chartIndex = 0; chartIndex < page.getCharts().size(); chartIndex++) {
					ChartData chartData = page.getCharts().get(chartIndex);
					LayoutData newLayoutData = new LayoutData(chartIndex % 3 * 2, chartIndex / 3, 2, 1);
					chartData.setLayoutData(newLayoutData);
				}
			});
		}

		// Applied after every import that gets this far, regardless of which sub-table was read.
		applyPostImportExperimentFixes(runConfiguration);

		return new ImportResult();
	}

	/**
	 * Applies data fixes to the imported experiment; for GFA experiments the end time type is set to the start time type.
	 */
	private void applyPostImportExperimentFixes(IExperimentData runConfiguration) {
		if (runConfiguration instanceof AGFAData gfaData) {
			gfaData.setTimeTypeEnd(gfaData.getTimeTypeStart());
		}
	}

	/**
	 * Fills a chart, statistics configuration or metric from the columns of one record, converting
	 * each cell with the column's nullable flag. Every column must have metadata. Null results are
	 * queued for a later pass, except for details. The statistics, details, detailKeys and filters
	 * columns need their own handling, and every other column goes through the metadata setter.
	 */
	private void fillExperimentComplexObjectFromRecord(ImportExportTableMetadata<?> tableMetadata, Record record, Object object) {

		for (String columnName : record.getValues().keySet()) {
			@SuppressWarnings("rawtypes") MultiValue value = (MultiValue) record.getValueByKey(columnName);
			ImportExportPropertyMetadata columnProperty = tableMetadata.getPropertyByColumnName(columnName);
			Object actualValue = getPropertyValue(this.getScenario(), object, columnProperty.getType(), columnProperty.isNullable(), value);

			if ((actualValue == null) && !"details".equals(columnProperty.getPropertyName())) {
				PropertyEntry propertyEntry = new PropertyEntry(object, columnProperty, value);
				skippedObjectsPropertyEntries.add(propertyEntry);
			} else if ("statistics".equals(columnProperty.getPropertyName())) {
				// Each statistics name is resolved for the experiment type of the table.
				// Duplicates give a warning with their row (the cell row plus the position), and
				// names that do not resolve are dropped without a message.
				HashSet<Object> importedStatistics = new HashSet<>();
				List<?> actualValueList = (List<?>) actualValue;
				for (int i = 0; i < actualValueList.size(); i++) {
					Object statisticsName = actualValueList.get(i);
					IStatistics statistics = statisticsManager.getStatisticsOrTemplate(statisticsName.toString(), ExperimentType.getTypeByClass(tableMetadata.getDataClass()), this.getLocalizedMessages());
					if (statistics != null) {
						if (importedStatistics.contains(statistics)) {
							LocalizedMessages localizedMessages = this.getLocalizedMessages();
							String warningMessage = MessageFormat.format(localizedMessages.getMessage("i18n-found_duplicated_statistics_will_be_skipped"), localizedMessages.getMessage(statistics.getName()), tableMetadata.getTableName(), value.getRow() + i);
							importWarningsList.add(warningMessage);
							LOGGER.warn(warningMessage);
						} else {
							((ChartData) object).addStatistics(statistics);
							importedStatistics.add(statistics);
						}
					}
				}
			} else if ("details".equals(columnProperty.getPropertyName())) {
				StatisticsConfiguration statisticsConfiguration = (StatisticsConfiguration) object;
				@SuppressWarnings("unchecked") Collection<String> detailKeyNames = (Collection<String>) actualValue;
				// Details must be enum constant names of StatisticsKeys. An unknown name makes
				// valueOf throw, and that exception leaves this method.
				if (detailKeyNames != null) {
					statisticsConfiguration.setDetails(detailKeyNames.stream().map(StatisticsKeys::valueOf).collect(Collectors.toSet()));
				}
			} else if ("detailKeys".equals(columnProperty.getPropertyName())) {
				if ((actualValue instanceof List)) {
					// Keys are matched by localized name. Names that match no built-in key become
					// custom keys, so no entry is lost.
					List<StatisticsKey> statisticsKeysNames = (List<StatisticsKey>) ((List<?>) actualValue).stream().map(sk -> {
						StatisticsKey key = Arrays.stream(StatisticsKeys.values()).filter(statisticsKey -> getLocalizedMessages().getMessage(statisticsKey.getI18nName()).equals(sk)).findAny().orElse(null);
						return key != null ? key : (StatisticsKey) new CustomStatisticsKey((String) sk);
					}).collect(Collectors.toList());
					columnProperty.getSetter().accept(object, statisticsKeysNames);
				}
			} else if ("filters".equals(columnProperty.getPropertyName())) {
				if ((actualValue instanceof List)) {
					// list contains values in format {Key, Filter object, Key, Filter object...}
					@SuppressWarnings("unchecked") List<String> valuesList = (List<String>) actualValue;
					Map<StatisticsKey, Filter> filtersMap = new HashMap<>();
					List<Filter> filtersList = new ArrayList<>();
					// Pairs are grouped by key, and keys keep the order in which they first
					// appear. Example: [K1, a, K2, b, K1, c] gives the filters K1 with values a
					// and c, then K2 with value b.
					for (int i = 0; i < valuesList.size(); i += 2) {
						String translatedFilterType = valuesList.get(i);
						StatisticsKeys statisticsKeyType = Arrays.stream(StatisticsKeys.values()).filter(statisticsKey -> getLocalizedMessages().getMessage(statisticsKey.getI18nName()).equals(translatedFilterType))
								.findAny()
								.orElse(null);
						StatisticsKey statisticsKey = statisticsKeyType != null ? statisticsKeyType : (StatisticsKey) new CustomStatisticsKey(translatedFilterType);

						String filterObject = valuesList.get(i + 1);
						if (!filtersMap.containsKey(statisticsKey)) {
							Filter newFilter = new Filter();
							newFilter.setKey(statisticsKey);
							filtersMap.put(statisticsKey, newFilter);
							filtersList.add(newFilter);
						}
						Filter filter = filtersMap.get(statisticsKey);
						filter.getValues().add(filterObject);
					}

					// Where the filters are written depends on the custom type class in the
					// table's metadata ID, not on the runtime class of the object.
					if (tableMetadata.getId().getCustomTypeClass() == ChartData.class) {
						((ChartData) object).setFilters(filtersList);
					} else if (tableMetadata.getId().getCustomTypeClass() == StatisticsConfiguration.class) {
						((StatisticsConfiguration) object).setFilters(filtersList);
					} else {
						LOGGER.warn("Wrong type of object to define filters!!!");
					}
				}
			} else {
				columnProperty.getSetter().accept(object, actualValue);
			}
		}
	}

	/**
	 * Creates an object through the metadata. If the name column resolves to an existing object of
	 * the table's class, that object is updated instead and an information message is added. The
	 * record's columns are then applied, and the object is registered under its ID and name in the
	 * import's additional data.
	 */
	private Object generateObjectFromRecord(ImportExportTableMetadata<?> tableMetaData, Record record, Table table) {
		if (record.isEmpty()) {
			return null;
		}

		Object object = tableMetaData.createObject(this.getScenario(), table);

		String persistableID = null, name = null;
		ImportExportPropertyMetadata nameProperty = tableMetaData.getPropertyByPropertyName("name");
		if (nameProperty != null) {
			Object nameValue = getPropertyValue(this.getScenario(), object, nameProperty.getType(), nameProperty.isNullable(), record.getValueByKey(nameProperty.getColumnName()));
			if (nameValue != null) {
				String nameString = nameValue.toString();
				Object existingObject = domToScenarioConverter.getObject(table.getDataClass(), nameString);
				if (existingObject != null) {
					object = existingObject;
					importInformationList.add(getLocalizedMessages().getMessage("i18n-ImportExportIssues_InitialStateOverridden", nameValue));
				}
			}

		}
		for (String columnName : record.getValues().keySet()) {
			MultiValue value = (MultiValue) record.getValueByKey(columnName);

			ImportExportPropertyMetadata columnProperty = tableMetaData.getPropertyByColumnName(columnName);
			if (columnProperty == null) {
				boolean skip = false;
				// Old scenario versions may contain columns this importer no longer maps. Those
				// known names are skipped without a warning.
				if (domToScenarioConverter.getImportSettings().getImportingScenarioVersion().compareTo(ScenarioVersion.SCENARIO_VERSION_3_0_ALPHA) < 0) {
					skip = EXCLUDED_FIELD_NAMES_FROM_ALX_2.contains(columnName);
				}
				if (!skip) {
					String warningMessage = MessageFormat.format(getLocalizedMessages().getMessage("i18n-no_property_with_name_found_for_table"), columnName, tableMetaData.getTableName());
					importWarningsList.add(warningMessage);
					LOGGER.warn(warningMessage);
				}
				continue;
			}
			if ("id".equals(columnProperty.getPropertyName())) {
				persistableID = getPropertyValueFromSimpleValue(String.class, (SimpleValue) value.getValues().get(0));
			} else {
				Object actualValue = getPropertyValue(this.getScenario(), object, columnProperty.getType(), columnProperty.isNullable(), value);
				// Lists of non-string elements are resolved element by element. Elements that
				// cannot be found are queued one by one as string cells, and the field receives
				// only the elements that resolved.
				if (actualValue instanceof List) {
					Field field = ReflectionUtil.getField(columnProperty.getPropertyName(), tableMetaData.getDataClass());
					Method method = ReflectionUtil.getWriteMethod(columnProperty.getPropertyName(), tableMetaData.getDataClass());
					Class<Object> genericClass = ReflectionUtil.getGenericClass(field);
					if (!ReflectionUtil.isClassExtends(genericClass, String.class)) {
						List realObjects = new ArrayList<>();
						for (Object o : (List<?>) actualValue) {
							Object realObject = domToScenarioConverter.getObject(genericClass, o.toString());
							if (realObject != null) {
								realObjects.add(realObject);
							} else {
								addObjectSkippedFieldValue(object, field, method, new SimpleValue(CellType.STRING, o));
							}
						}
						actualValue = realObjects;
					}
				}
				// A null value on a column that may not be empty is queued as a property entry. A
				// null on a nullable column is written as null.
				if ((actualValue == null) && !isEmptyValueAllowed(columnProperty, tableMetaData)) {
					PropertyEntry propertyEntry = new PropertyEntry(object, columnProperty, value);
					skippedObjectsPropertyEntries.add(propertyEntry);
				} else {
					columnProperty.getSetter().accept(object, actualValue);
					if ("name".equals(columnProperty.getPropertyName())) {
						name = actualValue.toString();
					}
				}
			}
		}
		// Both ID and name can be null here, depending on which columns the record had.
		domToScenarioConverter.getImportAdditionalData().addObjectToMap(object, persistableID, name);
		return object;
	}

	/**
	 * Retries the queued property entries after more objects exist. Entries with empty cells are
	 * dropped first. Each remaining entry is converted again without the nullable flag, and the
	 * successful ones are set and removed afterwards so the list is not changed while it is being
	 * iterated. Entries that still fail stay queued for a later call.
	 */
	public void processSkippedObjectsPropertyEntries() {
		LOGGER.debug("Fill skipped objects");
		skippedObjectsPropertyEntries.removeIf(e -> e.getValue().isEmpty());
		List<PropertyEntry> toRemove = new ArrayList<>();
		for (PropertyEntry propertyEntry : skippedObjectsPropertyEntries) {
			IValue value = propertyEntry.getValue();
			Object actualValue = getPropertyValue(this.getScenario(), propertyEntry.getObject(), propertyEntry.getProperty().getType(), value);
			if (actualValue != null) {
				propertyEntry.getProperty().getSetter().accept(propertyEntry.getObject(), actualValue);
				toRemove.add(propertyEntry);
			}
		}
		skippedObjectsPropertyEntries.removeAll(toRemove);
	}

	/**
	 * These getters return the live internal lists, which keep growing across tables because
	 * nothing in this class clears them.
	 */
	public List<String> getPleRestrictionsWarningsList() {
		return pleRestrictionsWarningsList;
	}

	public List<String> getImportWarningsList() {
		return importWarningsList;
	}

	public List<String> getImportInformationList() {
		return importInformationList;
	}

	/**
	 * Messages are localized through the shared converter, so every warning uses the language of
	 * the import in progress.
	 */
	private LocalizedMessages getLocalizedMessages() {
		return this.domToScenarioConverter.getLocalizedMessages();
	}

	/**
	 * Looks the column's property up again by its property name and returns that metadata's
	 * nullable flag. The property must exist under that name, or the call fails.
	 */
	private boolean isEmptyValueAllowed(ImportExportPropertyMetadata<?> columnProperty, ImportExportTableMetadata<?> tableMetaData) {
		return tableMetaData.getPropertyByPropertyName(columnProperty.getPropertyName()).isNullable();
	}
}
