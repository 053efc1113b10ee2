/*
 * Turns a parsed import document into scenario data. It builds project units and their
 * conversions, then creates a new target scenario or reuses an existing one. Next it creates
 * icons, then hands the persistable, initial-state and experiment tables to an
 * ImportTableToObjectsConverter that calls back into this class for lookups. Every object is
 * registered in two maps keyed by concrete class, one by display name and one by reference ID, so
 * later rows can resolve references to earlier ones. References still missing are retried in
 * repeated passes, and any left over are reported as warnings. Cancellation is polled between
 * stages.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.ImportAdditionalData;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.FieldEntry;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.initial_state.IInitialObject;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.no.constraint.IExpressionHolder;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.StatisticsManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.ATableData;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-import state in mutable fields that createScenario sets. The lookup maps are filled by
 * the constructor and by later registrations and are never cleared.
 */
public class ImportDomToScenarioConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImportDomToScenarioConverter.class);

	protected final TableManager tableManager;
	protected final CustomTypeManager customTypeManager;
	protected final InitialStateManager initialStateManager;
	protected final PersistableManager persistableManager;
	protected final ExperimentManager experimentManager;
	protected final ProjectUnitManager projectUnitManager;
	protected final ProjectUnitsConversionManager projectUnitsConversionManager;
	protected final IconManager iconManager;
	protected final ScenarioManager scenarioManager;
	protected final StatisticsManager statisticsManager;
	protected final ImportExportMetaManager metaManager;

	/**
	 * Outer key is the object's runtime class. Inner key is the lookup name: an expression's
	 * assigned name, a localized unit name, or a persistable's name, falling back to the reference
	 * ID when these are missing or empty.
	 */
	private final Map<Class, Map<String, Object>> objectsMapByName = new HashMap<Class, Map<String, Object>>();
	/**
	 * Same outer layout as the name map, but the inner key is always the reference ID passed to
	 * addScenarioObjectToMap.
	 */
	private final Map<Class, Map<String, Object>> objectsMapByID = new HashMap<Class, Map<String, Object>>();
	/**
	 * Holds the project's existing icons under their own ids and the imported icons under the
	 * value of the icons table's id column. An imported id equal to an existing icon's id replaces
	 * that entry.
	 */
	private final Map<Long, Icon> iconsMapByID = new HashMap<Long, Icon>();

	private Scenario scenario;
	private Document document;
	/**
	 * Field entries whose target object could not be found during table conversion.
	 * fillSkippedObjectValues retries them, then keeps only the unresolved ones for the warning
	 * list.
	 */
	private final List<FieldEntry> skippedObjectsFieldEntries = new ArrayList<FieldEntry>();

	private final Consumer<String> messageUpdater;
	private final BooleanSupplier isCancelledFunction;
	private final BiFunction<String, String, Boolean> notificationConfirmationFunction;

	private ImportAdditionalData importAdditionalData;
	private ImportTableToObjectsConverter objectsConverter;
	private AImportSettings importSettings;
	private final LocalizedMessages localizedMessages;
	private final BusinessConfiguration businessConfiguration;
	private final EntityManager entityManager;

	/**
	 * Key is the unit type's API name followed by the project id. The value is the manager's
	 * visibility answer, so each pair is queried once per converter.
	 */
	private final Map<String, Boolean> isUnitVisibleCache = new HashMap<>();

	public ImportDomToScenarioConverter(TableManager tableManager, CustomTypeManager customTypeManager, InitialStateManager initialStateManager,
										PersistableManager persistableManager, ExperimentManager experimentManager, ProjectUnitManager projectUnitManager,
										ProjectUnitsConversionManager projectUnitsConversionManager, IconManager iconManager, ScenarioManager scenarioManager, StatisticsManager statisticsManager,
										ImportExportMetaManager metaManager, Consumer<String> messageUpdater, BooleanSupplier isCancelledFunction,
										BiFunction<String, String, Boolean> notificationConfirmationFunction, LocalizedMessages localizedMessages, Long projectId,
										BusinessConfiguration businessConfiguration, EntityManager entityManager) {
		this.tableManager = tableManager;
		this.customTypeManager = customTypeManager;
		this.initialStateManager = initialStateManager;
		this.persistableManager = persistableManager;
		this.experimentManager = experimentManager;
		this.projectUnitManager = projectUnitManager;
		this.projectUnitsConversionManager = projectUnitsConversionManager;
		this.iconManager = iconManager;
		this.scenarioManager = scenarioManager;
		this.statisticsManager = statisticsManager;
		this.localizedMessages = localizedMessages;
		this.messageUpdater = messageUpdater;
		this.isCancelledFunction = isCancelledFunction;
		this.notificationConfirmationFunction = notificationConfirmationFunction;
		this.metaManager = metaManager;
		this.businessConfiguration = businessConfiguration;
		this.entityManager = entityManager;

		// Seeds the lookup maps with every unit of the project before any table is read, so unit
		// references in any sheet can be resolved by name or ID.
		initDefaultUnits(projectId);
	}

	/**
	 * The steps run in a fixed order: units and conversions, scenario, icons, persistable tables,
	 * initial-state tables, experiments, then deferred references. Each later step can then find
	 * objects from earlier ones. On success, conversionResult itself is filled with warnings and
	 * the scenario and then returned. A cancel returns a fresh CANCEL result instead.
	 */
	public ImportResult createScenario(Document document, AImportSettings importSettings, ImportResult conversionResult, Long projectId, String ownerUsername) {

		this.document = document;
		this.importSettings = importSettings;
		var importResult = conversionResult;
		// A new converter is built per call and given this instance, so it can use getObject,
		// getPersistable and addScenarioObjectToMap on the shared maps.
		this.objectsConverter = new ImportTableToObjectsConverter(this, tableManager, customTypeManager, persistableManager, experimentManager, projectUnitManager, projectUnitsConversionManager, scenarioManager, statisticsManager, businessConfiguration, entityManager);

		Map<Table, List<Object>> createdObjects = new HashMap<Table, List<Object>>();

		// create Project units
		objectsConverter.generateObjectsFromTable(importSettings, document.getProjectUnitsTable(), projectId);
		if (isCancelled()) {
			return new ImportResult(ImportExportResultStatus.CANCEL);
		}

		objectsConverter.generateObjectsFromTable(importSettings, document.getProjectUnitsConversionsTable(), projectId);
		if (isCancelled()) {
			return new ImportResult(ImportExportResultStatus.CANCEL);
		}

		// The scenario has to exist here, because ImportAdditionalData is built from it and icons
		// and objects are attached to it.
		defineAndPrepareScenario(importSettings, document.getScenarioTable(), projectId, ownerUsername);
		importAdditionalData = new ImportAdditionalData(getScenario());

		// create Icons
		createIcons(this.document, projectId, importResult);

		// create Objects
		for (var table : document.getSortedPersistableTables()) {
			updateMessage(String.format(Messages.ImportDomToScenarioConverter_Init_name_table, table.getName()));

			// Tables whose data class, or the original class of the metadata id, is an
			// IInitialObject are skipped here. Initial-state data is generated only in the
			// following loop.
			if (ReflectionUtil.isClassExtends(table.getDataClass(), IInitialObject.class) || ReflectionUtil.isClassExtends(table.getSingleMetadata().getId().getOriginalClass(), IInitialObject.class)) {
				continue;
			}

			if (isCancelled()) {
				return new ImportResult(ImportExportResultStatus.CANCEL);
			}

			objectsConverter.generateObjectsFromTable(importSettings, table, projectId);
		}

		// create IS
		for (var table : document.getInitialStateTables()) {
			updateMessage(String.format(Messages.ImportDomToScenarioConverter_Init_name_table, table.getName()));
			// The scenario's current initial states are registered again before each table so the
			// table can reference them. Repeated puts simply overwrite the same keys.
			var existingInitialStates = initialStateManager.getInitialStates(getScenario());
			existingInitialStates.forEach(this::addScenarioObjectToMap);

			if (isCancelled()) {
				return new ImportResult(ImportExportResultStatus.CANCEL);
			}

			// Objects are only kept here. They are saved further down after deferred references
			// are processed, and only when initial states are to be imported.
			createdObjects.put(table, objectsConverter.generateObjectsFromTableNew(importSettings, table));
		}

		if (importSettings.isCreateNewScenario()) {
			// Default run configurations are added before the experiment tables are read, so those
			// tables can refer to them.
			scenarioManager.addDefaultRunConfigurations(scenario, localizedMessages);
		}

		// create experiments
		if (importSettings.isNeedToImportExperiments()) {

			var experimentTables = document.getSortedExperimentTables();

			// Runs only when at least one experiment table exists. The KPI settings and metrics of
			// each ExperimentData run configuration are then removed, so the imported experiment
			// data replaces them instead of adding to them.
			if (!experimentTables.isEmpty()) {

				var rcs = experimentManager.getRunConfigurations(scenario, false);
				rcs.forEach(rc -> {
					if (rc instanceof ExperimentData rcData) {
						if (null != rcData.getKpiSettings()) {
							// The back reference is cleared and the field set to null, so neither
							// side keeps pointing at the entity being removed.
							rcData.getKpiSettings().setRc(null);
							entityManager.remove(rcData.getKpiSettings());
							rcData.setKpiSettings(null);
						}

						if (null != rcData.getMetrics()) {
							rcData.getMetrics().forEach(entityManager::remove);
							rcData.setMetrics(new ArrayList<>());
						}

					}
				});
			}

			for (var table : experimentTables) {
				updateMessage(String.format("Init %s table", table.getName()));

				if (isCancelled()) {
					return new ImportResult(ImportExportResultStatus.CANCEL);
				}

				objectsConverter.generateExperimentsFromTable(importSettings, table);
			}
		}

		updateMessage(String.format("Saving data"));

		// Property entries are processed before the converter's skipped field entries are
		// gathered, which happens a few steps below.
		objectsConverter.processSkippedObjectsPropertyEntries();

		Map<InitialState, LocalDateTime> existingInitialStatesWithDates = new HashMap<>();
		if (importSettings.isNeedToImportInitialStates()) {
			existingInitialStatesWithDates = initialStateManager.getInitialStates(scenario).stream().collect(Collectors.toMap(Function.identity(), InitialState::getDateTime));

			for (var table : document.getInitialStateTables()) {
				if (isCancelled()) {
					return new ImportResult(ImportExportResultStatus.CANCEL);
				}

				// The earlier loop put an entry for each table returned by getInitialStateTables.
				// get therefore finds a list as long as the document returns the same tables both
				// times.
				final var objects = createdObjects.get(table);
				objects.forEach(o -> table.getSingleMetadata().saveObject(o, importAdditionalData));
			}
		}

		// Appends to any entries already held, because the list is a field and is not cleared at
		// the start of createScenario.
		skippedObjectsFieldEntries.addAll(objectsConverter.getSkippedObjectsFieldEntries());

		fillSkippedObjectValues();

		if (!importSettings.isCreateNewScenario()) {
		}


		if (importSettings.isNeedToImportExternalTables()) {
		}


		objectsConverter.getPleRestrictionsWarningsList().forEach(importResult::addWarningMessage);
		objectsConverter.getImportWarningsList().forEach(importResult::addWarningMessage);
		objectsConverter.getImportInformationList().forEach(importResult::addNotificationMessage);

		// Each unresolved field or property entry becomes a warning: the i18n key prefix followed
		// by the entry's display string.
		if (!skippedObjectsFieldEntries.isEmpty() || !objectsConverter.getSkippedObjectsPropertyEntries().isEmpty()) {
			skippedObjectsFieldEntries.stream().map(entry -> "i18n-cannot_process_value: " + entry.toDisplayString()).forEach(importResult::addWarningMessage);
			objectsConverter.getSkippedObjectsPropertyEntries().stream().map(entry -> "i18n-cannot_process_value: " + entry.toDisplayString()).forEach(importResult::addWarningMessage);
		}

		importResult.setScenario(scenario);
		return importResult;
	}

	/**
	 * Retries deferred references until a fixed point. Each pass keeps the entries it cannot
	 * resolve, and the loop stops when none remain or a pass resolves nothing. Example: five
	 * entries, and the first pass resolves three, so two remain. If the second pass resolves none,
	 * the size equals prevSize (2) and the loop ends with two entries. A cancel returns before the
	 * list is replaced, so every original entry stays in it.
	 */
	private boolean fillSkippedObjectValues() {

		LOGGER.info("Fill skipped objects");

		updateMessage("Data postprocessing");

		// Entries whose single value prints as empty are dropped before the first pass. They are
		// neither resolved nor reported.
		List<FieldEntry> toFill = skippedObjectsFieldEntries.stream().filter(entry -> {
			String singleValue = entry.getValue().getSingleObjectValue().toString();
			if(singleValue.isEmpty()) {
				return false;
			}
			return true;
		}).collect(Collectors.toList());

		int prevSize = -1;
		// repeat while entries remain and the last pass resolved at least one of them
		while (toFill.size() > 0 && toFill.size() != prevSize) {

			prevSize = toFill.size();
			System.out.println("ToFill size: " + toFill.size());

			List<FieldEntry> toFillNew = new ArrayList<>();
			for (FieldEntry fieldEntry : toFill) {

				if (isCancelled()) {
					return true;
				}

				// Entries with an empty value or no owning object are not added to toFillNew, so
				// they disappear from the next pass and from the warnings.
				if (fieldEntry.getValue().toString().isEmpty() || fieldEntry.getObject() == null) {
					continue;
				}

				// Handles targets of persistable type, whether reached through a field or through
				// a one-argument setter, and owners that are ParameterEntity objects.
				if (fieldEntry.getField() != null && ReflectionUtil.isClassExtends(fieldEntry.getField().getType(), IPersistable.class) || ReflectionUtil.isClassExtends(fieldEntry.getObject().getClass(), ParameterEntity.class) ||
						(fieldEntry.getMethod() != null && ReflectionUtil.isClassExtends(fieldEntry.getMethod().getParameterTypes()[0], IPersistable.class)) ||
						ReflectionUtil.isClassExtends(fieldEntry.getObject().getClass(), ParameterEntity.class)) {

					// Only a SimpleValue, or the first element of a MultiValue, is used, so each
					// entry resolves one reference.
					SimpleValue simpleValue = fieldEntry.getValue() instanceof SimpleValue ? (SimpleValue) fieldEntry.getValue() : (SimpleValue) ((MultiValue) fieldEntry.getValue()).getValues().get(0);

					// The lookup class is the field type when there is a field, otherwise the
					// setter's first parameter type. getPersistable searches by name first and
					// then by ID.
					Object actualValue = getPersistable(fieldEntry.getField() != null ? (Class<? extends IPersistable>) fieldEntry.getField().getType() : (Class<? extends IPersistable>) fieldEntry.getMethod().getParameterTypes()[0], simpleValue.getObject().toString());

					if (actualValue != null) {
						if (fieldEntry.getField() != null) {
							ExportUtil.setValueToField(fieldEntry.getField(), fieldEntry.getObject(), actualValue);
						} else if (fieldEntry.getMethod() != null) {
							ExportUtil.setValueToMethod(fieldEntry.getMethod(), fieldEntry.getObject(), actualValue);
						} else {
							LOGGER.error("NotFound!!!");
						}

					} else {
						toFillNew.add(fieldEntry);
					}

				} else if (ReflectionUtil.isClassExtends(fieldEntry.getField().getType(), List.class) && ReflectionUtil.isGenericClassExtends(fieldEntry.getField(), IPersistable.class)) {

					List list = (List) ReflectionUtil.getFieldValue(fieldEntry.getField(), fieldEntry.getObject());
					final Class cls = ReflectionUtil.getGenericClass(fieldEntry.getField());

					SimpleValue simpleValue = fieldEntry.getValue() instanceof SimpleValue ? (SimpleValue) fieldEntry.getValue() : (SimpleValue) ((MultiValue) fieldEntry.getValue()).getValues().get(0);

					IPersistable actualValue = getPersistable(cls, simpleValue.getObject().toString());

					if (actualValue != null) {
						if (list == null) {
							list = new ArrayList();
							ExportUtil.setValueToField(fieldEntry.getField(), fieldEntry.getObject(), list);
						}
						list.add(actualValue);
					} else {
						toFillNew.add(fieldEntry);
					}
				} else if (ReflectionUtil.isClassExtends(fieldEntry.getField().getType(), LinearExpression.class)) {
					SimpleValue simpleValue = fieldEntry.getValue() instanceof SimpleValue ? (SimpleValue) fieldEntry.getValue() : (SimpleValue) ((MultiValue) fieldEntry.getValue()).getValues().get(0);

					Object actualValue = getObject(fieldEntry.getField().getType(), simpleValue.getObject().toString());

					if (actualValue != null) {
						ExportUtil.setValueToField(fieldEntry.getField(), fieldEntry.getObject(), actualValue);
					} else {
						toFillNew.add(fieldEntry);
					}
				} else if (ReflectionUtil.isClassExtends(fieldEntry.getObject().getClass(), (LEMember.class))) {
					SimpleValue simpleValue = fieldEntry.getValue() instanceof SimpleValue ? (SimpleValue) fieldEntry.getValue() : (SimpleValue) ((MultiValue) fieldEntry.getValue()).getValues().get(0);

					Object actualValue = getObject(IPossiblyLinearExpression.class, simpleValue.getObject().toString());

					if (actualValue == null) {
						actualValue = getObject(IExpressionHolder.class, simpleValue.getObject().toString());
					}

					if (actualValue != null) {
						ExportUtil.setValueToField(fieldEntry.getField(), fieldEntry.getObject(), actualValue);
					} else {
						toFillNew.add(fieldEntry);
					}
				} else {
					// Any other field shape is kept unresolved, so it is reported as a warning
					// after the loop.
					toFillNew.add(fieldEntry);
				}
			}
			toFill = toFillNew;

		}

		// Replaces the list with the last pass's leftovers, so only references that are still
		// unresolved are reported.
		skippedObjectsFieldEntries.clear();
		skippedObjectsFieldEntries.addAll(toFill);
		return true;
	}

	/**
	 * Reads only the first record of the scenario table. It records the source version in the
	 * settings, then either creates a scenario or prepares the existing one, and registers that
	 * scenario's objects for lookup.
	 */
	private void defineAndPrepareScenario(AImportSettings importSettings, Table scenarioTable, Long projectId, String ownerUsername) {
		updateMessage(Messages.ImportDomToScenarioConverter_Scenario_creation_and_prepare);

		Record record = (Record) scenarioTable.getRecords().get(0);
		// Sets the current table and record in ImportTableRecordContext before reading values, as
		// is done for every record read in this class.
		ImportTableRecordContext.setTableRecord(scenarioTable, record);
		var scenarioTableSingleMetadata = scenarioTable.getSingleMetadata();

		IValue scenarioVersionValue = record.getValueByKey(scenarioTableSingleMetadata.getPropertyByPropertyName("scenarioVersion").getColumnName());
		// A version string that ScenarioVersion does not recognise yields null and is handled
		// below.
		ScenarioVersion importingScenarioVersion = ScenarioVersion.get(scenarioVersionValue.getSingleObjectValue().toString());

		if (importingScenarioVersion == null) {
			// no version means it is actual version
			LOGGER.info("No scenario version found. Scenario will be imported as created in the latest version.");
			importingScenarioVersion = ScenarioVersion.getLastExportVersion();
		}

		// Stored in the settings, which the object converter also receives, so the conversion can
		// follow the version the file was written in.
		importSettings.setImportingScenarioVersion(importingScenarioVersion);

		if (importSettings.isCreateNewScenario()) {

			// The requested name is passed through generateValidName for the project before the
			// scenario is created.
			String scenarioName = scenarioManager.generateValidName(importSettings.getNewScenarioName(), projectId);

			scenario = scenarioManager.createScenario(scenarioName, importSettings.getScenarioType(), localizedMessages, projectId, ownerUsername);

			scenarioManager.addDefaultCosts(scenario, false, localizedMessages);

			// Only the description is copied from the scenario table into a new scenario. Its cell
			// is cast to MultiValue, and a null converted value keeps the default.
			ImportExportPropertyMetadata<?> columnProperty = scenarioTableSingleMetadata.getPropertyByPropertyName("description");
			Field field = ReflectionUtil.getField(columnProperty.getPropertyName(), scenarioTableSingleMetadata.getDataClass());
			MultiValue value = (MultiValue) record.getValueByKey(columnProperty.getColumnName());
			Object actualValue = objectsConverter.getPropertyValue(getScenario(), scenario, field.getType(), value);

			if (actualValue != null) {
				ExportUtil.setValueToField(field, scenario, actualValue);
			}

			// A new scenario is marked with the latest export version. The version of the imported
			// file stays available through the settings.
			scenario.setScenarioVersion(ScenarioVersion.getLastExportVersion());
			customTypeManager.resetResolvedState(scenario);

		} else {
			// An existing scenario is resolved first. When tables are overwritten, its
			// persistables for the selected sheets are removed, and then the remaining
			// persistables are registered so imported rows can reference them.
			scenario = importSettings.getExistingScenario();
			customTypeManager.resolveScenario(scenario);

			if (importSettings.isOverwriteExistingTables()) {
				List<String> sheetsToImport = importSettings.getSheetsToImport();
				// A null or empty sheet selection means all sheets. In that case the list is built
				// from the localized names of the document's persistable tables.
				boolean isAllSheets = CollectionUtil.isEmpty(importSettings.getSheetsToImport());
				if (isAllSheets) {
					sheetsToImport = document.getPersistableTables().stream().map(x -> localizedMessages.getMessage(x.getName())).toList();
				}

				Set<String> existingTablesToImport = document.getPersistableTables().stream().map(Table::getName).collect(Collectors.toSet());

				// With an explicit selection, only names matching a document table name are kept.
				// Example: a selection of "A" and "B" with only table "A" in the document gives
				// {"A"}. Every table data whose localized display name is "A" then has all
				// scenario persistables of its data class removed.
				Collection<String> filteredSheetsToImport = isAllSheets ? sheetsToImport : sheetsToImport.stream().filter(existingTablesToImport::contains).collect(Collectors.toSet());

				Set<? extends IPersistable> toRemove = tableManager.getTableDatas().stream().filter(x -> filteredSheetsToImport.contains(localizedMessages.getMessage(x.getTableDisplayName()))).map(x -> x.getDataClass()).flatMap(clazz -> scenario.getPersistables(false, clazz).stream()).collect(Collectors.toSet());

				persistableManager.removePersistables(scenario, toRemove, true, localizedMessages);

				persistableManager.getPersistables(scenario).forEach(this::addScenarioObjectToMap);
			} else {
				persistableManager.getPersistables(scenario).forEach(this::addScenarioObjectToMap);
			}
		}
	}

	/**
	 * Parses the text as a double, truncates it toward zero, and clamps it to 0..255. A warning is
	 * added when the value is clamped. Examples: "12.9" gives 12; "300.7" gives 300, which becomes
	 * 255 with a warning; "-2" becomes 0 with a warning. The warning arguments are the localized
	 * facility type name, the icon id, the parsed value and the bound used.
	 */
	private int getColorComponentValue(String value, String messageKey, long iconId, FacilityType facilityType, ImportResult importResult) {
		int intValue = Double.valueOf(value).intValue();
		int minValue = 0;
		int maxValue = 255;
		String facilityTypeName = localizedMessages.getMessage(facilityType.getI18nKey());
		if (intValue < minValue) {
			importResult.addWarningMessage(MessageFormat.format(localizedMessages.getMessage(messageKey), facilityTypeName, iconId, intValue, minValue));
			return minValue;
		} else if (intValue > maxValue) {
			importResult.addWarningMessage(MessageFormat.format(localizedMessages.getMessage(messageKey), facilityTypeName, iconId, intValue, maxValue));
			return maxValue;
		}
		return intValue;
	}

	/**
	 * Registers every existing project icon of each facility type by id, and returns if the
	 * document has no icons table. Otherwise each icon record is read column by column, its
	 * facility type is found or inferred, and the icon is resolved to the default icon, a matching
	 * existing icon, or a newly added one. The result is mapped under the record's id.
	 */
	private void createIcons(Document document, Long projectId, ImportResult importResult) {

		updateMessage(Messages.ImportDomToScenarioConverter_Reading_icons);

		var iconsTable = document.getIconsTable();

		for (FacilityType type : FacilityType.values()) {
			List<Icon> alxIcons = iconManager.getIcons(type, projectId);
			alxIcons.forEach(icon -> iconsMapByID.put(icon.getId(), icon));
		}

		if (iconsTable == null) {
			return;
		}

		for (Record r : iconsTable.getRecords()) {

			if (isCancelled()) {
				return;
			}

			ImportTableRecordContext.setTableRecord(iconsTable, r);
			FacilityType type = null;
			// -1 means the record has no id. It also blocks type inference below.
			long id = -1l;
			boolean isDefault = false;
			int rgbId = -1;
			Icon icon = null;
			String rawRed = null;
			String rawGreen = null;
			String rawBlue = null;

			for (Property property : iconsTable.getProperties()) {
				Object value = null;

				IValue valueByKey = r.getValueByKey(property.getId());
				// The cell is expected to be a MultiValue, and only its first SimpleValue is used.
				if (valueByKey != null && !((MultiValue) valueByKey).getValues().isEmpty()) {
					value = ((SimpleValue) ((MultiValue) valueByKey).getValues().get(0)).getObject();
				}

				switch (property.getId()) {
					case "Facility Type" -> {
						if (value != null && !value.equals("")) {
							// The text is upper-cased before the enum lookup. A name matching no
							// constant makes valueOf throw IllegalArgumentException.
							type = FacilityType.valueOf(value.toString().toUpperCase());
						}
					}
					case "id" -> {
						if (value != null) {
							id = UserAwareFormatters.parseLong(value.toString());
						}
					}
					case "Is Default" -> {
						if (value != null) {
							isDefault = Boolean.parseBoolean(value.toString());
						}
					}
					case "RGB ID" -> {
						if (value != null) {
							rgbId = Double.valueOf(value.toString()).intValue();
						}
					}
					// Any present colour column creates the Icon. The raw strings are clamped only
					// after the loop, once the facility type needed for the warning text is known.
					case "Red" -> {
						if (value == null) {
							break;
						}
						if (icon == null) {
							icon = new Icon();
							icon.setProjectId(projectId);
						}
						rawRed = value.toString();
					}
					case "Green" -> {
						if (value == null) {
							break;
						}
						if (icon == null) {
							icon = new Icon();
							icon.setProjectId(projectId);
						}
						rawGreen = value.toString();
					}
					case "Blue" -> {
						if (value == null) {
							break;
						}
						if (icon == null) {
							icon = new Icon();
							icon.setProjectId(projectId);
						}
						rawBlue = value.toString();
					}
					default -> {
						LOGGER.info(property.getId() + " icon field was skipped");
					}
				}
			}

			// A record without a type but with an id takes the type of the first listed facility
			// table that has a row whose Icon cell equals that id.
			if (type == null && id != -1) {

				// facility type is inferred from the facility table that references this icon
				List<Table> facilityTables = Arrays.asList(document.getTable("Distribution Centers"), document.getTable("Factories"), document.getTable("Customers"), document.getTable("Suppliers"));

				for (int i = 0; i < facilityTables.size(); i++) {
					Table table = facilityTables.get(i);

					if (table != null) {

						// The table at position i is mapped to the i-th FacilityType constant, so
						// this depends on the enum declaring its constants in the same order as
						// this list.
						FacilityType typeToDefine = FacilityType.values()[i];
						for (Record record : table.getRecords()) {
							ImportTableRecordContext.setTableRecord(table, record);

							IValue valueByKey = record.getValueByKey("Icon");
							if (valueByKey != null && !((MultiValue) valueByKey).getValues().isEmpty()) {
								Object value = ((SimpleValue) ((MultiValue) valueByKey).getValues().get(0)).getObject();

								long iconId = UserAwareFormatters.parseLong(value.toString());

								if (iconId == id) {
									type = typeToDefine;
									break;
								}
							}
						}

						if (type != null) {
							break;
						}
					}

				}
			}

			// Records whose type is still unknown are skipped with a warning and put nothing in
			// the icon map.
			if (type == null) {
				importResult.addWarningMessage("i18n-icon_record_contains_empty_facility_type: " + r.getValues().toString());
				continue;
			}

			if (null != icon) {

				if (null != rawRed) {
					icon.setRed(getColorComponentValue(rawRed, "i18n-icon_red_color_component_value_was_corrected", id, type, importResult));
				}

				if (null != rawGreen) {
					icon.setGreen(getColorComponentValue(rawGreen, "i18n-icon_green_color_component_value_was_corrected", id, type, importResult));
				}

				if (null != rawBlue) {
					icon.setBlue(getColorComponentValue(rawBlue, "i18n-icon_blue_color_component_value_was_corrected", id, type, importResult));
				}
			}

			// The default flag overrides any colours read, and the project's default icon for the
			// type is used instead.
			if (isDefault) {
				icon = iconManager.getDefaultIcon(type, projectId);
			} else if (icon != null) {
				icon.setType(type);

				boolean iconExist = false;
				// An equal existing icon of the same type is reused instead of being added again.
				// Equality is decided by Icon.equals.
				for (Icon alxIcon : iconManager.getIcons(type, projectId)) {
					if (alxIcon.equals(icon)) {
						iconExist = true;
						icon = alxIcon;
						break;
					}
				}

				if (!iconExist) {
					icon.setDefaultIcon(false);
					icon.setProjectId(projectId);
					iconManager.add(icon);
				}
			} else {
				// Records without colour columns build the icon from the RGB ID, which stays -1
				// when that column is absent. This loop has no break, so the last equal existing
				// icon is the one used.
				icon = new Icon(rgbId, type);
				icon.setProjectId(projectId);
				boolean iconExist = false;
				for (Icon alxIcon : iconManager.getIcons(type, projectId)) {
					if (alxIcon.equals(icon)) {
						iconExist = true;
						icon = alxIcon;
					}
				}

				if (!iconExist) {
					icon.setDefaultIcon(false);
					iconManager.add(icon);
				}
			}
			// Records without an id are all mapped under -1, so the last such record wins.
			iconsMapByID.put(id, icon);
		}

	}

	private void initDefaultUnits(Long projectId) {
		projectUnitManager.getAllUnits(projectId).forEach(this::addScenarioObjectToMap);
	}

	public IPersistable getPersistable(Class<? extends IPersistable> clazz, String key) {
		return getPersistable(clazz, key, true);
	}

	/**
	 * When specific sheets are selected, a found ProjectUnit that is not visible for its project
	 * is returned as null, so callers treat the reference as unresolved.
	 */
	public IPersistable getPersistable(Class<? extends IPersistable> clazz, String key, boolean searchByNameFirst) {
		var persistable = (IPersistable) getObject(clazz, key, searchByNameFirst);
		if (!importSettings.getSheetsToImport().isEmpty() && persistable instanceof ProjectUnit unit) {
			var unitVisibleKey = unit.getUnitType().apiName() + unit.getProjectId();
			isUnitVisibleCache.computeIfAbsent(unitVisibleKey, k -> projectUnitManager.isUnitVisible(unit, unit.getProjectId()));
			if (!isUnitVisibleCache.get(unitVisibleKey)) {
				persistable = null;
			}
		}
		return persistable;
	}

	public Object getObject(Class<?> clazz, String key) {
		return getObject(clazz, key, true);
	}

	/**
	 * System all-groups are matched first by localized name. After that the name map and the ID
	 * map are tried, in the order set by searchByNameFirst.
	 */
	public Object getObject(Class<?> clazz, String key, boolean searchByNameFirst) {
		Object result = getSystemGroupByName(key);
		if (result == null) {
			result = searchByNameFirst ? getObjectByName(clazz, key) : getObjectByID(clazz, key);
		}
		if (result == null) {
			result = searchByNameFirst ? getObjectByID(clazz, key) : getObjectByName(clazz, key);
		}
		return result;
	}

	/**
	 * Compares the key with the localized names of the six all-groups. It returns null while no
	 * scenario has been set.
	 */
	private IPersistable getSystemGroupByName(String name) {
		if (scenario == null) {
			return null;
		}
		if (name.equals(getLocalizedMessages().getMessage(scenario.getAllLocationsGroup().getName()))) {
			return scenario.getAllLocationsGroup();
		} else if (name.equals(getLocalizedMessages().getMessage(scenario.getAllCustomersGroup().getName()))) {
			return scenario.getAllCustomersGroup();
		} else if (name.equals(getLocalizedMessages().getMessage(scenario.getAllProductsGroup().getName()))) {
			return scenario.getAllProductsGroup();
		} else if (name.equals(getLocalizedMessages().getMessage(scenario.getAllSitesGroup().getName()))) {
			return scenario.getAllSitesGroup();
		} else if (name.equals(getLocalizedMessages().getMessage(scenario.getAllPeriodsGroup().getName()))) {
			return scenario.getAllPeriodsGroup();
		} else if (name.equals(getLocalizedMessages().getMessage(scenario.getAllSuppliersGroup().getName()))) {
			return scenario.getAllSuppliersGroup();
		}
		return null;
	}

	/**
	 * Scans every class bucket compatible with the requested class in either direction and returns
	 * the first hit. HashMap iteration order decides which bucket wins when several hold the name.
	 * When an ALocation subtype is requested and the bucket's class is FacilityGroup or one of its
	 * supertypes, the group's location is returned instead of the group.
	 */
	private Object getObjectByName(Class<?> clazz, String name) {
		Object value = null;
		for (Class<?> key : objectsMapByName.keySet()) {
			if (key.isAssignableFrom(clazz) || clazz.isAssignableFrom(key) || (key.isAssignableFrom(FacilityGroup.class) && ALocation.class.isAssignableFrom(clazz))) {
				value = objectsMapByName.get(key).get(name);
				if (value == null) {
					continue;
				}

				if (key.isAssignableFrom(FacilityGroup.class) && ALocation.class.isAssignableFrom(clazz)) {
					value = ((FacilityGroup) value).getGroupLocation();
				}
				break;
			}
		}
		return value;
	}

	/**
	 * A blank id returns null at once. Apart from that, the scan matches the name lookup, except
	 * that the FacilityGroup case applies when the requested class is ALocation or one of its
	 * supertypes.
	 */
	private Object getObjectByID(Class<?> clazz, String id) {
		if (id.trim().isEmpty()) {
			return null;
		}
		Object value = null;
		for (Class<?> key : objectsMapByID.keySet()) {
			if (key.isAssignableFrom(clazz) || clazz.isAssignableFrom(key) || (key.isAssignableFrom(FacilityGroup.class) && clazz.isAssignableFrom(ALocation.class))) {
				value = objectsMapByID.get(key).get(id);
				if (value == null) {
					continue;
				}

				if (key.isAssignableFrom(FacilityGroup.class) && clazz.isAssignableFrom(ALocation.class)) {
					value = ((FacilityGroup) value).getGroupLocation();
				}
				break;
			}
		}
		return value;
	}

	private void addScenarioObjectToMap(Object p) {
		var generateReferenceID = metaManager.generateReferenceID(p);
		addScenarioObjectToMap(p, generateReferenceID);
	}

	/**
	 * Each object goes into both maps under its concrete class, and a later object with the same
	 * key replaces the earlier one. For non-system speed units, each "/"-separated part of the
	 * name is localized and the parts are joined again. Other units use their localized name. A
	 * name containing ³ is also registered under a variant that uses ExportUtil's replacement
	 * string instead.
	 */
	public void addScenarioObjectToMap(Object p, String objectID) {
		Class<?> cls = p.getClass();
		String key;
		if (p instanceof IPossiblyLinearExpression) {
			String assignedName = ((IPossiblyLinearExpression) p).getAssignedName();
			key = assignedName != null && !assignedName.isEmpty() ? assignedName : objectID;
		}
		// Try map by translated name field
		else if (p instanceof ProjectUnit) {
			if (!((ProjectUnit) p).isSystem() && ((ProjectUnit) p).getUnitType() == MeasurementUnitType.Speed) {
				String[] strings = ((ProjectUnit) p).getName().split("/");
				key = String.join("/", Arrays.stream(strings).map(s -> localizedMessages.getMessage(s)).collect(Collectors.toList()));
			} else {
				key = getLocalizedMessages().getMessage(((ProjectUnit) p).getName());
				if (key.contains("³")) {
					var cubicMeterAlternateName = key.replace("³", ExportUtil.CUBIC_REPLACEMENT_UPPER_INDEX);
					objectsMapByName.computeIfAbsent(cls, clazz -> new HashMap<>()).put(cubicMeterAlternateName, p);
				}
			}
		} else if (p instanceof IPersistable) {
			key = ((IPersistable) p).getName() != null && !((IPersistable) p).getName().isEmpty() ? ((IPersistable) p).getName() : objectID;
		} else {
			key = objectID;
		}

		objectsMapByName.computeIfAbsent(cls, clazz -> new HashMap<>()).put(key, p);
		objectsMapByID.computeIfAbsent(cls, clazz -> new HashMap<>()).put(objectID, p);
	}

	public Scenario getScenario() {
		return scenario;
	}

	public AImportSettings getImportSettings() {
		return importSettings;
	}

	/**
	 * Returns null for an id that was neither an existing project icon nor an imported icon
	 * record.
	 */
	public Icon getIcon(long iconID) {
		return iconsMapByID.get(iconID);
	}

	public Icon getDefaultIcon(FacilityType facilityType, Long projectId) {
		return iconManager.getDefaultIcon(facilityType, projectId);
	}

	public void updateMessage(String message) {
		messageUpdater.accept(message);
	}

	public boolean isCancelled() {
		return isCancelledFunction.getAsBoolean();
	}

	public ImportAdditionalData getImportAdditionalData() {
		return importAdditionalData;
	}

	public LocalizedMessages getLocalizedMessages() {
		return localizedMessages;
	}

	public BiFunction<String, String, Boolean> getNotificationConfirmationFunction() {
		return notificationConfirmationFunction;
	}
}
